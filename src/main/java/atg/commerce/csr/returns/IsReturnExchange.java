/*
 * A Dynamo servlet bean that finds a return request and renders one of three oparams. It looks the
 * request up by the returnRequestId parameter or, when that is empty, takes the agent's current
 * return request. If one is found it renders "true" with returnRequest and returnProcessName set;
 * if none is found it renders "false". A CommerceException or RepositoryException renders "error"
 * with errorMessage. The service method reads the id parameter directly rather than through the
 * mReturnRequestId field.
 */
package atg.commerce.csr.returns;

import atg.commerce.CommerceException;
import atg.commerce.csr.util.CSRAgentTools;
import atg.core.util.ResourceUtils;
import atg.core.util.StringUtils;
import atg.nucleus.naming.ParameterName;
import atg.repository.RepositoryException;
import atg.service.dynamo.LangLicense;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.DynamoServlet;

import java.io.IOException;
import java.util.ResourceBundle;

import javax.servlet.ServletException;

public class IsReturnExchange extends DynamoServlet {

  public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/returns/IsReturnExchange.java#3 $$Change: 1174351 $";

  public static final String MY_RESOURCE_NAME = "atg.commerce.csr.order.UserResources";

  /**
   * Loaded once when the class initializes, using the licensed default locale, and shared by both
   * error branches of service.
   */
  public static ResourceBundle sResourceBundle = ResourceBundle.getBundle(MY_RESOURCE_NAME,
      LangLicense.getLicensedDefault());

  /**
   * Key looked up in the bundle to build the localized errorMessage text.
   */
  public static final String MSG_ERROR_WHILE_FETCHING_RETURN_REQUEST = "errorWhileFetchingReturnRequest";

  public static final ParameterName RETURN_REQUEST_ID = ParameterName.getParameterName("returnRequestId");

  public static final ParameterName TRUE = ParameterName.getParameterName("true");
  public static final ParameterName FALSE = ParameterName.getParameterName("false");
  public static final ParameterName ERROR = ParameterName.getParameterName("error");

  public static final String RETURN_REQUEST = "returnRequest";
  public static final String RETURN_PROCESS_NAME = "returnProcessName";
  public static final String ERROR_MSG = "errorMessage";

  CSRAgentTools mCSRAgentTools;
  ReturnTools mReturnTools;
  /**
   * Filled only by initializeRequestParameters; service does not read this field.
   */
  String mReturnRequestId;

  public ReturnTools getReturnTools() {
    return mReturnTools;
  }

  public void setReturnTools(ReturnTools pReturnTools) {
    mReturnTools = pReturnTools;
  }

  public String getReturnRequestId() {
    return mReturnRequestId;
  }

  public void setReturnRequestId(String pReturnRequestId) {
    mReturnRequestId = pReturnRequestId;
  }

  public CSRAgentTools getCSRAgentTools() {
    return mCSRAgentTools;
  }

  public void setCSRAgentTools(CSRAgentTools pAgentTools) {
    mCSRAgentTools = pAgentTools;
  }

  @Override
  public void service(final DynamoHttpServletRequest pRequest, final DynamoHttpServletResponse pResponse)
      throws javax.servlet.ServletException, IOException {
    if (isLoggingDebug()) {
      logDebug("Entering service() ::");
    }

    // The cast assumes a String value; any other object type throws ClassCastException here.
    String returnRequestId = (String)getInputParameter(pRequest, RETURN_REQUEST_ID);
    ReturnRequest rreq = null;
    try {
      // Both null and "" count as empty, so either falls back to the current return request held
      // by the agent tools.
      if (!StringUtils.isEmpty(returnRequestId)) {
        rreq = getReturnTools().getReturnRequest(returnRequestId);
      } else {
        rreq = getCSRAgentTools().getCurrentReturnRequest();
      }

      // A null result from either lookup path leads to the "false" oparam, with neither
      // returnRequest nor returnProcessName set.
      if (rreq != null) {
        ProcessName pname = retreiveProcessName(rreq);

        // set servlet bean parameters
        pRequest.setParameter(RETURN_REQUEST, rreq);
        // The name may be null when the request has no current process. Both parameters are set
        // before "true" is serviced so the oparam content can read them.
        pRequest.setParameter(RETURN_PROCESS_NAME, pname);
        // send true oparam
        pRequest.serviceLocalParameter(TRUE, pRequest, pResponse);
      } else {
        pRequest.serviceLocalParameter(FALSE, pRequest, pResponse);
      }

    } catch (CommerceException ce) {
      // Both exception types produce the same message. It is set as a parameter before the "error"
      // oparam renders, and logging happens only after rendering.
      String msg = ResourceUtils.getMsgResource(MSG_ERROR_WHILE_FETCHING_RETURN_REQUEST, MY_RESOURCE_NAME,
          sResourceBundle);
      pRequest.setParameter(ERROR_MSG, msg);
      pRequest.serviceLocalParameter(ERROR, pRequest, pResponse);

      if (isLoggingError()) {
        logError(msg, ce);
      }
    } catch (RepositoryException re) {
      String msg = ResourceUtils.getMsgResource(MSG_ERROR_WHILE_FETCHING_RETURN_REQUEST, MY_RESOURCE_NAME,
          sResourceBundle);
      pRequest.setParameter(ERROR_MSG, msg);
      pRequest.serviceLocalParameter(ERROR, pRequest, pResponse);
      if (isLoggingError()) {
        logError(msg, re);
      }
    }
  }

  /**
   * Retrieve details of process name associated with this ReturnRequest.
   * @param pReturnReq - a returnRequest
   * @return a process name for this refundReturnRequest
   */
  public ProcessName retreiveProcessName(ReturnRequest pReturnReq) {
    if (isLoggingDebug()) {
      logDebug("Entering retreiveProcessName() ::");
    }
    ProcessName pname = null;
    // A null request yields a null process name instead of throwing.
    if (pReturnReq != null) {
      pname = pReturnReq.getCurrentProcessName();
    }

    if (isLoggingDebug()) {
      logDebug("The process name value is ::" + pname);
    }
    return pname;
  }

  /**
   * Converts parameters passed into this servlet to corresponding Java types
   * @param pRequest - nucleus request object
   */
  public void initializeRequestParameters(DynamoHttpServletRequest pRequest) {
    // Copies the raw parameter into the field with the same String cast used in service.
    setReturnRequestId((String)getInputParameter(pRequest, RETURN_REQUEST_ID));
  }

  /**
   * Retrieve a specific input parameter from the request.
   */
  public Object getInputParameter(DynamoHttpServletRequest pReq, ParameterName pInputParamter) {
    // Returns the untyped object value, and each caller casts it to the type it needs.
    return pReq.getObjectParameter(pInputParamter);
  }

}
