package atg.commerce.csr.promotion;

import atg.repository.RepositoryItem;

/**
 * Basic interface for beans that can hold a promotion item.
 * Primary candidates to implement this are form handlers.
 */
public interface PromotionHolder {

  /**
   * Interface fields are implicitly public, static and final, so every implementor shares this one
   * constant.
   */
  public static String CLASS_VERSION = 
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/promotion/PromotionHolder.java#3 $$Change: 1174351 $";

  /**
   * set promotion item
   * 
   * @param pPromotion -- promotion item with repository data.
   */
  public void setPromotion (RepositoryItem pPromotion);

  /**
   * @return promotion item
   */
  public RepositoryItem getPromotion ();

}
