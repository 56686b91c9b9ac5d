/*
 * Carries which scheduled order changed, the update-type code of the change and the property
 * updates it made, each set and read through plain accessors.
 */
package atg.commerce.csr.events;

import java.util.List;

/** A scheduled order added (0), updated (1), activated (2) or deactivated (3); the order id is its template order's. */
public class ScheduledOrderEvent extends OrderEvent implements PropertyUpdateEvent {
  private static final long serialVersionUID = 1L;
  private String mScheduledOrderId;
  private int mUpdateType;
  /**
   * Stays null until set; getPropertyUpdates returns this same list, not a copy.
   */
  private List mPropertyUpdates;

  public String getScheduledOrderId() { return mScheduledOrderId; }
  public void setScheduledOrderId(String pScheduledOrderId) { mScheduledOrderId = pScheduledOrderId; }
  public int getUpdateType() { return mUpdateType; }
  public void setUpdateType(int pUpdateType) { mUpdateType = pUpdateType; }
  public List getPropertyUpdates() { return mPropertyUpdates; }
  public void setPropertyUpdates(List pPropertyUpdates) { mPropertyUpdates = pPropertyUpdates; }
}
