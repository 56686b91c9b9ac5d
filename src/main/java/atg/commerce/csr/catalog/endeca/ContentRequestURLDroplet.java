package atg.commerce.csr.catalog.endeca;

import atg.core.net.URLUtils;
import atg.core.util.StringUtils;
import atg.nucleus.naming.ParameterName;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.svc.droplet.FrameworkUrlDroplet;

import com.endeca.infront.cartridge.model.NavigationAction;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;

/**
 * <p>This droplet creates an Endeca content request URL, which is used to make
 * a request to the Endeca Assembler. The input parameters are as follows:</p>
 *
 * <b>Input Parameters</b>
 * <dl>
 *  <dt>navigationAction</dt>
 *  <dd>A {@link NavigationAction} object.</dd>
 *  <dt>dimensionId</dt>
 *  <dd>A dimension identifier used as the navigation filter.</dd>
 *  <dt>contentPath</dt>
 *  <dd>The Endeca content path of the content request, for example "/products/list".</dd>
 *  <dt>recordOffset</dt>
 *  <dd>The record offset of the results. [Optional]</dd>
 *  <dt>recordsPerPage</dt>
 *  <dd>The number of records to be displayed per page. [Optional]</dd>
 * </dl>

 * <b>Parameters</b>
 * <ul>
 * <li><strong>Required:</strong> one of the following is required in this
 * order: <code>contentPath</code>, <code>dimensionId</code>, or
 * <code>navigationAction</code>.</li>
 * <li><strong>Optional:</strong><code>recordOffset</code>,
 * <code>recordsPerPage</code>.</li>
 * </ul>
 */
public class ContentRequestURLDroplet extends FrameworkUrlDroplet {

  /**
   * The class version string.
   */
  public static final String CLASS_VERSION =
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/catalog/endeca/" 
        + "ContentRequestURLDroplet.java#3 $$Change: 1174351 $";

  /**
   * Name for the navigationAction request parameter.
   */
  public static final ParameterName NAVIGATION_ACTION = ParameterName
      .getParameterName("navigationAction");

  /**
   * Name for the dimensionId request parameter.
   */
  public static final ParameterName DIMENSION_ID = ParameterName
      .getParameterName("dimensionId");

  /**
   * Name for the contentPath request parameter.
   */
  public static final ParameterName CONTENT_PATH = ParameterName
      .getParameterName("contentPath");

  /**
   * Name for the recordOffset request parameter.
   */
  public static final ParameterName RECORD_OFFSET = ParameterName
      .getParameterName("recordOffset");

  /**
   * Name for the recordsPerPage request parameter.
   */
  public static final ParameterName RECORDS_PER_PAGE = ParameterName
      .getParameterName("recordsPerPage");
  
  //-------------------------------------
  // property: configuration
  //-------------------------------------
  
  /**
   * {@link #getConfiguration() configuration} property.
   */
  protected Configuration mConfiguration;

  /**
   * Gets {@link #mConfiguration configuration} 
   * @return the configuration
   */
  public Configuration getConfiguration() {
    return mConfiguration;
  }

  /**
   * Sets {@link #mConfiguration configuration} property
   * @param pConfiguration the configuration to set
   */
  public void setConfiguration(Configuration pConfiguration) {
    this.mConfiguration = pConfiguration;
  }

  //--------------------------------------------
  //property: contentURIParamName
  //--------------------------------------------
  /**
   * {@link #getContentURIParamName() contentURIParamName} property. default
   * value is <code>contentURI</code> which is the name of the request parameter
   * name to the JSP which contains the Endeca request URL.
   */
  protected String mContentURIParamName = "contentURI";
  
  /**
   * Gets {@link #mContentURIParamName contentURIParamName} property.
   * @return the contentURIParamName
   */
  public String getContentURIParamName() {
    return mContentURIParamName;
  }

  /**
   * Sets {@link #mContentURIParamName contentURIParamName} property.
   * @param pContentURIParamName the contentURIParamName to set
   */
  public void setContentURIParamName(String pContentURIParamName) {
    this.mContentURIParamName = pContentURIParamName;
  }

  /**
   * The fallback page url when URL param is not set. 
   */
  protected String mSearchResultPageURL;
  
  /**
   * returns value for mSearchResultPageURL field.
   * @return the mSearchResultPageURL
   */
  public String getSearchResultPageURL() {
    return mSearchResultPageURL;
  }

  /**
   * initialize mSearchResultPageURL field.
   * @param pSearchResultPageURL the mSearchResultPageURL to set
   */
  public void setSearchResultPageURL(String pSearchResultPageURL) {
    this.mSearchResultPageURL = pSearchResultPageURL;
  }

