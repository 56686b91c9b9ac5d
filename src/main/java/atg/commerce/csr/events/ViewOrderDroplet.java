package atg.commerce.csr.events;

import atg.commerce.order.Order;
import atg.commerce.pricing.OrderPriceInfo;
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
 * This servlet identifies and logs which section of an order was viewed by an agent, together
 * with the order amount. One of the following methods of the agent messaging tools is invoked: 
 * <code>sendViewOrderEvent</code>, <code>sendViewOrderPaymentEvent</code>, 
 * <code>sendViewOrderShippingEvent</code>, <code>sendViewOrderCostCentersEvent</code>, 
 * <code>sendViewOrderReturnsEvent</code>, <code>sendViewOrderPromotionsEvent</code>
 * 
 * <p>
 * Optional input parameters:
 * 
 * <DL>
 * <DT>orderPart
 * <DD>The section of the order being displayed:
 *   <UL>
 *     <LI>details, 
 *     <LI>payment, 
 *     <LI>shipping, 
 *     <LI>costCenters, 
 *     <LI>returns, 
 *     <LI>promotions</UL>
 * </DL>
 * 
 * Required input parameters:
 * <DL>
 * <DT>order
 * <DD>Order object/input
 * <DT>customerId
 * <DD>Repository id of the customer.
 * </DL>
 * 
 * Exceptions:
 * <DL>
 *  <dt>ServletException
 *  <dd>Thrown if required input parameters are not provided.
 * </DL>
 * 
 */
public class ViewOrderDroplet extends DynamoServlet {
  
  //-------------------------------------
  /** Class version string. */
  public static final String CLASS_VERSION = 
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/events/ViewOrderDroplet.java#3 $$Change: 1174351 $";
    
  //-------------------------------------
  // Constants
  //-------------------------------------
  
  // resource names
  static final String MY_RESOURCE_NAME = 
    "atg.commerce.csr.events.EventResources";
  
  // Resources
  private static ResourceBundle sResourceBundle = 
                ResourceBundle.getBundle(MY_RESOURCE_NAME, LangLicense.getLicensedDefault());
   //Parameters
  final ParameterName CUSTOMER_ID = ParameterName.getParameterName("customerId");
  /**
   * Read as an object and cast below, so the page must pass the Order itself, not its id.
   */
  final ParameterName ORDER = ParameterName.getParameterName("order");
  /**
   * Optional. When it is missing, a plain order view event is sent.
   */
  final ParameterName ORDER_PART = ParameterName.getParameterName("orderPart");
  //Constants
  protected static final String COST_CENTERS = "costCenters";
  protected static final String DETAILS = "details";

  // Resource Messages
  protected static final String MSG_NO_ORDER = "noOrder";
  protected static final String MSG_NO_CUSTOMER_ID = "noCustomerId";
  
  protected static final String PAYMENT = "payment";

  protected static final String PROMOTIONS = "promotions";

  protected static final String RETURNS = "returns";

  protected static final String SHIPPING = "shipping";
  
  /**
   * Must be configured before service runs. Every branch calls it without a null check, after the
   * parameters have been validated.
   */
  CSRAgentMessagingTools mAgentMessagingTools;

  //-------------------------------------
  /**
   * @param pAgentMessagingTools - agent messaging tools
   */    
  public void setAgentMessagingTools(CSRAgentMessagingTools pAgentMessagingTools) {
    mAgentMessagingTools = pAgentMessagingTools;
  }

  //-------------------------------------
  /**
   * agent messaging tools 
   * @return The tool is used to send the agent event.
   */    
  public CSRAgentMessagingTools getAgentMessagingTools() {
    return mAgentMessagingTools;
  }
  
  /**
   * Fire view order event.
   * @param pRequest  http request
   * @param pResponse http response
   * @exception ServletException an application specific error occurred processing this request
   * @exception IOException an error occurred reading data from the request or writing data to the response.
   */
  public void service(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException {
    
    // get input parameters
    Object orderObj = pRequest.getObjectParameter(ORDER);
    String orderPart = pRequest.getParameter(ORDER_PART);

    // check for valid order parameter
    
    Order order = null;
    boolean validOrder = false;
    
    // A non-null value that is not an Order is treated like a missing one. The cast failure is
    // swallowed, validOrder stays false, and both cases end in the noOrder exception.
    if (orderObj!=null) {
      try {
        order = (Order) orderObj;
        validOrder = true;
      }
      catch (ClassCastException cce) { }
    }
    
    if (!validOrder) {
      String msg = ResourceUtils.getMsgResource(MSG_NO_ORDER, MY_RESOURCE_NAME, sResourceBundle);                             
      // Order is checked before customerId, so a request missing both reports only the order
      // error.
      throw new ServletException(msg);
    }
    
    // check for valid customer parameter
    String customerId = 
      pRequest.getParameter(CUSTOMER_ID);

    // Only null is rejected. An empty customerId passes and goes into the event.
    if (customerId==null) {
      String msg = ResourceUtils.getMsgResource(MSG_NO_CUSTOMER_ID, MY_RESOURCE_NAME, sResourceBundle);
      throw new ServletException(msg);
    }
    
    String orderId = order.getId();

    OrderPriceInfo priceInfo = order.getPriceInfo();
    // Stays 0.00 when the order has no price info, so the view is still recorded, with amount 0.
    double amount = 0.00;

    if(priceInfo != null) {
      amount = order.getPriceInfo().getAmount();
    }

    // Matching is exact and case-sensitive. An orderPart that equals none of the constants, such
    // as "Payment", sends no event, and the method returns normally.
    if((orderPart == null) || DETAILS.equals(orderPart)) {
      getAgentMessagingTools().sendViewOrderEvent(customerId, orderId,
                                                  amount);
    }
    else if(PAYMENT.equals(orderPart)) {
      getAgentMessagingTools().sendViewOrderPaymentEvent(customerId, orderId,
                                                         amount);
    }
    else if(SHIPPING.equals(orderPart)) {
      getAgentMessagingTools().sendViewOrderShippingEvent(customerId, orderId,
                                                          amount);
    }
    else if(COST_CENTERS.equals(orderPart)) {
      getAgentMessagingTools().sendViewOrderCostCentersEvent
        (customerId, orderId, amount);
    }
    else if(RETURNS.equals(orderPart)) {
      getAgentMessagingTools().sendViewOrderReturnsEvent
        (customerId, orderId, amount);
    }
    else if(PROMOTIONS.equals(orderPart)) {
      getAgentMessagingTools().sendViewOrderPromotionsEvent
        (customerId, orderId, amount);
    }
  }
}
