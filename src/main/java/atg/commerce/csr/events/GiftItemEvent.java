/*
 * Records one change to an item on a gift list or wish list, keyed by its catalog ref id, with its
 * desired quantity before and after as whole and fractional values. The giftlist id, event name
 * and property updates come from GiftlistEvent.
 */
package atg.commerce.csr.events;

/** An item added to or removed from a gift list or wish list, or its desired quantity changed. */
public class GiftItemEvent extends GiftlistEvent {
  private static final long serialVersionUID = 1L;
  private String mCatalogRefId;
  /**
   * These are boxed types, unlike CommerceItemEvent's primitives, so a quantity that is never set
   * reads as null rather than 0, and unboxing it into a long throws.
   */
  private Long mOldQuantity;
  private Long mNewQuantity;
  private Double mOldQuantityWithFraction;
  private Double mNewQuantityWithFraction;

  public String getCatalogRefId() { return mCatalogRefId; }
  public void setCatalogRefId(String pCatalogRefId) { mCatalogRefId = pCatalogRefId; }
  public Long getOldQuantity() { return mOldQuantity; }
  public void setOldQuantity(Long pOldQuantity) { mOldQuantity = pOldQuantity; }
  public Long getNewQuantity() { return mNewQuantity; }
  public void setNewQuantity(Long pNewQuantity) { mNewQuantity = pNewQuantity; }
  public Double getOldQuantityWithFraction() { return mOldQuantityWithFraction; }
  public void setOldQuantityWithFraction(Double pOldQuantityWithFraction) { mOldQuantityWithFraction = pOldQuantityWithFraction; }
  public Double getNewQuantityWithFraction() { return mNewQuantityWithFraction; }
  public void setNewQuantityWithFraction(Double pNewQuantityWithFraction) { mNewQuantityWithFraction = pNewQuantityWithFraction; }
}
