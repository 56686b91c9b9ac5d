/* Stand-in for the ATG platform's atg.commerce.order.PaymentGroup: a way an order is paid (credit card, gift
   certificate, store credit), with the amount it pays and its state. */
package atg.commerce.order;

public interface PaymentGroup extends CommerceIdentifier {
  String getPaymentGroupClassType();
  String getPaymentMethod();
  double getAmount();
  void setAmount(double pAmount);
  int getState();
  void setState(int pState);
  /** The authorizations made for the group (PaymentManager). */
  java.util.List getAuthorizationStatus();
  double getAmountAuthorized();
  /** What was taken from (debited) and given back to (credited) the group (PaymentManager). */
  double getAmountDebited();
  double getAmountCredited();
}
