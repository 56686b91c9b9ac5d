/* Stand-in for the ATG platform's atg.commerce.order.purchase.CommerceItemShippingInfo: a quantity of a commerce
   item that ships to a named shipping group. */
package atg.commerce.order.purchase;

import atg.commerce.order.CommerceItem;

public class CommerceItemShippingInfo {
  private CommerceItem mCommerceItem;
  private long mQuantity;
  private String mShippingGroupName;

  public CommerceItem getCommerceItem() { return mCommerceItem; }
  public void setCommerceItem(CommerceItem pCommerceItem) { mCommerceItem = pCommerceItem; }
  public long getQuantity() { return mQuantity; }
  public void setQuantity(long pQuantity) { mQuantity = pQuantity; }
  private String mSplitShippingGroupName;
  private long mSplitQuantity;
  private String mShippingMethod;
  public String getSplitShippingGroupName() { return mSplitShippingGroupName; }
  public void setSplitShippingGroupName(String pName) { mSplitShippingGroupName = pName; }
  public long getSplitQuantity() { return mSplitQuantity; }
  public void setSplitQuantity(long pQuantity) { mSplitQuantity = pQuantity; }
  public double getQuantityWithFraction() { return mQuantity; }
  public String getShippingMethod() { return mShippingMethod; }
  public void setShippingMethod(String pShippingMethod) { mShippingMethod = pShippingMethod; }
  public String getShippingGroupName() { return mShippingGroupName; }
  public void setShippingGroupName(String pName) { mShippingGroupName = pName; }
}
