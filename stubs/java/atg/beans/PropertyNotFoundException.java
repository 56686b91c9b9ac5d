/* Stand-in for the ATG platform's atg.beans.PropertyNotFoundException: a bean has no property of that name. */
package atg.beans;

public class PropertyNotFoundException extends Exception {
  public PropertyNotFoundException(String pMessage) { super(pMessage); }
}
