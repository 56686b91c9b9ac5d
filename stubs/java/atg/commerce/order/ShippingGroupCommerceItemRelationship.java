/* Stand-in for the ATG platform's atg.commerce.order.ShippingGroupCommerceItemRelationship: the quantity of a
   commerce item that a shipping group ships, with its own state (see ShipItemRelationshipStates). */
package atg.commerce.order;

public class ShippingGroupCommerceItemRelationship implements CommerceIdentifier, CommerceItemRelationship {
  private String mId;
  private CommerceItem mCommerceItem;
  private ShippingGroup mShippingGroup;
  private double mQuantity;
  private int mState;
  /**
   * This stub keeps the relationship type as its name, while the platform keeps it as an int;
   * RelationshipTypes.stringToType gives that number.
   */
  private String mRelationshipType = "SHIPPINGQUANTITY";

  public String getId() { return mId; }
  public void setId(String pId) { mId = pId; }
  public CommerceItem getCommerceItem() { return mCommerceItem; }
  public void setCommerceItem(CommerceItem pCommerceItem) { mCommerceItem = pCommerceItem; }
  public ShippingGroup getShippingGroup() { return mShippingGroup; }
  public void setShippingGroup(ShippingGroup pShippingGroup) { mShippingGroup = pShippingGroup; }
  public long getQuantity() { return (long) mQuantity; }
  public void setQuantity(long pQuantity) { mQuantity = pQuantity; }
  public double getQuantityWithFraction() { return mQuantity; }
  public void setQuantityWithFraction(double pQuantity) { mQuantity = pQuantity; }
  public int getState() { return mState; }
  public void setState(int pState) { mState = pState; }
  public String getRelationshipType() { return mRelationshipType; }
  public void setRelationshipType(String pRelationshipType) { mRelationshipType = pRelationshipType; }
  /** What of the quantity returns have taken back (set when a return is confirmed). */
  private long mReturnedQuantity;
  private double mReturnedQuantityWithFraction;
  public long getReturnedQuantity() { return mReturnedQuantity; }
  public void setReturnedQuantity(long pQuantity) { mReturnedQuantity = pQuantity; }
  public double getReturnedQuantityWithFraction() { return mReturnedQuantityWithFraction; }
  public void setReturnedQuantityWithFraction(double pQuantity) { mReturnedQuantityWithFraction = pQuantity; }
  public boolean isFractional() { return mCommerceItem != null && mCommerceItem.isFractional(); }
}
