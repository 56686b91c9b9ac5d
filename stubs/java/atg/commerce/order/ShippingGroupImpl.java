/* Stand-in for the ATG platform's atg.commerce.order.ShippingGroupImpl: a shipping group held in memory. */
package atg.commerce.order;

import atg.commerce.pricing.ShippingPriceInfo;
import java.util.ArrayList;
import java.util.List;

public class ShippingGroupImpl implements ShippingGroup, ShippingGroupPropertyContainer {
  private String mId;
  private String mShippingGroupClassType;
  private String mShippingMethod;
  private int mState;
  private final List mCommerceItemRelationships = new ArrayList();
  private final List mHandlingInstructions = new ArrayList();
  private ShippingPriceInfo mPriceInfo;

  public String getId() { return mId; }
  public void setId(String pId) { mId = pId; }
  public String getShippingGroupClassType() { return mShippingGroupClassType; }
  public void setShippingGroupClassType(String pType) { mShippingGroupClassType = pType; }
  public String getShippingMethod() { return mShippingMethod; }
  public void setShippingMethod(String pShippingMethod) { mShippingMethod = pShippingMethod; }
  public int getState() { return mState; }
  public void setState(int pState) { mState = pState; }
  public List getCommerceItemRelationships() { return mCommerceItemRelationships; }
  public int getCommerceItemRelationshipCount() { return mCommerceItemRelationships.size(); }
  public List getHandlingInstructions() { return mHandlingInstructions; }
  public ShippingPriceInfo getPriceInfo() { return mPriceInfo; }
  public void setPriceInfo(ShippingPriceInfo pPriceInfo) { mPriceInfo = pPriceInfo; }

  public String toString() { return getClass().getSimpleName() + "[" + mId + " " + mShippingMethod + "]"; }

  // ShippingGroupPropertyContainer (added for the purchase process): the group's own properties, for copies and checks.
  public java.util.Collection getPropertyContainerPropertyNames() { return java.util.Arrays.asList("shippingMethod"); }
  /** True when the group has nothing it could ship to (the subclasses say what that is). */
  public boolean arePropertiesEmpty() throws atg.commerce.CommerceException { return false; }
}
