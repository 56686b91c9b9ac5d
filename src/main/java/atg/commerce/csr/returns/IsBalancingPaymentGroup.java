package atg.commerce.csr.returns;

import atg.commerce.csr.environment.CSREnvironmentTools;
import atg.commerce.csr.util.CSRAgentTools;
import atg.core.util.StringUtils;
import atg.nucleus.naming.ParameterName;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.DynamoServlet;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * Servlet bean that renders the "true" oparam when the given payment group balances a return
 * exchange, and the "false" oparam otherwise.
 */
public class IsBalancingPaymentGroup extends DynamoServlet {

  public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/returns/IsBalancingPaymentGroup.java#3 $$Change: 1174351 $";

  public static final ParameterName PAYMENT_GROUP_ID = ParameterName.getParameterName("paymentGroupId");

  public static final ParameterName TRUE = ParameterName.getParameterName("true");
  public static final ParameterName FALSE = ParameterName.getParameterName("false");

  protected CSRAgentTools mCSRAgentTools;
  protected ReturnTools mReturnTools;

  public CSRAgentTools getCSRAgentTools() {
    return mCSRAgentTools;
  }

  public void setCSRAgentTools(CSRAgentTools pAgentTools) {
    mCSRAgentTools = pAgentTools;
  }

  public ReturnTools getReturnTools() {
    return mReturnTools;
  }

  public void setReturnTools(ReturnTools pReturnTools) {
    mReturnTools = pReturnTools;
  }

  @Override
  public void service(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    // A missing or blank paymentGroupId renders neither oparam, so this bean adds nothing to the
    // page.
    String pgId = (String) pRequest.getObjectParameter(PAYMENT_GROUP_ID);
    if (StringUtils.isBlank(pgId)) {
      if (isLoggingDebug()) {
        logDebug("missing paymentGroupId param");
      }
      return;
    }
    if (isBalancingPaymentGroup(pgId)) {
      pRequest.serviceLocalParameter(TRUE, pRequest, pResponse);
    } else {
      pRequest.serviceLocalParameter(FALSE, pRequest, pResponse);
    }
  }

  /**
   * Determine if the Return Exchange payment group is a "balancing payment group" on the return
   * request. This means the the return exchange order form total is > 0. So it will either use an
   * existing payment group or generated store credit to balance the exchange order total greater
   * than zero.
   * @param pPaymentGroupId - payment group id
   * @return boolean true if it is a balancing payment group associated with the current return
   *         exchange process
   */
  protected boolean isBalancingPaymentGroup(String pPaymentGroupId) {
    CSREnvironmentTools csrenvtools = getCSRAgentTools().getCSREnvironmentTools();
    boolean isBalpg = false;
    try {
      // The current exchange's generated store credit is checked before any repository query, and
      // ids match case-insensitively.
      if (csrenvtools.isReturnExchange()) {
        ReturnRequest returnRequest = csrenvtools.getCurrentReturnRequest();
        if (returnRequest.getGeneratedStoreCredit() != null && returnRequest.getGeneratedStoreCredit().getId().equalsIgnoreCase(pPaymentGroupId)) {
          isBalpg = true;
        }
      }

      // Stored return requests are searched for this id as their balancing payment group only when
      // the current exchange did not match.
      if (isBalpg == false) {
        RepositoryItem[] rrs = getReturnTools()
            .findReturnRequestsByBalancingPaymentGroupId(pPaymentGroupId);
        if (rrs != null && rrs.length > 0) {
          isBalpg = true;
        }
      }     
    } catch (RepositoryException e) {
      // A repository failure is only logged, and the method then returns false, so the page
      // renders the "false" oparam.
      if (isLoggingError()) {
        logError(e);
      }
    }

    return isBalpg;
  }

}
