package atg.commerce.csr.catalog.endeca;

import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.wrappers.DynamoHttpServletRequestWrapper;

/**
 * It extends the {@link DynamoHttpServletRequestWrapper} to allow the base URI
 * and query string of the request to be overridden.
 * <dl>
 *  <dt>queryString</dt>
 *  <dd>The query string of the request.</dd>
 *  <dt>requestURI</dt>
 *  <dd>The request URI.</dd>
 * </dl>
 */
public class EndecaRequestWrapper extends DynamoHttpServletRequestWrapper {
  /**
   * Class version string.
   */
  public static final String CLASS_VERSION = 
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/catalog/endeca/" 
    + "EndecaRequestWrapper.java#3 $$Change: 1174351 $";

  /**
   * A new request URI.
   */
  protected String mRequestURI;

  /**
   * A new query string.
   */
  protected String mQueryString;

  /**
   * Constructor takes a wrapper request object as
   * {@link DynamoHttpServletRequestWrapper#DynamoHttpServletRequestWrapper(DynamoHttpServletRequest)}
   * as parameter to which the request's methods are delegated.
   *
   * @param pRequest HTTP request to be wrapped.
   */
  public EndecaRequestWrapper(DynamoHttpServletRequest pRequest) {
    // All methods except the URI and query-string accessors delegate to the wrapped request.
    super(pRequest);
  }

  /**
   * Sets a new request URI.
   * @param pRequestURI Request URI.
   */
  public void setRequestURI(String pRequestURI) {
    mRequestURI = pRequestURI;
  }

  /**
   * Returns the request URI.
   * @return the request URI.
   */
  public String getRequestURI() {
    // This returns only the value given to setRequestURI and never the wrapped request's URI; it
    // is null until that setter is called.
    return mRequestURI;
  }


  /**
   * Returns the request query string.
   * @return the request query string.
   */
  public String getQueryString() {
    // As with the request URI, this is null until setQueryString is called; the wrapped request's
    // query string is never consulted.
    return mQueryString;
  }

  /**
   * Sets a new request query string.
   * @param pQueryString Request query string.
   */
  public void setQueryString(String pQueryString) {
    mQueryString = pQueryString;
  }
}
