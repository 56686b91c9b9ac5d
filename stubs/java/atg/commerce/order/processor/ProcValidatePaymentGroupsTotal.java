/* Stand-in for the ATG platform's check in its checkout chains (atg.commerce.order.processor.*) that an order's
   payment groups pay its total: otherwise the error PaymentGroupsDoNotCoverOrderTotal. */
package atg.commerce.order.processor;

import atg.commerce.order.Order;
import atg.commerce.order.PaymentGroup;
import atg.commerce.pricing.PricingTools;
import atg.nucleus.GenericService;
import atg.service.pipeline.PipelineProcessor;
import atg.service.pipeline.PipelineResult;
import java.util.Map;

public class ProcValidatePaymentGroupsTotal extends GenericService implements PipelineProcessor {
  public int[] getRetCodes() { return new int[] {1}; }

  public int runProcess(Object pParam, PipelineResult pResult) throws Exception {
    Order order = (Order) ((Map) pParam).get("Order");
    double paid = 0;
    for (Object g : order.getPaymentGroups()) paid += ((PaymentGroup) g).getAmount();
    double total = order.getPriceInfo() == null ? 0 : order.getPriceInfo().getTotal();
    if (PricingTools.round(paid) != PricingTools.round(total)) {
      pResult.addError("PaymentGroupsDoNotCoverOrderTotal", "Order " + order.getId() + " pays " + PricingTools.round(paid)
                       + " of its total " + total);
      return STOP_CHAIN_EXECUTION_AND_ROLLBACK;
    }
    return 1;
  }
}
