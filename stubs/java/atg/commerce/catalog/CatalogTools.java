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

  /** The product pId, or null. */
  public RepositoryItem findProduct(String pId) throws RepositoryException {
    return pId == null ? null : getCatalog().getItem(pId, getBaseProductItemType());
  }

  /** The SKU pId, or null. */
  public RepositoryItem findSKU(String pId) throws RepositoryException {
    return pId == null ? null : getCatalog().getItem(pId, getBaseSKUItemType());
  }

  private String[] mSKUItemTypes = {"sku"};
  private String mParentCategoryPropertyName = "parentCategory";
  public String[] getSKUItemTypes() { return mSKUItemTypes; }
  public void setSKUItemTypes(String[] pTypes) { mSKUItemTypes = pTypes; }
  public String getParentCategoryPropertyName() { return mParentCategoryPropertyName; }
  public void setParentCategoryPropertyName(String pName) { mParentCategoryPropertyName = pName; }

  /** The categories above pCategory through their parent categories, the root first; empty for a root or null. */
  public java.util.List<RepositoryItem> getAncestors(RepositoryItem pCategory) {
    java.util.LinkedList<RepositoryItem> ancestors = new java.util.LinkedList<>();
    Object parent = pCategory == null ? null : pCategory.getPropertyValue(getParentCategoryPropertyName());
    while (parent instanceof RepositoryItem && !ancestors.contains(parent)) {
      ancestors.addFirst((RepositoryItem) parent);
      parent = ((RepositoryItem) parent).getPropertyValue(getParentCategoryPropertyName());
    }
    return ancestors;
  }
}
