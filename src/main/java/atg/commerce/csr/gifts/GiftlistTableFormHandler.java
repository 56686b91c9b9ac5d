package atg.commerce.csr.gifts;

import atg.commerce.csr.util.CSRAgentTools;
import atg.commerce.gifts.GiftlistManager;
import atg.multisite.SiteManager;
import atg.repository.Query;
import atg.repository.QueryBuilder;
import atg.repository.QueryExpression;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.svc.search.RepositoryQueryTableFormHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * This form handler is used to get gift lists which are owned by a profile or belong to 
 * sites based on value of property doOwnerSearch and doSiteFilterSearch. When doOwnerSearch property is set 
 * to true, the handler gives the giftlists which are owned by the profile given by the profileId property.
 * <p>
 * Gift lists can belong to different sites. When doSiteFilterSearch property is set to true and multisite 
 * is enabled, the handler filters giftlist items to those belonging to the known sites or to no site.
 * 
 * <p>This servlet takes the following parameters:
 * 
 * <dl>
 * <dt> value:doOwnerSearch
 * <dd>  When doOwnerSearch property is set to true, the handler only returns gift lists which are owned by 
 * the profile.  
 * <dt> value:doSiteFilterSearch
 * <dd> When doSiteFilterSearch property is set to true, the handler filters giftlist items belonging to 
 * available sites.
 * <dt> value:IncludeDisabledSites
 * <dd> This property controls if queries should include items from disabled sites.  This property has a  
 * default value of true, which includes items from disabled sites.
 * <dt> value:giftlistManager
 * <dd> The gift list manager, used to look up the site property of gift lists.
 
 * </dl>
 */

public class GiftlistTableFormHandler extends RepositoryQueryTableFormHandler {
  public static String CLASS_VERSION =
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/gifts/GiftlistTableFormHandler.java#3 $$Change: 1174351 $";

  /**
   * Both search flags default to true, so owner and site constraints apply unless turned off.
   */
  boolean mDoOwnerSearch = true;
  
  /**
   * This property controls if a search for gift lists with owner profile id is done. The search query will only return 
   * gift lists which are owned by the profile.  
   *
   * @param pDoOwnerSearch a boolean indicating if ownership of values displayed in results needs to be checked.
   * default = true
   */
  public void setDoOwnerSearch(boolean pDoOwnerSearch) {
    mDoOwnerSearch = pDoOwnerSearch;
  }
  
  /**
   * This property controls if a search for gift lists with owner profile id is done. The search query will only return 
   * gift lists which are owned by the profile.  
   *
   * @return boolean - if this table will search by owner.
   */
  public boolean isDoOwnerSearch() {
    return mDoOwnerSearch;
  }

  boolean mDoSiteFilterSearch = true;
  
  /**
   * This property controls if a search for gift lists will be filtered by sites. When specified and multisite 
   * is enabled, site filtering is achieved by constructing a query that will match items from the known sites 
   * and global items that don't belong to any site.
   *
   * @param pDoSiteFilterSearch a boolean indicating if results need to be filtered by site.
   * The default behavior is true.
   */
  public void setDoSiteFilterSearch(boolean pDoSiteFilterSearch) {
    mDoSiteFilterSearch = pDoSiteFilterSearch;
  }
  
  /**
   * This property controls if a search for the gift lists will be filtered by sites. This constrains gift lists 
   * to be returned from the sites known to the site manager combined with items that are not
   * associated with any site.  
   * 
   *
   * @return boolean - true if this table will filter gift lists by site.
   */
  public boolean isDoSiteFilterSearch() {
    return mDoSiteFilterSearch;
  }

  
  /**
   * This property controls if queries should include items from disabled sites.  This property has a 
   * default value of true, which includes items from disabled sites.
   */
  boolean mIncludeDisabledSites = true;
  
  /**
   * 
   * This property controls if queries should include items from disabled sites.  This property has a 
   * default value of true, which includes items from disabled sites.
   * 
   * @param pIncludeDisabledSites a boolean indicating if items from disabled sites should be included.  
   * If true, all items will be included.  Default value is true.
   */
  // @JavaBean
  // @displayName=Include Disabled Sites
  public void setIncludeDisabledSites(boolean pIncludeDisabledSites) {
    mIncludeDisabledSites = pIncludeDisabledSites;
  }
  
