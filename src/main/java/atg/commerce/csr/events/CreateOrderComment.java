/*
 * Carries the id of the created comment, alongside the order id and amount inherited from
 * OrderEvent.
 */
package atg.commerce.csr.events;

/** A comment added to an order. */
public class CreateOrderComment extends OrderEvent {
  private static final long serialVersionUID = 1L;
  private String mCommentId;

  public String getCommentId() { return mCommentId; }
  public void setCommentId(String pCommentId) { mCommentId = pCommentId; }
}
