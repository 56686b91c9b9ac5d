package atg.commerce.csr.returns;

import atg.nucleus.naming.ParameterName;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.DynamoServlet;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * <p>
 * The droplet outputs the quantity information of a return item
 * </p>
 *
 *  <P>Input Parameters:
 *  <UL>
 *  <LI><B>item</B>
 *     The return item
 *  </UL>
 *
 *  <P>Output Parameters:
 *  <UL>
 *  <LI><B>quantityShipped</B>, <B>quantityReturned</B>, <B>quantityAvailable</B>,
 *     <B>quantityReceived</B>, <B>quantityToExchange</B>, <B>quantityToProcess</B>,
 *     <B>quantityToReturn</B>
 *     The fractional quantity if greater than zero, otherwise the quantity
 *  </UL>
 *
 *  <P>Open parameters:
 *  <UL>
 *  <LI><B>output</B>
 *     Rendered when the quantities are set
 *  <LI><B>error</B>
 *     Rendered if the item is null or not a ReturnItem
 *  </UL>
 *
 */

public class GetReturnItemQuantityInfoDroplet
  extends DynamoServlet
{

  //-------------------------------------
  /**
   * Class version string
   */
  public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/returns/GetReturnItemQuantityInfoDroplet.java#2 $$Change: 1180288 $";

  //-------------------------------------

  static final Double ZERO_AS_DOUBLE = new Double(0);

  public static final String ERROR = "error";

  // Input parameter
  private static final ParameterName PARAM_RETURN_ITEM = ParameterName.getParameterName("item");

  public static final String INVALID_INPUT_PARAM = "invalidInputParam";

  private static final String PARAM_QUANTITY_SHIPPED = "quantityShipped";

  private static final String PARAM_QUANTITY_RETURNED = "quantityReturned";

  private static final String PARAM_QUANTITY_AVAILABLE = "quantityAvailable";

  private static final String PARAM_QUANTITY_RECEIVED = "quantityReceived";

  private static final String PARAM_QUANTITY_TO_EXCHANGE = "quantityToExchange";

  private static final String PARAM_QUANTITY_TO_PROCESS = "quantityToProcess";


  private static final String PARAM_QUANTITY_TO_RETURN = "quantityToReturn";

  private static final ParameterName OUTPUT = ParameterName.getParameterName("output");

  /**
   * Method invoked by the servlet container to service requests.
   *
   * @param pRequest the Dynamo servlet request.
   * @param pResponse the Dynamo servlet response.
   * @throws ServletException if an error occurs.
   * @throws IOException if an I/O exception occurs.
   */
  public void service(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) throws ServletException, IOException {

    // get the return item from the input parameters
    Object item =  pRequest.getObjectParameter(PARAM_RETURN_ITEM);

    // A non-ReturnItem is treated like null: the error open parameter is rendered and then a
    // ServletException is thrown.
    if ((null == item) || !(item instanceof ReturnItem)) {
      String msg = "Invalid input parameter [" + PARAM_RETURN_ITEM + "]. The parameter cannot be null must be of type ReturnItem.";
      if (isLoggingError()) {
        logError(msg);
      }
      pRequest.serviceLocalParameter(ERROR, pRequest, pResponse);
      throw new ServletException(msg);
    }

    ReturnItem returnItem = (ReturnItem)item;

    if (isLoggingDebug()) {
      logDebug("Obtaining quantity information for Return Item [" + returnItem.getId()  + "]");
    }

    // All seven quantities are set before the output open parameter is rendered, so the output
    // body can use any of them.
    pRequest.setParameter(PARAM_QUANTITY_SHIPPED, getQuantityShipped(returnItem));
    pRequest.setParameter(PARAM_QUANTITY_RETURNED, getQuantityReturned(returnItem));
    pRequest.setParameter(PARAM_QUANTITY_AVAILABLE, getQuantityAvailable(returnItem));
    pRequest.setParameter(PARAM_QUANTITY_RECEIVED, getQuantityReceived(returnItem));
    pRequest.setParameter(PARAM_QUANTITY_TO_EXCHANGE, getQuantityToExchange(returnItem));
    pRequest.setParameter(PARAM_QUANTITY_TO_PROCESS, getQuantityToProcess(returnItem));
    pRequest.setParameter(PARAM_QUANTITY_TO_RETURN, getQuantityToReturn(returnItem));

    // service the output parameters
    pRequest.serviceLocalParameter(OUTPUT, pRequest, pResponse);
  }

  /**
   * Get the fractional shipped quantity if greater than zero.
   * Otherwise, just get the quantity.
   * @param pReturnItem the return item used to obtain the quantity shipped.
   * @return the quantity shipped
   */
  public Number getQuantityShipped(ReturnItem pReturnItem) {
    // Each getter applies the same rule. If the fractional quantity is above zero it is returned
    // as a Double, e.g. 2.5. Otherwise the integral quantity is returned, e.g. 3, even when the
    // fraction is 0.0.
    Number value = null;

    // Only a strictly positive fraction counts. A fraction of 0.0 or below falls back to the
    // integral value.
    if (pReturnItem.getQuantityWithFractionShipped() > ZERO_AS_DOUBLE.doubleValue()) {
      value = pReturnItem.getQuantityWithFractionShipped();
    } else {
      value = pReturnItem.getQuantityShipped();
    }
    return value;
  }

  /**
   * Get the fractional returned quantity if greater than zero.
   * Otherwise, just get the quantity.
   * @param pReturnItem the return item used to obtain the quantity returned.
   * @return the quantity returned
   */
  public Number getQuantityReturned(ReturnItem pReturnItem) {
    Number value = null;

    // The pReturnItem argument must not be null; there is no check before it is dereferenced.
    if (pReturnItem.getQuantityWithFractionReturned() > ZERO_AS_DOUBLE.doubleValue()) {
      value = pReturnItem.getQuantityWithFractionReturned();
    } else {
      value = pReturnItem.getQuantityReturned();
    }
    return value;
  }

  /**
   * Get the fractional available quantity if greater than zero.
   * Otherwise, just get the quantity.
   * @param pReturnItem the return item used to obtain the quantity available.
   * @return the quantity available
   */
  public Number getQuantityAvailable(ReturnItem pReturnItem) {
    Number value = null;

    // As with shipped, a positive fractional available quantity takes precedence over the integral
    // one.
    if (pReturnItem.getQuantityWithFractionAvailable() > ZERO_AS_DOUBLE.doubleValue()) {
      value = pReturnItem.getQuantityWithFractionAvailable();
    } else {
      value = pReturnItem.getQuantityAvailable();
    }
    return value;
  }

  /**
   * Get the fractional return quantity if greater than zero.
   * Otherwise, just get the quantity.
   * @param pReturnItem the return item used to obtain the quantity to return.
   * @return the quantity to return
   */
  public Number getQuantityToReturn(ReturnItem pReturnItem) {
    Number value = null;

    // A fraction of 0.75 to return is output as 0.75, but 0.0 yields the integral quantity to
    // return.
    if (pReturnItem.getQuantityWithFractionToReturn() > ZERO_AS_DOUBLE.doubleValue()) {
      value = pReturnItem.getQuantityWithFractionToReturn();
    } else {
      value = pReturnItem.getQuantityToReturn();
    }
    return value;
  }

  /**
   * Get the fractional received quantity if greater than zero.
   * Otherwise, just get the quantity.
   * @param pReturnItem the return item used to obtain the quantity received.
   * @return the quantity received
   */
  public Number getQuantityReceived(ReturnItem pReturnItem) {
    Number value = null;

    // The received quantity follows the same positive-fraction rule, so the output type may differ
    // between items.
    if (pReturnItem.getQuantityWithFractionReceived() > ZERO_AS_DOUBLE.doubleValue()) {
      value = pReturnItem.getQuantityWithFractionReceived();
    } else {
      value = pReturnItem.getQuantityReceived();
    }
    return value;
  }


  /**
   * Get the fractional process quantity if greater than zero.
   * Otherwise, just get the quantity.
   * @param pReturnItem the return item used to obtain the quantity in the process stage.
   * @return the quantity in the process stage
   */
  public Number getQuantityToProcess(ReturnItem pReturnItem) {
    Number value = null;

    // The process quantity follows the same rule. A caller mixing these values should read them as
    // Number, not as a fixed type.
    if (pReturnItem.getQuantityWithFractionToProcess() > ZERO_AS_DOUBLE.doubleValue()) {
      value = pReturnItem.getQuantityWithFractionToProcess();
    } else {
      value = pReturnItem.getQuantityToProcess();
    }
    return value;
  }

  /**
   * Get the fractional exchange quantity if greater than zero.
   * Otherwise, just get the quantity.
   * @param pReturnItem the return item used to obtain the quantity to be exchanged.
   * @return the quantity to be exchanged
   */
  public Number getQuantityToExchange(ReturnItem pReturnItem) {
    Number value = null;

    // The exchange quantity follows the same rule: a fraction greater than zero wins, otherwise
    // the integral exchange quantity.
    if (pReturnItem.getQuantityWithFractionToExchange() > ZERO_AS_DOUBLE.doubleValue()) {
      value = pReturnItem.getQuantityWithFractionToExchange();
    } else {
      value = pReturnItem.getQuantityToExchange();
    }
    return value;
  }
}
