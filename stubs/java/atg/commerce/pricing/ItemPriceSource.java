/* Stand-in for the ATG platform's atg.commerce.pricing.ItemPriceSource: the price a commerce item of an existing
   order was priced at, kept so that the order can be priced again at its original prices. */
package atg.commerce.pricing;

public class ItemPriceSource {
  private final String mCommerceItemId;
  private final String mCatalogRefId;
  private final double mQuantity;
  private final ItemPriceInfo mPriceInfo;

  public ItemPriceSource(String pCommerceItemId, String pCatalogRefId, double pQuantity, ItemPriceInfo pPriceInfo) {
    mCommerceItemId = pCommerceItemId;
    mCatalogRefId = pCatalogRefId;
    mQuantity = pQuantity;
    mPriceInfo = pPriceInfo;
  }

  public String getCommerceItemId() { return mCommerceItemId; }
  public String getCatalogRefId() { return mCatalogRefId; }
  public double getQuantity() { return mQuantity; }
  public ItemPriceInfo getPriceInfo() { return mPriceInfo; }
}
