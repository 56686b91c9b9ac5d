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
 * This droplet checks whether the current order is in adjusted
 * state
 * <p>
 * <strong> <i>Input Parameters:</i> </strong><br>
 * order : The Order <br>
 *
 * <p>
 * <strong> <i>Open Parameters:</i></strong><br>
 *
 * true : the order is in adjusted state <br>
 *
 * false : the order is not in adjusted state. <br>
 *
 * <p>
 * <strong> <i>Rendered Parameters:</i></strong> <br>
 * None <br>
 *
 * <p>
 * <Strong><i>Implementation Details:</i> </Strong><br>
 * <ol>
 * <li>Get the order from request object. If there is no order, log a debug
 * message and continue,</li>
 * <li>Delegate to method isOrderAdjusted of the CSRAgentTools.
 * If the order is in adjusted state, render the true oparam, else
 * render the false oparam</li>
 * </ol>
 *
 */

public class IsOrderAdjustedDroplet extends DynamoServlet {

  //--------------------------------------------------------------------------
  // CONSTANTS:
  //--------------------------------------------------------------------------

  /** Class version info */
  public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/IsOrderAdjustedDroplet.java#3 $$Change: 1174351 $";

  /** Constant for Input Parameter Name "order" */
  public static final ParameterName ORDER = ParameterName.getParameterName("order");

  /** Open Parameter rendered if the order is in adjusted state **/
  static final String TRUE_OPARAM = "true";

  /** Open Parameter rendered if the order is not in adjusted state **/
  static final String FALSE_OPARAM = "false";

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
   * @return CSRAgentTools.
   **/
  public CSRAgentTools getCSRAgentTools() {
    return mCSRAgentTools;
  }

  /**
   * <p>
   * Refer to Class Description in order to understand this methods
   * implementation
   *
   * @see #ORDER
   * @see #TRUE_OPARAM
   * @see #FALSE_OPARAM
   * @exception IOException
   * @exception ServletException
   **/

  public void service(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)throws ServletException, IOException {
    // The cast throws ClassCastException if the order parameter holds something other than an
    // Order; a missing parameter yields null.
    Order order = (Order)getInputParameter(pRequest, ORDER);
    // A missing order is only logged; processing continues and the null order is handed to the
    // agent tools below.
    if (null == order) {
      if (isLoggingDebug())
        logDebug("Order input parameter missing");
    }
    // Exactly one of the true or false oparams is always rendered, whatever the input; the result
    // for a null order is left to isOrderAdjusted.
    if(getCSRAgentTools().isOrderAdjusted(order))
      pRequest.serviceLocalParameter(TRUE_OPARAM,pRequest,pResponse);
    else
      pRequest.serviceLocalParameter(FALSE_OPARAM,pRequest,pResponse);

  }
  /**
   * @param pReq -
   *            DynamoHttpServletRequest
   * @param pInputParamter -
   *            ParameterName
   * @return Object
   */
   public Object getInputParameter(DynamoHttpServletRequest pReq, ParameterName pInputParamter)
   {
      // Returns the raw request parameter with no type check; callers cast the result themselves.
      Object param = pReq.getObjectParameter(pInputParamter);
      return param;
    }
}
