/* Stand-in for the ATG platform's atg.agent.events.ItemUpdateAgentEvent: an agent's change to a repository item of
   the customer (the item's id and descriptor, and the property updates made). */
package atg.agent.events;

import java.util.List;

public class ItemUpdateAgentEvent extends AgentEvent {
  private static final long serialVersionUID = 1L;
  private String mItemId;
  private String mItemDescriptorName;
  private List mPropertyUpdates;

  public String getItemId() { return mItemId; }
  public void setItemId(String pItemId) { mItemId = pItemId; }
  public String getItemDescriptorName() { return mItemDescriptorName; }
  public void setItemDescriptorName(String pName) { mItemDescriptorName = pName; }
  public List getPropertyUpdates() { return mPropertyUpdates; }
  public void setPropertyUpdates(List pPropertyUpdates) { mPropertyUpdates = pPropertyUpdates; }
}
