/* Stand-in for the ATG platform's atg.multisite.SiteManager: the sites of the site repository (its siteConfiguration
   items); a site is active when its "enabled" property is true. */
package atg.multisite;

import atg.nucleus.GenericService;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;
import java.util.ArrayList;
import java.util.List;

public class SiteManager extends GenericService {
  private Repository mSiteRepository;
  private String mSiteItemDescriptorName = "siteConfiguration";
  private String mNamePropertyName = "name";
  private String mEnabledPropertyName = "enabled";

  public Repository getSiteRepository() { return mSiteRepository; }
  public void setSiteRepository(Repository pRepository) { mSiteRepository = pRepository; }
  public String getSiteItemDescriptorName() { return mSiteItemDescriptorName; }
  public void setSiteItemDescriptorName(String pName) { mSiteItemDescriptorName = pName; }
  public String getNamePropertyName() { return mNamePropertyName; }
  public void setNamePropertyName(String pName) { mNamePropertyName = pName; }
  public String getEnabledPropertyName() { return mEnabledPropertyName; }
  public void setEnabledPropertyName(String pName) { mEnabledPropertyName = pName; }

  /** The site item pSiteId, or null. */
  public RepositoryItem getSite(String pSiteId) throws RepositoryException {
    return pSiteId == null ? null : getSiteRepository().getItem(pSiteId, getSiteItemDescriptorName());
  }

  public boolean isSiteActive(RepositoryItem pSite) {
    return pSite != null && Boolean.TRUE.equals(pSite.getPropertyValue(getEnabledPropertyName()));
  }

  /** All the sites, or null when there are none. */
  public RepositoryItem[] getAllSites() throws RepositoryException {
    RepositoryView view = getSiteRepository().getView(getSiteItemDescriptorName());
    return view.executeQuery(view.getQueryBuilder().createUnconstrainedQuery());
  }

  /** Those of pSites that are enabled. */
  public RepositoryItem[] filterDisabledSites(RepositoryItem[] pSites) {
    List<RepositoryItem> enabled = new ArrayList<>();
    for (RepositoryItem site : pSites) if (isSiteActive(site)) enabled.add(site);
    return enabled.toArray(new RepositoryItem[0]);
  }

  /** True when there are sites. */
  public boolean isMultisiteEnabled() {
    try {
      return getAllSites() != null;
    } catch (RepositoryException e) {
      return false;
    }
  }

  /** The enabled sites, or null when there are none. */
  public RepositoryItem[] getActiveSites() throws RepositoryException {
    RepositoryView view = getSiteRepository().getView(getSiteItemDescriptorName());
    RepositoryItem[] all = view.executeQuery(view.getQueryBuilder().createUnconstrainedQuery());
    List<RepositoryItem> active = new ArrayList<>();
    if (all != null) {
      for (RepositoryItem site : all) if (isSiteActive(site)) active.add(site);
    }
    return active.isEmpty() ? null : active.toArray(new RepositoryItem[0]);
  }
}
