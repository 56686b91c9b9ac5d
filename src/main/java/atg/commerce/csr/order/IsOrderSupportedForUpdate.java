package atg.commerce.csr.order;

import atg.commerce.csr.util.CSRAgentTools;
import atg.commerce.order.Order;
import atg.nucleus.naming.ParameterName;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.DynamoServlet;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * <p>
 * This droplet checks whether the input order is supported for udpate, as determined by the agent tools.
 * <p>
 * <strong> <i>Input Parameters:</i> </strong><br>
 * order : order to perform the check on <br>
 *
 * <p>
 * <strong> <i>Open Parameters:</i></strong><br>
 * true : order supported for update <br>
 * false : order not supported for update. <br>
 *
 * <p>
 * <strong> <i>Rendered Parameters:</i></strong> <br>
 * None <br>
 *
 * <p>
 * <Strong><i>Implementation Details:</i> </Strong><br>
 * <ol>
 * <li>Get the input order. If there is no order provided, then return.</li>
 * <li>Check whether the order is supported for update. If the order for update, then render the true oparam</li>
 * <li>else render the false oparam</li>
 * </ol>
 *
 */

public class IsOrderSupportedForUpdate extends DynamoServlet {

  //--------------------------------------------------------------------------
  // CONSTANTS:
  //--------------------------------------------------------------------------

  /** Class version info */
  public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/IsOrderSupportedForUpdate.java#3 $$Change: 1174351 $";

  /** Constant for Input Parameter Name "order" */
  public static final ParameterName ORDER_PARAM = ParameterName
      .getParameterName("order");

  /** Open Parameter rendered if the order is supported for update **/
  public static final String TRUE_OPARAM = "true";

  /** Open Parameter rendered if the order is not supported for update **/
  public static final String FALSE_OPARAM = "false";

  //--------------------------------------------------------------------------
  // MEMBERS:
  //--------------------------------------------------------------------------

  /**
   * CSRAgentTools property
   */

  /** @see getCSRAgentTools() */
  protected CSRAgentTools mCSRAgentTools;

  //---------------------------------------------------------------------------
  // PROPERTY: CSRAgentTools


  /**
   * Sets property CSRAgentTools
   *
   * @param pCSRAgentTools
   *            CSRAgentTools.
   **/
  public void setCSRAgentTools(CSRAgentTools pCSRAgentTools) {
    mCSRAgentTools = pCSRAgentTools;
  }

  /**
   * Returns property CSRAgentTools
   *
   * @return CSRAgentTools
   **/
  public CSRAgentTools getCSRAgentTools() {
    return mCSRAgentTools;
  }

  /**
   * <p>
   * Refer to Class Description in order to understand this methods
   * implementation
   *
   * @see CSRAgentTools#isOrderSupportedforUpdate()
   * @exception IOException
   * @exception ServletException
   **/

  public void service(DynamoHttpServletRequest pRequest,
      DynamoHttpServletResponse pResponse) throws ServletException, IOException {
    // get order from request object. If no order present, then return
    Order order = null;
    // The cast throws ClassCastException if the parameter is present but not an Order; it is not
    // caught here.
    order = (Order)pRequest.getObjectParameter(ORDER_PARAM);
    
    // Without an order the droplet renders nothing at all, neither oparam, which differs from a
    // false result.
    if (null == order) {
      if (isLoggingDebug())
        logDebug("no order provided");
      return;
    }
    // if order supported for update, render true oparam, else render false oparam
    if (getCSRAgentTools().isOrderSupportedforUpdate(order)) {
      // Rendered only when the agent tools report the order as supported for update; the
      // CSRAgentTools property must be set for this check.
      pRequest.serviceLocalParameter(TRUE_OPARAM, pRequest, pResponse);
    } else {
      // Rendered for every non-null order the agent tools reject.
      pRequest.serviceLocalParameter(FALSE_OPARAM, pRequest, pResponse);
    }
  }
}
