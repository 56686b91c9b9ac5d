package atg.textsearch.client;

import atg.core.util.StringUtils;
import atg.textsearch.database.DatabaseClientImpl;

/**
 * extend the base DatabaseClientImpl to add the ability to know if a field is searchable,
 * which is determined by knowing the field operation. We also add the ability to build a 
 * search string from a series of field value-pairs
 *
 */
public class CSCMySQLClientImpl extends DatabaseClientImpl {
  public static String CLASS_VERSION = 
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/textsearch/client/CSCMySQLClientImpl.java#4 $$Change: 1179550 $";

  /**
   * Returns true if the field is searchable and returns false otherwise. 
   * Whether or not a field is searchable is determined by whether or the
   * field operation is backed by a valid search operator.
   * 
   * An operator is valid if it is associated with a post-fix keyword.
   * 
   * This method is a convenience method to be used in buildExpression().
   * 
   * @see getFieldOperationPostFix()
   * @see buildExpression()
   * @param f the field to query  
   * @return true if the field is searchable and returns false otherwise
   * */
  private boolean isSearchable(Field f) {
    // A field counts as searchable only if its op's toString is a key in the post-fix map. Fields
    // with other ops are left out of buildExpression entirely.
    String key = f.getOp().toString();
    return this.getFieldOperationPostFixMap().containsKey(key);
  }
  
  /**
   * Returns true if the given name field is a comma-separated list of fields
   * and returns false otherwise.
   * @param field the field to query
   * @return  true if the given field name is a comma-separated list of fields
   */
  private boolean isMultiFieldName(Field field) {
    // Any comma in the name counts. The name must be non-null; buildExpression checks this before
    // calling.
    return StringUtils.numOccurrences(field.getName(),",") > 0;
  }
  
  /**
   * Returns true if the value of the given field is a comma-separated list of 
   * values and returns false otherwise.
   * @param field the field to query.
   * @return  true if the value of the field is a comma-separated list of values
   */
  private boolean isMultiValuedField(Field field) {
    return StringUtils.numOccurrences(field.getValue(), ",") > 0;
  }
  
  /**
   * Builds the part of the query that corresponds to a single Field object.
   * @param pField the field from which we will produce a fragment of the query 
   * @param pFieldName the name of the field
   * @return the query (or fragment thereof) corresponding to the given object. 
   */
  public String buildSingleSearchPart(Field pField,String pFieldName) {
    
    // Dots are removed from the name, which is joined to the value and escaped together. The
    // post-fix sits inside the token characters. For example, name "a.b", value "x" and post-fix P
    // give TabxPT before escaping.
    return  getTokenPreAndPostCharacter() + 
            escapeField(StringUtils.replace(pFieldName, ".", "") + pField.getValue()) + 
            getFieldOperationPostFix(pField) + 
            getTokenPreAndPostCharacter();
  }  
  
  /**
   * Builds the query expression from a single field object.
   * 
   * @param pField the object from which we begin constructing the query.
   * @return the query corresponding to the field object
   */
  public String buildSingleSearchPart(Field pField) {
    return this.buildSingleSearchPart(pField, pField.getName());
  }

  /**
   * Builds the part of the query that corresponds to a single Field object.
   * @param pField the field from which we will produce a fragment of the query 
   * @param pFieldName the name of the field
   * @param pFieldValue value of the field
   * @return the query (or fragment thereof) corresponding to the given object. 
   */
  public String buildSingleSearchPart(Field pField,
                             String pFieldName, 
                             String pFieldValue) {
    
    return  getTokenPreAndPostCharacter() + 
            escapeField(StringUtils.replace(pFieldName, ".", "") + pFieldValue) + 
            getFieldOperationPostFix(pField) + 
            getTokenPreAndPostCharacter();
  }  
  
