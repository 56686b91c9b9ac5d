/* Stand-in for the ATG platform's atg.commerce.fulfillment.scenario.ScenarioEvent: a message to the scenario server
   about a profile (and an order), sent with its JMS type getType(). */
package atg.commerce.fulfillment.scenario;

import atg.commerce.order.Order;
import java.io.Serializable;

public class ScenarioEvent implements Serializable {
  private String mProfileId;
  private Order mOrder;

  public String getProfileId() { return mProfileId; }
  public void setProfileId(String pProfileId) { mProfileId = pProfileId; }
  public Order getOrder() { return mOrder; }
  public void setOrder(Order pOrder) { mOrder = pOrder; }
  public String getType() { return getClass().getName(); }
  public String toString() { return getType() + "[profile=" + mProfileId + "]"; }
}
