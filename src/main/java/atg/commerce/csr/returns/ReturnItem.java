package atg.commerce.csr.returns;

import atg.commerce.order.CommerceItem;
import atg.commerce.order.ShippingGroup;
import atg.commerce.order.ShippingGroupCommerceItemRelationship;

/**
 * One commerce item of a shipping group as a return sees it: what was shipped and returned before, what the agent
 * selects (quantityToProcess) and what the return takes back (quantityToReturn, of it quantityToExchange for an
 * exchange), what has come back (quantityReceived), the reason and disposition, and the refund (a positive amount is
 * given back to the customer). The WithFraction quantities are used for items sold in fractional units.
 */
public class ReturnItem {
  protected String mId;
  protected CommerceItem mCommerceItem;
  protected ShippingGroup mShippingGroup;
  protected ShippingGroupCommerceItemRelationship mRelationship;
  /**
   * Only one set of quantities is in use for an item. The long ones serve items sold in whole
   * units and the WithFraction ones serve fractional items. The constructor fills only the
   * matching set, and the other set stays 0.
   */
  protected long mQuantityShipped, mQuantityReturned, mQuantityToProcess, mQuantityToReturn, mQuantityToExchange,
      mQuantityReceived;
  protected double mQuantityWithFractionShipped, mQuantityWithFractionReturned, mQuantityWithFractionToProcess,
      mQuantityWithFractionToReturn, mQuantityWithFractionToExchange, mQuantityWithFractionReceived;
  protected String mReturnReason;
  protected String mDisposition;
  protected boolean mReturnShipmentRequired;
  protected double mRefundAmount;
  protected double mSuggestedRefundAmount;

  /**
   * With a null relationship the item has no commerce item or shipping group, and every quantity
   * is 0. The relationship's commerce item must be set, because its isFractional decides which
   * quantities are read.
   */
  public ReturnItem(String pId, ShippingGroupCommerceItemRelationship pRelationship) {
    mId = pId;
    mRelationship = pRelationship;
    if (pRelationship != null) {
      mCommerceItem = pRelationship.getCommerceItem();
      mShippingGroup = pRelationship.getShippingGroup();
      if (mCommerceItem.isFractional()) {
        // Shipped and returned are read from the relationship as it stands now. A later return of
        // the same line therefore sees what earlier confirmed returns took back.
        mQuantityWithFractionShipped = pRelationship.getQuantityWithFraction();
        mQuantityWithFractionReturned = pRelationship.getReturnedQuantityWithFraction();
      } else {
        mQuantityShipped = pRelationship.getQuantity();
        mQuantityReturned = pRelationship.getReturnedQuantity();
      }
    }
  }

  public String getId() { return mId; }
  public CommerceItem getCommerceItem() { return mCommerceItem; }
  public void setCommerceItem(CommerceItem pItem) { mCommerceItem = pItem; }
  public ShippingGroup getShippingGroup() { return mShippingGroup; }
  public void setShippingGroup(ShippingGroup pGroup) { mShippingGroup = pGroup; }
  /** The original order's relationship whose quantity is returned. */
  public ShippingGroupCommerceItemRelationship getRelationship() { return mRelationship; }

  public long getQuantityShipped() { return mQuantityShipped; }
  public long getQuantityReturned() { return mQuantityReturned; }
  /** What may still come back: shipped less what earlier returns took back. */
  public long getQuantityAvailable() { return mQuantityShipped - mQuantityReturned; }
  /**
   * This is what the agent selects. applySelectedItems accepts a value up to getQuantityAvailable:
   * 5 shipped and 2 returned allow at most 3.
   */
  public long getQuantityToProcess() { return mQuantityToProcess; }
  public void setQuantityToProcess(long pQuantity) { mQuantityToProcess = pQuantity; }
  public long getQuantityToReturn() { return mQuantityToReturn; }
  public void setQuantityToReturn(long pQuantity) { mQuantityToReturn = pQuantity; }
  public long getQuantityToExchange() { return mQuantityToExchange; }
  public void setQuantityToExchange(long pQuantity) { mQuantityToExchange = pQuantity; }
  /**
   * ReturnManager.receive keeps this at or below quantityToReturn. The request becomes complete
   * once every item reaches its quantityToReturn.
   */
  public long getQuantityReceived() { return mQuantityReceived; }
  public void setQuantityReceived(long pQuantity) { mQuantityReceived = pQuantity; }

  public double getQuantityWithFractionShipped() { return mQuantityWithFractionShipped; }
  public double getQuantityWithFractionReturned() { return mQuantityWithFractionReturned; }
  /**
   * This is getQuantityAvailable in fractional units: 2.5 shipped and 1.0 returned leave 1.5.
   */
  public double getQuantityWithFractionAvailable() { return mQuantityWithFractionShipped - mQuantityWithFractionReturned; }
  public double getQuantityWithFractionToProcess() { return mQuantityWithFractionToProcess; }
  public void setQuantityWithFractionToProcess(double pQuantity) { mQuantityWithFractionToProcess = pQuantity; }
  public double getQuantityWithFractionToReturn() { return mQuantityWithFractionToReturn; }
  public void setQuantityWithFractionToReturn(double pQuantity) { mQuantityWithFractionToReturn = pQuantity; }
  public double getQuantityWithFractionToExchange() { return mQuantityWithFractionToExchange; }
  public void setQuantityWithFractionToExchange(double pQuantity) { mQuantityWithFractionToExchange = pQuantity; }
  public double getQuantityWithFractionReceived() { return mQuantityWithFractionReceived; }
  public void setQuantityWithFractionReceived(double pQuantity) { mQuantityWithFractionReceived = pQuantity; }

  public String getReturnReason() { return mReturnReason; }
  public void setReturnReason(String pReason) { mReturnReason = pReason; }
  public String getDisposition() { return mDisposition; }
  public void setDisposition(String pDisposition) { mDisposition = pDisposition; }
  public boolean isReturnShipmentRequired() { return mReturnShipmentRequired; }
  public void setReturnShipmentRequired(boolean pRequired) { mReturnShipmentRequired = pRequired; }
  public double getRefundAmount() { return mRefundAmount; }
  public void setRefundAmount(double pAmount) { mRefundAmount = pAmount; }
  /** The refund that the item's price gives for the quantity returned (what a reset comes back to). */
  public double getSuggestedRefundAmount() { return mSuggestedRefundAmount; }
  public void setSuggestedRefundAmount(double pAmount) { mSuggestedRefundAmount = pAmount; }
}
