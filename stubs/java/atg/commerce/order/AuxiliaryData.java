/* Stand-in for the ATG platform's atg.commerce.order.AuxiliaryData: what a commerce item knows of its catalog
   entries: the product's id, the product and SKU items, and the site it was added on. */
package atg.commerce.order;

public class AuxiliaryData {
  private String mProductId;
  private Object mProductRef;
  private Object mCatalogRef;
  private String mSiteId;

  public String getProductId() { return mProductId; }
  public void setProductId(String pProductId) { mProductId = pProductId; }
  public Object getProductRef() { return mProductRef; }
  public void setProductRef(Object pProductRef) { mProductRef = pProductRef; }
  public Object getCatalogRef() { return mCatalogRef; }
  public void setCatalogRef(Object pCatalogRef) { mCatalogRef = pCatalogRef; }
  public String getSiteId() { return mSiteId; }
  public void setSiteId(String pSiteId) { mSiteId = pSiteId; }
}
