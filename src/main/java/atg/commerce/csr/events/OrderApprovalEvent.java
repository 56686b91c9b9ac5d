package atg.commerce.csr.events;

/** An approval of an order added, approved or rejected. */
public class OrderApprovalEvent extends ApprovalEvent {
  private static final long serialVersionUID = 1L;
  private String mOrderId;

  public String getOrderId() { return mOrderId; }
  public void setOrderId(String pOrderId) { mOrderId = pOrderId; }
}
