package atg.commerce.csr.events;

/**
 * This event corresponds to a logical merge of two separate operations performed by the agent, the split of a commerce item 
 * into another item, followed by a move of that new item into the destination shipping group.  In the split, the agent selects
 * "n" of the items to be moved into the destination group, so this event captures that in the quantity field.  Next the agent
 * moves that new item amongst the shipping groups, so this event collects the source and destination shipping group ids.
 *
 */
public class SplitShippingGroup extends OrderEvent {

  public static final String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/events/SplitShippingGroup.java#4 $$Change: 1179550 $";

  private static final long serialVersionUID = 5446830267237380260L;

  //-------------------------------------
  // properties
  //-------------------------------------

  /** 
   * Commerce item Id.  This is the repository id of the commerce item that was split.
   */
  String mCommerceItemId;

  /** 
   * The destination shipping group id.  This is the shipping group selected by the agent for the
   * new grouping of quantity "n".
   */
  String mDestinationShippingGroupId;

  /** 
   * The quantity to affect the shipping group move. 
   */
  long mQuantity;
  
  /**
   * The quantity with fractions to affect the shipping group move.
   */
  double mQuantityWithFraction;
  
  /** 
   * The source shipping group id.  This is the shipping group that contained quantity "n" -
   * before the split occurred.
   */
  String mSourceShippingGroupId;


  //-------------------------------------
  // Setters and Getters
  //-------------------------------------

  /**
   * Sets the commerce item id that the agent just split.
   *
   * @param pCommerceItemId the commerce item that the agent just split.
   */
  // @JavaBean
  // @displayName=Split Commerce Item Id
  public void setCommerceItemId(String pCommerceItemId) {
    mCommerceItemId = pCommerceItemId;
  }

  /**
   * Returns the commerce item id that the agent just split.
   *
   * @return a String representing the commerce item that the agent just split.
   */
  public String getCommerceItemId() {
    return mCommerceItemId;
  }

  /**
   * Sets the destination shipping group id in the split operation.
   *
   * @param pDestinationShippingGroupId the shipping group that the agent moved to indicate which group will be affected.
   */
  // @JavaBean
  // @displayName=Destination Shipping Group Id
  public void setDestinationShippingGroupId(String pDestinationShippingGroupId) {
    mDestinationShippingGroupId = pDestinationShippingGroupId;
  }

  /**
   * Returns the destination shipping group id in the split operation.
   *
   * @return a String representing the shipping group into which the agent moved the new item.
   */
  public String getDestinationShippingGroupId() {
    return mDestinationShippingGroupId;
  }

  /**
   * Sets the quantity affected by the move.
   *
   * @param pQuantity the quantity value
   */
  // @JavaBean
  // @displayName=Quantity
  public void setQuantity(long pQuantity) {
    mQuantity = pQuantity;
  }

  /**
   * Returns the quantity affected by the move.
   *
   * @return a long representing the quantity - or the amount in the new group defined by the agent.
   */
  public long getQuantity() {
    return mQuantity;
  }
  
  /**
   * Sets the quantity with fractions affected by the move.
   *
   * @param pQuantityWithFraction the quantity value
   */
  // @JavaBean
  // @displayName=Quantity
  public void setQuantityWithFraction(double pQuantityWithFraction) {
    mQuantityWithFraction = pQuantityWithFraction;
  }

  /**
   * Returns the quantity with fractions affected by the move.
   *
   * @return a double representing the quantity - or the amount in the new group defined by the agent.
   */
  public double getQuantityWithFraction() {
    return mQuantityWithFraction;
  }

  /**
   * Sets the source shipping group id in the split operation.
   *
   * @param pSourceShippingGroupId the shipping group where items were split from.
   */
  // @JavaBean
  // @displayName=Source Shipping Group Id
  public void setSourceShippingGroupId(String pSourceShippingGroupId) {
    mSourceShippingGroupId = pSourceShippingGroupId;
  }

  /**
   * Returns the source shipping group id in the split operation.
   *
   * @return a String representing the source of the original commerce item.
   */
  public String getSourceShippingGroupId() {
    return mSourceShippingGroupId;
  }

}
