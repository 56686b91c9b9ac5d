/* Stand-in for the ATG platform's atg.multisite.SiteGroupManager: site groups (siteGroup items of the site
   repository, with their "sites" and "shareableTypes"); two sites share a shareable type (e.g. the shopping cart)
   when they are the same site or a group holds both and shares that type. */
package atg.multisite;

import atg.nucleus.GenericService;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;
import java.util.Collection;
import java.util.Objects;

public class SiteGroupManager extends GenericService {
  private SiteManager mSiteManager;
  private String mSiteGroupItemDescriptorName = "siteGroup";

  public SiteManager getSiteManager() { return mSiteManager; }
  public void setSiteManager(SiteManager pSiteManager) { mSiteManager = pSiteManager; }
  public String getSiteGroupItemDescriptorName() { return mSiteGroupItemDescriptorName; }
  public void setSiteGroupItemDescriptorName(String pName) { mSiteGroupItemDescriptorName = pName; }

  public boolean doSitesShare(String pSiteId1, String pSiteId2, String pShareableTypeId) {
    if (Objects.equals(pSiteId1, pSiteId2)) return true;
    if (pSiteId1 == null || pSiteId2 == null) return false;
    try {
      RepositoryView view = getSiteManager().getSiteRepository().getView(getSiteGroupItemDescriptorName());
      RepositoryItem[] groups = view.executeQuery(view.getQueryBuilder().createUnconstrainedQuery());
      if (groups == null) return false;
      for (RepositoryItem group : groups) {
        Collection types = (Collection) group.getPropertyValue("shareableTypes");
        if (pShareableTypeId != null && !types.contains(pShareableTypeId)) continue;
        boolean has1 = false, has2 = false;
        for (Object site : (Collection) group.getPropertyValue("sites")) {
          String id = ((RepositoryItem) site).getRepositoryId();
          has1 |= id.equals(pSiteId1);
          has2 |= id.equals(pSiteId2);
        }
        if (has1 && has2) return true;
      }
    } catch (RepositoryException e) {
      if (isLoggingError()) logError(e);
    }
    return false;
  }

  /** The sites that share pShareableTypeId with pSiteId (itself included unless pExcludeCurrentSite; only enabled
      ones when pExcludeInactiveSites), as Site objects. */
  public java.util.Collection<Site> findSharingSites(String pSiteId, String pShareableTypeId,
      boolean pExcludeCurrentSite, boolean pExcludeInactiveSites) {
    java.util.List<Site> sites = new java.util.ArrayList<>();
    try {
      RepositoryView view = getSiteManager().getSiteRepository().getView(getSiteManager().getSiteItemDescriptorName());
      RepositoryItem[] all = view.executeQuery(view.getQueryBuilder().createUnconstrainedQuery());
      for (RepositoryItem site : all == null ? new RepositoryItem[0] : all) {
        if (pExcludeCurrentSite && site.getRepositoryId().equals(pSiteId)) continue;
        if (pExcludeInactiveSites && !getSiteManager().isSiteActive(site)) continue;
        if (doSitesShare(pSiteId, site.getRepositoryId(), pShareableTypeId)) sites.add(new Site(site));
      }
    } catch (RepositoryException e) {
      if (isLoggingError()) logError(e);
    }
    return sites;
  }
}
