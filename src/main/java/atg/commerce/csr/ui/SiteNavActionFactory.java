package atg.commerce.csr.ui;

import atg.commerce.csr.environment.CSREnvironmentTools;
import atg.multisite.Site;
import atg.multisite.SiteContextException;
import atg.multisite.SiteGroupManager;
import atg.multisite.access.SiteAccessException;
import atg.repository.RepositoryException;
import atg.service.util.SortArray;
import atg.svc.agent.environment.EnvironmentException;
import atg.svc.agent.ui.NavAction;
import atg.svc.agent.ui.NavActionFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * This class provides methods for generating NavAction
 * instances for each Site in the repository
 * that matches certain criteria.
 */
public class SiteNavActionFactory extends NavActionFactory {

  public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/ui/SiteNavActionFactory.java#3 $$Change: 1174351 $";

  /**
   * This is the name of the site property holding the realm id, which is checked against the
   * agent's accessible realms when site access control is on.
   */
  protected static final String REALM_ID = "realmId";
  /**
   * The SiteGroupManager used to look for matching sites, also passed to the
   * SiteNavAction instances.
   */
  protected SiteGroupManager mSiteGroupManager = null;

  /**
   * Sets the site group manager.
   * 
   * @param pSiteGroupManager
   *          The site group manager to be set.
   */
  public void setSiteGroupManager(SiteGroupManager pSiteGroupManager) {

    mSiteGroupManager = pSiteGroupManager;
  }

  /**
   * Returns the site group manager.
   * 
   * @return The site group manager.
   */
  public SiteGroupManager getSiteGroupManager() {

    return mSiteGroupManager;
  }

  /**
   * This property determines whether the current site will be excluded from the
   * list of sites returned by this class. When true, the current site is not
   * included in the matches returned. When false, the current site is included
   * in the matches returned.
   * <p>
   * DEFAULT: false.
   */
  protected boolean mExcludeCurrentSite = false;

  /**
   * Returns a flag indicating whether the current site is excluded from the
   * list of sites returned by this class.
   * 
   * @return a flag indicating whether the current site is excluded from the
   *         list of sites returned by this class
   * @see #mExcludeCurrentSite
   */
  public boolean isExcludeCurrentSite() {

    return mExcludeCurrentSite;
  }

  /**
   * Sets a flag indicating whether the current site is excluded from the list
   * of sites returned by this class.
   * 
   * @param pExcludeCurrentSite
   *          flag to set if the current site will be excluded from the list of
   *          sites returned by this class
   * @see #mExcludeCurrentSite
   */
  public void setExcludeCurrentSite(boolean pExcludeCurrentSite) {

    mExcludeCurrentSite = pExcludeCurrentSite;
  }

  /**
   * This property determines whether inactive sites will be excluded from the
   * list of sites returned by this class. When true, inactive sites will be
   * excluded from the list of sites returned by this class. When false, the
   * list returned from the SiteGroupManager which may contain inactive
   * sites is returned by this class.
   * <p>
   * DEFAULT: true.
   */
  protected boolean mExcludeInactiveSites = true;

  /**
   * Returns flag to indicate that sites known to be inactive should be excluded
   * from the results.
   * 
   * @return flag to indicate that sites known to be inactive should be excluded
   *         from the results
   */
  public boolean isExcludeInactiveSites() {
    
    return mExcludeInactiveSites;
  }

  /** The shareable type id. */
  protected String mShareableTypeId = null;
  
  /**
   * Sets the shareable type id.
   * 
   * @param pShareableTypeId
   *          the new shareable type id
   */
  public void setShareableTypeId(String pShareableTypeId) {
    
    mShareableTypeId = pShareableTypeId;
  }

  /**
   * Returns the shareable type id.
   * 
   * @return the shareable type id
   */
  public String getShareableTypeId() {
    
    return mShareableTypeId;
  }

  /**
   * This property stores the JavaScript template for getting the JavaScript
   * function call for selecting a site.
   */
  protected String mChangeSiteJavaScriptTemplate;

  /**
   * Returns the Change Site JS Template.
   * 
   * @return the Change Site JS Template
   * @see #mChangeSiteJavaScriptTemplate
   */
  public String getChangeSiteJavaScriptTemplate() {

    return mChangeSiteJavaScriptTemplate;
  }

  /**
   * Sets the Change Site JS Template.
   * 
   * @param pChangeSiteJavaScriptTemplate
   *          The Change Site JS Template
   * @see #mChangeSiteJavaScriptTemplate
   */
  public void setChangeSiteJavaScriptTemplate(
      String pChangeSiteJavaScriptTemplate) {

    mChangeSiteJavaScriptTemplate = pChangeSiteJavaScriptTemplate;
  }

  /**
   * The CSREnvironmentTools to use in this class.
   */
  protected CSREnvironmentTools mCSREnvironmentTools;

  /**
   * Sets the CSREnvironmentTools to use with this class. This is a required
   * property for this class.
   * 
   * @param pCSREnvironmentTools
   *          the new CSREnvironmentTools
   */
  public void setCSREnvironmentTools(
      CSREnvironmentTools pCSREnvironmentTools) {

    mCSREnvironmentTools = pCSREnvironmentTools;
  }

  /**
   * Returns the CSREnvironmentTools to use in this class.
   * 
   * @return the CSREnvironmentTools
   * @see #mCSREnvironmentTools
   */
  public CSREnvironmentTools getCSREnvironmentTools() {
  
    return mCSREnvironmentTools;
  }
  
