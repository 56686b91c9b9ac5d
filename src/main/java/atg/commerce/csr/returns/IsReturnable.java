package atg.commerce.csr.returns;

import atg.nucleus.naming.ParameterName;
import atg.repository.RepositoryItem;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.DynamoServlet;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * Tells a page whether an order (its repository item, parameter "order") can take a return:
 * renders "true" or "false" with "returnableState" set to the order's returnable state.
 * The order is returnable when its state is one of returnableOrderStates.
 */
public class IsReturnable extends DynamoServlet {
  public static final ParameterName ORDER = ParameterName.getParameterName("order");
  public static final ParameterName TRUE = ParameterName.getParameterName("true");
  public static final ParameterName FALSE = ParameterName.getParameterName("false");
  public static final String RETURNABLE_STATE = "returnableState";

  protected String[] mReturnableOrderStates = {};
  public String[] getReturnableOrderStates() { return mReturnableOrderStates; }
  public void setReturnableOrderStates(String[] pStates) { mReturnableOrderStates = pStates; }

  public void service(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    Object order = pRequest.getObjectParameter(ORDER);
    if (!(order instanceof RepositoryItem)) {
      throw new ServletException("No order item to check");
    }
    RepositoryItem orderItem = (RepositoryItem) order;
    pRequest.setParameter(RETURNABLE_STATE, getOrderReturnableState(orderItem));
    pRequest.serviceLocalParameter(isOrderReturnable(orderItem) ? TRUE : FALSE, pRequest, pResponse);
  }

  /** True when the order item's state is one of the returnable order states. */
  protected boolean isOrderReturnable(RepositoryItem pOrder) {
    Object state = pOrder.getPropertyValue("state");
    for (String returnable : getReturnableOrderStates()) {
      if (state != null && returnable.equalsIgnoreCase(state.toString())) return true;
    }
    return false;
  }

  /** RETURNABLE, or ORDER_NOT_RETURNABLE. */
  protected String getOrderReturnableState(RepositoryItem pOrder) {
    return isOrderReturnable(pOrder) ? "RETURNABLE" : "ORDER_NOT_RETURNABLE";
  }
}
