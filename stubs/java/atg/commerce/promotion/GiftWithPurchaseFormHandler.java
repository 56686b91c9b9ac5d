/* Stand-in for the ATG platform's atg.commerce.promotion.GiftWithPurchaseFormHandler: handleMakeGiftSelection adds
   the gift the customer chose (giftSkuId of productId, from the gift promotion promotionId: a usable "free" item
   promotion listing the SKU) to the order and reprices it (ORDER_TOTAL) with the user's pricing models and the
   reprice parameters, then runs postMakeGiftSelection; errors are form errors. */
package atg.commerce.promotion;

import atg.commerce.CommerceException;
import atg.commerce.order.CommerceItem;
import atg.commerce.order.CommerceItemManager;
import atg.commerce.order.Order;
import atg.commerce.order.OrderManager;
import atg.commerce.pricing.PricingModelHolder;
import atg.commerce.pricing.PricingTools;
import atg.droplet.DropletException;
import atg.droplet.GenericFormHandler;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import javax.servlet.ServletException;

public class GiftWithPurchaseFormHandler extends GenericFormHandler {
  private Order mOrder;
  private PricingModelHolder mUserPricingModels;
  private PricingTools mPricingTools;
  private OrderManager mOrderManager;
  private CommerceItemManager mCommerceItemManager;
  private PromotionTools mPromotionTools;
  private String mPromotionId;
  private String mGiftSkuId;
  private String mProductId;
  private String mMakeGiftSelectionSuccessURL;
  private String mMakeGiftSelectionErrorURL;

  public Order getOrder() { return mOrder; }
  public void setOrder(Order pOrder) { mOrder = pOrder; }
  public PricingModelHolder getUserPricingModels() { return mUserPricingModels; }
  public void setUserPricingModels(PricingModelHolder pModels) { mUserPricingModels = pModels; }
  public PricingTools getPricingTools() { return mPricingTools; }
  public void setPricingTools(PricingTools pTools) { mPricingTools = pTools; }
  public OrderManager getOrderManager() { return mOrderManager; }
  public void setOrderManager(OrderManager pManager) { mOrderManager = pManager; }
  public CommerceItemManager getCommerceItemManager() { return mCommerceItemManager; }
  public void setCommerceItemManager(CommerceItemManager pManager) { mCommerceItemManager = pManager; }
  public PromotionTools getPromotionTools() { return mPromotionTools; }
  public void setPromotionTools(PromotionTools pTools) { mPromotionTools = pTools; }
  public String getPromotionId() { return mPromotionId; }
  public void setPromotionId(String pId) { mPromotionId = pId; }
  public String getGiftSkuId() { return mGiftSkuId; }
  public void setGiftSkuId(String pId) { mGiftSkuId = pId; }
  public String getProductId() { return mProductId; }
  public void setProductId(String pId) { mProductId = pId; }
  public String getMakeGiftSelectionSuccessURL() { return mMakeGiftSelectionSuccessURL; }
  public void setMakeGiftSelectionSuccessURL(String pURL) { mMakeGiftSelectionSuccessURL = pURL; }
  public String getMakeGiftSelectionErrorURL() { return mMakeGiftSelectionErrorURL; }
  public void setMakeGiftSelectionErrorURL(String pURL) { mMakeGiftSelectionErrorURL = pURL; }

  /** The extra parameters of the reprice (a new, empty map). */
  protected Map createRepriceParameterMap() { return new HashMap(); }

  public boolean handleMakeGiftSelection(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    try {
      RepositoryItem promotion = getPromotionId() == null ? null
          : getPromotionTools().getPromotions().getItem(getPromotionId(), getPromotionTools().getBasePromotionItemType());
      if (getOrder() == null || promotion == null || !"free".equals(promotion.getPropertyValue("discountType"))
          || !getPromotionTools().isUsable(promotion)
          || !((Collection) promotion.getPropertyValue("skuIds")).contains(getGiftSkuId())) {
        addFormException(new DropletException("No such gift " + getGiftSkuId() + " of promotion " + getPromotionId(),
                                              "invalidGiftSelection"));
      } else {
        CommerceItem gift = getCommerceItemManager().createCommerceItem(getGiftSkuId(), getProductId(), 1);
        getCommerceItemManager().addItemToOrder(getOrder(), gift);
        getPricingTools().performPricingOperation("ORDER_TOTAL", getOrder(), getUserPricingModels(), getUserLocale(
            pRequest, pResponse), null, createRepriceParameterMap());
        getOrderManager().updateOrder(getOrder());
        postMakeGiftSelection(pRequest, pResponse);
      }
    } catch (RepositoryException | CommerceException e) {
      addFormException(new DropletException(e.getMessage(), e, "errorMakingGiftSelection"));
    }
    return checkFormRedirect(getMakeGiftSelectionSuccessURL(), getMakeGiftSelectionErrorURL(), pRequest, pResponse);
  }

  /** Runs after the gift was added and the order repriced. */
  public void postMakeGiftSelection(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
  }
}
