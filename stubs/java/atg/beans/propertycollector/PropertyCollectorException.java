/* Stand-in for the ATG platform's atg.beans.propertycollector.PropertyCollectorException: a property path that
   cannot be read. */
package atg.beans.propertycollector;

public class PropertyCollectorException extends Exception {
  private static final long serialVersionUID = 1L;
  public PropertyCollectorException(String pMessage, Throwable pCause) { super(pMessage, pCause); }
}
