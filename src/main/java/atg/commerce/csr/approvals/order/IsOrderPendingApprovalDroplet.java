package atg.commerce.csr.approvals.order;

import atg.commerce.csr.approvals.ApprovalsException;
import atg.nucleus.naming.ParameterName;
import atg.repository.RepositoryItem;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.DynamoServlet;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * This droplet checks if there is a pending approval for the given order.
 */
public class IsOrderPendingApprovalDroplet extends DynamoServlet {

    /** Class version string * */
    public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/approvals/order/IsOrderPendingApprovalDroplet.java#3 $$Change: 1174351 $";

    static final ParameterName ORDER_ID = ParameterName.getParameterName("orderId");

    static final ParameterName ELEMENT_NAME = ParameterName.getParameterName("elementName");

    static final String ELEMENT = "element";

    static final String ERROR = "error";

    static final String TRUE_OPARAM = "true";

    static final String FALSE_OPARAM = "false";

    private OrderApprovalTools mOrderApprovalTools;

    /**
     * @param pOrderApprovalTools the mOrderApprovalTools to set
     */
    public void setOrderApprovalTools(OrderApprovalTools pOrderApprovalTools) {
        this.mOrderApprovalTools = pOrderApprovalTools;
    }

    /**
     * @return the mOrderApprovalTools
     */
    public OrderApprovalTools getOrderApprovalTools() {
        return mOrderApprovalTools;
    }

    /**
     * This method is to find whether there is a pending approval for the given order. If yes then output parameter
     * true is triggered else output parameter false is triggered.
     * 
     * @param pRequest a <code>DynamoHttpServletRequest</code> pointing to the HTTP request.
     * @param pResponse a <code>DynamoHttpServletResponse</code> pointing to the HTTP response.
     * @exception ServletException if there was an error while executing the code
     * @exception IOException if there was an error with servlet io
     */
    public void service(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) throws ServletException,
            IOException {
        // orderId is not checked for null and is passed to findApprovalForOrder as it is.
        String orderId = (String) pRequest.getParameter(ORDER_ID);

        RepositoryItem approvalItem = null;

        if (isLoggingDebug())
            logDebug("Looking for approval for order:" + orderId);

        try {
            approvalItem = getOrderApprovalTools().findApprovalForOrder(orderId);
        }
        catch (ApprovalsException ae) {
            if (isLoggingError())
                logError(getOrderApprovalTools().getApprovalsManager().getServerLocalizedResource(
                        "errorLookingUpOrder", new String[] {
                            orderId
                        }), ae);
            // After a lookup error, approvalItem stays null, so "error" is rendered and then
            // "false" as well.
            pRequest.serviceLocalParameter(ERROR, pRequest, pResponse);
        }

        if (approvalItem != null) {
            String state = (String) approvalItem.getPropertyValue(getOrderApprovalTools().getApprovalsManager()
                    .getApprovalsPropertyManager().getApprovalStatePropertyName());

            // Only the exact state string "PENDING" counts as pending, and any other state renders
            // false. A null state throws a NullPointerException.
            if (!state.equals("PENDING")) {
                pRequest.serviceLocalParameter(FALSE_OPARAM, pRequest, pResponse);
            }
            else {
                // The approval item is exposed under elementName, which defaults to "element", and
                // only on the true branch.
                String elementName = (String) pRequest.getParameter(ELEMENT_NAME);

                if (elementName == null)
                    elementName = ELEMENT;

                pRequest.setParameter(elementName, approvalItem);

                pRequest.serviceLocalParameter(TRUE_OPARAM, pRequest, pResponse);

            }
        }
        else {
            pRequest.serviceLocalParameter(FALSE_OPARAM, pRequest, pResponse);
        }
    }
}
