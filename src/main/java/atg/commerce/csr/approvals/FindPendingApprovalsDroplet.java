/*
 * Servlet bean that renders the pending approvals of one type. It reads the approvalType request
 * parameter and passes it to ApprovalsManager.findAllPendingApprovalsByType. That method searches
 * the base approval descriptor when the type is blank or has no handler. A non-null result is
 * bound under the chosen element name before the output open parameter is rendered. Otherwise
 * empty is rendered.
 */
package atg.commerce.csr.approvals;

import atg.nucleus.naming.ParameterName;
import atg.repository.RepositoryItem;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.DynamoServlet;

import java.io.IOException;

import javax.servlet.ServletException;

public class FindPendingApprovalsDroplet extends DynamoServlet
{

  public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/approvals/FindPendingApprovalsDroplet.java#3 $$Change: 1174351 $";

  // Input parameters
  static final ParameterName APPROVAL_TYPE = ParameterName.getParameterName("approvalType");

  static final ParameterName ELEMENT_NAME = ParameterName.getParameterName("elementName");
  static final String ELEMENT = "element";
  static final String ERROR = "error";

  // Open parameters
  static final String OUTPUT_OPARAM = "output";
  static final String EMPTY_OPARAM = "empty";

  protected ApprovalsManager mApprovalsManager;


  public void setApprovalsManager(ApprovalsManager pApprovalsManager)
  {
    this.mApprovalsManager = pApprovalsManager;
  }
  public ApprovalsManager getApprovalsManager()
  {
    return mApprovalsManager;
  }



public void service(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException {
    // A missing parameter gives null here, which the manager treats as a request for the base
    // approval descriptor.
    String approvalType = pRequest.getParameter("approvalType");

    RepositoryItem[] approvals = null;
    if (isLoggingDebug()) {
      logDebug("Looking for pending approvals of type:" + approvalType);
    }
    try {
      approvals = getApprovalsManager().findAllPendingApprovalsByType(approvalType);
    }
    catch (ApprovalsException ae) {

      logError("error looking up pending approvals with type : " + approvalType + " " + ae.toString());

      // Wrapping the failure stops rendering, so neither output nor empty is serviced on error.
      throw new ServletException(ae);
    }
    // Only a null result renders empty; a zero-length array still renders output.
    if (approvals != null) {
      if (isLoggingDebug()) {
        logDebug("Approvals found :" + approvals);
      }
      String elementName = pRequest.getParameter("elementName");
      if(elementName == null) {
        elementName = ELEMENT;
      }
      // The binding must come before servicing output so the open parameter can reference the
      // array by this name.
      pRequest.setParameter(elementName, approvals);
      pRequest.serviceLocalParameter(OUTPUT_OPARAM, pRequest, pResponse);
    }
    else {
      pRequest.serviceLocalParameter(EMPTY_OPARAM, pRequest, pResponse);

    }
  }



}
