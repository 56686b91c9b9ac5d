/* Stand-in for the ATG platform's check of an order for expired promotions in its checkout chains
   (atg.commerce.order.processor.*): an order priced by a promotion (a price adjustment's pricing model, of the order or
   of an item) whose end date (endUsablePropertyName) has passed gets the error ExpiredPromotion. */
package atg.commerce.order.processor;

import atg.commerce.order.CommerceItem;
import atg.commerce.order.Order;
import atg.commerce.pricing.AmountInfo;
import atg.commerce.pricing.PricingAdjustment;
import atg.nucleus.GenericService;
import atg.repository.RepositoryItem;
import atg.service.pipeline.PipelineProcessor;
import atg.service.pipeline.PipelineResult;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ProcCheckForExpiredPromotions extends GenericService implements PipelineProcessor {
  private String mEndUsablePropertyName = "endUsable";
  public String getEndUsablePropertyName() { return mEndUsablePropertyName; }
  public void setEndUsablePropertyName(String pName) { mEndUsablePropertyName = pName; }

  public int[] getRetCodes() { return new int[] {1}; }

  public int runProcess(Object pParam, PipelineResult pResult) throws Exception {
    Order order = (Order) ((Map) pParam).get("Order");
    List<AmountInfo> prices = new ArrayList<>();
    prices.add(order.getPriceInfo());
    for (Object item : order.getCommerceItems()) prices.add(((CommerceItem) item).getPriceInfo());
    Date now = new Date();
    for (AmountInfo price : prices) {
      if (price == null) continue;
      for (Object a : price.getAdjustments()) {
        RepositoryItem promotion = ((PricingAdjustment) a).getPricingModel();
        Date end = promotion == null ? null : (Date) promotion.getPropertyValue(getEndUsablePropertyName());
        if (end != null && end.before(now)) {
          pResult.addError("ExpiredPromotion", "Promotion " + promotion.getRepositoryId() + " has expired");
          return STOP_CHAIN_EXECUTION_AND_ROLLBACK;
        }
      }
    }
    return 1;
  }
}
