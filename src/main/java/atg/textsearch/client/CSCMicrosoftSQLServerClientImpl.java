package atg.textsearch.client;

import atg.core.util.StringUtils;

public class CSCMicrosoftSQLServerClientImpl extends CSCClientImpl {

    public static String CLASS_VERSION =
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/textsearch/client/CSCMicrosoftSQLServerClientImpl.java#3 $$Change: 1191722 $";

    /**
     * Builds the part of the query that corresponds to a single Field object.
     * @param pField the field from which we will produce a fragment of the query 
     * @param pFieldName the name of the field
     * @return the query (or fragment thereof) corresponding to the given object. */
    @SuppressWarnings("deprecation")
    public String buildSingleSearchPart(Field pField, String pFieldName) {
        // Uses the field's own value as the search value.
        return this.buildSingleSearchPart(pField, pFieldName, pField.getValue());
    }


    /**
     * Builds the part of the query that corresponds to a single Field object.
     * @param pField the field from which we will produce a fragment of the query 
     * @param pFieldName the name of the field
     * @param pFieldValue value of the field
     * @return the query (or fragment thereof) corresponding to the given object.
     */
    @SuppressWarnings("deprecation")
    public String buildSingleSearchPart(Field pField, String pFieldName, String pFieldValue) {
        // Dots are removed from the name, and the name is joined directly to the value before
        // splitting. For example, name "a.b" with value "x y" gives "abx y".
        return generateWordBreakStrings(pField, StringUtils.replace(pFieldName, ".", "") + pFieldValue);
    }

    /**
     * Splits the value into words and joins the words longer than one
     * character with AND.
     * @return newly constructed search string.
     */
    public String generateWordBreakStrings(Field pField, String pFieldValue) {
        /*
         * Split on all the characters that are not supported in a MS SQL Server
         * full text index.In most cases this will be a space or punctuation.
         * Add any special cases to the regular expression here.  This will 
         * normally be split by spaces as defined in the character class 
         * though.        
         */
        String[] words = pFieldValue.split("[^a-zA-Z0-9_`\']");

        // Stays empty if no word is longer than one character, so the caller gets "".
        String newSearchString = "";

        // If there is more than one word in the searchable field we 
        // add start off with AND and compound the word parts.
        boolean firstWordProcessed = false;

        // Number of elements in words array. Will be a minimum of -1, this
        // is what will be referenced when it comes to appending the field search
        // operation post fix.
        int numberOfWords = words.length - 1;

        // Every character other than a letter, digit, underscore, backtick or apostrophe splits
        // words, and words of length 0 or 1 are skipped. For example, "abc de f" gives " TabcT AND
        // TdeT", where T is the token character.
        for (int wordCounter = 0; wordCounter <= numberOfWords; wordCounter++) {
            // Ignore 1 letter words
            if (words[wordCounter].length() > 1) {
                // See if we need a space character or and 'AND'.
                newSearchString += (firstWordProcessed) ? " AND " : " ";
                // The post-fix goes only on the last array element. If that element is skipped, as
                // with "f" above, no word gets the post-fix.
                newSearchString += getTokenPreAndPostCharacter()
                                   + words[wordCounter] +
                                   ((wordCounter == numberOfWords) ? this.getFieldOperationPostFix(pField) : "") +
                                   getTokenPreAndPostCharacter();
                // Tell that the first words have been processed - this
                // will now trigger AND clauses.
                firstWordProcessed = true;
            }
        }
        return newSearchString;
    }
    

}
