package atg.commerce.csr.returns;

import atg.nucleus.GenericService;

/**
 * This component is used to hold current returns data in the form of a
 * ReturnRequest object.  This data is created and used by different form
 * handlers in the returns process.
 *
 * @beaninfo
 *   description: This component is used to hold current returns data in the
 *   form of a ReturnRequest object, which is created and used by different
 *   form handlers in the returns process.
 *
 * @version $Revision: #3 $
 */
public class ReturnsDataHolder extends GenericService {
  public static String CLASS_VERSION =
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/returns/ReturnsDataHolder.java#3 $$Change: 1174351 $";

  /**
   * Never assigned here; the getter derives the id from the held request.
   */
  String mReturnRequestId;

  /**
   * Returns the id of the held return request, or null if there is none.
   */
  public String getReturnRequestId() {
    // The id always follows the held request, so replacing the request changes the id.
    if (mReturnRequest != null) {
      return mReturnRequest.getRequestId();
    }
    else
      return null;
  }
  /**
   * Setting the id has no effect; set the return request instead.
   */
  public void setReturnRequestId(String pReturnRequestId) {}

  ////////////////////////////////////////////////////////////////////
  // Property: return request

  protected ReturnRequest mReturnRequest;
  /**
   * Returns the held return request.
   */
  public ReturnRequest getReturnRequest() {
    return this.mReturnRequest;
  }
  /**
   * Sets the held return request.
   */
  public void setReturnRequest(ReturnRequest pReturnRequest) {
    this.mReturnRequest = pReturnRequest;
  }

}
