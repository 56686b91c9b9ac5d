/* Stand-in for the ATG platform's atg.userprofiling.ProfileRealmManager: whether profiles are kept in realms, and
   the realm of a site (the site item's "realm" property). */
package atg.userprofiling;

import atg.multisite.SiteManager;
import atg.nucleus.GenericService;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;

public class ProfileRealmManager extends GenericService {
  private boolean mProfileRealmsEnabled;
  private SiteManager mSiteManager;

  public boolean isProfileRealmsEnabled() { return mProfileRealmsEnabled; }
  public void setProfileRealmsEnabled(boolean pEnabled) { mProfileRealmsEnabled = pEnabled; }
  public SiteManager getSiteManager() { return mSiteManager; }
  public void setSiteManager(SiteManager pSiteManager) { mSiteManager = pSiteManager; }

  /** The realm item of the site pSiteId, or null when it has none or there is no such site. */
  public RepositoryItem getRealmForSite(String pSiteId) {
    if (pSiteId == null) return null;
    try {
      RepositoryItem site = getSiteManager().getSite(pSiteId);
      return site == null ? null : (RepositoryItem) site.getPropertyValue("realm");
    } catch (RepositoryException e) {
      if (isLoggingError()) logError(e);
      return null;
    }
  }

  /** The id of the realm of the site pSiteId, or null. */
  public String getRealmIdForSite(String pSiteId) {
    RepositoryItem realm = getRealmForSite(pSiteId);
    return realm == null ? null : realm.getRepositoryId();
  }
}