  /**
   * This property controls if queries should include items from disabled sites.
   * @return the includeDisabledSites flag.
   */
  public boolean isIncludeDisabledSites() {
    return mIncludeDisabledSites;
  }

  /**
   * Gift list manager.
   */
  GiftlistManager mGiftlistManager;
  
  /**
   * Gift list manager.
   * @param pGiftlistManager - the gift list manager to set
   */
  public void setGiftlistManager(GiftlistManager pGiftlistManager) {
    mGiftlistManager = pGiftlistManager;
  }
  
  /**
   * Gift list manager.
   * @return the gift list manager
   */
  public GiftlistManager getGiftlistManager() {
    return mGiftlistManager;
  }

  /**
   * Site manager.
   */
  private SiteManager mSiteManager = null;

  /**
   * <p>Set SiteManager.
   * @param pSiteManager SiteManager
   */
  public void setSiteManager(SiteManager pSiteManager) {
    mSiteManager = pSiteManager;
  }

  /**
   * <p>Get SiteManager.
   * @return SiteManager
   */
  public SiteManager getSiteManager() {
    return mSiteManager;
  }
  
   /** property name for site id. */
  protected String mSiteIdPropertyName = "id";
  protected CSRAgentTools mCSRAgentTools;
  protected String mProfileId;

  /**
   * get siteIdPropertyName
   * @return property name for site id.
   */
  public String getSiteIdPropertyName() {
    return mSiteIdPropertyName;
  }

  /**
   * Set siteIdPropertyName
   * @param pSiteIdPropertyName - The new value to set.
   */
  public void setSiteIdPropertyName(String pSiteIdPropertyName) {
    mSiteIdPropertyName = pSiteIdPropertyName;
  }

  /**
   * Sets the CSR Agent Tools.
   * @param pCSRAgentTools
   */
  public void setCSRAgentTools(CSRAgentTools pCSRAgentTools) {
    mCSRAgentTools = pCSRAgentTools;
  }

  /**
   * Returns the CSR Agent Tools.
   * @return CSRAgentTools
   */
  public CSRAgentTools getCSRAgentTools() {
    return mCSRAgentTools;
  }
  
  /**
   * getProfileId
   * @return the profile id
   */
  public String getProfileId() {
    return mProfileId;
  }

  /**
   * setProfileId
   * @param pProfileId - the profile id to set
   */
  public void setProfileId(String pProfileId) {
    mProfileId = pProfileId;
  }


  /** 
   * getSite Id
   * @param pSite - repository item 
   * @return get the repository id of the site. 
   */
  public String getSiteId(RepositoryItem pSite) {
    // Reads the property named by siteIdPropertyName, default "id", and casts it to String. A site
    // whose property is unset yields null.
    return (String)pSite.getPropertyValue(getSiteIdPropertyName());
  }

