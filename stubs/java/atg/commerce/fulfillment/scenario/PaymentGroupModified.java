/* Stand-in for the ATG platform's atg.commerce.fulfillment.scenario.PaymentGroupModified: the scenario message that
   payment groups of an order changed (with the kind of change, subType). */
package atg.commerce.fulfillment.scenario;

import atg.commerce.order.PaymentGroup;

public class PaymentGroupModified extends ScenarioEvent {
  private PaymentGroup[] mPaymentGroups;
  private String mSubType;

  public PaymentGroup[] getPaymentGroups() { return mPaymentGroups; }
  public void setPaymentGroups(PaymentGroup[] pPaymentGroups) { mPaymentGroups = pPaymentGroups; }
  public String getSubType() { return mSubType; }
  public void setSubType(String pSubType) { mSubType = pSubType; }
  public String getType() { return "atg.commerce.fulfillment.scenario.PaymentGroupModified"; }
}
