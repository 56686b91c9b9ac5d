package atg.commerce.csr.approvals.order;

import atg.commerce.csr.approvals.Approval;
import atg.commerce.csr.approvals.ApprovalsException;
import atg.commerce.csr.approvals.ApprovalsManager;
import atg.core.i18n.LayeredResourceBundle;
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
 * This class gets the appeasement limit for certain approval, it then returns the limit back
 */
public class GetAgentAppeasementLimitForApproval extends DynamoServlet {

    /** Class version string */
    public static final String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/approvals/order/GetAgentAppeasementLimitForApproval.java#3 $$Change: 1174351 $";

    /** Server localized resource bundle name */
    public static final String SERVER_LOCALIZED_RESOURCE_NAME = "atg.commerce.csr.approvals.ServerLocalizedResources";

    /** Server localized resource bundle */
    protected static ResourceBundle sServerLocalizedResourceBundle = LayeredResourceBundle.getBundle(
            SERVER_LOCALIZED_RESOURCE_NAME, LangLicense.getLicensedDefault());

    /**
     * Required input parameter. A null value aborts the request before anything is rendered.
     */
    static final ParameterName APPROVAL_ID = ParameterName.getParameterName("approvalId");

    /**
     * Optional parameter naming the request parameter that receives the limit. It defaults to
     * "element".
     */
    static final ParameterName ELEMENT_NAME = ParameterName.getParameterName("elementName");

    static final String ELEMENT = "element";

    static final String OUTPUT_OPARAM = "output";

    /**
     * Rendered when the limit lookup fails. The output parameter is still rendered afterwards,
     * with a limit of 0.0.
     */
    static final String LIMIT_NOT_FOUND_OPARAM = "limitNotFound";

    /** Property: OrderApprovalTools */
    protected OrderApprovalTools mOrderApprovalTools;

    /**
     * @return the order approval tools
     */
    public OrderApprovalTools getOrderApprovalTools() {
        return mOrderApprovalTools;
    }

    /**
     * @param pOrderApprovalTools the order approval tools
     */
    public void setOrderApprovalTools(OrderApprovalTools pOrderApprovalTools) {
        mOrderApprovalTools = pOrderApprovalTools;
    }

    /**
     * Looks up the agent's appeasement limit for the given approval and renders the output parameter with it.
     * 
     * @param pRequest a <code>DynamoHttpServletRequest</code> pointing to the HTTP request.
     * @param pResponse a <code>DynamoHttpServletResponse</code> pointing to the HTTP response.
     * @exception ServletException if there was an error while executing the code
     * @exception IOException if there was an error with servlet io
     */
    public void service(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) throws ServletException,
            IOException {
        // Stays 0.0 when the lookup throws, so the output parameter then reports a limit of 0.0.
        double limit = 0.0;
        String approvalId = (String) getInputParameter(pRequest, APPROVAL_ID);
        if (approvalId == null) {
            throw new ServletException(ResourceUtils.getMsgResource("approvalNotFound",
                    SERVER_LOCALIZED_RESOURCE_NAME, sServerLocalizedResourceBundle));
        }

        ApprovalsManager approvalsManager = getOrderApprovalTools().getApprovalsManager();
        try {
            Approval approval = approvalsManager.loadApproval(approvalId);
            if (isLoggingDebug())
                logDebug("getting appeasement limit for agent:" + approval.getAgentProfile());
            limit = getOrderApprovalTools().getAgentAppeasementLimit(approval);
        }
        catch (ApprovalsException ae) {
            if (isLoggingError())
                logError(ResourceUtils.getMsgResource("agentLimitNotFound",
                        SERVER_LOCALIZED_RESOURCE_NAME, sServerLocalizedResourceBundle), ae);
            // On failure, limitNotFound and then output are both rendered, in that order.
            pRequest.serviceLocalParameter(LIMIT_NOT_FOUND_OPARAM, pRequest, pResponse);
        }

        if (isLoggingDebug())
            logDebug("limit:" + limit);

        String elementName = (String) pRequest.getParameter(ELEMENT_NAME);
        if (elementName == null)
            elementName = ELEMENT;

        // The limit is exposed as a Double under elementName, for example "element" = 0.0 after a
        // failed lookup.
        pRequest.setParameter(elementName, new Double(limit));
        pRequest.serviceLocalParameter(OUTPUT_OPARAM, pRequest, pResponse);
    }

    /**
     * Reads the parameter as an Object, so a non-String value fails the String cast in service
     * with a ClassCastException.
     */
    public Object getInputParameter(DynamoHttpServletRequest pReq, ParameterName pInputParamter) {
        return pReq.getObjectParameter(pInputParamter);
    }
}
