/*
 * Records one change to an order's line item: the item's id and its quantity before and after.
 * Each quantity is kept both as a whole count and as a fractional amount, and every field reads
 * null or 0 until it is set.
 */
package atg.commerce.csr.events;

/** An item added to, removed from or changed in quantity in an order (old and new quantity; 0 for none). */
public class CommerceItemEvent extends OrderEvent {
  private static final long serialVersionUID = 1L;
  private String mCommerceItemId;
  private long mOldQuantity;
  private long mNewQuantity;
  /**
   * This fractional pair is independent of the long pair: setting one does not update the other,
   * so a sender must fill both.
   */
  private double mOldQuantityWithFraction;
  private double mNewQuantityWithFraction;

  public String getCommerceItemId() { return mCommerceItemId; }
  public void setCommerceItemId(String pCommerceItemId) { mCommerceItemId = pCommerceItemId; }
  public long getOldQuantity() { return mOldQuantity; }
  public void setOldQuantity(long pOldQuantity) { mOldQuantity = pOldQuantity; }
  public long getNewQuantity() { return mNewQuantity; }
  public void setNewQuantity(long pNewQuantity) { mNewQuantity = pNewQuantity; }
  public double getOldQuantityWithFraction() { return mOldQuantityWithFraction; }
  public void setOldQuantityWithFraction(double pOldQuantityWithFraction) { mOldQuantityWithFraction = pOldQuantityWithFraction; }
  public double getNewQuantityWithFraction() { return mNewQuantityWithFraction; }
  public void setNewQuantityWithFraction(double pNewQuantityWithFraction) { mNewQuantityWithFraction = pNewQuantityWithFraction; }
}
