/* Stand-in for the ATG platform's atg.commerce.promotion.GiftWithPurchaseSelectionsDroplet: the gifts an order may
   take. A gift promotion is a usable item promotion of discountType "free" (its skuIds are the gifts, one gift an
   order) that the order's customer holds (activePromotions) or that is global. Input "order" (required) and
   "onlyOutputAvailableSelections"; renders "output" with "selections", "empty" when there are none, "error" with
   "errorMessage" without an order. */
package atg.commerce.promotion;

import atg.commerce.CommerceException;
import atg.commerce.order.CommerceItem;
import atg.commerce.order.Order;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.DynamoServlet;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import javax.servlet.ServletException;

public class GiftWithPurchaseSelectionsDroplet extends DynamoServlet {
  private PromotionTools mPromotionTools;
  public PromotionTools getPromotionTools() { return mPromotionTools; }
  public void setPromotionTools(PromotionTools pTools) { mPromotionTools = pTools; }

  public void service(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    Order order = (Order) pRequest.getObjectParameter("order");
    if (order == null) {
      pRequest.setParameter("errorMessage", "No order");
      pRequest.serviceLocalParameter("error", pRequest, pResponse);
      return;
    }
    try {
      Collection<GiftWithPurchaseSelection> selections = getSelections(order,
          Boolean.TRUE.equals(pRequest.getObjectParameter("onlyOutputAvailableSelections")));
      if (selections == null || selections.isEmpty()) {
        pRequest.serviceLocalParameter("empty", pRequest, pResponse);
      } else {
        pRequest.setParameter("selections", selections);
        pRequest.serviceLocalParameter("output", pRequest, pResponse);
      }
    } catch (CommerceException e) {
      pRequest.setParameter("errorMessage", e.getMessage());
      pRequest.serviceLocalParameter("error", pRequest, pResponse);
    }
  }

  /** The order's gift selections (only those with a gift left to choose when pOnlyOutputAvailableSelections). */
  protected Collection<GiftWithPurchaseSelection> getSelections(Order pOrder, boolean pOnlyOutputAvailableSelections)
      throws CommerceException {
    List<GiftWithPurchaseSelection> selections = new ArrayList<>();
    try {
      RepositoryItem profile = getPromotionTools().getProfileRepository().getItem(pOrder.getProfileId(), "user");
      RepositoryView view = getPromotionTools().getPromotions().getView("Item Discount");
      RepositoryItem[] promotions = view.executeQuery(view.getQueryBuilder().createUnconstrainedQuery());
      for (RepositoryItem promotion : promotions == null ? new RepositoryItem[0] : promotions) {
        if (!"free".equals(promotion.getPropertyValue("discountType")) || !getPromotionTools().isUsable(promotion)) continue;
        if (!Boolean.TRUE.equals(promotion.getPropertyValue("global")) && !holds(profile, promotion)) continue;
        Collection<String> skus = (Collection<String>) promotion.getPropertyValue("skuIds");
        long selected = 0;
        for (Object item : pOrder.getCommerceItems()) {
          // Any item of a gift SKU counts as the one gift chosen, whatever its quantity, even an
          // item bought at full price; ATG counts only items its gift promotion marked as gifts.
          if (skus.contains(((CommerceItem) item).getCatalogRefId())) selected = 1;
        }
        GiftWithPurchaseSelection selection = new GiftWithPurchaseSelection(promotion, skus, 1, selected);
        if (!pOnlyOutputAvailableSelections || selection.getQuantityAvailableForSelection() > 0) selections.add(selection);
      }
    } catch (RepositoryException e) {
      throw new CommerceException(e);
    }
    return selections;
  }

  private boolean holds(RepositoryItem pProfile, RepositoryItem pPromotion) {
    if (pProfile == null) return false;
    for (Object held : (Collection) pProfile.getPropertyValue(getPromotionTools().getActivePromotionsProperty())) {
      if (pPromotion.equals(getPromotionTools().promotionOf((RepositoryItem) held))) return true;
    }
    return false;
  }
}