  /**
   * Returns an Array of Sites that are matched against the current site group
   * and sorted by displayPriority and site name.
   * 
   * @return an Array of Sites that are matched against the current site group
   *         and sorted by displayPriority and site name
   * 
   * @throws EnvironmentException
   * @throws SiteAccessException 
   */
  protected Site[] getSites() throws EnvironmentException,
      SiteContextException, SiteAccessException, RepositoryException {

    // This method returns null, not an empty array, when there is no current site, the agent
    // cannot access the current site's realm, no sharing sites are found, or the sort yields
    // nothing. getAllNavActions treats null as no actions.
    Site currentSite = getEnvironmentTools().getCurrentSite();

    if (currentSite == null)

      return null;

    Site[] sortedSites = null;

    Collection<Site> sites = null;

    // With access control on, the whole list is withheld unless the current site's realm is one
    // the agent can access. A site with no realm gives a null realmId, which matches only if the
    // accessible list itself contains null.
    if (getCSREnvironmentTools().isSiteAccessControlOn()) {
      
      Object realm = currentSite.getPropertyValue(REALM_ID);
      String realmId = null;
      // The realm property value must be a String, or the cast fails.
      if (null != realm) 
        realmId = (String) realm;
      
      List<String> agentAccessibleRealmIds = getCSREnvironmentTools().getCSRAgentTools().getAgentAccessibleRealmIds();
      // A null list of accessible realms counts as no access.
      if (null == agentAccessibleRealmIds || !agentAccessibleRealmIds.contains(realmId))
        return null;
    }

    // Excluding the current site and inactive sites is left to the site group manager, using this
    // factory's two flags.
    sites = getSiteGroupManager().findSharingSites(currentSite.getId(),
          getShareableTypeId(), isExcludeCurrentSite(),
          isExcludeInactiveSites());

    if (sites == null || sites.size() == 0)

      return null;

    // The sites are copied into an array because SortArray sorts arrays.
    sortedSites = sites.toArray(new Site[sites.size()]);

    SortArray sortArray = new SortArray();

    sortArray.setInputArray(sortedSites);
    // Sites sort ascending by cscDisplayPriority, and ties are ordered by name.
    sortArray
        .setSortProperties(new String[] { "cscDisplayPriority", "name" });
    sortArray.setSortDirections("++");

    sortedSites = (Site[]) sortArray.getOutputArray();

    if (sortedSites.length == 0)

      return null;

    return sortedSites;
  }

  /**
   * Returns an List of SiteNavAction instances associated with the properties
   * of the specified sites.
   * 
   * @param pSites
   *          sorted array of Sites
   * 
   * @return an List of SiteNavAction instances associated with the properties
   *         of the specified sites
   */
  protected List<NavAction> generateNavActionsFromSites(Site[] pSites) throws SiteAccessException {

    ArrayList<NavAction> navActions = new ArrayList<NavAction>();
    
    // The set of accessible sites is fetched once, before the loop, not once per site.
    Set<String> agentAccessibleSites = null;
    
    if (getCSREnvironmentTools().isSiteAccessControlOn())
      agentAccessibleSites = getCSREnvironmentTools().getCSRAgentTools().getAgentAccessibleSites();

    Site sortedSite;
    SiteNavAction action;

    for (int i = 0; i < pSites.length; i++) {

      sortedSite = pSites[i];

      action = createSiteNavAction(sortedSite);
      
      // A site the agent cannot access is still listed but disabled. If the accessible set is
      // null, every action stays enabled. This differs from the realm check in getSites, where a
      // null list hides everything.
      if (getCSREnvironmentTools().isSiteAccessControlOn()) {
        String siteId = sortedSite.getId();
        if (null != agentAccessibleSites && !agentAccessibleSites.contains(siteId))
          action.setEnabled(false);
      }

      navActions.add(action);
    }

    return navActions;
  }

  /**
   * Returns a new instance of a site NavAction.
   * 
   * @param pSite
   *          the site for which to create an NavAction
   * @return a new instance of a site NavAction
   */
  protected SiteNavAction createSiteNavAction(Site pSite) {

    SiteNavAction action;

    // The factory is passed in as the action's logger.
    action = new SiteNavAction(this, pSite, getEnvironmentTools(),
        getSiteGroupManager());

    action
        .setChangeSiteJavaScriptTemplate(getChangeSiteJavaScriptTemplate());

    // The action id is the site id, so each id matches its site.
    action.setId(pSite.getId());

    return action;
  }

  /**
   * Returns a List of SiteNavAction instances associated with the
   * sites that are matched against the current site group.
   * 
   * @return a List of SiteNavAction instances.
   */
  public List<NavAction> getAllNavActions() {

    // Any checked exception from getSites or generateNavActionsFromSites is logged and swallowed
    // here. Callers then get this immutable empty list, or whatever was built before the failure,
    // and never an exception.
    List<NavAction> navActions = Collections.emptyList();

    try {

      Site[] sortedSites = getSites();

      if (sortedSites != null) {

        navActions = generateNavActionsFromSites(sortedSites);
      }

    }
    catch (EnvironmentException exc) {

      if (isLoggingError()) {

        logError(exc);
      }
    } catch (SiteContextException exc) {
      
      if (isLoggingError()) {
        logError(exc);
      }
    } catch (SiteAccessException exc) {
      
      if (isLoggingError()) {
        logError(exc);
      }
    } catch (RepositoryException exc) {
      
      if (isLoggingError()) {
        logError(exc);
      }
    }
      
    return navActions;
  }
}
