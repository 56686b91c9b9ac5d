/* Stand-in for the ATG platform's atg.commerce.order.CommerceItemImpl: a commerce item held in memory. */
package atg.commerce.order;

import atg.commerce.pricing.ItemPriceInfo;
import java.util.ArrayList;
import java.util.List;

public class CommerceItemImpl implements CommerceItem {
  private String mId;
  private String mCatalogRefId;
  private double mQuantity;
  private int mState;
  private String mCommerceItemClassType = "default";
  private final AuxiliaryData mAuxiliaryData = new AuxiliaryData();
  private ItemPriceInfo mPriceInfo;
  private final List mShippingGroupRelationships = new ArrayList();

  public String getId() { return mId; }
  public void setId(String pId) { mId = pId; }
  public String getCatalogRefId() { return mCatalogRefId; }
  public void setCatalogRefId(String pCatalogRefId) { mCatalogRefId = pCatalogRefId; }
  public long getQuantity() { return (long) mQuantity; }
  public void setQuantity(long pQuantity) { mQuantity = pQuantity; }
  public double getQuantityWithFraction() { return mQuantity; }
  public void setQuantityWithFraction(double pQuantity) { mQuantity = pQuantity; }
  public int getState() { return mState; }
  public void setState(int pState) { mState = pState; }
  public String getCommerceItemClassType() { return mCommerceItemClassType; }
  public void setCommerceItemClassType(String pType) { mCommerceItemClassType = pType; }
  public AuxiliaryData getAuxiliaryData() { return mAuxiliaryData; }
  public ItemPriceInfo getPriceInfo() { return mPriceInfo; }
  public void setPriceInfo(ItemPriceInfo pPriceInfo) { mPriceInfo = pPriceInfo; }
  public List getShippingGroupRelationships() { return mShippingGroupRelationships; }
  public int getShippingGroupRelationshipCount() { return mShippingGroupRelationships.size(); }

  public String toString() { return "CommerceItem[" + mId + " sku=" + mCatalogRefId + " qty=" + mQuantity + "]"; }
}
