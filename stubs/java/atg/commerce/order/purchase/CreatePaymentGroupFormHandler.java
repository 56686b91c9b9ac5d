/* Stand-in for the ATG platform's atg.commerce.order.purchase.CreatePaymentGroupFormHandler: marks a form handler that
   creates payment groups for the purchase process. */
package atg.commerce.order.purchase;

public interface CreatePaymentGroupFormHandler {
}
