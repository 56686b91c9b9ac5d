/* Stand-in for the ATG platform's atg.commerce.order.PaymentGroupManager: creates payment groups of the types
   OrderTools maps to classes, and adds them to and removes them from orders. */
package atg.commerce.order;

import atg.commerce.CommerceException;
import atg.nucleus.GenericService;
import java.util.ArrayList;

public class PaymentGroupManager extends GenericService {
  private OrderTools mOrderTools;
  public OrderTools getOrderTools() { return mOrderTools; }
  public void setOrderTools(OrderTools pOrderTools) { mOrderTools = pOrderTools; }

  public PaymentGroup createPaymentGroup() throws CommerceException {
    return createPaymentGroup(getOrderTools().getDefaultPaymentGroupType());
  }

  public PaymentGroup createPaymentGroup(String pType) throws CommerceException {
    PaymentGroupImpl group = (PaymentGroupImpl) getOrderTools().createCommerceObject(
        getOrderTools().getPaymentTypeClassMap(), pType);
    group.setId(getOrderTools().generateId("pg"));
    group.setPaymentGroupClassType(pType);
    group.setPaymentMethod(pType);
    return group;
  }

  public void addPaymentGroupToOrder(Order pOrder, PaymentGroup pPaymentGroup) throws CommerceException {
    if (pOrder == null || pPaymentGroup == null) throw new InvalidParameterException("No order or no payment group");
    pOrder.addPaymentGroup(pPaymentGroup);
  }

  public void removeAllPaymentGroupsFromOrder(Order pOrder) throws CommerceException {
    for (Object group : new ArrayList(pOrder.getPaymentGroups())) {
      pOrder.removePaymentGroup(((PaymentGroup) group).getId());
    }
  }
}
