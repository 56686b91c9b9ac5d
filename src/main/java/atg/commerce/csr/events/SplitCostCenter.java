package atg.commerce.csr.events;

/**
 * This event corresponds to a logical merge of two separate operations performed by the agent, the split of a commerce item 
 * into another item, followed by a move of that new item into the destination cost center.  In the split, the agent selects
 * "n" of the items to be moved into the destination group, so this event captures that in the quantity field.  Next the agent
 * moves that new item amongst the cost centers, so this event collects the source and destination cost center ids.
 *
 */
public class SplitCostCenter extends OrderEvent {

  /**
   * Fixed serial id. Changing it makes previously serialized instances of this event fail to
   * deserialize with InvalidClassException.
   */
  public static final String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/events/SplitCostCenter.java#4 $$Change: 1179550 $";

  private static final long serialVersionUID = -5801729915179774042L;

  //-------------------------------------
  // properties
  //-------------------------------------

  /** 
   * Commerce identifier Id.  This is the repository id of the commerce item that was split.
   */
  String mCommerceIdentifierId;

  /** 
   * The destination cost center id.  This is the cost center selected by the agent for the
   * new grouping of quantity "n".
   */
  String mDestinationCostCenterId;

  /** 
   * The quantity to affect the cost center move. 
   */
  long mQuantity;
  
  /**
   * The quantity to affect the cost center move, including fractionals.
   */
  double mQuantityWithFraction;
  
  /** 
   * The source cost center id.  This is the cost center that contained quantity "n" -
   * before the split occurred.
   */
  String mSourceCostCenterId;


  //-------------------------------------
  // Setters and Getters
  //-------------------------------------

  /**
   * Sets the commerce item id that the agent just split.
   *
   * @param pCommerceIdentifierId the commerce item that the agent just split.
   */
  // @JavaBean
  // @displayName=Split Commerce Item Id
  public void setCommerceIdentifierId(String pCommerceIdentifierId) {
    // Stored as given with no check, so null is kept. The value is the id of the commerce item
    // that was split, whatever the property name suggests.
    mCommerceIdentifierId = pCommerceIdentifierId;
  }

  /**
   * Returns the commerce item id that the agent just split.
   *
   * @return a String representing the commerce item that the agent just split.
   */
  public String getCommerceIdentifierId() {
    return mCommerceIdentifierId;
  }

  /**
   * Sets the destination cost center id in the split operation.
   *
   * @param pDestinationCostCenterId the cost center that the agent moved to indicate which group will be affected.
   */
  // @JavaBean
  // @displayName=Destination Cost Center Id
  public void setDestinationCostCenterId(String pDestinationCostCenterId) {
    mDestinationCostCenterId = pDestinationCostCenterId;
  }

  /**
   * Returns the destination cost center id in the split operation.
   *
   * @return a String representing the cost center into which the agent moved the new item.
   */
  public String getDestinationCostCenterId() {
    return mDestinationCostCenterId;
  }

  /**
   * Sets the quantity affected by the move.
   *
   * @param pQuantity the quantity value
   */
  // @JavaBean
  // @displayName=Quantity
  public void setQuantity(long pQuantity) {
    // This whole-unit count is stored separately from quantityWithFraction. Setting one never
    // updates the other, so a sender that fills only one leaves the other at its default of 0.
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
   * Sets the quantity, including fractionals, affected by the move.
   *
   * @param pQuantityWithFraction the quantity value
   */
  // @JavaBean
  // @displayName=Quantity
  public void setQuantityWithFraction(double pQuantityWithFraction) {
    // Holds amounts such as 2.5 for items sold in fractions. Setting 2.5 here leaves quantity
    // unchanged, which is 0 unless it was set separately.
    mQuantityWithFraction = pQuantityWithFraction;
  }

  /**
   * Returns the quantity, including fractionals, affected by the move.
   *
   * @return a double representing the quantity - or the amount in the new group defined by the agent.
   */
  public double getQuantityWithFraction() {
    return mQuantityWithFraction;
  }

  /**
   * Sets the source cost center id in the split operation.
   *
   * @param pSourceCostCenterId the cost center where items were split from.
   */
  // @JavaBean
  // @displayName=Source Cost Center Id
  public void setSourceCostCenterId(String pSourceCostCenterId) {
    // Source and destination are never compared. An event may carry the same id for both, or null
    // for either.
    mSourceCostCenterId = pSourceCostCenterId;
  }

  /**
   * Returns the source cost center id in the split operation.
   *
   * @return a String representing the source of the original commerce item.
   */
  public String getSourceCostCenterId() {
    return mSourceCostCenterId;
  }

}
