package atg.commerce.csr.ordersummary;

import atg.commerce.order.Order;
import atg.core.util.ResourceUtils;
import atg.nucleus.naming.ParameterName;
import atg.service.dynamo.LangLicense;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.DynamoServlet;

import java.io.IOException;
import java.util.ResourceBundle;

import javax.servlet.ServletException;

/**
 * This Droplet gets the total count for a certain commerce items contained in
 * the order argument.
 * 
 * The total count is placed into a parameter named "count".
 */
public class GetCommerceItemsCountDroplet extends DynamoServlet {

  //-------------------------------------
  /** Class version string */
  public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/ordersummary/GetCommerceItemsCountDroplet.java#2 $$Change: 1180288 $";

  // Resource Bundle variables
  // -------------------------------------

  /** Resource bundle name */
  static final String MY_RESOURCE_NAME = "atg.commerce.pricing.Resources";

  // -------------------------------------
  // Constants
  // -------------------------------------

  /* error oparameter name */
  public static final String ERROR = "error";

  // -------------------------------------
  // parameters
  // -------------------------------------

  /* output oparameter name */
  private static final ParameterName OUTPUT = ParameterName.getParameterName("output");  

  /** order parameter name */
  private static final ParameterName PARAM_ORDER = ParameterName.getParameterName("order");

  /**
   * A error message constant used when the droplet cannot determine required
   * input parameters.
   */
  public static final String INVALID_INPUT_PARAM = "invalidInputParam";
  
  /* output parameter */
  private static final String PARAM_COMMERCE_ITEM_COUNT = "count";

  /** Resource bundle for my resource file (cached for quick lookup) */
  private static ResourceBundle sResourceBundle = ResourceBundle
          .getBundle(MY_RESOURCE_NAME, LangLicense.getLicensedDefault());

  /**
   * Get the order parameter and find the total count of the commerce items contained in it
   * put it in request parameter count
   * 
   * @param pRequest
   * @param pResponse
   * @throws ServletException
   * @throws IOException
   * @see atg.servlet.DynamoServlet#service(atg.servlet.DynamoHttpServletRequest,
   *      atg.servlet.DynamoHttpServletResponse)
   */
  public void service(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
          throws ServletException, IOException {

    // Get the order parameter
    Order order = (Order) pRequest.getObjectParameter(PARAM_ORDER);

    // A missing order is fatal. The error oparam is rendered and then the ServletException aborts
    // the request, so "output" is never rendered for a null order.
    if (null == order) {
      String msg = null;
      String[] args = {PARAM_ORDER.toString()};
      msg = ResourceUtils.getMsgResource(INVALID_INPUT_PARAM, MY_RESOURCE_NAME,
              sResourceBundle, args);
      if (isLoggingError()) {
        logError(msg);
      }

      // The error oparam is serviced before the throw so that its content is rendered before the
      // exception propagates.
      pRequest.serviceLocalParameter(ERROR, pRequest, pResponse);
      throw new ServletException(msg);
    }

    // Calculate commerce item count for the order
    Double commerceItemCount = 0d;
    // An order with no commerce items reports 0.0 without asking the order for a total. The count
    // is a Double so that a fractional quantity total reaches the page unrounded.
    if (!order.getCommerceItems().isEmpty()) {
      commerceItemCount = order.getTotalCommerceItemCountWithFraction();
    }

    // The message is only built when debug logging is on.
    if (isLoggingDebug()) {
      logDebug("Commerce Item Count for Order [" + order.getId() + "] is [" + commerceItemCount
              + "]");
    }

    // Set the commerce Item Count request parameter
    pRequest.setParameter(PARAM_COMMERCE_ITEM_COUNT, commerceItemCount);

    // "output" is rendered only on the success path, after "count" has been set on the request.
    pRequest.serviceLocalParameter(OUTPUT, pRequest, pResponse);
  }
}
