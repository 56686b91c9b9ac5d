/* Stand-in for the ATG platform's atg.commerce.pricing.ItemPriceInfo: a commerce item's price: its list (or sale)
   unit price, the raw total for its quantity, and the price lists it came from. */
package atg.commerce.pricing;

import atg.repository.RepositoryItem;

public class ItemPriceInfo extends AmountInfo {
  private double mListPrice;
  private double mSalePrice;
  private boolean mOnSale;
  private double mRawTotalPrice;
  private RepositoryItem mPriceList;
  private RepositoryItem mSalePriceList;

  public double getListPrice() { return mListPrice; }
  public void setListPrice(double pListPrice) { mListPrice = pListPrice; }
  public double getSalePrice() { return mSalePrice; }
  public void setSalePrice(double pSalePrice) { mSalePrice = pSalePrice; }
  public boolean isOnSale() { return mOnSale; }
  public void setOnSale(boolean pOnSale) { mOnSale = pOnSale; }
  public double getRawTotalPrice() { return mRawTotalPrice; }
  public void setRawTotalPrice(double pRawTotalPrice) { mRawTotalPrice = pRawTotalPrice; }
  public RepositoryItem getPriceList() { return mPriceList; }
  public void setPriceList(RepositoryItem pPriceList) { mPriceList = pPriceList; }
  public RepositoryItem getSalePriceList() { return mSalePriceList; }
  public void setSalePriceList(RepositoryItem pSalePriceList) { mSalePriceList = pSalePriceList; }
}
