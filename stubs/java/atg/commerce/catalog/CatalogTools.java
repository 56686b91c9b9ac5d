/* Stand-in for the ATG platform's atg.commerce.catalog.CatalogTools: the product catalog repository and its
   products and SKUs by id. */
package atg.commerce.catalog;

import atg.nucleus.GenericService;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;

public class CatalogTools extends GenericService {
  private Repository mCatalog;
  private String mBaseProductItemType = "product";
  private String mBaseSKUItemType = "sku";

  public Repository getCatalog() { return mCatalog; }
  public void setCatalog(Repository pCatalog) { mCatalog = pCatalog; }
  public String getBaseProductItemType() { return mBaseProductItemType; }
  public void setBaseProductItemType(String pType) { mBaseProductItemType = pType; }
  public String getBaseSKUItemType() { return mBaseSKUItemType; }
  public void setBaseSKUItemType(String pType) { mBaseSKUItemType = pType; }

  /** The SKU pId, or null. */
  public RepositoryItem findSKU(String pId) throws RepositoryException {
    return pId == null ? null : getCatalog().getItem(pId, getBaseSKUItemType());
  }
}
