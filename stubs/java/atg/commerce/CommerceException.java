/* Stand-in for the ATG platform's atg.commerce.CommerceException: the base of the commerce layer's checked errors. */
package atg.commerce;

public class CommerceException extends Exception {
  public CommerceException() { super(); }
  public CommerceException(String pMessage) { super(pMessage); }
  public CommerceException(Throwable pCause) { super(pCause); }
  public CommerceException(String pMessage, Throwable pCause) { super(pMessage, pCause); }
}
