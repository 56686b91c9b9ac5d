package atg.commerce.csr.catalog.endeca;

/**
 * <p>
 * This is a POJO which contains the search or browse state of a
 * product catalog.
 * </p>
 */
public class SearchState {

  /**
   * The class version string.
   */
  public static final String CLASS_VERSION= 
      "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/catalog/"
      + "endeca/SearchState.java#3 $$Change: 1174351 $";

  /**
   * Represents the current site scope.
   */
  public static final String CURRENT_SITE_SCOPE= "current";

  //------------------------------------
  // property: lastContentURI
  //------------------------------------

  /**
   * {@link #mLastContentURI}.
   */
  protected String mLastContentURI;

  /**
   * the mLastContentURI to get
   * @return the mLastContentURI
   */
  public String getLastContentURI() {
    return mLastContentURI;
  }

  /**
   * the mLastContentURI to set
   * @param pLastContentURI the mLastContentURI to set
   */
  public void setLastContentURI(String pLastContentURI) {
    this.mLastContentURI= pLastContentURI;
  }

  //------------------------------------
  // property: siteScope
  //------------------------------------

  /**
   * {@link #mSiteScope}.
   */
  protected String mSiteScope= "current";

  /**
   * mSiteScope to get
   *
   * @return the site scope
   */
  public String getSiteScope() {
    return mSiteScope;
  }

  /**
   * mSiteScope to set.
   *
   * @param pSiteScope
   */
  public void setSiteScope(String pSiteScope) {
    this.mSiteScope = pSiteScope;
  }

  /**
   * Clears the last content URI and restores the current site scope.
   */
  public void resetState() {
    // A null lastContentURI means no content URI has been stored since the last reset.
    setLastContentURI(null);
    setSiteScope("current");
  }
}
