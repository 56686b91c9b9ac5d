package atg.commerce.csr.events;

import atg.agent.events.AgentEvent;

/** An appeasement or store credit issued to the customer, with its amount. */
public class GrantAppeasement extends AgentEvent {
  private static final long serialVersionUID = 1L;
  private String mAppeasementId;
  private double mAmount;

  public String getAppeasementId() { return mAppeasementId; }
  public void setAppeasementId(String pAppeasementId) { mAppeasementId = pAppeasementId; }
  public double getAmount() { return mAmount; }
  public void setAmount(double pAmount) { mAmount = pAmount; }
}
