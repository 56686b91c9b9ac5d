/* Stand-in for the ATG platform's atg.svc.ui.formhandlers.exception.TicketSearchException: a ticket search that
   cannot be built or run. */
package atg.svc.ui.formhandlers.exception;

public class TicketSearchException extends Exception {
  private static final long serialVersionUID = 1L;

  public TicketSearchException(String pMessage) { super(pMessage); }
  public TicketSearchException(Throwable pCause) { super(pCause); }
}
