/* Stand-in for the ATG platform's order submission in its processOrder chain (atg.commerce.order.processor.*): an order
   without items is refused (error NoItemsInOrder); otherwise it becomes SUBMITTED, with its submitted time, and is
   saved through the OrderManager of the chain's parameters. */
package atg.commerce.order.processor;

import atg.commerce.order.Order;
import atg.commerce.order.OrderManager;
import atg.commerce.states.StateDefinitions;
import atg.nucleus.GenericService;
import atg.service.pipeline.PipelineProcessor;
import atg.service.pipeline.PipelineResult;
import java.util.Map;

public class ProcSubmitOrder extends GenericService implements PipelineProcessor {
  public int[] getRetCodes() { return new int[] {1}; }

  public int runProcess(Object pParam, PipelineResult pResult) throws Exception {
    Map params = (Map) pParam;
    Order order = (Order) params.get("Order");
    if (order.getCommerceItemCount() == 0) {
      pResult.addError("NoItemsInOrder", "Order " + order.getId() + " has no items");
      return STOP_CHAIN_EXECUTION_AND_ROLLBACK;
    }
    order.setState(StateDefinitions.ORDERSTATES.getStateValue("SUBMITTED"));
    order.setSubmittedTime(System.currentTimeMillis());
    ((OrderManager) params.get("OrderManager")).updateOrder(order);
    return 1;
  }
}
