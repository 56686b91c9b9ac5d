package atg.commerce.csr.approvals.appeasement;

import atg.commerce.CommerceException;
import atg.commerce.csr.appeasement.Appeasement;
import atg.commerce.csr.approvals.AgentApprovalsHandler;
import atg.commerce.csr.approvals.Approval;
import atg.commerce.csr.approvals.ApprovalsException;
import atg.commerce.csr.events.AppeasementApprovalEvent;
import atg.commerce.csr.events.ApprovalEvent;
import atg.commerce.csr.order.appeasement.AppeasementManager;
import atg.commerce.csr.order.appeasement.CSRAppeasementTools;
import atg.commerce.order.Order;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.service.pipeline.PipelineResult;

/**
 * Approvals Handler specific to Appeasement approvals.
 */
public class AppeasementApprovalsHandler extends AgentApprovalsHandler {

    /** Class version string */
    public static final String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/approvals/appeasement/AppeasementApprovalsHandler.java#2 $$Change: 1180288 $";

    /**
     * Negative sentinel meaning that no approval is needed.
     */
    public static final double APPROVAL_NOT_REQUIRED = -1;

    /**
     * These attribute keys are shared by saveApproval, loadApproval, approve, reject and the event
     * builders, so what one method sets under a key is what the others read under it.
     */
    public static final String ATTRIBUTE_ORDER = "ORDER_TO_APPROVE";

    public static final String ATTRIBUTE_APPEASEMENT = "APPEASEMENT";

    public static final String ATTRIBUTE_APPEASEMENT_ID = "APPEASEMENT_ID";

    /** Property: AppeasementApprovalTools */
    protected AppeasementApprovalTools mAppeasementApprovalTools;

    /** Property: AppeasementManager */
    protected AppeasementManager mAppeasementManager;

    /** Property: CSRAppeasementTools */
    protected CSRAppeasementTools mCSRAppeasementTools;

    /**
     * Sets property AppeasementApprovalTools
     * 
     * @param pAppeasementApprovalTools
     */
    public void setAppeasementApprovalTools(AppeasementApprovalTools pAppeasementApprovalTools) {
        mAppeasementApprovalTools = pAppeasementApprovalTools;
    }

    /**
     * @return the AppeasementApprovalTools
     */
    public AppeasementApprovalTools getAppeasementApprovalTools() {
        return mAppeasementApprovalTools;
    }

    /**
     * @return the AppeasementManager
     */
    public AppeasementManager getAppeasementManager() {
        return mAppeasementManager;
    }

    /**
     * Set the AppeasementManager.
     * 
     * @param pAppeasementManager
     */
    public void setAppeasementManager(AppeasementManager pAppeasementManager) {
        mAppeasementManager = pAppeasementManager;
    }

    /**
     * @param pCSRAppeasementTools the csr appeasement tools to set
     */
    public void setCSRAppeasementTools(CSRAppeasementTools pCSRAppeasementTools) {
        this.mCSRAppeasementTools = pCSRAppeasementTools;
    }

    /**
     * @return the csr appeasement tools
     */
    public CSRAppeasementTools getCSRAppeasementTools() {
        return mCSRAppeasementTools;
    }

    /**
     * Saves information contained in approval data members into specified approval repository item
     * 
     * @param pApproval approval object
     * @param pItem approval item for saving the info
     */
    @Override
    public void saveApproval(Approval pApproval, MutableRepositoryItem pItem) throws ApprovalsException {

        // The ORDER_TO_APPROVE and APPEASEMENT attributes must both be set before saving, or a
        // NullPointerException follows when their getters are called.
        Order order = (Order) pApproval.getAttribute(ATTRIBUTE_ORDER);

        Appeasement appeasement = (Appeasement) pApproval.getAttribute(ATTRIBUTE_APPEASEMENT);
        pItem.setPropertyValue(getAppeasementApprovalTools().getAppeasementIdPropertyName(),
                appeasement.getAppeasementId());
        // The order total is stored as a snapshot on the approval item, and loadApproval reads
        // this stored value rather than the order's current price.
        Double orderTotal = order.getPriceInfo().getTotal();
        pItem.setPropertyValue(getAppeasementApprovalTools().getAppeasementTotalPropertyName(),
                appeasement.getAppeasementAmount());
        pItem.setPropertyValue(getOrderApprovalTools().getOrderTotalPropertyName(), orderTotal);

        // pApproval property for Customer Email
        RepositoryItem profile = getCSRAgentTools().getCustomerProfile(pApproval.getCustomerProfileId());
        // The email is copied onto the approval item so loadApproval can read it back without a
        // profile lookup. The customer profile must exist here.
        String email = (String) profile.getPropertyValue("email");

        pItem.setPropertyValue(getOrderApprovalTools().getCustomerEmailPropertyName(), email);

    }

