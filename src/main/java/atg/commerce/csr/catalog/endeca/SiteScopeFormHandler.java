package atg.commerce.csr.catalog.endeca;

import atg.droplet.GenericFormHandler;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 *  <P>
 *  This form handler is used to change the site scope of the search. Its
 *  handleChangeSiteScope() method stores the submitted site scope in the
 *  search state.
 *  </P>
 *
 *  <P>
 *  Required Properties:
 *  </P>
 *
 *  <DL>
 *  <DT>siteScope<DT>
 *  <DD> The scope of the search.
 *  <DT>searchState<DT>
 *  <DD> The searchState object. This object contains the state of the navigation and search.
 *  </DL>
 *
 *
 */
public class SiteScopeFormHandler extends GenericFormHandler {

  /**
   * This holds the submitted scope value, which is copied into the search state without any check.
   */
  protected String mSiteScope;
  protected SearchState mSearchState;

  public String getSiteScope() {
    return mSiteScope;
  }

  public void setSiteScope(String pSiteScope) {
    mSiteScope = pSiteScope;
  }

  public SearchState getSearchState() {
    return mSearchState;
  }

  public void setSearchState(SearchState pSearchState) {
    mSearchState = pSearchState;
  }

  protected String mChangeSiteScopeSuccessURL;

  protected String mChangeSiteScopeErrorURL;

  /**
   * @return the changeSiteScopeErrorURL
   */
  public String getChangeSiteScopeErrorURL() {
  return mChangeSiteScopeErrorURL;
  }

  /**
   * Set the changeSiteScopeErrorURL property.
   * @param pChangeSiteScopeErrorURL the changeSiteScopeErrorURL to set
   */
  public void setChangeSiteScopeErrorURL(String pChangeSiteScopeErrorURL) {
  mChangeSiteScopeErrorURL = pChangeSiteScopeErrorURL;
  }

  /**
   *
   * @return the changeSiteScopeSuccessURL
   */
  public String getChangeSiteScopeSuccessURL() {
  return mChangeSiteScopeSuccessURL;
  }

  /**
   * Set the changeSiteScopeSuccessURL property.
   * @param pChangeSiteScopeSuccessURL the changeSiteScopeSuccessURL to set
   */
  public void setChangeSiteScopeSuccessURL(String pChangeSiteScopeSuccessURL) {
    mChangeSiteScopeSuccessURL = pChangeSiteScopeSuccessURL;
  }



  /**
   * Changes the site scope of the search state, running the pre and post
   * hooks, and redirects to the success or error URL.
   *
   * @param pRequest the request object
   * @param pResponse the response object
   *
   * @return true if the form handler was successful
   */
  @SuppressWarnings("unchecked")
  public boolean handleChangeSiteScope(DynamoHttpServletRequest pRequest,
      DynamoHttpServletResponse pResponse) throws ServletException, IOException {
    // The pre hook can add form errors, and any error stops the scope change.
    preChangeSiteScope(pRequest, pResponse);
    if (!getFormError()) {
      changeSiteScope(pRequest, pResponse);

    }

    // The post hook runs only if neither the pre hook nor the change produced a form error.
    if (!getFormError()) {
      postChangeSiteScope(pRequest, pResponse);
    }
    // The error URL is used when form errors exist; otherwise the success URL is used.
    return checkFormRedirect(getChangeSiteScopeSuccessURL(),getChangeSiteScopeErrorURL(),
        pRequest, pResponse);
  }

  protected void changeSiteScope(DynamoHttpServletRequest pRequest,
      DynamoHttpServletResponse pResponse) {
    // searchState must be set, and a null siteScope is stored unchanged.
    getSearchState().setSiteScope(getSiteScope());
  }

  /**
   * These empty hooks let subclasses validate the request or react to the change.
   */
  protected void preChangeSiteScope(DynamoHttpServletRequest pRequest,
      DynamoHttpServletResponse pResponse) {

  }

  protected void postChangeSiteScope(DynamoHttpServletRequest pRequest,
      DynamoHttpServletResponse pResponse) {

  }
}
