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

  /** As above, for updates given as any collection. */
  public ItemUpdateAgentEvent createItemUpdateAgentEvent(String pActivityType, RepositoryItem pItem,
      String pCustomerProfileId, java.util.Collection pPropertyUpdates, String pTicketId) {
    return createItemUpdateAgentEvent(pActivityType, pItem, pCustomerProfileId,
        new java.util.ArrayList(pPropertyUpdates), pTicketId);
  }

  /** The event for writing the form's values pValues (keys: pItem's property names in any case; a nested dictionary's
      REPOSITORYID for an item property) into pItem, before they are written: one PropertyUpdate (type 0) for each
      value that differs from the item's; null when none does. */
  public ItemUpdateAgentEvent generateAgentEventForItemUpdate(RepositoryItem pItem, RepositoryItem pCustomerProfile,
      String pActivityType, java.util.Dictionary pValues, String pTicketId) {
    if (pItem == null || pValues == null) return null;
    List updates = new java.util.ArrayList();
    try {
      for (String name : pItem.getItemDescriptor().getPropertyNames()) {
        Object value = pValues.get(name.toUpperCase());
        if (value == null) continue;
        Object old = pItem.getPropertyValue(name);
        if (value instanceof java.util.Dictionary) {
          value = ((java.util.Dictionary) value).get("REPOSITORYID");
          if (value == null) continue;
          if (old instanceof RepositoryItem && value.equals(((RepositoryItem) old).getRepositoryId())) continue;
        } else if (old != null && String.valueOf(old).equals(String.valueOf(value))) {
          continue;
        }
        updates.add(new atg.userprofiling.PropertyUpdate(0, name, old, value));
      }
    } catch (RepositoryException e) {
      if (isLoggingError()) logError(e);
      return null;
    }
    if (updates.isEmpty()) return null;
    return createItemUpdateAgentEvent(pActivityType, pItem,
        pCustomerProfile == null ? null : pCustomerProfile.getRepositoryId(), updates, pTicketId);
  }

  public void sendItemUpdateAgentEvent(ItemUpdateAgentEvent pEvent, String pJMSType) {
    getAgentMessageSource().sendAgentEventMessage(pEvent, null, pJMSType);
  }
}
