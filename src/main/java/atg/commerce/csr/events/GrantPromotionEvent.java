/*
 * Carries the id of a promotion an agent granted; as a plain AgentEvent, it holds no order id.
 */
package atg.commerce.csr.events;

import atg.agent.events.AgentEvent;

/** A promotion granted to the customer. */
public class GrantPromotionEvent extends AgentEvent {
  private static final long serialVersionUID = 1L;
  private String mPromotionId;

  public String getPromotionId() { return mPromotionId; }
  public void setPromotionId(String pPromotionId) { mPromotionId = pPromotionId; }
}
