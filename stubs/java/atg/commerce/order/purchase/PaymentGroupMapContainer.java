/* Stand-in for the ATG platform's atg.commerce.order.purchase.PaymentGroupMapContainer: the payment groups a shopper
   may pay with, by name, and the default one's name. */
package atg.commerce.order.purchase;

import atg.commerce.order.PaymentGroup;
import java.util.Map;

public interface PaymentGroupMapContainer {
  /** Name to PaymentGroup. */
  Map getPaymentGroupMap();
  void removeAllPaymentGroups();
  PaymentGroup getPaymentGroup(String pName);
  void addPaymentGroup(String pName, PaymentGroup pPaymentGroup);
  String getDefaultPaymentGroupName();
  void setDefaultPaymentGroupName(String pName);
}