  /**
   * Sets the URL parameter to the search result page when it is empty and
   * then delegates to the superclass.
   * @param pRequest First input parameter.
   * @param pResponse First ouput parameter.
   */
  @Override
  public void service (DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException {
    // An empty URL parameter is replaced before the superclass builds the link. For example,
    // context path "/agent" and searchResultPageURL "/search.jsp" give "/agent/search.jsp".
    String url = pRequest.getParameter(URL);
    if (StringUtils.isEmpty(url)) {
      pRequest.setParameter(URL.toString(), pRequest.getContextPath() 
          +
          getSearchResultPageURL());
    }
    super.service(pRequest, pResponse);
  }

  /**
   * Determines the content URI from the request parameters and adds the content
   * URI to the extra parameters.
   *
   * @param pRequest Second input parameter.
   * @param pResponse Second output parameter.
   * @param pExtraParameters The extra input parameters to add.
   */
  protected void addExtraParameters(DynamoHttpServletRequest pRequest,
      DynamoHttpServletResponse pResponse,
      Map<String, String> pExtraParameters) {
    // The value stored under contentURIParamName is null when none of contentPath, dimensionId or
    // navigationAction is supplied.
    pExtraParameters.put(getContentURIParamName(), determineContentURI(pRequest, pResponse));
  }

  /**
   * Determines the content URI. If the request parameter is contentPath then
   * the value of the contentPath parameter is used as the content URI. Else,
   * if the request parameter dimensionId exists then the content URI is
   * determined from the dimension id by calling
   * {@link #determineContentURIFromDimensionId(String, DynamoHttpServletRequest, DynamoHttpServletResponse)}
   * otherwise if the request parameter 'navigationAction' exists then
   * calls {@link #determineContentURIFromNavigationAction(NavigationAction, DynamoHttpServletRequest, DynamoHttpServletResponse)}
   * to determine the content URI.
   *
   * @param pRequest Second input parameter.
   * @param pResponse Second output parameter.
   * @return The determined content request Endeca URL.
   */
  protected String determineContentURI(DynamoHttpServletRequest pRequest,
      DynamoHttpServletResponse pResponse) {
    String contentURI = null;
    // The precedence is contentPath, then dimensionId, then navigationAction. Only null is
    // skipped, so an empty contentPath still wins and is returned as is.
    contentURI = pRequest.getParameter(CONTENT_PATH);
    if (contentURI != null) {
      return contentURI;
    }

    String dimensionId = pRequest.getParameter(DIMENSION_ID);
    if (dimensionId != null) {
      return determineContentURIFromDimensionId(dimensionId,pRequest,pResponse);
    }


    NavigationAction endecaNavAction =
      (NavigationAction) pRequest.getObjectParameter(NAVIGATION_ACTION);
    if (endecaNavAction != null) {
      return determineContentURIFromNavigationAction(endecaNavAction,
          pRequest,
          pResponse);
    }

    // contentURI is still null at this point, so null is returned when no source parameter is
    // present.
    return contentURI;
  }

  /**
   * Returns the Endeca content URI from an {@link NavigationAction} object.
   * If the record offset is specified as a request parameter, the record offset
   * and records per page placeholders in the navigation state are replaced
   * with the request parameter values.
   *
   * @param pNavigationAction Navigation action object to extract information
   * from for content URI.
   * @param pRequest Second input parameter.
   * @param pResponse Second output parameter.
   * @return The request content URL from the navigation action.
   */
  protected String determineContentURIFromNavigationAction(NavigationAction pNavigationAction,
      DynamoHttpServletRequest pRequest,DynamoHttpServletResponse pResponse) {
    String navState = pNavigationAction.getNavigationState();
    String contentPath = pNavigationAction.getContentPath();

    // Placeholders are substituted only when recordOffset is non-empty; otherwise the navigation
    // state is used exactly as the action supplies it.
    String recordOffset = pRequest.getParameter(RECORD_OFFSET);
    if (!StringUtils.isEmpty(recordOffset)) {
      //unescape the navigationState in case there are already placeholders
      navState = URLUtils.unescapeUrlString(navState);
      // The placeholder is matched against the unescaped state, and the state stays unescaped in
      // the returned URI. Each array holds one (from, to) pair.
      navState = StringUtils.replaceSubstrings(navState,
          new String[] {
            getConfiguration().getRecordOffsetPlaceHolderValue(),
            recordOffset
          });
      // recordsPerPage is read only inside this branch, so it is replaced only together with
      // recordOffset.
      String recsPerPage = pRequest.getParameter(RECORDS_PER_PAGE);
      navState = StringUtils.replaceSubstrings(navState,
          new String[] {
            getConfiguration().getRecordsPerPagePlaceHolderValue(),
            recsPerPage
          });
    }

    // Plain concatenation with no separator: contentPath "/products/list" and navState "?N=1" give
    // "/products/list?N=1".
    return contentPath + navState;
  }

  /**
   * Returns the content URL from the dimension id.
   *
   * @param pDimensionId The dimension id of the content URI.
   * @param pRequest Second input parameter.
   * @param pResponse Second output parameter.
   * @return The request content URL from the dimension id.
   */
  protected String determineContentURIFromDimensionId(String pDimensionId,
      DynamoHttpServletRequest pRequest,DynamoHttpServletResponse pResponse) {


    // For example, defaultContentURI "/browse", filter parameter name "N" and dimension id "123"
    // give "/browse?N=123".
    return getConfiguration().getDefaultContentURI() + "?" + getConfiguration()
        .getNavigationFiltersParameterName() + "=" + pDimensionId;
  }
}
