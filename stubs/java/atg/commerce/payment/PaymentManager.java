/* Stand-in for the ATG platform's atg.commerce.payment.PaymentManager: authorizes a payment group's amount and
   decreases an authorization, keeping the result on the group (each authorization is recorded, as its amount, in
   the group's authorization status; amountAuthorized is the running total). No payment processor is called. */
package atg.commerce.payment;

import atg.commerce.CommerceException;
import atg.commerce.order.Order;
import atg.commerce.order.PaymentGroup;
import atg.commerce.order.PaymentGroupImpl;
import atg.nucleus.GenericService;

public class PaymentManager extends GenericService {
  public void authorize(Order pOrder, PaymentGroup pPaymentGroup) throws CommerceException {
    if (!pOrder.getPaymentGroups().contains(pPaymentGroup)) {
      throw new CommerceException("Payment group " + pPaymentGroup.getId() + " is not in order " + pOrder.getId());
    }
    PaymentGroupImpl group = (PaymentGroupImpl) pPaymentGroup;
    group.getAuthorizationStatus().add(Double.valueOf(group.getAmount()));
    group.setAmountAuthorized(group.getAmountAuthorized() + group.getAmount());
  }

  public void decreaseAuthorization(Order pOrder, PaymentGroup pPaymentGroup, double pAmount) throws CommerceException {
    PaymentGroupImpl group = (PaymentGroupImpl) pPaymentGroup;
    if (pAmount > group.getAmountAuthorized()) {
      throw new CommerceException("Cannot decrease the authorization of " + group.getId() + " by " + pAmount);
    }
    group.getAuthorizationStatus().add(Double.valueOf(-pAmount));
    group.setAmountAuthorized(group.getAmountAuthorized() - pAmount);
  }

  /** Gives pAmount back to the payment group of the order: it adds to the group's amountCredited. */
  public void credit(Order pOrder, PaymentGroup pPaymentGroup, double pAmount) throws CommerceException {
    if (!pOrder.getPaymentGroups().contains(pPaymentGroup)) {
      throw new CommerceException("Payment group " + pPaymentGroup.getId() + " is not in order " + pOrder.getId());
    }
    PaymentGroupImpl group = (PaymentGroupImpl) pPaymentGroup;
    group.setAmountCredited(group.getAmountCredited() + pAmount);
  }
}