    /**
     * Loads information from the appeasement repository item stored in approval into approval's data members
     * 
     * @param pApproval approval object to load
     */
    @Override
    public void loadApproval(Approval pApproval) throws ApprovalsException {

        // The appeasement id written by saveApproval is the only key used to find the appeasement
        // and, through it, the order.
        String appeasementId = (String) pApproval.getRepositoryItem().getPropertyValue(
                getAppeasementApprovalTools().getAppeasementIdPropertyName());

        if (isLoggingDebug())
            logDebug("Loading appeasement for approval :" + pApproval.getId() + " appeasement:" + appeasementId);

        // pApproval property for order
        Order order = null;
        // Stays null until the order is loaded, so a failure while loading puts null into the
        // unableToLoadOrder message.
        String orderId = null;

        Appeasement appeasement = null;

        try {
            RepositoryItem appeasementRepoItem = getCSRAppeasementTools().getAppeasementById(appeasementId);
            // The order id comes from the appeasement item, not from the approval item.
            order = getOrderManager().loadOrder((String) appeasementRepoItem.getPropertyValue(getAppeasementManager().getOrderIdPropertyName()));
            appeasement = getCSRAppeasementTools().loadAppeasement(appeasementRepoItem);
            if (order != null)
                orderId = order.getId();
        }
        catch (CommerceException ce) {
            throw new ApprovalsException(getOrderApprovalTools().getApprovalsManager().getServerLocalizedResource(
                    "unableToLoadOrder", new String[] {
                            orderId
                    }), ce);
        }
        catch (RepositoryException re) {
        }

        // A repository failure leaves order null and is reported here as unableToLoadOrder.
        if (order == null) {
            throw new ApprovalsException(getOrderApprovalTools().getApprovalsManager().getServerLocalizedResource(
                    "unableToLoadOrder", new String[] {
                            orderId
                    }));
        }

        pApproval.setAttribute(ATTRIBUTE_ORDER, order);

        // pApproval property for customer email
        String email = (String) pApproval.getRepositoryItem().getPropertyValue(
                getOrderApprovalTools().getCustomerEmailPropertyName());

        // pApproval property for total appeasement amount
        Double total = (Double) pApproval.getRepositoryItem().getPropertyValue(
                getOrderApprovalTools().getAppeasementTotalPropertyName());

        // default the total appeasement amount
        if (total == null) {
            // Missing stored values default to 0.0, so TOTAL_APPEASEMENTS and ORDER_TOTAL always
            // hold a Double, never null.
            total = 0.0;
        }

        Double orderTotal = (Double) pApproval.getRepositoryItem().getPropertyValue(
                getOrderApprovalTools().getOrderTotalPropertyName());

        // default the order total
        if (orderTotal == null) {
            orderTotal = 0.0;
        }

        // These keys are literal strings rather than constants, so readers must use exactly the
        // same spelling.
        pApproval.setAttribute("CUSTOMER_EMAIL", email);
        pApproval.setAttribute("TOTAL_APPEASEMENTS", total);
        pApproval.setAttribute("ORDER_TOTAL", orderTotal);

        pApproval.setAttribute(ATTRIBUTE_APPEASEMENT, appeasement);

    }

