/* Stand-in for the ATG platform's atg.commerce.order.HardgoodShippingGroup: a shipment of goods to an address. */
package atg.commerce.order;

import atg.core.util.Address;

public class HardgoodShippingGroup extends ShippingGroupImpl {
  private Address mShippingAddress = new Address();
  public Address getShippingAddress() { return mShippingAddress; }
  public void setShippingAddress(Address pShippingAddress) { mShippingAddress = pShippingAddress; }

  /** Added for the purchase process: empty when its address has no name, street nor city. */
  public boolean arePropertiesEmpty() {
    Address a = mShippingAddress;
    return a == null || (isBlank(a.getFirstName()) && isBlank(a.getLastName()) && isBlank(a.getAddress1())
        && isBlank(a.getCity()));
  }
  private static boolean isBlank(String pValue) { return pValue == null || pValue.trim().isEmpty(); }
}
