/* Stand-in for the ATG platform's atg.commerce.fulfillment.OrderFulfillmentTools: state changes of orders in
   fulfillment, each recorded as a modification. */
package atg.commerce.fulfillment;

import atg.commerce.order.Order;
import atg.nucleus.GenericService;
import java.util.List;

public class OrderFulfillmentTools extends GenericService {
  /** Sets the order's state; the change (old and new state numbers) is added to pModifications. */
  public void setOrderState(Order pOrder, int pState, String pDetail, List pModifications) {
    int old = pOrder.getState();
    pOrder.setState(pState);
    if (pModifications != null) pModifications.add(new int[] {old, pState});
  }
}
