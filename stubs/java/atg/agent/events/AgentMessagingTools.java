/* Stand-in for the ATG platform's atg.agent.events.AgentMessagingTools: creates the agent's events and sends them
   through its AgentMessageSource. */
package atg.agent.events;

import atg.nucleus.GenericService;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import java.util.List;

public class AgentMessagingTools extends GenericService {
  private AgentMessageSource mAgentMessageSource;
  private GenericService mAgentTools;
  private String mUpdateProfileJMSType = "atg.agent.UpdateProfile";

  public AgentMessageSource getAgentMessageSource() { return mAgentMessageSource; }
  public void setAgentMessageSource(AgentMessageSource pSource) { mAgentMessageSource = pSource; }
  public GenericService getAgentTools() { return mAgentTools; }
  public void setAgentTools(GenericService pAgentTools) { mAgentTools = pAgentTools; }
  public String getUpdateProfileJMSType() { return mUpdateProfileJMSType; }
  public void setUpdateProfileJMSType(String pType) { mUpdateProfileJMSType = pType; }

  /** An event of pActivityType for the change pPropertyUpdates made to pItem of customer pCustomerProfileId. */
  public ItemUpdateAgentEvent createItemUpdateAgentEvent(String pActivityType, RepositoryItem pItem,
      String pCustomerProfileId, List pPropertyUpdates, String pTicketId) {
    ItemUpdateAgentEvent event = new ItemUpdateAgentEvent();
    event.setType(pActivityType);
    event.setCustomerProfileId(pCustomerProfileId);
    event.setTicketId(pTicketId);
    event.setPropertyUpdates(pPropertyUpdates);
    if (pItem != null) {
      event.setItemId(pItem.getRepositoryId());
      try {
        event.setItemDescriptorName(pItem.getItemDescriptor().getItemDescriptorName());
      } catch (RepositoryException e) {
        if (isLoggingError()) logError(e);
      }
    }
    return event;
  }

  public void sendItemUpdateAgentEvent(ItemUpdateAgentEvent pEvent, String pJMSType) {
    getAgentMessageSource().sendAgentEventMessage(pEvent, null, pJMSType);
  }
}
