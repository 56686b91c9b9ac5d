package atg.commerce.csr.events;

import java.util.List;

/** A shipping group added to (2), removed from (1) or edited in (0) an order, with the property updates of an edit. */
public class ShippingGroupEvent extends OrderEvent implements PropertyUpdateEvent {
  private static final long serialVersionUID = 1L;
  private String mShippingGroupId;
  private List mPropertyUpdates;
  private int mUpdateType;

  public String getShippingGroupId() { return mShippingGroupId; }
  public void setShippingGroupId(String pShippingGroupId) { mShippingGroupId = pShippingGroupId; }
  public List getPropertyUpdates() { return mPropertyUpdates; }
  public void setPropertyUpdates(List pPropertyUpdates) { mPropertyUpdates = pPropertyUpdates; }
  public int getUpdateType() { return mUpdateType; }
  public void setUpdateType(int pUpdateType) { mUpdateType = pUpdateType; }
}
