/* Stand-in for the ATG platform's atg.commerce.order.purchase.CancelOrderFormHandler: cancels the order of
   orderIdToCancel (the current order when none): it goes to the REMOVED state and is saved; runs preCancelOrder,
   cancelOrder, postCancelOrder. */
package atg.commerce.order.purchase;

import atg.commerce.CommerceException;
import atg.commerce.order.Order;
import atg.commerce.states.StateDefinitions;
import atg.commerce.util.RepeatingRequestMonitor;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import java.io.IOException;
import javax.servlet.ServletException;
import javax.transaction.Transaction;

public class CancelOrderFormHandler extends PurchaseProcessFormHandler {
  private String mOrderIdToCancel;
  private String mCancelOrderSuccessURL;
  private String mCancelOrderErrorURL;

  public String getOrderIdToCancel() { return mOrderIdToCancel; }
  public void setOrderIdToCancel(String pId) { mOrderIdToCancel = pId; }
  public String getCancelOrderSuccessURL() { return mCancelOrderSuccessURL; }
  public void setCancelOrderSuccessURL(String pURL) { mCancelOrderSuccessURL = pURL; }
  public String getCancelOrderErrorURL() { return mCancelOrderErrorURL; }
  public void setCancelOrderErrorURL(String pURL) { mCancelOrderErrorURL = pURL; }

  public boolean handleCancelOrder(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    RepeatingRequestMonitor rrm = getRepeatingRequestMonitor();
    String method = "CancelOrderFormHandler.handleCancelOrder";
    if (rrm != null && !rrm.isUniqueRequestEntry(method)) return false;
    Transaction tr = null;
    try {
      tr = ensureTransaction();
      preCancelOrder(pRequest, pResponse);
      Order order = null;
      if (!getFormError()) {
        try {
          order = getOrderIdToCancel() == null ? getOrder() : getOrderManager().loadOrder(getOrderIdToCancel());
        } catch (CommerceException e) {
          processException(e, "errorLoadingOrderToCancel", pRequest, pResponse);
        }
      }
      if (!getFormError()) cancelOrder(order, pRequest, pResponse);
      if (!getFormError()) postCancelOrder(pRequest, pResponse);
      return checkFormRedirect(getCancelOrderSuccessURL(), getCancelOrderErrorURL(), pRequest, pResponse);
    } finally {
      if (tr != null) commitTransaction(tr);
      if (rrm != null) rrm.removeRequestEntry(method);
    }
  }

  public void preCancelOrder(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {}

  /** Puts the order in the REMOVED state and saves it; an order already removed is a form error. */
  public void cancelOrder(Order pOrder, DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    int removed = StateDefinitions.ORDERSTATES.getStateValue("REMOVED");
    try {
      if (pOrder.getState() == removed) throw new CommerceException("The order " + pOrder.getId() + " is cancelled already");
      pOrder.setState(removed);
      getOrderManager().updateOrder(pOrder);
    } catch (CommerceException e) {
      processException(e, "errorCancelingOrder", pRequest, pResponse);
    }
  }

  public void postCancelOrder(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {}
}
