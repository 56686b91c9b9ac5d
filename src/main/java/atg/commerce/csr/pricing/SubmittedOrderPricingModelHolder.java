package atg.commerce.csr.pricing;

import atg.commerce.csr.order.CSROrderHolder;
import atg.commerce.csr.util.CSRAgentTools;
import atg.commerce.order.Order;
import atg.commerce.order.OrderHolder;
import atg.commerce.pricing.PricingEngineService;
import atg.commerce.pricing.PricingModelHolder;
import atg.repository.RepositoryItem;

import java.util.Collections;
import java.util.List;

/**
 * Pricing Model Holder used for the Submitted Order State of CSR
 */
public class SubmittedOrderPricingModelHolder extends PricingModelHolder {

  /**
   * Class version string
   */

  public static final String CLASS_VERSION =
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/pricing/SubmittedOrderPricingModelHolder.java#3 $$Change: 1174351 $";

  //----------------------------------------
  // MEMBERS
  //----------------------------------------

  /** the holder containing the shopping cart */
  OrderHolder mShoppingCart;

  /** shopping cart */
  Order mOrder;

  /** CSRAgentTools handle */
  protected CSRAgentTools mCSRAgentTools;

  //----------------------------------------
  // PROPERTIES
  //----------------------------------------

  /**
   * @param pShoppingCart - the holder containing the shopping cart
   */
  public void setShoppingCart(OrderHolder pShoppingCart) {
    mShoppingCart = pShoppingCart;
  }

  /**
   * @return - the holder containing the shopping cart
   */
  public OrderHolder getShoppingCart() {
    return mShoppingCart;
  }

  /**
   * @param pOrder - the shopping cart
   */
  public void setOrder(Order pOrder) {
    mOrder = pOrder;
  }

  /**
   * @return - the current order of the shopping cart holder
   */
  public Order getOrder() {
    // Reads the current order from the shopping cart, not from the order set by setOrder. The cart
    // must be a CSROrderHolder, or the cast throws ClassCastException.
    return ((CSROrderHolder) getShoppingCart()).getCurrent();
  }

  /**
   * Sets the CSRAgentTools property.
   *
   * @param pCSRAgentTools a <code>CSRAgentTools</code> value
   */
  public void setCSRAgentTools(CSRAgentTools pCSRAgentTools) {
    mCSRAgentTools = pCSRAgentTools;
  }

  /**
   * Returns the CSRAgentTools property.
   *
   * @return a <code>CSRAgentTools</code> value
   */
  public CSRAgentTools getCSRAgentTools() {
    return mCSRAgentTools;
  }

  //------------------------------------
  // Methods
  //------------------------------------

  /**
   * This method is overriden to clear the pricing models and then add the
   * promotions of the current order, if there is one, to this holder.
   */
  @Override
  public void initializePricingModels() {

    // All four model collections are cleared to null first. When there is no current order they
    // remain null.
    setItemPricingModels(null);
    setOrderPricingModels(null);
    setShippingPricingModels(null);
    setTaxPricingModels(null);

        Order order = getOrder();
    if (order != null) {
      // Repopulates the holder with the current order's promotions.
      getCSRAgentTools().addOrderPromotionsToHolder(order, this);
    }
  }

  /**
   * This methods adds the specified promotion to the proper pricing holders
   * so that the promotion will be included in all order repricing
   * 
   * @param pPromotion - Promotion to be added
   */
  public void addPromotion(RepositoryItem pPromotion) {

    // add to item pricing holders
    ((PricingEngineService)getItemPricingEngine()).addPromotionToList(pPromotion, (List)getItemPricingModels(), getProfile());
    // The item, shipping, order and tax model collections must be Lists for these casts to
    // succeed. Each list is re-sorted with its own engine's comparator after the promotion is
    // added, so it stays in that engine's comparator order.
    Collections.sort((List)getItemPricingModels(), ((PricingEngineService)getItemPricingEngine()).getPricingModelComparator());

    // add to shipping pricing holders
    PricingEngineService shippingPricingEngine = (PricingEngineService)getShippingPricingEngine();
    // Shipping, order and tax follow the same add-then-sort pattern, each with its own engine.
    shippingPricingEngine.addPromotionToList(pPromotion, (List)getShippingPricingModels(), getProfile());
    Collections.sort((List)getShippingPricingModels(), ((PricingEngineService)getShippingPricingEngine()).getPricingModelComparator());

    // add to order holders
    ((PricingEngineService)getOrderPricingEngine()).addPromotionToList(pPromotion, (List)getOrderPricingModels(), getProfile());
    Collections.sort((List)getOrderPricingModels(), ((PricingEngineService)getOrderPricingEngine()).getPricingModelComparator());
    // add to tax holders
    ((PricingEngineService)getTaxPricingEngine()).addPromotionToList(pPromotion, (List)getTaxPricingModels(), getProfile());
    Collections.sort((List)getTaxPricingModels (), ((PricingEngineService)getTaxPricingEngine()).getPricingModelComparator());
  }

  //------------------------------------

}