  /** 
   * Generates a query expressing that the site property must be empty or one of the site ids
   * @param pQueryBuilder  the query builder
   * @return A Query suitable for appending to another to constrain results by these site filters.
   */ 
  protected Query generateSiteConstrainedQuery(QueryBuilder pQueryBuilder) throws RepositoryException {
    
    GiftlistManager glm = getGiftlistManager();
    SiteManager sm = getSiteManager();
    // The gift list's site property name comes from the gift list tools. Its stored values must
    // equal the ids read from site items, or no sited gift list matches. giftlistManager and
    // siteManager must both be set.
    String siteIdProperty = glm.getGiftlistTools().getSiteProperty();
    Query q = null;
    ArrayList<String> siteIds = new ArrayList<String>();
    try {
      RepositoryItem[] allSites = sm.getAllSites();
      // Disabled sites are removed only when includeDisabledSites is false. A null site array
      // skips filtering and leaves siteIds empty.
      if (!isIncludeDisabledSites() && allSites != null) {
        // we only want enabled sites, so filter out disabled sites.
        allSites = sm.filterDisabledSites(allSites);
      }
      if (allSites != null) {
        for (RepositoryItem site : allSites) {
          String siteId = getSiteId(site);
          siteIds.add(siteId);
        }
      }

    } catch (RepositoryException e) {
      // Wraps the original exception, so callers still get a RepositoryException, with the cause
      // attached.
      throw new RepositoryException(e);
    }

    // now build the sub query
    // we also want to allow gift lists without a site
    QueryExpression pProperty = pQueryBuilder.createPropertyQueryExpression(siteIdProperty);

    if (siteIds == null) {
       q = pQueryBuilder.createIsNullQuery(pProperty);  
    } else {
      // Slot 0 always holds the is-null test, so gift lists without a site always match. With two
      // sites the result is an OR of three tests: site is null, site equals the first id, site
      // equals the second. With no sites only the null test remains.
      Query[] subQueries = new Query[siteIds.size() + 1];
      subQueries[0] = pQueryBuilder.createIsNullQuery(pProperty);
      
      int i = 1;
      for (String site : siteIds) {
        QueryExpression pValue = pQueryBuilder.createConstantQueryExpression(site);
        
        Query subQuery = pQueryBuilder.createComparisonQuery(pProperty, pValue, QueryBuilder.EQUALS);
        subQueries[i++] = subQuery;
      }          
      q = pQueryBuilder.createOrQuery(subQueries);
    }
    
    return q;
  }
  
  /**
   * This method allows agents to get all gift lists which are owned by the given profile.
   * @param pQueryBuilder  the query builder
   * @param pProfileId profile id
   * @throws RepositoryException
   * @return query which will get all gift lists which are owned by the given profile.
   */
  protected Query generateOwnerSearchQuery(QueryBuilder pQueryBuilder, String pProfileId) throws RepositoryException{
    Query profileQuery = null;
    // The owner property name is fixed here, unlike the configurable site property. The profile id
    // is passed through unchanged, so profileId must be set before searching while doOwnerSearch
    // is true.
    QueryExpression propertyQuery = pQueryBuilder.createPropertyQueryExpression("owner");
    QueryExpression constantQuery = pQueryBuilder.createConstantQueryExpression(pProfileId);
    profileQuery = pQueryBuilder.createComparisonQuery(propertyQuery, constantQuery,QueryBuilder.EQUALS);
    return profileQuery;
  }
  
  /**
   * Create search query
   * @return the default behavior for this table is to return the query expressing this search
   * @param pQueryBuilder the query builder
   * @exception RepositoryException
   * @see atg.svc.search.RepositoryQueryTableFormHandler#createSearchQuery(atg.repository.QueryBuilder)
   */
  protected Query createSearchQuery(QueryBuilder pQueryBuilder) throws RepositoryException {
    SiteManager sm = getSiteManager();
    
    Query ownerSearchQuery = null;
    Query siteSearchQuery = null;
    if(isDoOwnerSearch()){
      ownerSearchQuery = generateOwnerSearchQuery(pQueryBuilder,getProfileId());
    }
    // Short-circuit evaluation means siteManager is only consulted when doSiteFilterSearch is
    // true. The site filter applies only when multisite is also enabled.
    if (isDoSiteFilterSearch() && sm.isMultisiteEnabled()) {
      siteSearchQuery = generateSiteConstrainedQuery(pQueryBuilder);
    }
    
    if (isLoggingDebug()) {
      logDebug("ownerSearchQuery=" + ownerSearchQuery + "; siteSearchQuery=" + siteSearchQuery);
    }
    
    List<Query> subQueries = new ArrayList<Query>();
    if (ownerSearchQuery != null) {
      subQueries.add(ownerSearchQuery);
    }
    if (siteSearchQuery != null) {
      subQueries.add(siteSearchQuery);
    }
    
    // Present constraints are ANDed. With both on, a gift list must be owned by the profile and
    // belong to a known site or to none. With neither present, null is returned and no constraint
    // is added.
    if (subQueries.size() > 0) {
      Query[] qArray = new Query[subQueries.size()];
      Query q = pQueryBuilder.createAndQuery(subQueries.toArray(qArray));
      
      return q;
    }
    
    // no owner or site constraint applies
    return null;

  }

  
  
}
