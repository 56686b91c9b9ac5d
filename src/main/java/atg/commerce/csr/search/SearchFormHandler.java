package atg.commerce.csr.search;

import atg.core.util.DateDoodads;
import atg.core.util.ResourceUtils;
import atg.core.util.StringUtils;
import atg.droplet.DropletFormException;
import atg.droplet.GenericFormHandler;
import atg.repository.Query;
import atg.repository.QueryOptions;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.SortDirective;
import atg.repository.SortDirectives;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.RequestLocale;

import java.io.IOException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * This FormHandler contains parameters and functionality to support
 * the search and display capabilities.
 *
 * @version $Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/search/SearchFormHandler.java#3 $
 * @deprecated
 */
@SuppressWarnings("deprecation")
@Deprecated
public class SearchFormHandler
  extends GenericFormHandler
  implements Servlet
{
  //-------------------------------------
  // Constants
  //-------------------------------------

  /**
   * Class constants
   */
  public static final String CLASS_VERSION =
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/search/SearchFormHandler.java#3 $$Change: 1174351 $";

  /**
   * getSortDirection returns these strings. On input, only the descending one is compared.
   */
  protected static final String DIR_DESCENDING_STRING = "desc";
  protected static final String DIR_ASCENDING_STRING = "asc";

  // Name of the ResouceBundle to be used for error message look up
  protected static final String SEARCHFORMRESOURCES =
    "atg.commerce.csr.search.UserResources";

  // The resource bundle used to look up the string constants
  protected static ResourceBundle sResourceBundle = ResourceBundle.
                                                    getBundle(SEARCHFORMRESOURCES,
                                                    Locale.getDefault());

  /**
   * Class constants
   **/
  // Output parameter to be serviced
  public static final String OUTPUT = "output";

  // String constants for the resource strings in the resource
  // bundle
  static final String MSG_ERR_INPUT_DATETIME_FIELD =
    "errorInputDatetimeField";
  static final String MSG_CANCEL_SEARCH =
    "cancelSearch";
  static final String MSG_ERR_NO_SEARCH_CRITERIA_SPECIFIED =
    "noSearchCriteriaSpecified";
  static final String MSG_RESULTNUM_GREATER_THAN_MAX =
    "resultNumGreaterThanMax";
  static final String MSG_RESULTNUM_GREATER_THAN_MAX_CONTINUE =
    "resultNumGreaterThanMaxContinue";
  static final String MSG_INVALID_INPUT_VALUE =
    "invalidInputValue";

  // Constants used to enumerate the return values of 
  // validateSearchCriteria.
  // These are used to distinguish cases where the criteria are
  // valid, the query has no criteria at all to search on,and
  // the criteria have  values that are invalid.
  static final int VALID_SEARCH_CRITERIA = 1;
  /**
   * These are only compared for equality; their numeric order carries no meaning.
   */
  static final int NO_SEARCH_CRITERIA = 0;
  static final int NONVALID_SEARCH_CRITERIA = -1;

  //-------------------------------------
  // Properties
  //-------------------------------------

  private String mUserName;

  /**
   * Get User name
   *
   * @return mUserName
   **/
  String getUserName(){
    return mUserName;
  }

  /**
   * Set User name
   *
   *@param pUserName - new value of userName
   **/
  public void setUserName(String pUserName){
    mUserName = pUserName;
  }

  /**
   * Searcher used to build and execute the queries
   **/
  private RepositorySearcher mRepositorySearcher = new RepositorySearcher();

  /**
   * Query to use for the search
   **/
  private Query mQuery;

  /**
   * Repository to use for the queries if cross application
   */
  private Repository mRepository;

  /**
   * Used to note whether the form handler should use the repository in the slot for cross application
   * searches
   */
  private boolean mUseLocaleRepository;

  /**
   * Repository view to to use for the search queries
   **/
  private String mRepositoryViewName;

  /**
   * Search Attributes scheduled to be processed during a repository search.
   * @see #generateSearchQuery
   **/
  private SearchAttribute[] mSearchAttributes;

  /**
   * mRepositorySearcher setter.
   */
  public void setRepositorySearcher(RepositorySearcher pRepositorySearcher){
    mRepositorySearcher = pRepositorySearcher;
  }
  /**
   * mRepositorySearcher getter.
   */
  public RepositorySearcher getRepositorySearcher(){
    return mRepositorySearcher;
  }
  
  /**
   * mQuery setter.
   */
  public void setQuery(Query pQuery){
    mQuery = pQuery;
  }
  /**
   * mQuery getter.
   */
  public Query getQuery(){
    return mQuery;
  }
  
  /**
   * mRepository setter.
   */
  public void setRepository(Repository pRepository){
    mRepository = pRepository;
  }
  /**
   * mRepository getter.
   */
  public Repository getRepository(){
    return mRepository;
  }
  /**
   * mUseLocaleRepository setter
   */
  public void setUseLocaleRepository(boolean pUseLocaleRepository){
    mUseLocaleRepository = pUseLocaleRepository;
  }
  /**
   * mUseLocaleRepository getter
   */
  public boolean getUseLocaleRepository(){
    return mUseLocaleRepository;
  }
  /**
   * mRepositoryViewName getter.
   * @return mRepositoryViewName
   */
  String getRepositoryViewName(){
    return mRepositoryViewName;
  }
  /**
   * mRepositoryViewName setter.
   */
  public void setRepositoryViewName(String pRepositoryViewName){
    mRepositoryViewName = pRepositoryViewName;
  }
  /**
   * mSearchAttributes setter.
   * @param pSearchAttributes
   */
  public void setSearchAttributes(SearchAttribute[] pSearchAttributes) {
    mSearchAttributes = pSearchAttributes;
  }
  /**
   *  mSearchAttributes getter.
   *  @return mSearchAttributes
   */
  public SearchAttribute[] getSearchAttributes() {
    return mSearchAttributes;
  }

  /**
   *  mSearchAttributes setter.
   *  @param pIndex
   *  @param pSearchAttribute
   */
  public void setSearchAttribute(int pIndex, 
                                 SearchAttribute pSearchAttribute) {
    // The array must already exist, normally sized through setSearchableAttributeNum. An index
    // outside it throws.
    mSearchAttributes[pIndex] = pSearchAttribute;
  }
 
  /**
   *  Search Attributes getter.
   *  @param pIndex
   *  @return mSearchAttributes[pIndex]
   */
  public SearchAttribute getSearchAttribute(int pIndex) {
    return mSearchAttributes[pIndex];
  }
 
  /**
   * Options that modify how the query shold be executed
   */
  private QueryOptions mQueryOptions=null;
  
  /**
   * mQueryOptions setter.
   */
  public void setQueryOptions(QueryOptions pQueryOptions){
    mQueryOptions = pQueryOptions;
  }
  
  /**
   * mQueryOptions getter.
   */
  public QueryOptions getQueryOptions(){
    return mQueryOptions;
  }
  
  /**
   * Number of searchable attributes;
   */
  private int mSearchableAttributeNum;

  /**
   * Sets the number of searchable attributes and creates
   * a fresh SearchAttribute array of that size.
   * @param pSearchableAttributeNum
   */
  public void setSearchableAttributeNum(int pSearchableAttributeNum) {
    // This replaces the whole array with fresh, empty attributes, discarding earlier values. A
    // negative size throws NegativeArraySizeException. The count is stored separately and is not
    // read back from the array.
    mSearchableAttributeNum = pSearchableAttributeNum;
    setSearchAttributes(new SearchAttribute[pSearchableAttributeNum]);
    for(int i=0;i<pSearchableAttributeNum;i++) {
      SearchAttribute sa=new SearchAttribute();
      getSearchAttributes()[i]=sa;
    }
    if(isLoggingDebug()) {
      logDebug("Set mSearchableAttributes array size = " +
                          getSearchAttributes().length);
    }
  }

  /**
   *  Number of searchable attributes.
   *  @return mSearchableAttributeNum
   */
  public int getSearchableAttributeNum() {
    return mSearchableAttributeNum;
  }
  /**
   * The maximum number of results to display per query page. Default is -1.
   */
  private int mMaxResultsPerPage = -1;

  /**
   * Sets the maximum number of results to display per query page.
   */
  public void setMaxResultsPerPage(int pMaxResultsPerPage) {
    mMaxResultsPerPage = pMaxResultsPerPage;
  }

  /**
   * Returns the  maximum number of results to display per query page.
   * @return mMaxResultsPerPage
   */
  public int getMaxResultsPerPage() {
    return mMaxResultsPerPage;
  }
  /**
   * The maximum number of results to return. -1 means no limit.
   */
  private int mMaxResultNum = -1;

  /**
   * The string to which the final parsed result num > the mMaxResultNum parameter
   * can be sent.
   */
  private String mResultNumGreaterThanMax;

  /**
   * Sets the maximum number of result to displayed.
   */
  public void setMaxResultNum(int pMaxResultNum) {
    mMaxResultNum = pMaxResultNum;
  }

  /**
   * Returns the maximum number of result to return.
   * @return mMaxResultNum
   */
  public int getMaxResultNum() {
    return mMaxResultNum;
  }
  /**
   * The string to which a message can be sent saying the number of
   * result items meeting search criteria exceeds the mMaxResultNum parameter.
   */
  public void setResultNumGreaterThanMax(String pResultNumGreaterThanMax) {
    mResultNumGreaterThanMax = pResultNumGreaterThanMax;
  }

  /**
   * Returns the message saying the number of result items
   * exceeds the mMaxResultNum parameter.
   */
  public String getResultNumGreaterThanMax() {
    return mResultNumGreaterThanMax;
  }
  /**
   * The page number of the result to display for
   * the repeating query component.
   */
  private int mCurrentResultPageNum = 1;

  /**
   * Sets the page number of the result
   * to display for the repeating query component.
   */
  public void setCurrentResultPageNum(int pCurrentResultPageNum) {
    mCurrentResultPageNum = pCurrentResultPageNum;
  }

  /**
   * Returns page number of the result.
   * @return mCurrentResultPageNum
   */
  public int getCurrentResultPageNum() {
    return mCurrentResultPageNum;
  }
  /**
   *  Total number of result items.
   */
  private int mResultSetSize = 0;

  /**
   *  Sets the total number of result items.
   */
  public void setResultSetSize(int pResultSetSize) {
    mResultSetSize = pResultSetSize;
  }
  /**
   * Returns the total number of result items.
   * @return mResultSetSize
   */
  public int getResultSetSize() {
    return mResultSetSize;
  }
  /**
   * Returns the number of remaining result items on the next page.
   */
  public int getResultsNextPage() {
    // This is the remainder after the current page's ending index, capped at one page. With 45
    // results, 20 per page and an ending index of 20, it gives 25, capped to 20. With an ending
    // index of 40 it gives 5.
    int remainingResults = getResultSetSize() - getEndIndex();
    if (remainingResults > getMaxResultsPerPage())
      return getMaxResultsPerPage();
    
    return remainingResults;
  }
  
  /**
   * A boolean to control whether the an open ended search
   * can be allowed.
   */
  private boolean mAllowOpenEndedSearch;

  /**
   * The above boolean getter.
   */
  public boolean getAllowOpenEndedSearch() {
    return mAllowOpenEndedSearch;
  }

  /**
   * Sets the above boolean setter.
   */
  public void setAllowOpenEndedSearch(boolean pAllowOpenEndedSearch) {
    mAllowOpenEndedSearch = pAllowOpenEndedSearch;
  }
  
  /**
   * whether or not the total count query should be performed.
   */
  private boolean mEnableCountQuery = false;
  
  /**
   * Sets whether or not the total count query should be performed.
   */
  public void setEnableCountQuery(boolean pEnableCountQuery) {
    mEnableCountQuery = pEnableCountQuery;
  }

  /**
   * Returns whether or not the total count query should be performed.
   */
  public boolean isEnableCountQuery() {
    return mEnableCountQuery;
  }


  /**
   * Returns the number of pages to display
   * for total number of results.
   */
  public int getResultPageCount() {
    int intResultSetSize = getResultSetSize();
 
    // The configured maximum caps the size first, so results past the maximum are never paged; -1
    // means no cap.
    if (getMaxResultNum() != -1 &&
        intResultSetSize > getMaxResultNum())
      intResultSetSize = getMaxResultNum();
 
    // This is integer division rounded up by the remainder check. 45 results at 20 per page give 2
    // with remainder 5, so 3 pages. Capped at 30, they give 1 with remainder 10, so 2 pages.
    int num = intResultSetSize / getMaxResultsPerPage();
 
    if (( intResultSetSize % getMaxResultsPerPage() ) > 0) {
      if (isLoggingDebug()) {
        logDebug("There is a remainder, add 1 to " + num);
      }
      num++;
    }
    if (isLoggingDebug()) {
      logDebug("Number of pages = " + num);
    }
    return num;
  }

  /**
   * Returns the starting number of items for the current page.
   */
  public int getStartIndex(){
    // With no results the start reads 0, even when query options from an earlier page are still
    // set.
    if(getResultSetSize() < 1)
      return 0;

    // The starting index is zero-based, and adding 1 gives the one-based position shown to the
    // user, so a starting index of 20 reads as item 21.
    return getQueryOptions()==null?0:getQueryOptions().getStartingIndex()+1;
  }

  /**
   * Returns the ending number of items for the current page.
   */
  public int getEndIndex(){
    // The ending index is returned unchanged, so options of 20 to 40 read as items 21 to 40.
    // Before any search sets options, this reads 0.
    return getQueryOptions()==null?0:getQueryOptions().getEndingIndex();
  }

  /**
   * String property of property used to sort search results.
   **/
  private String mSortProperty = "id";
  /**
   * Accesses String property of property used to sort search results.
   **/
  public String getSortProperty(){
    return mSortProperty;
  }

  /**
   * Modifies String property of property used to sort search results.
   **/
  public void setSortProperty( String property ) {
    mSortProperty = property;
  }

  /**
   * Direction used to sort search results: 1 ascending, 2 descending.
   **/
  private int mSortDirection = 1;

  /**
   * URL to redirect to after a successful search.
   */
  private String mSuccessURL;

  /**
   * The error redirect URL. Redirects to this URL if an error occurs.
   * If it is not set, no redirect takes place.
   */
  private String mErrorURL;

  /**
   * The cancel redirect URL. Redirects to this URL when the search
   * is cancelled.
   */
  private String mCancelURL;

  /**
   * This holds the last fetched page and is kept when a later search fails or stops early.
   */
  private Collection mSearchResults;

  /**
   * mSortDirection getter as a string.
   **/
  public String getSortDirection() {
    // Only the stored value 1 reads as ascending; any other value reads as descending.
    return mSortDirection == 1 ? 
	   DIR_ASCENDING_STRING : 
	   DIR_DESCENDING_STRING;
  }
  /**
   * mSortDirection getter.
   **/
  protected int getSortDirectionInt(){
    return mSortDirection;
  }

  /**
   * mSortDirection setter.
   **/
  public void setSortDirection(String direction) {
    // The match is case-insensitive. Anything other than "desc", including null, sets ascending
    // (1).
    if( DIR_DESCENDING_STRING.equalsIgnoreCase(direction)) {
      mSortDirection = 2;
    } else {
      mSortDirection = 1;
    }
  }

  /**
   * @param pSuccessURL The pSuccessURL to set.
   */
  public void setSuccessURL(String pSuccessURL) {
    mSuccessURL = pSuccessURL;
  }
  /**
   * Returns SuccessURL
   * @return mSuccessURL
   */
  public String getSuccessURL() {
    return mSuccessURL;
  }
  /**
   *  Sets the error redirect URL. Redirects to this URL if an error occurs.
   *  If it is not set, no redirect takes place.
   */
  public void setErrorURL(String pErrorURL) {
    mErrorURL = pErrorURL;
  }
   /** Gets the error redirect URL. Redirects to this URL if an error occurs.
    *  If it is not set, no redirect takes place.
    *  @return mErrorURL
    */
  public String getErrorURL() {
    return mErrorURL;
  }

  /**
   * Returns the cancel redirect URL. Redirects to this URL when the
   * search is cancelled.
   *  If this URL is not set, the formhandler will continue processing.
   */
  public String getCancelURL() {
    return mCancelURL;
  }
  /**
   *  Sets the cancel redirect URL. Redirects to this URL when the
   *  search is cancelled.
   */
  public void setCancelURL(String pCancelURL) {
    mCancelURL = pCancelURL;
  }

  /**
   *  Returns a collection of RepositoryItems, which contains
   *  the search result.
   */
  public Collection getSearchResults(){
    return mSearchResults;
  }
  /**
   *  sets a collection of RepositoryItems, which contains
   *  the search result.
   */
  public void setSearchResults(Collection results){
    mSearchResults=results;
  }
  //-------------------------------------
  // Method
  //-------------------------------------

  public SearchFormHandler(){}

  // ---------------------------------------------------------------------------
  // method: generateSearchQuery
  // Given the Search Attributes and mRepositoryViewName,
  // it will generate a search query which can be send to the Repository.
  //
  /**
   *
   *  Note - No value will not be considered to be part of the query.
   *
   *  @param request - the current request, used for its locale.
   *  @param response - the current response.
   *
   *  @return Query - the search query object for result retrieval,
   *          or null if it could not be generated.
   */
  protected Query generateSearchQuery(DynamoHttpServletRequest request,
                                      DynamoHttpServletResponse response)
    throws ServletException, IOException {

   // Null is returned both when no searcher is set and when the searcher throws
   // RepositoryException. Every handler treats a null query as a search that could not run.
   if(getRepositorySearcher() != null){
      try {
        return getRepositorySearcher().generateSearchQuery(getSearchAttributes(), 
			                                   getRepository(), 
			                                   getRepositoryViewName(), 
			                                   getLocale(request));

      } catch (RepositoryException e) {
	 if(isLoggingError()){
	   logError(e);
	 }
      }
    }

    if(isLoggingDebug()){
      logDebug(" mRepositorySearcher is null");
    }
    return null;
  }

  /**
   *  Generate the query for a repository search.
   *  @param request
   *  @param response
   *  @exception ServletException
   *  @exception IOException
   */
  public boolean handleSearchQuery(DynamoHttpServletRequest request,
                                  DynamoHttpServletResponse response)
    throws ServletException, IOException {

    // There is no validation here; the query is built from whatever attribute values are present.
    setQuery(generateSearchQuery(request,response));

    return checkFormError(getErrorURL(), getSuccessURL(), request, response);
  }

  /**
   *  Validate  the search criteria.
   *  @param pRequest
   *  @param pResponse
   *  @exception ServletException
   *  @exception IOException
   */
  protected boolean validateSearchCriteria(DynamoHttpServletRequest pRequest,
                                        DynamoHttpServletResponse pResponse)
    throws ServletException, IOException {

    int validateResult = validateSearchCriteria(pRequest, pResponse, 
                                                getSearchAttributes());

    if (isLoggingDebug())
      logDebug("validateSearchCriteria( SearchFormaHandler) result is  " +
               validateResult);
    
    // Only VALID passes unconditionally. NONVALID falls through to false without a new message,
    // because the per-field messages were already added.
    if(validateResult == VALID_SEARCH_CRITERIA) {
      return true;
    }
    // The search criteria were not valid.
    // Case 1- there was no search criteria given.
    if (validateResult == NO_SEARCH_CRITERIA ){
      // An empty form counts as a valid search only when open-ended searches are allowed.
      // Otherwise one form exception is added and false is returned.
      if (getAllowOpenEndedSearch()) {
        return true;
      }
      // If allowOpenEndedSearch is false then we have an error.
      else
        generateFormException(MSG_ERR_NO_SEARCH_CRITERIA_SPECIFIED, null, 
                              pRequest);
    }
    // Case 2- there are criteria given, but they are not ALL valid.
    //         errors are reported in validateSearchCriteria.
    //         We return false to allow the search to retain its current result
    //         set until we have valid input.

    return false;
  }

   /**
   *  Validates the values entered for each search attribute
   *  as valid data for the attribute's data type.
   *  @param pRequest
   *  @param pResponse
   *  @param pSearchAttributes
   *  @return VALID_SEARCH_CRITERIA, NO_SEARCH_CRITERIA or NONVALID_SEARCH_CRITERIA
   *  @exception ServletException
   *  @exception IOException
   */
  protected int validateSearchCriteria(DynamoHttpServletRequest pRequest,
                                       DynamoHttpServletResponse pResponse,
                                       SearchAttribute[] pSearchAttributes)
    throws ServletException, IOException {

    boolean valid = true;
    boolean isValueEntered = false;
    
    if ( pSearchAttributes == null) {
    	// A null collection indicates there are no criteria to validate.
    	return NO_SEARCH_CRITERIA;
    }
    
    int num = pSearchAttributes.length;
    for (int index = 0; index < num ; index++) {
      // Each attribute must have a non-null values array. Only arrays longer than one go through
      // the per-value loop; a single-element array falls to getValue() below.
      int intValueArrayLength = pSearchAttributes[index].getValues().length;
      int searchMethod = pSearchAttributes[index].getMethod();
      
      // For a range search (method 6) the data type and display name hold a
      // period-delimited entry for each value.
      String[] dataType = null;
      String[] displayName = null;
      if ( intValueArrayLength > 1){
        if (searchMethod == 6) {
          // For method 6, the data type and display name are split on '.', giving one entry per
          // value index, such as "datetime.datetime" for a two-value range. There must be at least
          // as many segments as values, or the lookup by i throws.
          dataType = StringUtils.splitStringAtCharacter(pSearchAttributes[index].getDataType(),'.');
          displayName = StringUtils.splitStringAtCharacter(pSearchAttributes[index].getDisplayName(),'.');
        }
        for (int i = 0; i < intValueArrayLength; i++) {
          // Blank values are skipped and do not count as entered criteria. Each element must be
          // non-null because trim is called on it.
          if ("".equals(pSearchAttributes[index].getValues(i).trim()))
            continue;
          else {
            isValueEntered = true;
        
            if (searchMethod == 6) {
              if (!validateSearchValue(pSearchAttributes[index].getValues(i), 
                                       dataType[i], pRequest)) {
                // Validation continues after a failure so every bad field gets its own message.
                // Once false, valid never returns to true.
                valid = false;
                String msgstring[] = { displayName[i]};
                // All these exceptions share the ".editValue." path, so only the message text,
                // formatted with the display name, tells them apart. The bundle is loaded in the
                // request's locale.
                addFormException(new DropletFormException(
                                   MessageFormat.format(
                                     ResourceUtils.getBundle(SEARCHFORMRESOURCES, getLocale(pRequest)).getString(MSG_INVALID_INPUT_VALUE),
                                     (Object[])msgstring),
                                   getAbsoluteName()+".editValue.",
                                   (String)null));
              }
            } else if(!validateSearchValue(pSearchAttributes[index].getValues(i), 
                                   pSearchAttributes[index].getDataType(),
                                   pRequest)) {
              valid = false;
              String msgstring[] = { pSearchAttributes[index].getDisplayName() };
              addFormException(new DropletFormException(
                                   MessageFormat.format(
                                     ResourceUtils.getBundle(SEARCHFORMRESOURCES, getLocale(pRequest)).getString(MSG_INVALID_INPUT_VALUE),
                                     (Object[])msgstring),
                                   getAbsoluteName()+".editValue.",
                                   (String)null));
            }
          }
        } 
      } else if (pSearchAttributes[index].getValue() == null || ("".equals(pSearchAttributes[index].getValue().trim()))) {
        // A null or blank single value is skipped and not counted as entered.
        continue;
      } else {
        isValueEntered = true;
        if(!validateSearchValue(pSearchAttributes[index].getValue(), 
                                  pSearchAttributes[index].getDataType(),
                                  pRequest)) {
            valid = false;
            String msgstring[] = { pSearchAttributes[index].getDisplayName() };
               addFormException(new DropletFormException(
                                   MessageFormat.format(
                                     ResourceUtils.getBundle(SEARCHFORMRESOURCES, getLocale(pRequest)).getString(MSG_INVALID_INPUT_VALUE),
                                     (Object[])msgstring),
                                   getAbsoluteName()+".editValue.",
                                   (String)null));
        }
      }
    }  // end for

   // If there are no nonempty search criteria then we return 0.
    if(!isValueEntered)
      return NO_SEARCH_CRITERIA;

   // This is reached only when at least one value was entered. An all-blank form returns
   // NO_SEARCH_CRITERIA before validity is considered, so it never reports invalid values.
   if(valid)
     return VALID_SEARCH_CRITERIA;
    else
     return NONVALID_SEARCH_CRITERIA;
  }
       
  /**
   * Validates a single search value against its data type.
   * Numbers and datetimes are parsed; all other types are accepted.
   * @param pValue
   * @param pDataType
   * @param request
   * @return true if the value is valid for the data type
   */
  protected boolean validateSearchValue(String pValue, String pDataType,
                                        DynamoHttpServletRequest request) {
    // Only "number" and "datetime" are checked. "email", any other type and a null type all fall
    // through to true.
    try {
        Date sd;
  
        // For a numeric criteria the value must be parseable by NumberFormat.
        if ("number".equals(pDataType)){
          // This NumberFormat uses the JVM default locale, not the request locale used for dates.
          // parse throws ParseException when no number can be read at the start of the value, and
          // the outer catch turns that into false.
          NumberFormat nf = NumberFormat.getInstance();
          if (nf.parse(pValue) == null)
            return false;
        }
         
        // email values are not validated
        else if ( "email".equals(pDataType)){
          // Don't validate who knows what type of email may come in.
        }  
        // For a datetime criteria - validate that the date can be parsed
        // as a short date using the user's locale.
        else if ("datetime".equals(pDataType)) {
          if(isLoggingDebug())
            logDebug(" Checking Locale for datetime validation : " + getLocale(request));

          try {
            // Dates must parse in the request locale's SHORT date style.
            DateFormat df =  DateFormat.getDateInstance(DateFormat.SHORT, getLocale(request));
            // Parsing is non-lenient, so out-of-range fields such as month 13 are rejected instead
            // of rolled over into a later date.
            df.setLenient(false);
            sd = df.parse(pValue);
        
            if(sd != null)
              return true;
            else
              return false;
          }
          catch (IllegalArgumentException e) {
            // Since the date can't be parsed, log the error and return
            // false.
            if (isLoggingError())
              logError(e);

            // An IllegalArgumentException is logged at error level, while a ParseException is
            // logged only at debug level.
            return false;
          } 
        }
    } catch (ParseException exc) {
      if (isLoggingDebug())
        logDebug(exc);
      return false;
    }

    return true;
  }

  /**
   *  Validate  the search criteria and handle the search query.
   *  @param pRequest
   *  @param pResponse
   *  @exception ServletException
   *  @exception IOException
   */
  public boolean handleSearch(DynamoHttpServletRequest pRequest,
                              DynamoHttpServletResponse pResponse)
    throws ServletException, IOException {

    // The repository is swapped before the query is generated and counted, since both use
    // getRepository().
    if (getUseLocaleRepository()) {
      setRepository(findLocaleRepository(pRequest));
    }

    //Search criteria validation
    if (!validateSearchCriteria(pRequest, pResponse)) {
      // Validation has already added its errors, so the error URL applies and the previous results
      // stay in place.
      return checkFormError(getErrorURL(), getSuccessURL(), pRequest, pResponse);
    }

    setQuery(generateSearchQuery(pRequest,pResponse));

    if (isLoggingDebug()) {
      logDebug("HandleSearch search querys =" + getQuery());
    }

    // A null query adds no form exception, so checkFormError takes the success path here too.
    if (getQuery() == null) {
      return checkFormError(getErrorURL(), getSuccessURL(), pRequest, pResponse);
    }

    // Call the repository to execute the query
    // and receive the search result.

    try {
      // Reset the result Num localized message in case a previous search had exceeded the numMax.
      setResultNumGreaterThanMax(null);
      
      // When the query options values change the repository selects the NumResults
      // number of items from the database starting at the Starting index.
      int startIndex = (getCurrentResultPageNum() - 1) * getMaxResultsPerPage();
      // Page numbers are one-based, so page 3 at 20 per page asks for 40 to 60.
      int endIndex   = startIndex + getMaxResultsPerPage();

      // Without the count query, the stored result set size is left over from any earlier search
      // and endIndex is not clipped.
      if (isEnableCountQuery()) {
        int intResultCount = getRepositorySearcher().generateSearchResultCount(getQuery(), getRepository(), getRepositoryViewName());

        // The count is stored uncapped, and getResultPageCount applies the maximum when it
        // computes pages. The end is then clipped to the count, so with 45 results and 20 per
        // page, page 3 asks for 40 to 45.
        setResultSetSize(intResultCount);

        // the end index may need to be adjusted
        if(endIndex > intResultCount)
          endIndex = intResultCount;

        // Has the mMaxResultNum limit been exceeded? -1 means no limit.
        if(getMaxResultNum() != -1 &&
           getMaxResultNum() < intResultCount ){
           // Inform the user that there are more results than the maximum.
           String msgstring[] = { (Integer.valueOf(intResultCount)).toString(),
                                  (Integer.valueOf(getMaxResultNum())).toString()
                                };
           // Over the maximum, for example 150 results with a maximum of 100, the message gets
           // "150" and "100". It is kept on resultNumGreaterThanMax for the page to show.
           setResultNumGreaterThanMax(MessageFormat.format(ResourceUtils.getBundle(SEARCHFORMRESOURCES, getLocale(pRequest)).getString(MSG_RESULTNUM_GREATER_THAN_MAX),
                                                      (Object[]) msgstring));

            // The form exception uses the message stored just above as its error key, so the
            // setter call must come first.
            addFormException(new DropletFormException(MessageFormat.format(ResourceUtils.getBundle(SEARCHFORMRESOURCES, getLocale(pRequest)).getString(MSG_RESULTNUM_GREATER_THAN_MAX_CONTINUE),
                                                             (Object[]) msgstring),
                                getAbsoluteName() + ".editValue.",
                              mResultNumGreaterThanMax));

           // The query is not executed on this path, so searchResults keep the previous search's
           // items and queryOptions stay unchanged.
           return checkFormError(getErrorURL(), getSuccessURL(), pRequest, pResponse);
        }
      }

      if (isLoggingDebug()) {
        logDebug("setting query options: startIndex = " + startIndex + 
                 " , endIndex = " + endIndex);
      }

      // The stored int direction, 1 or 2, goes straight into SortDirective's direction argument.
      SortDirective directive =
        new SortDirective(getSortProperty(), getSortDirectionInt());
      SortDirectives directives = new SortDirectives();
      directives.addDirective(directive);

      // add a sort directive so the results are sorted ascending or descending
      setQueryOptions(new QueryOptions (startIndex,
                                        endIndex,
                                        directives,
                                        null));

      // execute the query
      setSearchResults(getRepositorySearcher().generateSearchResult(getQuery(),getQueryOptions(),getRepository(),getRepositoryViewName()));
      
    } catch (RepositoryException e) {
      // Repository failures are only logged. No form exception is added, so checkFormError still
      // follows the success URL.
      if (isLoggingError())
        logError(e);
    }

    return checkFormError(getErrorURL(), getSuccessURL(), pRequest, pResponse);
  }

  /**
   * This method allows a user to continue searching. The search criteria are validated
   * and the query is regenerated, in case the user changed the criteria after performing
   * the search. The method exits with an error if the criteria are invalid, or empty while
   * open ended searches are not allowed.
   * */
  public boolean handleContinueSearch(DynamoHttpServletRequest pRequest,
                                      DynamoHttpServletResponse pResponse) throws ServletException, IOException {

    if (getUseLocaleRepository()) {
      setRepository(findLocaleRepository(pRequest));
    }

    //Search criteria validation
    if (!validateSearchCriteria(pRequest, pResponse)) {
      return checkFormError(getErrorURL(), getSuccessURL(), pRequest, pResponse);
    }

    // The query is regenerated in case the criteria changed since the last search. The page number
    // is not reset, so the current page applies to the new query.
    setQuery(generateSearchQuery(pRequest,pResponse));

    if (isLoggingDebug()) {
      logDebug("Handle ContinueSearch search query=" + getQuery());
    }

    if (getQuery() == null) {
      return checkFormError(getErrorURL(), getSuccessURL(), pRequest, pResponse);
    }

    // There is no maximum check on this path, so results are fetched even when the count exceeds
    // maxResultNum.
    try {
      // Reset the result Num localized message in case a previous search had exceeded the numMax.
      setResultNumGreaterThanMax(null);

      // When the query options values change the repository selects the NumResults
      // number of items from the database starting at the Starting index.
      int startIndex = (getCurrentResultPageNum() - 1) * getMaxResultsPerPage();
      // Unlike handleSearch, endIndex is not clipped to the count here.
      int endIndex   = startIndex + getMaxResultsPerPage();

      if (isLoggingDebug()) {
        logDebug("setting query options: startIndex = " + startIndex + 
                 " , endIndex = " + endIndex);
      }
      
      SortDirective directive =
        new SortDirective(getSortProperty(), getSortDirectionInt());
      SortDirectives directives = new SortDirectives();
      directives.addDirective(directive);

      // add a sort directive so the results are sorted ascending or descending
      setQueryOptions(new QueryOptions (startIndex,
                                        endIndex,
                                        directives,
                                        null));

      
      // execute the query
      setSearchResults(getRepositorySearcher().generateSearchResult(getQuery(), getQueryOptions(),getRepository(),getRepositoryViewName()));

      if (isLoggingDebug()) {
        logDebug("Set the result size in case query changed");
      }
      
      // The count runs after the fetch and is capped at maxResultNum before it is stored, so 150
      // results with a maximum of 100 store 100. Page counts from this path never exceed the
      // maximum.
      int intResultCount = getRepositorySearcher().generateSearchResultCount(getQuery(), getRepository(), getRepositoryViewName());
      
      if (getMaxResultNum() != -1 && intResultCount > getMaxResultNum()) {
        // if the numresult is greater than the maxresult, we reset the result count to the maxresult number.
        intResultCount = getMaxResultNum();
      }
      
      if (isLoggingDebug()) {
        logDebug("Set the result size to " + intResultCount);
      }

      setResultSetSize(intResultCount);

    } catch (RepositoryException e) {
      if (isLoggingError())
        logError(e);
    }

    return checkFormError(getErrorURL(), getSuccessURL(), pRequest, pResponse);
  }

 /**
   * Handler to navigate to next result page.
   *
   * @param pRequest
   * @param pResponse
   * @exception ServletException, IOException
   */

  public boolean handleNextResultPageNum(DynamoHttpServletRequest pRequest,
                                      DynamoHttpServletResponse pResponse)
    throws ServletException, IOException {

    // The page is advanced before validation, so it stays advanced even when this handler returns
    // with errors.
    setCurrentResultPageNum(getCurrentResultPageNum() + 1);

    // An existing query is reused as-is. Criteria are validated and a query built only when none
    // is stored, so edits to the criteria do not affect paging until a new search runs.
    if(getQuery() == null) {
      if (getUseLocaleRepository()) {
        setRepository(findLocaleRepository(pRequest));
      }
      if(!validateSearchCriteria(pRequest,pResponse))
        return checkFormError(getErrorURL(), getSuccessURL(), pRequest, pResponse);

      setQuery(generateSearchQuery(pRequest,pResponse));
    }

    if (isLoggingDebug()) {
      logDebug("Handle NextResultPageNum search query=" + getQuery());
    }

    if (getQuery() == null) {
      return checkFormError(getErrorURL(), getSuccessURL(), pRequest, pResponse);
    }

    try {
      // When the query options values change the repository selects the NumResults
      // number of items from the database starting at the Starting index.
      int startIndex = (getCurrentResultPageNum() - 1) * getMaxResultsPerPage();
      // The end is clipped to the stored size only when that size is positive. A size of 0 leaves
      // the full page range. With 45 results, page 3 asks for 40 to 45.
      int endIndex   = startIndex + getMaxResultsPerPage();

      // Make sure endIndex < mResultSetSize
      if(getResultSetSize() > 0 && endIndex > getResultSetSize())
         endIndex = getResultSetSize();

      if (isLoggingDebug()) {
        logDebug("setting query options: startIndex = " + startIndex + 
                 " , endIndex = " + endIndex);
      }
      // The sorted options are used only for this fetch. Afterwards they are replaced with the
      // same range and no sort directives, and getStartIndex and getEndIndex read that
      // replacement.
      SortDirective directive =
        new SortDirective(getSortProperty(), getSortDirectionInt());
      SortDirectives directives = new SortDirectives();
      directives.addDirective(directive);

      // add a sort directive so the results are sorted ascending or descending
      setQueryOptions(new QueryOptions (startIndex,
                                        endIndex,
                                        directives,
                                        null));

      // execute the query
      setSearchResults(getRepositorySearcher().generateSearchResult(getQuery(),getQueryOptions(),getRepository(),getRepositoryViewName()));


      // remove the sort directives so no sorting is done after the search

      setQueryOptions(new QueryOptions (startIndex,
                                        endIndex,
                                        null,
                                        null));

    } catch (RepositoryException e) {
      if (isLoggingError())
        logError(e);
    }
    return checkFormError(getErrorURL(), getSuccessURL(), pRequest, pResponse);
  }

  /**
   * Handler to navigate to previous result page.
   *
   * @param pRequest
   * @param pResponse
   * @exception ServletException, IOException
   */

  public boolean handlePreviousResultPageNum(DynamoHttpServletRequest pRequest,
                                          DynamoHttpServletResponse pResponse)
    throws ServletException, IOException {

    // The page is decremented first. The index math below uses the new value, and the change stays
    // even when validation fails.
    setCurrentResultPageNum(getCurrentResultPageNum() - 1);

    if (isLoggingDebug()) {
      logDebug("Current Page Number =" + getCurrentResultPageNum());
    }

    if(getQuery() == null) {
      if (getUseLocaleRepository()) {
        setRepository(findLocaleRepository(pRequest));
      }

      if(!validateSearchCriteria(pRequest,pResponse))
        return checkFormError(getErrorURL(), getSuccessURL(), pRequest, pResponse);

      setQuery(generateSearchQuery(pRequest,pResponse));
    }

    if (isLoggingDebug()) {
      logDebug("Handle previousResultPageNum search query=" + getQuery());
    }

    if (getQuery() == null) {
      return checkFormError(getErrorURL(), getSuccessURL(), pRequest, pResponse);
    }

    try {
      // When the query options values change the repository selects the NumResults
      // number of items from the database starting at the Starting index.
      int startIndex = (getCurrentResultPageNum() - 1) * getMaxResultsPerPage();
      // The end is not clipped here, so moving back always asks for a full page range.
      int endIndex   = startIndex + getMaxResultsPerPage();

      if (isLoggingDebug()) {
        logDebug("setting query options: startIndex = " + startIndex + 
                 " , endIndex = " + endIndex);
      }

      // As in the next-page handler, sorting applies only to this fetch; the options are then
      // replaced without directives.
      SortDirective directive =
        new SortDirective(getSortProperty(), getSortDirectionInt());
      SortDirectives directives = new SortDirectives();
      directives.addDirective(directive);

      // add a sort directive so the results are sorted ascending or descending
      setQueryOptions(new QueryOptions (startIndex,
                                        endIndex,
                                        directives,
                                        null));

      // execute the query
      setSearchResults(getRepositorySearcher().generateSearchResult(getQuery(),getQueryOptions(),getRepository(),getRepositoryViewName()));
              // remove the sort directives so no sorting is done after the search
      setQueryOptions(new QueryOptions (startIndex,
                                        endIndex,
                                        null,
                                        null));

    } catch (RepositoryException e) {
      if (isLoggingError())
        logError(e);
    }

    return checkFormError(getErrorURL(), getSuccessURL(), pRequest, pResponse);
  }

  /**
   * Process the Cancel Search request.
   *
   *  @param request
   *  @param response
   *  @exception ServletException
   *  @exception IOException
   */
  public boolean handleCancelSearch(DynamoHttpServletRequest request,
                                    DynamoHttpServletResponse response)
    throws ServletException, IOException {

    // Use the cancel URL if it exists, if not reload current page
    return checkFormError(getErrorURL(), getCancelURL(), request, response);
  }

  /**
   * Generates the error message for each error that might happen.
   *
   * <p> Codes for supported errors are defined in the ResourceBundle.
   * First, appropriate error is found based on the whatException param.
   * This error message is then formatted with substitution text.
   * This substitution text can be an http parameter name or a name which has
   * corresponding entry in the ResourceBundle.
   *
   * <p>Currently supported errors
   * <ol> <li> <b> MSG_ERR_NO_SEARCH_CRITERIA_SPECIFIED </b>
   *      <p> When no search criteria is selected and open ended
   *          searches are not allowed.
   *      <p> Takes no substitution text.
   * </ol>
   *
   * @param whatException what error are we reporting
   * @param substitutionText what text to replace within the error message
   */
  protected void generateFormException(String whatException, 
                                       String substitutionText, 
                                       DynamoHttpServletRequest pRequest) {
    String rawErrorStr;
    ResourceBundle bundle = 
                    ResourceUtils.getBundle(SEARCHFORMRESOURCES, getLocale(pRequest));
    // getString throws MissingResourceException for an unknown key, so whatException must be a key
    // in the bundle.
    rawErrorStr = bundle.getString(whatException);

    // A non-empty substitutionText is looked up as a bundle key, so it must exist there too. The
    // raw text is used only when it is null or empty, or when the bundle entry is empty.
    String propertyAsText = null;
   // get the property value from the resource bundle
    if (substitutionText != null && substitutionText.length() > 0)
        propertyAsText = bundle.getString(substitutionText);
    
    // if the resource bundle did not yeild a value use the property as text.
    if (propertyAsText == null || propertyAsText.length() == 0)
        propertyAsText = substitutionText;
      
    String[] propertyAsTextArray = { propertyAsText
         // add other substitutions as necessary
                                   };

    // The message gets a single argument, {0}. Null substitution text is formatted as "null".
    String formattedErrorStr = new MessageFormat(rawErrorStr).format(propertyAsTextArray);

    // String concatenation turns null substitution text into a path ending ".editValue.null", as
    // for the no-criteria error.
    addFormException(new DropletFormException(formattedErrorStr,
                                    getAbsoluteName() + ".editValue." + substitutionText,
                                    whatException));

  }

  /**
   *  Gets the locale instance for a  request
   *  @param pRequest
   *  @return Locale retrieved from request passed in
   */
  protected Locale getLocale(DynamoHttpServletRequest pRequest) {

      RequestLocale reqLocale = pRequest.getRequestLocale();

      // With no RequestLocale this returns null, and every locale-dependent caller receives that
      // null.
      if ( reqLocale == null)
          return null;

      return reqLocale.getLocale(); 
  }

  /**
   * Find the locale repository the form handler should use.  Override this method to use the repository specific to the current locale of the client
   * @param request
   * @return Repository to use
   */
  protected Repository findLocaleRepository(DynamoHttpServletRequest request) {
    // By default this keeps the configured repository, so useLocaleRepository alone changes
    // nothing unless a subclass overrides this method.
    return mRepository;
  } 

  /**
   * Redirects the response based on the setting of form exception.
   */
  protected boolean checkFormError(String pErrorURL,
                                   String pSuccessURL,
                                   DynamoHttpServletRequest pRequest,
                                   DynamoHttpServletResponse pResponse) 
    throws ServletException, IOException  {
    // If there were any form exceptions, then we send redirect
    // back to the error URL.

    if (getFormError()) {
      // When a URL is given, the response is redirected and false tells the caller a redirect was
      // sent.
      String redirectURL = pErrorURL;
      if (redirectURL != null)  {
        if (isLoggingDebug())
          logDebug("error - redirecting to: " + redirectURL);
        pResponse.sendLocalRedirect(redirectURL,pRequest);
        return false;
      }
    } else {
      String redirectURL = pSuccessURL;
      if (redirectURL != null)  {
        pResponse.sendLocalRedirect(redirectURL,pRequest);
        return false;
      }
    }

    // There is no URL for this outcome, so true lets the current page render, including any form
    // errors.
    return true;
  }
  /**
   *  Returns a java.sql.Date corresponding to the
   *  string date passed in.
   */
  protected java.sql.Date getDateConstant(String pDate) {
    // Null or empty input gives null; whitespace-only input is passed on to the parser.
    if (pDate == null || "".equals(pDate)) {
      return null;
    }
    java.util.Date sd = DateDoodads.stringDate(pDate);

    // The parsed millisecond value is kept unchanged in the java.sql.Date.
    return new java.sql.Date(sd.getTime());
  }

  /**
   * Handles a service method call
   *
   * @param req
   * @param res
   * @exception ServletException
   * @exception IOException
   */
  public void service(ServletRequest req, ServletResponse res)
    throws ServletException, IOException {
    DynamoHttpServletRequest dreq;
    DynamoHttpServletResponse dres;
    // Requests that are not Dynamo requests are ignored silently, and nothing is rendered.
    try {
      dreq = (DynamoHttpServletRequest) req;
      dres = (DynamoHttpServletResponse) res;
    } catch (ClassCastException e) {
      return;
    }

    service(dreq, dres);
  }
  /**
   * Handles a service method call
   *
   * @param pRequest
   * @param pResponse
   * @exception ServletException
   * @exception IOException
   */

  public void service(DynamoHttpServletRequest pRequest,
                      DynamoHttpServletResponse pResponse)
    throws ServletException, IOException {

    // The query is rebuilt on every render from the current attributes. It replaces any stored
    // query, including the one the paging handlers reuse. If the rebuild fails, the earlier query
    // stays.
    if (getSearchAttributes() != null) {
      try {
        setQuery(getRepositorySearcher().generateSearchQuery(getSearchAttributes(), getRepository(), getRepositoryViewName(), getLocale(pRequest)));
      } catch (RepositoryException e) {
        if (isLoggingError())
          logError(e);
      }
    } else 
      if (isLoggingDebug())
        logDebug("Search Attributes Not Set.");

    // The "output" parameter is rendered whether or not a query could be built.
    pRequest.serviceLocalParameter(OUTPUT, pRequest, pResponse);
  }

  /**
   * Overrides the destroy method from servlet, destroys this servlet.
   */
  public void destroy(){}

  /**
   * Always return null, we don't use servletconfig.
   *
   * @return ServletConfig
   */
  public ServletConfig getServletConfig(){
    return null;
  }

  /**
   * Returns Servlet info of this servlet
   * @return String
   */
  public String getServletInfo(){
    return "";
  }

  /**
   * Init method for this servlet, does nothing.
   *
   * @param pConfig ServletConfig
   */
  public void init(ServletConfig pConfig){}


} // end Class
