/* Stand-in for the ATG platform's atg.ticketing.TicketingException: a failure of the ticketing system (a ticket or
   activity that cannot be found, created or saved). */
package atg.ticketing;

public class TicketingException extends Exception {
  private static final long serialVersionUID = 1L;

  public TicketingException(String pMessage) { super(pMessage); }
  public TicketingException(Throwable pCause) { super(pCause); }
}
