package atg.commerce.csr.order.edit;

import atg.repository.RepositoryItem;

import java.io.Serializable;

/**
 * Records a promotion applied to an order, the order count at the time it was claimed, and whether
 * it has been used. A new instance starts as not used.
 */
public class ConsumablePromotion implements Serializable {

  public static final String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/edit/ConsumablePromotion.java#3 $$Change: 1174351 $";


  //Holds the promotion object
  protected RepositoryItem mPromotion;

  //Hold the order count when the promotion was claimed to the order.
  protected int mOrderCountWhenClaimed;

  //Holds the state of whether the promotion was used or not
  protected boolean mPromotionUsed = false;



  /**
   *  Get the value of orderCountWhenClaimed
   */
  public int getOrderCountWhenClaimed() {
    return mOrderCountWhenClaimed;
  }

  /**
   *  Set the value of orderCountWhenClaimed
   */
  public void setOrderCountWhenClaimed(int pOrderCountWhenClaimed) {
    mOrderCountWhenClaimed = pOrderCountWhenClaimed;
  }


  /**
   *  Get the value of promotion
   */
  public RepositoryItem getPromotion() {
    return mPromotion;
  }

  /**
   *  Set the value of promotion
   */
  public void setPromotion(RepositoryItem pPromotion) {
    mPromotion = pPromotion;
  }

  /**
   *  Get the value of promotionUsed
   */
  public boolean isPromotionUsed() {
    return mPromotionUsed;
  }

  /**
   *  Set the value of promotionUsed
   */
  public void setPromotionUsed(boolean pPromotionUsed) {
    // Nothing here links this flag to the order count, so callers keep the two consistent.
    this.mPromotionUsed = pPromotionUsed;
  }
}//class