  /**
   * Returns the operator post-fix text for the specific field
   * operation. An empty string is provided if there is no operator
   * mapped to the field operation.   
   * @param pField The field to query
   * @return The operator post-fix text, or an empty string if the operation has no post-fix.
   */
  @Override
  public String getFieldOperationPostFix(Field pField) {
    String key = pField.getOp().toString();
    String postFix = (String)this.getFieldOperationPostFixMap().get(key);
    // An op with no mapping adds no text, so the term is built with no operator.
    return (null == postFix) ? "" : postFix;
  } 
 
  
  /**
   * Builds the entire search expression based on the fields and values
   * supplied by the user. Each searchable field is prefixed with '+' so
   * that it is required.
   * 
   * For the case of multi-valued fields, the values are assumed to be 
   * comma delimited, and OR logic is assumed to be applicable for all
   * field values in the field
   * @see #buildMultiValueFieldSearchPart(Field)
   * 
   * For the case of multi-field name fields the field names are assumed to 
   * be comma delimited, and the value is assumed to be the same for each of
   * the comma-delimited fields.
   * @see #buildMultiFieldNameSearchPart(Field) 
   * 
   * @param pRequest the request containing the attribute key-value pairs to be used
   * to generate the query. 
   * 
   * @return the query generated from the request object attributes 
   */
  public String buildExpression(SearchRequest pRequest) {
    // Terms are separated by a single space with no leading space. Each term starts with "+", so
    // every searchable field is required.
    StringBuffer expression = new StringBuffer();
    Field[] fields = pRequest.getFields();
    boolean firstFieldAdded = false;
    for (Field field : fields) {
      // Null fields, null names and unsearchable ops are skipped without adding a separator.
      if (field != null                            &&
          null != field.getName()            &&
          isSearchable(field))
      {
          expression.append(!firstFieldAdded ? "" : " ");
          // The multi-name check comes first. A field with commas in both its name and its value
          // is treated as multi-name, and its value is used whole.
          if(isMultiFieldName(field)){
            expression.append("+" + this.buildMultiFieldNameSearchPart(field));
          }
          else if(isMultiValuedField(field)){
            expression.append("+" + this.buildMultiValueFieldSearchPart(field));
          }
          else{
            expression.append("+" + this.buildSingleSearchPart(field)); 
          }
          firstFieldAdded = true;
      }
    }
    
    if (isLoggingDebug()) {
      logDebug("Build Expression  " + expression);
    }
    // Returns "" when no field qualifies.
    return expression.toString();
  }
  
  /**
   * Builds the expression from a multi-field field. For each of the 
   * comma-delimited fields, the value is assumed to be identical and
   * they are ORed.
   * 
   * @param field the multi-field which may have comma delimited field names
   * @see #buildExpression(SearchRequest)
   * @return the search (expression) part corresponding the multi-field. 
   */
  private String buildMultiFieldNameSearchPart(Field field) {
      StringBuffer orExpression = new StringBuffer();
      // Name parts are not trimmed, unlike the values split below. Name "a,b" with value "x" gives
      // "(TaxPT OR TbxPT)", and every part shares the same post-fix.
      String[] fieldParts = field.getName().split(",");
      orExpression.append("(");
      boolean firstFieldAdded = false;
      for (String singleField : fieldParts) {
          orExpression.append(!firstFieldAdded ? "" : " OR ");
          orExpression.append(this.buildSingleSearchPart(field, singleField));
          firstFieldAdded = true;
      }
      orExpression.append(")");
      if (isLoggingDebug()) {
        logDebug("Multi field search part build " + orExpression);
      }
      return orExpression.toString();
  }
  
  /**
   * For multi-valued fields the query is of the form: 
   * 
   * e = "(fieldname operator v1) OR (fieldname operator v2)"
   * 
   * where v1 and v2 are values supplied by the user in the request 
   * @see #buildExpression(SearchRequest)
   * @param field the field with comma delimited values
   * @return the search (expression) part corresponding the multi-valued field
   */
  private String buildMultiValueFieldSearchPart(Field field) {
    StringBuffer orExpression = new StringBuffer();
    // Values are trimmed, so "x, y" gives x and y. An inner empty part, as in "x,,y", produces a
    // term holding only the name.
    String[] fieldValueParts = field.getValue().split(",");
    orExpression.append("(");
    boolean firstFieldValueAdded = false;
    for (String singleFieldValue : fieldValueParts) {
        singleFieldValue = singleFieldValue.trim();
        orExpression.append(!firstFieldValueAdded ? "" : " OR ");
        // The whole group sits under one "+", so any single value can satisfy it.
        orExpression.append(this.buildSingleSearchPart(field,field.getName(),singleFieldValue));
        firstFieldValueAdded = true;
    }
    orExpression.append(")");
    if (isLoggingDebug()) {
      logDebug("Multi field values search part build " + orExpression);
    }
    return orExpression.toString();
  }
}
