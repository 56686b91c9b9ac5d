/* Stand-in for the ATG platform's atg.svc.exception.SvcException: a failure of a Service framework call. */
package atg.svc.exception;

public class SvcException extends Exception {
  public SvcException(String pMessage) { super(pMessage); }
}
