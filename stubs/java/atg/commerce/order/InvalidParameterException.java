/* Stand-in for the ATG platform's atg.commerce.order.InvalidParameterException: a null or wrong argument to the order model. */
package atg.commerce.order;

import atg.commerce.CommerceException;

public class InvalidParameterException extends CommerceException {
  public InvalidParameterException() { super(); }
  public InvalidParameterException(String pMessage) { super(pMessage); }
}
