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
  public String getShippingGroupName() { return mShippingGroupName; }
  public void setShippingGroupName(String pName) { mShippingGroupName = pName; }
}
