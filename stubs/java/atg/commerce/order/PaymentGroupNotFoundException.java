/* Stand-in for the ATG platform's atg.commerce.order.PaymentGroupNotFoundException: no payment group with the id asked for. */
package atg.commerce.order;

import atg.commerce.CommerceException;

public class PaymentGroupNotFoundException extends CommerceException {
  public PaymentGroupNotFoundException() { super(); }
  public PaymentGroupNotFoundException(String pMessage) { super(pMessage); }
}
