/* Stand-in for the ATG platform's atg.commerce.order.HardgoodShippingGroup: a shipment of goods to an address. */
package atg.commerce.order;

import atg.core.util.Address;

public class HardgoodShippingGroup extends ShippingGroupImpl {
  private Address mShippingAddress = new Address();
  public Address getShippingAddress() { return mShippingAddress; }
  public void setShippingAddress(Address pShippingAddress) { mShippingAddress = pShippingAddress; }
}
