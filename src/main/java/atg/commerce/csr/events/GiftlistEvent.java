package atg.commerce.csr.events;

import atg.agent.events.AgentEvent;
import java.util.List;

/** A gift list or wish list created, deleted or modified (with the property updates of a modification). */
public class GiftlistEvent extends AgentEvent implements PropertyUpdateEvent {
  private static final long serialVersionUID = 1L;
  private String mGiftlistId;
  private String mEventName;
  private List mPropertyUpdates;

  public String getGiftlistId() { return mGiftlistId; }
  public void setGiftlistId(String pGiftlistId) { mGiftlistId = pGiftlistId; }
  public String getEventName() { return mEventName; }
  public void setEventName(String pEventName) { mEventName = pEventName; }
  public List getPropertyUpdates() { return mPropertyUpdates; }
  public void setPropertyUpdates(List pPropertyUpdates) { mPropertyUpdates = pPropertyUpdates; }
}
