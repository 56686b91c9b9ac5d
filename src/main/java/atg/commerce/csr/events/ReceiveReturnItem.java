/*
 * Records a quantity of one commerce item received back under a return request. The quantity is
 * held both as a whole count and as a fractional amount, which are set separately.
 */
package atg.commerce.csr.events;

/** An item of a return received back. */
public class ReceiveReturnItem extends OrderEvent {
  private static final long serialVersionUID = 1L;
  private String mCommerceItemId;
  private long mQuantity;
  private double mQuantityWithFraction;
  /**
   * Links the received item to its return request, the same id that a ReturnOrder event carries;
   * the inherited order id names the order.
   */
  private String mReturnRequestId;

  public String getCommerceItemId() { return mCommerceItemId; }
  public void setCommerceItemId(String pCommerceItemId) { mCommerceItemId = pCommerceItemId; }
  public long getQuantity() { return mQuantity; }
  public void setQuantity(long pQuantity) { mQuantity = pQuantity; }
  public double getQuantityWithFraction() { return mQuantityWithFraction; }
  public void setQuantityWithFraction(double pQuantityWithFraction) { mQuantityWithFraction = pQuantityWithFraction; }
  public String getReturnRequestId() { return mReturnRequestId; }
  public void setReturnRequestId(String pReturnRequestId) { mReturnRequestId = pReturnRequestId; }
}