    /**
     * Called by CSR tool when agent approves the change.
     * 
     * @param pApproval approval object being approved.
     */
    @Override
    public void approve(Approval pApproval) throws ApprovalsException {

        // Relies on loadApproval having set ORDER_TO_APPROVE and APPEASEMENT. A missing
        // APPEASEMENT causes a NullPointerException below.
        Order order = (Order) pApproval.getAttribute(ATTRIBUTE_ORDER);
        if (isLoggingDebug())
            logDebug("processing order :" + order);

        Appeasement appeasement = (Appeasement) pApproval.getAttribute(ATTRIBUTE_APPEASEMENT);
        // The submitted appeasement carries its originating order into the pipeline.
        appeasement.setOriginatingOrder(order); // attach originating order

        try {
            // The state is set to approved before submission, so if the submission then fails, the
            // appeasement has already been marked approved when the ApprovalsException is thrown.
            getAppeasementManager().getCSRAppeasementTools().updateAppeasementState(appeasement,
                    "approved");
        }
        catch (CommerceException e) {
            if (isLoggingError())
                logError(e);
            throw new ApprovalsException(e);
        }

        try {
            // Failures surface as CommerceException, which is logged and rethrown wrapped in an
            // ApprovalsException.
            PipelineResult pipelineResult = getAppeasementManager().submitApprovedAppeasement(appeasement, null);
        }
        catch (CommerceException e) {
            if (isLoggingError())
                logError(e);
            throw new ApprovalsException(e);
        }

    }

    /**
     * Called by CSR tool when agent rejects the change.
     * 
     * @param pApproval approval object being rejected.
     */
    @Override
    public void reject(Approval pApproval) throws ApprovalsException {

        Appeasement appeasement = (Appeasement) pApproval.getAttribute(ATTRIBUTE_APPEASEMENT);
        try {
            // Rejection only marks the appeasement "failed"; nothing is submitted.
            getAppeasementManager().getCSRAppeasementTools().updateAppeasementState(appeasement,
                    "failed");
        }
        catch (CommerceException e) {
            if (isLoggingError())
                logError(e);

            throw new ApprovalsException(e);
        }

    }

    /**
     * Get event to be sent when approval is accepted.
     * 
     * @param pApproval approval object having been accepted
     * @return event describing the update.
     */
    @Override
    public ApprovalEvent getApprovalAcceptedEvent(Approval pApproval) {
        // The three event builders differ only in the event type and the update type string
        // ("Approved", "Added", "Rejected"). The approval needs a ticket and an APPEASEMENT
        // attribute, or these throw a NullPointerException.
        AppeasementApprovalEvent event = new AppeasementApprovalEvent();
        event.setApprovalId(pApproval.getId());
        event.setCustomerProfileId(pApproval.getCustomerProfileId());
        event.setTicketId(pApproval.getTicket().getRepositoryId());
        Appeasement appeasement = (Appeasement) pApproval.getAttribute(ATTRIBUTE_APPEASEMENT);

        event.setAppeasementId(appeasement.getAppeasementId());
        event.setType(getApprovalAcceptedEventType());
        event.setUpdateType("Approved");
        return event;
    }

    /**
     * Get event to be sent when approval is created.
     * 
     * @param pApproval approval object that was created.
     * @return event describing the update.
     */
    @Override
    public ApprovalEvent getApprovalCreatedEvent(Approval pApproval) {
        AppeasementApprovalEvent event = new AppeasementApprovalEvent();
        event.setApprovalId(pApproval.getId());
        event.setCustomerProfileId(pApproval.getCustomerProfileId());
        event.setTicketId(pApproval.getTicket().getRepositoryId());
        Appeasement appeasement = (Appeasement) pApproval.getAttribute(ATTRIBUTE_APPEASEMENT);

        event.setAppeasementId(appeasement.getAppeasementId());
        event.setType(getApprovalCreatedEventType());
        event.setUpdateType("Added");
        return event;
    }

    /**
     * Get event to be sent when approval is rejected.
     * 
     * @param pApproval approval object having been rejected.
     * @return event describing the update.
     */
    @Override
    public ApprovalEvent getApprovalRejectedEvent(Approval pApproval) {
        AppeasementApprovalEvent event = new AppeasementApprovalEvent();
        event.setApprovalId(pApproval.getId());
        event.setCustomerProfileId(pApproval.getCustomerProfileId());
        event.setTicketId(pApproval.getTicket().getRepositoryId());
        Appeasement appeasement = (Appeasement) pApproval.getAttribute(ATTRIBUTE_APPEASEMENT);

        event.setAppeasementId(appeasement.getAppeasementId());
        event.setType(getApprovalRejectedEventType());
        event.setUpdateType("Rejected");
        return event;
    }

}
