/* Stand-in for the ATG platform's payment authorization in its processOrder chain (atg.commerce.order.processor.*):
   each payment group of the order that pays an amount is authorized through the PaymentManager; a refused one
   stops the chain with the error FailedPaymentAuthorization. */
package atg.commerce.order.processor;

import atg.commerce.CommerceException;
import atg.commerce.order.Order;
import atg.commerce.order.PaymentGroup;
import atg.commerce.payment.PaymentManager;
import atg.nucleus.GenericService;
import atg.service.pipeline.PipelineProcessor;
import atg.service.pipeline.PipelineResult;
import java.util.Map;

public class ProcAuthorizePayment extends GenericService implements PipelineProcessor {
  private PaymentManager mPaymentManager;
  public PaymentManager getPaymentManager() { return mPaymentManager; }
  public void setPaymentManager(PaymentManager pPaymentManager) { mPaymentManager = pPaymentManager; }

  public int[] getRetCodes() { return new int[] {1}; }

  public int runProcess(Object pParam, PipelineResult pResult) throws Exception {
    Order order = (Order) ((Map) pParam).get("Order");
    for (Object group : order.getPaymentGroups()) {
      PaymentGroup paymentGroup = (PaymentGroup) group;
      if (paymentGroup.getAmount() <= 0) continue;
      try {
        getPaymentManager().authorize(order, paymentGroup);
      } catch (CommerceException e) {
        pResult.addError("FailedPaymentAuthorization", e.getMessage());
        return STOP_CHAIN_EXECUTION_AND_ROLLBACK;
      }
    }
    return 1;
  }
}
