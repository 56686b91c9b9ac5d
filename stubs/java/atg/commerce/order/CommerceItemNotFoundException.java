/* Stand-in for the ATG platform's atg.commerce.order.CommerceItemNotFoundException: no commerce item with the id asked for. */
package atg.commerce.order;

import atg.commerce.CommerceException;

public class CommerceItemNotFoundException extends CommerceException {
  public CommerceItemNotFoundException() { super(); }
  public CommerceItemNotFoundException(String pMessage) { super(pMessage); }
}
