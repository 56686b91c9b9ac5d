/* Stand-in for the ATG platform's atg.commerce.catalog.custom.CustomCatalogTools: catalog tools of a site with
   several catalogs ("catalog" items). */
package atg.commerce.catalog.custom;

import atg.commerce.catalog.CatalogTools;
import atg.multisite.Site;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;

public class CustomCatalogTools extends CatalogTools {
  private String mCatalogItemType = "catalog";
  public String getCatalogItemType() { return mCatalogItemType; }
  public void setCatalogItemType(String pType) { mCatalogItemType = pType; }

  /** The catalog pCatalogId, or null. */
  public RepositoryItem findCatalogItem(String pCatalogId) throws RepositoryException {
    return pCatalogId == null ? null : getCatalog().getItem(pCatalogId, getCatalogItemType());
  }

  /** The profile's catalog (its "catalog" property, when its item type has one), else the site's default catalog
      ("defaultCatalog"); each an item or its id; null when neither names one. */
  public RepositoryItem determineCatalog(RepositoryItem pProfile, Site pSite) throws RepositoryException {
    Object catalog = null;
    if (pProfile != null && pProfile.getItemDescriptor().hasProperty("catalog")) {
      catalog = pProfile.getPropertyValue("catalog");
    }
    if (catalog == null && pSite != null) catalog = pSite.getPropertyValue("defaultCatalog");
    return catalog instanceof RepositoryItem ? (RepositoryItem) catalog : findCatalogItem((String) catalog);
  }

  private CatalogProperties mCatalogProperties = new CatalogProperties();
  public CatalogProperties getCatalogProperties() { return mCatalogProperties; }
  public void setCatalogProperties(CatalogProperties pProperties) { mCatalogProperties = pProperties; }
}
