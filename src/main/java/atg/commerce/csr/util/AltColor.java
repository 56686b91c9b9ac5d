package atg.commerce.csr.util;

import atg.nucleus.naming.ParameterName;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.DynamoServlet;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * This servlet bean simply computes the parity of the requested value.<br>
 * If the parity is odd, it renders the local parameter 'odd'.<br>
 * If the parity is even, it renders the local parameter 'even'.<br>
 * If there is no 'value' parameter, no parity is computed and the local
 * parameter 'unset' is rendered.<br>
 *
 * <dl>
 *  <p>
 *   <dt>input parameters:
 *   <dd>value: The number to return the parity of.
 *  <p>
 *   <dt>output parameters:
 *   <dd>none
 *  <p>
 *   <dt>open parameters:
 *   <dd>odd
 *   <dd>even
 *   <dd>unset
 *  <p>
 * </dl>
 */
public class AltColor
  extends DynamoServlet
{
  /** 
   * Class version string
   */
  public static final String CLASS_VERSION =
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/util/AltColor.java#3 $$Change: 1174351 $";

  //-------------------------------------
  // constants
  //-------------------------------------

  public static final ParameterName VALUE = ParameterName.getParameterName("value");
  public static final ParameterName UNSET = ParameterName.getParameterName("unset");
  public static final String ODD = "odd";
  public static final String EVEN = "even";

  /**
   * Renders 'odd' or 'even' depending on the parity of the value,
   * or 'unset' if there is no value.
   */
  public void service(DynamoHttpServletRequest pReq, DynamoHttpServletResponse pRes)
    throws ServletException, IOException
  {
    int result;
    boolean handled = false;
    Object value;
    int valueInt;
    
    // The 'value' parameter must hold a decimal integer string. Anything else makes
    // Integer.parseInt throw NumberFormatException, which leaves service before any open parameter
    // is rendered.
    if ((value = pReq.getParameter(VALUE)) != null) {
      valueInt = Integer.parseInt(value.toString());
      result = valueInt % 2;
      
      if (isLoggingDebug()) {
        logDebug("result = " + result);
      }
      
      // Only a remainder of exactly 1 renders 'odd'. Every other remainder renders 'even'.
      if (result == 1) {
        handled = pReq.serviceLocalParameter(ODD, pReq, pRes);
      }
      else {
        handled = pReq.serviceLocalParameter(EVEN, pReq, pRes);
      }
      
      if (isLoggingDebug() && handled) {
        if (isLoggingDebug()) {
          logDebug("rendered local parameter");
        }
        else if (isLoggingDebug()) {
          logDebug("found no local parameter");
        }
      }
    }
    else {
      // 'unset' is rendered only when the 'value' parameter is missing entirely. A present but
      // empty value reaches parseInt instead.
      handled = pReq.serviceLocalParameter(
        UNSET, pReq,
        pRes);
      
      if (handled && isLoggingDebug()) {
        logDebug("rendered 'unset' parameter for null value");
      }
    }
    
    if (!handled) {
      if (handled && isLoggingDebug()) {
        logDebug("Nothing rendered");
      }
    }

  }

}
