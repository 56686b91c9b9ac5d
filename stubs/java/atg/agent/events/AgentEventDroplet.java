/* Stand-in for the ATG platform's atg.agent.events.AgentEventDroplet: a droplet that builds an agent event from the
   page's parameters (profile, activityType, ticketId) through buildEvent and sends it with its JMS type; it renders
   "output" when the event was sent and "error" when none was built. */
package atg.agent.events;

import atg.repository.RepositoryItem;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.DynamoServlet;
import java.io.IOException;
import java.util.ResourceBundle;
import javax.servlet.ServletException;

public abstract class AgentEventDroplet extends DynamoServlet {
  protected static ResourceBundle sBundle = ResourceBundle.getBundle("atg.agent.UserResources");
  private AgentMessagingTools mAgentMessagingTools;
  private String mJMSType;

  public AgentMessagingTools getAgentMessagingTools() { return mAgentMessagingTools; }
  public void setAgentMessagingTools(AgentMessagingTools pTools) { mAgentMessagingTools = pTools; }
  public String getJMSType() { return mJMSType; }
  public void setJMSType(String pJMSType) { mJMSType = pJMSType; }

  protected abstract AgentEvent buildEvent(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse,
                                           RepositoryItem pProfile, String pActivityType, String pTicketId);

  public void service(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    RepositoryItem profile = (RepositoryItem) pRequest.getObjectParameter("profile");
    if (profile == null) throw new ServletException("Required parameter profile not found");
    AgentEvent event = buildEvent(pRequest, pResponse, profile, pRequest.getParameter("activityType"),
                                  pRequest.getParameter("ticketId"));
    if (event == null) {
      pRequest.serviceLocalParameter("error", pRequest, pResponse);
      return;
    }
    event.setTicketId(pRequest.getParameter("ticketId"));
    getAgentMessagingTools().getAgentMessageSource().sendAgentEventMessage(event, null, getJMSType());
    pRequest.serviceLocalParameter("output", pRequest, pResponse);
  }
}
