/* Stand-in for the ATG platform's atg.svc.ui.formhandlers.RecentTicketsFormHandler: the agent's recent tickets, those
   that the ticketing manager's getMyTickets finds for the agent, most recently modified first, at most maxTickets. */
package atg.svc.ui.formhandlers;

import atg.droplet.GenericFormHandler;
import atg.repository.RepositoryItem;
import atg.svc.agent.environment.EnvironmentTools;
import atg.svc.repository.beans.RecentTickets;
import atg.ticketing.TicketingException;
import atg.ticketing.TicketingManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class RecentTicketsFormHandler extends GenericFormHandler {
  private TicketingManager mTicketingManager;
  private EnvironmentTools mEnvironmentTools;
  private int mMaxTickets = 10;

  public TicketingManager getTicketingManager() { return mTicketingManager; }
  public void setTicketingManager(TicketingManager pTicketingManager) { mTicketingManager = pTicketingManager; }
  public EnvironmentTools getEnvironmentTools() { return mEnvironmentTools; }
  public void setEnvironmentTools(EnvironmentTools pEnvironmentTools) { mEnvironmentTools = pEnvironmentTools; }
  public int getMaxTickets() { return mMaxTickets; }
  public void setMaxTickets(int pMaxTickets) { mMaxTickets = pMaxTickets; }

  public Collection<RecentTickets> getRecentTickets() {
    List<RecentTickets> recent = new ArrayList<>();
    try {
      List<RepositoryItem> tickets =
          new ArrayList<>(Arrays.asList(getTicketingManager().getMyTickets(getEnvironmentTools().getAgentProfile())));
      tickets.sort(Comparator.comparing((RepositoryItem t) -> (Date) t.getPropertyValue("lastModifiedTime"),
                                        Comparator.nullsFirst(Comparator.naturalOrder())).reversed());
      for (RepositoryItem ticket : tickets.subList(0, Math.min(getMaxTickets(), tickets.size()))) {
        recent.add(new RecentTickets(ticket.getRepositoryId()));
      }
    } catch (TicketingException e) {
      if (isLoggingError()) logError(e);
    }
    return recent;
  }
}
