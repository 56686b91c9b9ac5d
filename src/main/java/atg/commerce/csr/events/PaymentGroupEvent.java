package atg.commerce.csr.events;

import java.util.List;

/** A payment group added to (2), removed from (1) or edited in (0) an order, with the property updates of an edit. */
public class PaymentGroupEvent extends OrderEvent implements PropertyUpdateEvent {
  private static final long serialVersionUID = 1L;
  private String mPaymentGroupId;
  private List mPropertyUpdates;
  private int mUpdateType;

  public String getPaymentGroupId() { return mPaymentGroupId; }
  public void setPaymentGroupId(String pPaymentGroupId) { mPaymentGroupId = pPaymentGroupId; }
  public List getPropertyUpdates() { return mPropertyUpdates; }
  public void setPropertyUpdates(List pPropertyUpdates) { mPropertyUpdates = pPropertyUpdates; }
  public int getUpdateType() { return mUpdateType; }
  public void setUpdateType(int pUpdateType) { mUpdateType = pUpdateType; }
}
