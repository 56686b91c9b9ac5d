/* Stand-in for the ATG platform's atg.svc.repository.beans.RecentTickets: one of the agent's recent tickets, as the
   recent tickets panel lists it. */
package atg.svc.repository.beans;

public class RecentTickets {
  private final String mTicketId;

  public RecentTickets(String pTicketId) { mTicketId = pTicketId; }
  public String getTicketId() { return mTicketId; }
}
