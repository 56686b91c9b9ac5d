package atg.commerce.csr.order.purchase;

import atg.commerce.order.HandlingInstruction;
import atg.core.util.ResourceUtils;
import atg.nucleus.naming.ParameterName;
import atg.service.dynamo.LangLicense;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.DynamoServlet;

import java.io.IOException;
import java.util.ResourceBundle;

import javax.servlet.ServletException;

//----------------------------------------------------------------------------------
/**
 * This droplet takes a handlingInstruction object parameter as input and finds 
 * the quantity associated with it and sets it as a request parameter with
 * name "quantity" before rendering the output open parameter.
**/

public class GetHandlingInstructionInfoQuantityDroplet extends DynamoServlet
{
  //-------------------------------------
  // static variables
  //-------------------------------------
  public static String CLASS_VERSION = 
    "$$Change: 1180288 $";

  //--------------------------------------------------------------------------
  // Resources
  //--------------------------------------------------------------------------

  /** Name of the static resource bundle. **/
  static final String MY_RESOURCE_NAME =
    "atg.commerce.pricing.Resources";

  /** Oparam to write to when an error occurs. **/
  public static final String ERROR = "error";

  /** Output parameter. **/
  static private final ParameterName OUTPUT = ParameterName.getParameterName(
        "output");

  //-----------------------------------
  // Input keys
  //-----------------------------------

  /** Parameter name for the handling instruction input parameter. **/
  static private final ParameterName PARAM_HANDLING_INSTRUCTION =
    ParameterName.getParameterName("handlingInstruction");

  //-----------------------------------
  // Messages
  //-----------------------------------

  /** Indicates that input parameters for the event are not populated or
    *  incorrect **/
  public static final String INVALID_INPUT_PARAM = "invalidInputParam";

  //-----------------------------------
  // resource bundles
  //-----------------------------------
  /** Static instance of resource bundle. **/
  private static ResourceBundle sResourceBundle;

  /**  initialize **/
  static
  {
    // The bundle is loaded once, at class initialization, with the locale from
    // LangLicense.getLicensedDefault(). Error messages therefore do not follow the request's
    // locale.
    sResourceBundle = ResourceBundle.getBundle (
                       MY_RESOURCE_NAME, LangLicense.getLicensedDefault());
  }

  /**
   * The "output" open parameter reads the quantity from this request parameter.
   */
  private static final String PARAM_QUANTITY = "quantity";

  //-------------------------------------
  /**
    * This method takes the handling instruction as an input parameter
    * and finds the quantity associated with it and sets it as
    * a request parameter before rendering the output open parameter.
    */
  public void service(DynamoHttpServletRequest pRequest,
                      DynamoHttpServletResponse pResponse)
    throws ServletException, IOException
  {
    Object value = null;
    HandlingInstruction item = (HandlingInstruction)
      pRequest.getObjectParameter (PARAM_HANDLING_INSTRUCTION);

    // A missing handling instruction renders the "error" open parameter and then throws a
    // ServletException. "output" is never rendered on this path.
    if (null == item)
    {
      String msg = ResourceUtils.getMsgResource (
        INVALID_INPUT_PARAM, MY_RESOURCE_NAME,
        sResourceBundle, new Object [] {PARAM_HANDLING_INSTRUCTION.
          toString()});
      if (isLoggingError())
        logError (msg);
      // Rendering happens before the throw, so the error content is already written when the
      // exception propagates.
      pRequest.serviceLocalParameter (ERROR, pRequest, pResponse);
      throw new ServletException (msg);
    }
    // Here the fractional flag is read from the handling instruction itself, not from a commerce
    // item. Fractional instructions report getQuantityWithFraction and all others report
    // getQuantity.
    if (item.isFractional())
    {
      value = item.getQuantityWithFraction();
    } else {
      value = item.getQuantity();
    }

    if (isLoggingDebug())
      logDebug("Commerce Item Shipping Info Quantity for Item [" +
        item.getId() + "] is [" + value + "]");

    // This must be set before "output" is serviced, so the open parameter can read "quantity".
    pRequest.setParameter (PARAM_QUANTITY, value);
    pRequest.serviceLocalParameter (OUTPUT, pRequest, pResponse);

  }


}  // end of class
