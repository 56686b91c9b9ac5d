/* Stand-in for the ATG platform's atg.core.exception.ContainerException: a checked exception that wraps a cause. */
package atg.core.exception;

public class ContainerException extends Exception {
  public ContainerException() { super(); }
  public ContainerException(String pMessage) { super(pMessage); }
  public ContainerException(Throwable pCause) { super(pCause); }
  public ContainerException(String pMessage, Throwable pCause) { super(pMessage, pCause); }
}
