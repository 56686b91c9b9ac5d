/* Stand-in for the ATG platform's atg.svc.agent.ui.formhandlers.AgentTicketingFormHandler: the agent's actions on a
   ticket found by ticketId. handleAssociateTicket runs associateTicket (the ticket becomes the agent's active ticket,
   through an environment change, which is reverted when associateTicket - a subclass's override too - returns false)
   and handleViewTicket runs viewTicket (the ticket becomes the one the agent views);
   a ticket that cannot be found is a form exception. Each redirects to successURL or errorURL. */
package atg.svc.agent.ui.formhandlers;

import atg.droplet.DropletException;
import atg.droplet.GenericFormHandler;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.svc.agent.environment.EnvironmentChangeState;
import atg.svc.agent.environment.EnvironmentException;
import atg.svc.agent.environment.EnvironmentTools;
import atg.svc.agent.ticketing.Messages;
import atg.repository.RepositoryItem;
import atg.ticketing.TicketingException;
import atg.ticketing.TicketingManager;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import javax.servlet.ServletException;

public class AgentTicketingFormHandler extends GenericFormHandler {
  private TicketingManager mManager;
  private EnvironmentTools mEnvironmentTools;
  private String mApplicationName;
  private String mTicketId;
  private String mSuccessURL;
  private String mErrorURL;
  private EnvironmentChangeState mAssociateChange;

  public TicketingManager getManager() { return mManager; }
  public void setManager(TicketingManager pManager) { mManager = pManager; }
  public EnvironmentTools getEnvironmentTools() { return mEnvironmentTools; }
  public void setEnvironmentTools(EnvironmentTools pEnvironmentTools) { mEnvironmentTools = pEnvironmentTools; }
  public String getApplicationName() { return mApplicationName; }
  public void setApplicationName(String pApplicationName) { mApplicationName = pApplicationName; }
  public String getTicketId() { return mTicketId; }
  public void setTicketId(String pTicketId) { mTicketId = pTicketId; }
  public String getSuccessURL() { return mSuccessURL; }
  public void setSuccessURL(String pSuccessURL) { mSuccessURL = pSuccessURL; }
  public String getErrorURL() { return mErrorURL; }
  public void setErrorURL(String pErrorURL) { mErrorURL = pErrorURL; }

  /** The ticket of ticketId; a form exception and null when there is none. */
  private RepositoryItem findTicket() {
    RepositoryItem ticket = null;
    try {
      ticket = getManager().getTicketByID(getTicketId());
    } catch (TicketingException e) {
      if (isLoggingError()) logError(e);
    }
    if (ticket == null) addFormException(new DropletException(Messages.getString("unableToFindTicketId") + getTicketId()));
    return ticket;
  }

  /** Makes the ticket the agent's active ticket. */
  protected boolean associateTicket() {
    mAssociateChange = null;
    if (findTicket() == null) return false;
    try {
      Map<String, String> input = new HashMap<>();
      input.put("ticketId", getTicketId());
      EnvironmentChangeState state = new EnvironmentChangeState(getApplicationName(), "changeActiveTicket", input, null);
      getEnvironmentTools().addChangeActiveTicketDetail(getTicketId(), state);
      getEnvironmentTools().applyChanges(state);
      mAssociateChange = state;
      return true;
    } catch (EnvironmentException e) {
      if (isLoggingError()) logError(e);
      addFormException(new DropletException(e.getMessage(), e));
      return false;
    }
  }

  /** Makes the ticket the one the agent views. */
  protected boolean viewTicket() {
    RepositoryItem ticket = findTicket();
    if (ticket == null) return false;
    getEnvironmentTools().setViewTicket(ticket);
    return true;
  }

  public boolean handleAssociateTicket(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    if (!associateTicket() && mAssociateChange != null) getEnvironmentTools().revertChanges(mAssociateChange);
    return checkFormRedirect(getSuccessURL(), getErrorURL(), pRequest, pResponse);
  }

  public boolean handleViewTicket(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    viewTicket();
    return checkFormRedirect(getSuccessURL(), getErrorURL(), pRequest, pResponse);
  }
}
