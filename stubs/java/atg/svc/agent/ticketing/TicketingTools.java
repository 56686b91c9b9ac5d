/* Stand-in for the ATG platform's atg.svc.agent.ticketing.TicketingTools: the agent application's access to the
   ticketing manager. */
package atg.svc.agent.ticketing;

import atg.nucleus.GenericService;
import atg.ticketing.TicketingManager;

public class TicketingTools extends GenericService {
  private TicketingManager mTicketingManager;

  public TicketingManager getTicketingManager() { return mTicketingManager; }
  public void setTicketingManager(TicketingManager pTicketingManager) { mTicketingManager = pTicketingManager; }
}
