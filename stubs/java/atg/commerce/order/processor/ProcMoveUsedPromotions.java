/* Stand-in for the ATG platform's atg.commerce.order.processor.ProcMoveUsedPromotions: after an order is submitted, the
   promotions that priced it (its order, tax, item and shipping adjustments) are used up: they leave the profile's
   active promotions and join its used ones (when the profile keeps those properties). The profile is the run's Profile
   parameter, else the order's (found through the run's OrderManager). */
package atg.commerce.order.processor;

import atg.commerce.order.CommerceItem;
import atg.commerce.order.Order;
import atg.commerce.order.OrderManager;
import atg.commerce.order.OrderTools;
import atg.commerce.order.ShippingGroup;
import atg.commerce.pricing.AmountInfo;
import atg.commerce.pricing.PricingAdjustment;
import atg.nucleus.GenericService;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryException;
import atg.service.pipeline.PipelineProcessor;
import atg.service.pipeline.PipelineResult;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class ProcMoveUsedPromotions extends GenericService implements PipelineProcessor {
  private String mActivePromotionsPropertyName = "activePromotions";
  private String mUsedPromotionsPropertyName = "usedPromotions";
  public String getActivePromotionsPropertyName() { return mActivePromotionsPropertyName; }
  public void setActivePromotionsPropertyName(String pName) { mActivePromotionsPropertyName = pName; }
  public String getUsedPromotionsPropertyName() { return mUsedPromotionsPropertyName; }
  public void setUsedPromotionsPropertyName(String pName) { mUsedPromotionsPropertyName = pName; }

  public int[] getRetCodes() { return new int[] {1}; }

  /** pParam: a Map with the Order and the Profile (a MutableRepositoryItem). */
  public int runProcess(Object pParam, PipelineResult pResult) throws Exception {
    Map params = (Map) pParam;
    Order order = (Order) params.get("Order");
    Collection orderPromotions = new LinkedHashSet(), tax = new LinkedHashSet(), items = new LinkedHashSet(),
        shipping = new LinkedHashSet();
    getPromotionsToConsume(params, order, orderPromotions, tax, items, shipping);
    List used = new ArrayList();
    used.addAll(orderPromotions);
    used.addAll(tax);
    used.addAll(items);
    used.addAll(shipping);
    Object profile = params.get("Profile");
    if (profile == null && params.get("OrderManager") != null) {
      OrderTools tools = ((OrderManager) params.get("OrderManager")).getOrderTools();
      profile = tools.getProfileRepository().getItem(order.getProfileId(), tools.getDefaultProfileType());
    }
    if (profile instanceof MutableRepositoryItem && !used.isEmpty()) moveToUsed((MutableRepositoryItem) profile, used);
    params.put("UsedPromotions", used);
    return 1;
  }

  /** Fills the collections with the promotions of the order's, its items' and its shipping groups' adjustments (tax
      is priced without promotions here, so pTaxPromotions stays empty). */
  protected void getPromotionsToConsume(Map pParameters, Order pOrder, Collection pOrderPromotions,
                                        Collection pTaxPromotions, Collection pItemPromotions,
                                        Collection pShippingPromotions) {
    add(pOrder.getPriceInfo(), pOrderPromotions);
    for (Object item : pOrder.getCommerceItems()) add(((CommerceItem) item).getPriceInfo(), pItemPromotions);
    for (Object group : pOrder.getShippingGroups()) add(((ShippingGroup) group).getPriceInfo(), pShippingPromotions);
  }

  private static void add(AmountInfo pInfo, Collection pPromotions) {
    if (pInfo == null) return;
    for (Object a : pInfo.getAdjustments()) {
      Object model = ((PricingAdjustment) a).getPricingModel();
      if (model != null) pPromotions.add(model);
    }
  }

  private void moveToUsed(MutableRepositoryItem pProfile, List pUsed) throws RepositoryException {
    if (!pProfile.getItemDescriptor().hasProperty(getActivePromotionsPropertyName())) return;
    List active = new ArrayList((Collection) pProfile.getPropertyValue(getActivePromotionsPropertyName()));
    active.removeAll(pUsed);
    pProfile.setPropertyValue(getActivePromotionsPropertyName(), active);
    if (pProfile.getItemDescriptor().hasProperty(getUsedPromotionsPropertyName())) {
      Collection already = (Collection) pProfile.getPropertyValue(getUsedPromotionsPropertyName());
      List all = new ArrayList(already == null ? new ArrayList() : already);
      for (Object p : pUsed) if (!all.contains(p)) all.add(p);
      pProfile.setPropertyValue(getUsedPromotionsPropertyName(), all);
    }
  }
}
