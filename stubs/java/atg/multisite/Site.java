/* Stand-in for the ATG platform's atg.multisite.Site: a site of a multisite installation, read from its
   siteConfiguration item. */
package atg.multisite;

import atg.repository.RepositoryItem;

public class Site {
  private final RepositoryItem mItem;

  public Site(RepositoryItem pItem) { mItem = pItem; }
  public String getId() { return mItem.getRepositoryId(); }
  /** The site item's property; "realmId" is the id of the site's realm item. */
  public Object getPropertyValue(String pPropertyName) {
    if ("realmId".equals(pPropertyName)) {
      RepositoryItem realm = (RepositoryItem) mItem.getPropertyValue("realm");
      return realm == null ? null : realm.getRepositoryId();
    }
    return mItem.getPropertyValue(pPropertyName);
  }
  public String toString() { return "Site[" + getId() + "]"; }
}
