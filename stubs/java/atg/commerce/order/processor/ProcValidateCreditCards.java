/* Stand-in for the ATG platform's credit card check in its checkout chains (atg.commerce.order.processor.*): each credit
   card that pays an amount must pass CreditCardTools.verifyCreditCard, otherwise the error InvalidCreditCard. */
package atg.commerce.order.processor;

import atg.commerce.order.CreditCard;
import atg.commerce.order.Order;
import atg.nucleus.GenericService;
import atg.payment.creditcard.CreditCardTools;
import atg.service.pipeline.PipelineProcessor;
import atg.service.pipeline.PipelineResult;
import java.util.Map;

public class ProcValidateCreditCards extends GenericService implements PipelineProcessor {
  public int[] getRetCodes() { return new int[] {1}; }

  public int runProcess(Object pParam, PipelineResult pResult) throws Exception {
    Order order = (Order) ((Map) pParam).get("Order");
    for (Object g : order.getPaymentGroups()) {
      if (g instanceof CreditCard && ((CreditCard) g).getAmount() > 0
          && CreditCardTools.verifyCreditCard((CreditCard) g) != CreditCardTools.SUCCESS) {
        pResult.addError("InvalidCreditCard", "Credit card " + ((CreditCard) g).getId() + " is not valid");
        return STOP_CHAIN_EXECUTION_AND_ROLLBACK;
      }
    }
    return 1;
  }
}
