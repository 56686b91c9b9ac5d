package atg.commerce.csr.promotion;

import atg.repository.RepositoryItem;

/**
 * Pairs a promotion with the discount it produced. The discount stays 0.0 until it is set, so an
 * unset entry reads as no discount.
 */
public class AppliedPromotion implements PromotionHolder
{
  public static String CLASS_VERSION =
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/promotion/AppliedPromotion.java#3 $$Change: 1174351 $";
    
  /** 
   * The promotion associated with the user.
   */
  protected RepositoryItem mPromotion = null;
  
  /**
   * @return The promotion being applied.
   */
  @Override
  public RepositoryItem getPromotion() {
    return mPromotion;
  }
  
  /**
   * @param pPromotion The promotion to set.
   */
  @Override
  public void setPromotion(RepositoryItem pPromotion) {
    mPromotion = pPromotion;
  }

  /** 
   * The amount of discount associated with the promotion (if applied). 
   */
  protected double mDiscountAmount = 0.0;
 
  /** 
   * @return The discount amount on the promotion.
   */
  public double getDiscountAmount() {
    return mDiscountAmount;
  }
  
  /**
   * @param pDiscountAmount the discount amount to set.
   */
  public void setDiscountAmount(double pDiscountAmount) {
    mDiscountAmount = pDiscountAmount;
  }
}
