package atg.commerce.csr.events;

/** A promotion that the agent chose to ignore for an order. */
public class IgnorePromotionEvent extends OrderEvent {
  private static final long serialVersionUID = 1L;
  private String mPromotionId;

  public String getPromotionId() { return mPromotionId; }
  public void setPromotionId(String pPromotionId) { mPromotionId = pPromotionId; }
}
