package atg.commerce.csr.search;

import atg.core.util.StringUtils;

//--------------------------------------------------------------------------------
// Functions
//--------------------------------------------------------------------------------

/**
 * Search Attribute objects are used by repository searches to string together
 * attribute-specific search criterea.
 */
public class SearchAttribute
  implements Cloneable
{
  //-------------------------------------
  // Properties
  //-------------------------------------

  // class version string
  public static String CLASS_VERSION =
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/search/SearchAttribute.java#3 $$Change: 1174351 $";

  /** comparison values for search form items. */
  public static final String EQUALS_STRING = "==";
  /** NOTEQUALS string */
  public static final String NOTEQUALS_STRING = "!=";
  /** LESS string */
  public static final String LESS_STRING = "<";
  /** GREATER string */
  public static final String GREATER_STRING = ">";
  /** LESSTHANOREQUALS string */
  public static final String LESSTHANOREQUALS_STRING = "<=";
  /** GREATERTHANOREQUALS string */
  public static final String GREATERTHANOREQUALS_STRING = ">=";

  
  /** CASE_SENSITIVE value */
  public static final int CASE_SENSITIVE_INT = 0;
  /** CASE_INSENSITIVE value */
  public static final int CASE_INSENSITIVE_INT = 1;
  /** UPPER_CASE value */
  public static final int UPPER_CASE_INT = 2;
  /**
   * Case-handling value for lower case. The constructor and setCaseSensitive accept any int, so
   * nothing limits the CaseSensitive property to these four constants.
   */
  public static final int LOWER_CASE_INT = 3;

  /** String data type */
  public static final String STRING_DATATYPE = "string";
  /** Email data type */
  public static final String EMAIL_DATATYPE = "email";
  /** Date data type */
  public static final String DATE_DATATYPE = "datetime";
  /** Numeric data type */
  public static final String NUMERIC_DATATYPE = "number";

  
  /** Compare collection search */
  public static final int COMPARE_SEARCH_INT = 0;
  /** KEYWORD collection search*/
  public static final int KEYWORD_SEARCH_INT = 1;
  /** ADVANCED collection earch */
  public static final int ADVANCED_SEARCH_INT = 2;
  /** TEXT collection search */
  public static final int TEXT_SEARCH_INT = 3;
  /** WILDCARD collection search */
  public static final int WILDCARD_SEARCH_INT = 4;
  /** SUBQUERY collection search */
  public static final int SUBQUERY_SEARCH_INT = 5;
  /** SUBTYPE collection search */
  public static final int SUBTYPE_SEARCH_INT = 6;
  
  //-------------------------------------
  // Name property (String)
  //-------------------------------------

  /**
   * developer-name of the property from the repository associated with this 
   * search attribute.
   */
  private String mName;

  /**
   * @param pName the Name value to set.
   */
  public void setName(String pName) {
    mName = pName;
  }

  /**
   * @return the Name value.
   */
  public String getName() {
    return mName;
  }

  //-------------------------------------
  // DisplayName property (String)
  //-------------------------------------

  /**
   * end-user display name for this property.
   */
  private String mDisplayName;

  /**
   * @param pName the DisplayName value to set.
   */
  public void setDisplayName(String pName) {
    mDisplayName = pName;
  }

  /**
   * @return the DisplayName value.
   */
  public String getDisplayName() {
    return mDisplayName;
  }

  //-------------------------------------
  // Values property (String[])
  //-------------------------------------

  /** property value */
  private String[] mValues = new String[1];

  /**
   * @param pValues the Values value to set.
   */
  public void setValues(String[] pValues) {
    // Stores the caller's array itself. Later writes through setValues(int, String) or getValues()
    // change that array. mValueArraySize is not updated here, and getDescription loops over
    // mValueArraySize, not the array length.
    mValues = pValues;
  }

  /**
   * Get property value
   */
  public String[] getValues() {
    return mValues;
  }

  /**
   * Set a value for an individual array cell
   */
  public void setValues(int pIndex,
                        String pValue) {
    // Throws ArrayIndexOutOfBoundsException outside the current array. The default array has
    // exactly one cell.
    mValues[pIndex] = pValue;
  }

  /**
   * Get a value from an individual array cell
   */
  public String getValues(int pIndex) {
    return mValues[pIndex];
  }

  /**
   * Get the first array cell
   */
  public String getValue() {
    // The default array holds one null cell, so this returns null until a value is set.
    return mValues[0];
  }

  //-------------------------------------
  // Relation property (String)
  //-------------------------------------

  /** are values equal, less than, or greater than? */
  private String mRelation;

  /**
   * @param pRelation the Relation value to set.
   */
  public void setRelation(String pRelation) {
    mRelation = pRelation;
  }

  /**
   * @return the Relation value.
   */
  public String getRelation() {
    return mRelation;
  }

  //-------------------------------------
  // Method property (int)
  //-------------------------------------

  /** search method */
  private int mMethod;

  /**
   * @param pMethod the Method value to set.
   */
  public void setMethod(int pMethod) {
    mMethod= pMethod;
  }

  /**
   * @return the Method value.
   */
  public int getMethod() {
    return mMethod;
  }

  //-------------------------------------
  // DataType property (String)
  //-------------------------------------

  /** data type */
  private String mDataType;

  /**
   * @param pDataType the DataType value to set.
   */
  public void setDataType(String pDataType) {
    mDataType= pDataType;
  }

  /**
   * @return the DataType value.
   */
  public String getDataType() {
    return mDataType;
  }


  //-------------------------------------
  // MultiValueInputSeparator property (char)
  //-------------------------------------

  /**
   * separator used to break up multiple values into separate array cells.
   */
  private char mMultiValueInputSeparator = ' ';

  /**
   * @param pMultiValueInputSeparator the MultiValueInputSeparator value to set.
   */
  public void setMultiValueInputSeparator(char pMultiValueInputSeparator) {
    mMultiValueInputSeparator = pMultiValueInputSeparator;
  }

  /**
   * @return the MultiValueInputSeparator value.
   */
  public char getMultiValueInputSeparator() {
    return mMultiValueInputSeparator;
  }


  //-------------------------------------
  // CaseSensitive property (int)
  //-------------------------------------

  /**
   * is this a case sensitie or insensitive string comparison?
   */
  private int mCaseSensitive;

  /**
   * @param pCaseSensitive the CaseSensitive value to set.
   */
  public void setCaseSensitive(int pCaseSensitive) {
    mCaseSensitive = pCaseSensitive;
  }

  /**
   * @return the CaseSensitive value.
   */
  public int getCaseSensitive() {
    return mCaseSensitive;
  }

  //-------------------------------------
  // IsMultiValues property (Boolean)
  //-------------------------------------

  /** true if this property has more than one value */
  private Boolean mIsMultiValues;

  /**
   * @param pIsMultiValues the IsMultiValues value to set.
   */
  public void setIsMultiValues(Boolean pIsMultiValues) {
    mIsMultiValues = pIsMultiValues;
  }

  /**
   * @return the IsMultiValues value.
   */
  public Boolean getIsMultiValues() {
    return mIsMultiValues;
  }

  //-------------------------------------
  // ValueArraySize property (int)
  //-------------------------------------

  /** size of the values object for this search attribute */
  private int mValueArraySize;

  /**
   * @param pValueArraySize the ValueArraySize value to set.
   */
  public void setValueArraySize(int pValueArraySize) {
    // The size is stored before the array is replaced. A negative size leaves mValueArraySize
    // negative and then throws NegativeArraySizeException.
    mValueArraySize = pValueArraySize;

    // Init each of the array cells with a "" value.
    setValues(new String[pValueArraySize]);
    for (int index = 0; index < pValueArraySize; index++) {
      getValues()[index] = "";
    }
  }

  /**
   * @return the ValueArraySize value.
   */
  public int getValueArraySize() {
    return mValueArraySize;
  }

  //-------------------------------------
  // SubtypeName property (String)
  //-------------------------------------

  /** repository item-descriptor sub-type name */
  private String mSubtypeName;

  /**
   * @param pSubtypeName the SubtypeName value to set.
   */
  public void setSubtypeName(String pSubtypeName) {
    mSubtypeName = pSubtypeName;
  }

  /**
   * @return the SubtypeName value.
   */
  public String getSubtypeName() {
    return mSubtypeName;
  }


  //--------------------------------------------------------------------------------
  /**
   * Get the description string of this search attribute.
   */
  //--------------------------------------------------------------------------------
  public String getDescription() {

    //What to use for the relation part of the description.
    String strRelation = getRelation();

    //If this is a KEYWORD or ADVANCED search then we override the user's choice for the
    //relation operator and instead always set it to be "Contain".
    if((getMethod() == KEYWORD_SEARCH_INT) ||
       (getMethod() == ADVANCED_SEARCH_INT)) {
      // KEYWORD and ADVANCED searches show the literal word "Contain" in the description, whatever
      // mRelation holds.
      strRelation = "Contain";
    }

    // This branches on mValueArraySize, not on mValues.length. The constructors never set
    // mValueArraySize, so it stays 0 and the single-value branch is used until setValueArraySize
    // is called.
    if (getValueArraySize() < 2) {
      // A null or all-blank first value gives a null description rather than an empty string.
      if (getValue() != null && getValue().trim().length() > 0)
        return getDisplayName()
             + " "
             + strRelation
             + " "
             + getValue();
      else
        return null;
    }
    else {

      if(getMethod() == SUBTYPE_SEARCH_INT) {
        String strSearch = "";
        // There must be one dot-separated display-name part for each value cell. A non-blank cell
        // whose index has no matching part throws ArrayIndexOutOfBoundsException. For example,
        // display name "Type.Color" with values {"shirt", "red"} and relation "==" gives " Type ==
        // shirt;  Color == red; ".
        String[] displayName = StringUtils.splitStringAtCharacter(getDisplayName(), '.');

        for(int i = 0; i < getValueArraySize(); i++) {
          // Blank cells are skipped but keep their index, so each value still lines up with its
          // display-name part. The cells must be non-null here.
          if(getValues(i).trim().length() > 0)
            strSearch += " "
               + displayName[i]
               + " "
               + strRelation
               + " "
               + getValues(i) + "; ";
        }

        // strSearch starts empty, so a length over 1 means at least one cell was appended.
        if(strSearch.length() > 1)
          return strSearch;

      }
      else {
        // The "(" prefix means a length over 1 shows at least one value was appended. For example,
        // name "Color", relation "==" and values {"a", "", "b"} give "Color == ( a b )".
        String strSearchValue = "(";

        for(int i = 0; i < getValueArraySize(); i++) {
          if(getValues(i).trim().length() > 0)
            strSearchValue += " "
               + getValues(i);
        }

        if(strSearchValue.length() > 1)
          return getDisplayName()
               + " "
               + strRelation
               + " "
               + strSearchValue
               +" )";
      }

      // Reached when every cell is blank, in either multi-value branch.
      return null;
    }
  }

  //--------------------------------------------------------------------------------
  // QueryBuilder relation
  //--------------------------------------------------------------------------------

  /**
   * Convert a textual relation description to a number.
   */
  public int getQueryBuilderRelation() {
    //default: equals
    int relation = 4;

    // A null or unrecognised relation keeps the default 4, which is the same code as "==". The
    // codes 4 to 9 follow the operator constants in their declaration order.
    if(getRelation() != null) {
      if (getRelation().compareTo(EQUALS_STRING) == 0)
        relation = 4;

      else if (getRelation().compareTo(NOTEQUALS_STRING) == 0)
        relation = 5;

      else if (getRelation().compareTo(LESS_STRING) == 0)
        relation = 6;

      else if (getRelation().compareTo(GREATER_STRING) == 0)
        relation = 7;

      else if (getRelation().compareTo(LESSTHANOREQUALS_STRING) == 0)
        relation = 8;

      else if (getRelation().compareTo(GREATERTHANOREQUALS_STRING) == 0)
        relation = 9;
    }

    return relation;
  }

  //--------------------------------------------------------------------------------
  // Constructors
  //--------------------------------------------------------------------------------

  /**
   * DEFAULT CONSTUCTOR
   */
  public SearchAttribute() {
    // Passing null values keeps the one-cell default array. The defaults are relation "==", method
    // COMPARE_SEARCH_INT, case CASE_SENSITIVE_INT, and data type STRING_DATATYPE.
    this("", "==", null, 0, 0, Boolean.valueOf(false), ' ', "", "", STRING_DATATYPE);
  }

  /**
   * Constructor
   */
  public SearchAttribute(String pName,
                         String pRelation,
                         String[] pValues,
                         int pMethod,
                         int pCaseSensitive,
                         Boolean pIsMultiValues,
                         char pMultiValueInputSeparator,
                         String pSubtypeName,
                         String pDisplayName,
                         String pDataType)
  {
    mName = pName;
    mDisplayName = pDisplayName;
    mRelation = pRelation;
    mMethod = pMethod;
    mSubtypeName = pSubtypeName;
    mCaseSensitive = pCaseSensitive;
    mIsMultiValues = pIsMultiValues;
    mMultiValueInputSeparator = pMultiValueInputSeparator;
    mDataType = pDataType;
    // A null pValues keeps the one-cell default. A non-null array is stored as passed, without a
    // copy.
    if (pValues != null)
      mValues = pValues;

  } // END constructor


  
  
  
  //--------------------------------------------------------------------------------
  /**
   * @return Returned value is a copy of this SearchAttribute with its own values array.
   * 
   */
  //--------------------------------------------------------------------------------
  /*
   * (non-Javadoc)
   * @see java.lang.Object#clone()
   */
  @Override
  protected Object clone(){

	  SearchAttribute newAttr = null;
	  try {
		newAttr = (SearchAttribute)super.clone();
		newAttr.mCaseSensitive = mCaseSensitive;
		newAttr.mDataType = mDataType;
		newAttr.mDisplayName = mDisplayName;
		newAttr.mIsMultiValues = mIsMultiValues;
		newAttr.mMethod = mMethod;
		newAttr.mMultiValueInputSeparator = mMultiValueInputSeparator;
		newAttr.mName = mName;
		newAttr.mRelation = mRelation;
		newAttr.mSubtypeName = mSubtypeName;
		newAttr.mValueArraySize = mValueArraySize;
		// super.clone() already copies every field by reference. Only the values array needs its
		// own instance, or the clone and the original would share cells. Copying the String
		// references is enough because String is immutable.
		newAttr.mValues = new String[mValues.length];
		System.arraycopy(mValues, 0, newAttr.mValues, 0, mValues.length);
	} catch (CloneNotSupportedException e) {
		//This should never happen since "this" instance of SearchAttribute is cloneable
	}
	// This is null only if CloneNotSupportedException is caught, and that cannot be thrown because
	// the class implements Cloneable.
	return newAttr;
  }
} // END class
