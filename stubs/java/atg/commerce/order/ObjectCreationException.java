/* Stand-in for the ATG platform's atg.commerce.order.ObjectCreationException: a commerce object whose type has no class. */
package atg.commerce.order;

import atg.commerce.CommerceException;

public class ObjectCreationException extends CommerceException {
  public ObjectCreationException() { super(); }
  public ObjectCreationException(String pMessage) { super(pMessage); }
}
