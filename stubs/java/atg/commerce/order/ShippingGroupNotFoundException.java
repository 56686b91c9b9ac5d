/* Stand-in for the ATG platform's atg.commerce.order.ShippingGroupNotFoundException: no shipping group with the id asked for. */
package atg.commerce.order;

import atg.commerce.CommerceException;

public class ShippingGroupNotFoundException extends CommerceException {
  public ShippingGroupNotFoundException() { super(); }
  public ShippingGroupNotFoundException(String pMessage) { super(pMessage); }
}
