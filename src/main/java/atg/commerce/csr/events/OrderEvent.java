package atg.commerce.csr.events;

import atg.agent.events.AgentEvent;

/** An agent's action on an order: viewed, created, saved, submitted, cancelled, approved or rejected, with the order's amount. */
public class OrderEvent extends AgentEvent {
  private static final long serialVersionUID = 1L;
  private String mOrderId;
  private double mAmount;

  public String getOrderId() { return mOrderId; }
  public void setOrderId(String pOrderId) { mOrderId = pOrderId; }
  public double getAmount() { return mAmount; }
  public void setAmount(double pAmount) { mAmount = pAmount; }
}
