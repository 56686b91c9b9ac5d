/* Stand-in for the ATG platform's atg.commerce.order.purchase.PaymentGroupMapContainer: the payment groups a shopper
   may pay with, by name, and the default one's name. */
package atg.commerce.order.purchase;

import java.util.Map;

public interface PaymentGroupMapContainer {
  /** Name to PaymentGroup. */
  Map getPaymentGroupMap();
  void removeAllPaymentGroups();
  String getDefaultPaymentGroupName();
  void setDefaultPaymentGroupName(String pName);
}
