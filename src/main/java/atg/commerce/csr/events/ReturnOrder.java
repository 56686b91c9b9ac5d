package atg.commerce.csr.events;

/** A return (or an exchange, with its replacement order) of an order's items. */
public class ReturnOrder extends OrderEvent {
  private static final long serialVersionUID = 1L;
  private String mReturnRequestId;
  private String mReplacementOrderId;

  public String getReturnRequestId() { return mReturnRequestId; }
  public void setReturnRequestId(String pReturnRequestId) { mReturnRequestId = pReturnRequestId; }
  public String getReplacementOrderId() { return mReplacementOrderId; }
  public void setReplacementOrderId(String pReplacementOrderId) { mReplacementOrderId = pReplacementOrderId; }
}
