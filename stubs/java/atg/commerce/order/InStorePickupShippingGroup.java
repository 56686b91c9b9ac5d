/* Stand-in for the ATG platform's atg.commerce.order.InStorePickupShippingGroup: goods picked up at a store by the
   person named on the group. */
package atg.commerce.order;

public class InStorePickupShippingGroup extends ShippingGroupImpl {
  private String mFirstName;
  private String mLastName;
  private String mLocationId;
  public String getFirstName() { return mFirstName; }
  public void setFirstName(String pFirstName) { mFirstName = pFirstName; }
  public String getLastName() { return mLastName; }
  public void setLastName(String pLastName) { mLastName = pLastName; }
  public String getLocationId() { return mLocationId; }
  public void setLocationId(String pLocationId) { mLocationId = pLocationId; }
  public boolean arePropertiesEmpty() { return mLocationId == null || mLocationId.isEmpty(); }
}
