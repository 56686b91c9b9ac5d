package atg.commerce.csr.returns;

import atg.nucleus.naming.ParameterName;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.DynamoServlet;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;

/**
 * <p>
 * The droplet outputs the number of return items
 * </p>
 *
 *  <P>Input Parameters:
 *  <UL>
 *  <LI><B>item</B>
 *     The return request
 *  </UL>
 *
 *  <P>Output Parameters:
 *  <UL>
 *  <LI><B>itemCount</B>
 *     This parameter contains the number of return items
 *  </UL>
 *
 *  <P>Open parameters:
 *  <UL>
 *  <LI><B>output</B>
 *     Rendered when the item count is set
 *  <LI><B>error</B>
 *     Rendered if the item is null or not a ReturnRequest
 *  </UL>
 *
 */

public class GetReturnRequestItemCountDroplet
  extends DynamoServlet
{

  //-------------------------------------
  /**
   * Class version string
   */
  public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/returns/GetReturnRequestItemCountDroplet.java#2 $$Change: 1180288 $";

  //-------------------------------------

  static final Double ZERO_AS_DOUBLE = new Double(0);

  public static final String ERROR = "error";

  // Input parameter
  private static final ParameterName PARAM_RETURN_REQUEST = ParameterName.getParameterName("item");

  private static final String PARAM_ITEM_COUNT = "itemCount";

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

    // get the return request from the input parameters
    Object item =  pRequest.getObjectParameter(PARAM_RETURN_REQUEST);

    // A null item or one that is not a ReturnRequest renders the error open parameter and then
    // throws, so output is never rendered.
    if ((null == item) || !(item instanceof ReturnRequest)) {
      String msg = "Invalid input parameter [" + PARAM_RETURN_REQUEST + "]. The parameter cannot be null and must be of type ReturnRequest.";
      if (isLoggingError()) {
        logError(msg);
      }
      pRequest.serviceLocalParameter(ERROR, pRequest, pResponse);
      throw new ServletException(msg);
    }

    ReturnRequest returnRequest = (ReturnRequest)item;

    if (isLoggingDebug()) {
      logDebug("Obtaining quantity information for Return Request [" + returnRequest.getRequestId()  + "]");
    }


    pRequest.setParameter(PARAM_ITEM_COUNT, getReturnRequestItemCount(returnRequest));

    // service the output parameters
    pRequest.serviceLocalParameter(OUTPUT, pRequest, pResponse);
  }

  /**
   * Get the number of return items in the specified request.
   * @param pReturnRequest the return request to get the item count for.
   * @return the item count
   */
  public Number getReturnRequestItemCount(ReturnRequest pReturnRequest) {
    ItemCount itemCount = new ItemCount();

    List<ReturnItem> returnItemList = pReturnRequest.getReturnItemList();

    // A null return item list yields a count of 0.0.
    if (returnItemList != null) {
      Iterator<ReturnItem> returnItemIterator = returnItemList.iterator();

      while (returnItemIterator.hasNext()) {
        ReturnItem returnItem = returnItemIterator.next();

        // When an item's fractional quantity to return is positive, the item adds its fractional
        // quantity to process; otherwise it adds its integral quantity to process.
        if (returnItem.getQuantityWithFractionToReturn() > ZERO_AS_DOUBLE.doubleValue()) {
          itemCount.add(returnItem.getQuantityWithFractionToProcess());
        } else {
          itemCount.add(returnItem.getQuantityToProcess());
        }
      }
    }

    return itemCount.getCount();
  }

  /**
   * Class to hold the return request item count.
   */
  private class ItemCount {
    /**
     * Starts as a Double so that fractional and integral quantities can be summed in one value.
     */
    private Number mCount = new Double(0.0d);

    public void add(Number pValue) {
      // Null quantities are skipped rather than counted as zero.
      if (null != pValue) {
        mCount = mCount.doubleValue() + pValue.doubleValue();
      }
    }

    public Number getCount() {
      // Both branches return a double. A positive fractional part is kept, e.g. 3.5 gives 3.5;
      // otherwise the sum is cut toward zero, e.g. 4.0 gives 4.0 and -1.5 gives -1.0.
      return ((mCount.doubleValue() - mCount.longValue() > 0) ? mCount.doubleValue() : (double) mCount.longValue());
    }
  }
}
