package atg.commerce.csr.order.scheduled;

import atg.commerce.CommerceException;
import atg.commerce.csr.environment.CSREnvironmentTools;
import atg.commerce.csr.order.ConfirmationInfo;
import atg.commerce.csr.util.CSRAgentTools;
import atg.commerce.order.Order;
import atg.core.util.StringUtils;
import atg.droplet.DropletException;
import atg.nucleus.naming.ParameterName;
import atg.repository.RepositoryItem;
import atg.service.scheduler.Schedule;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.svc.agent.environment.EnvironmentChangeFormHandler;
import atg.svc.agent.environment.EnvironmentException;
import atg.svc.agent.environment.EnvironmentTools;
import atg.userprofiling.email.TemplateEmailException;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * A form handler that will activate or deactivate a schedule given the specified Scheduled Order.
 * On success, it will set up the confirmation email fields.
 *
 */
public class LoadAndExecuteAction extends EnvironmentChangeFormHandler {

    public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/scheduled/LoadAndExecuteAction.java#3 $$Change: 1174351 $";

    /**
     * The currently specified schedule order id is stored in this parameter.
     */
    public static final ParameterName SCHEDULED_ORDER_ID_PARAM_NAME = ParameterName.getParameterName("scheduledOrderId");
    
    /**
     * This parameter specifies the type of action to perform for this schedule.
     */
    public static final ParameterName ACTION_PARAM_NAME = ParameterName.getParameterName("action");
    
    
    /**
     * The activation action
     */
    public static final String ACTION_ACTIVATE = "activate";
    
    /**
     * The deactivation action
     */
    public static final String ACTION_DEACTIVATE = "deactivate";

    //-------------------------------------
    // property: ConfirmationInfo
    //-------------------------------------

    protected ConfirmationInfo mConfirmationInfo;
    /**
     * Gets an information object that will store the order that has been
     * changed.
     *
     * @return object to store information about a change after a confirmation
     *         email has been created.
     */
    public ConfirmationInfo getConfirmationInfo() {
        return mConfirmationInfo;
    }

    /**
     * Sets an information object that will store the order that has been
     * changed.
     *
     * @param pConfirmationInfo ConfirmationInfo
     */
    public void setConfirmationInfo(ConfirmationInfo pConfirmationInfo) {
        mConfirmationInfo = pConfirmationInfo;
    }

    //-------------------------------------
    // property: AutoSendEmail
    //-------------------------------------

    protected boolean mAutoSendEmail = true;

    /**
     * Retrieves the email flag. If true an email will automatically be sent
     * after activation/deactivation of a scheduled order.
     *
     * @return Boolean true for email, false for not send email
     */
    public boolean isAutoSendEmail() {
        return mAutoSendEmail;
    }

    /**
     * Sets the email flag. When true an email will automatically be sent after
     * activation/deactivation of a scheduled order.
     *
     * @param pAutoSendEmail boolean
     */
    public void setAutoSendEmail(boolean pAutoSendEmail) {
        mAutoSendEmail = pAutoSendEmail;
    }

    //-------------------------------------

    
    //-------------------------------------
    // property: CSRAgentTools
    //-------------------------------------

    protected CSRAgentTools mCSRAgentTools;

    /**
     * Returns the csr agent tools.
     *
     * @return CSRAgentTools object
     */
    public CSRAgentTools getCSRAgentTools() {
        return mCSRAgentTools;
    }

    /**
     * Sets the csr agent tools.
     *
     * @param pAgentTools CSRAgentTools
     */
    public void setCSRAgentTools(CSRAgentTools pAgentTools) {
        mCSRAgentTools = pAgentTools;
    }
    
    //-------------------------------------

    //-------------------------------------
    // property: CSRScheduledOrderTools
    //-------------------------------------

    protected CSRScheduledOrderTools mCSRScheduledOrderTools;

    /**
     * Returns the csr scheduled order tools.
     *
     * @return CSRScheduledOrderTools object
     */
    public CSRScheduledOrderTools getCSRScheduledOrderTools() {
        return mCSRScheduledOrderTools;
    }

    /**
     * Sets the csr scheduled order tools.
     *
     * @param pCSRScheduledOrderTools CSRScheduledOrderTools
     */
    public void setCSRScheduledOrderTools(CSRScheduledOrderTools pCSRScheduledOrderTools) {
        mCSRScheduledOrderTools = pCSRScheduledOrderTools;
    }
    
    //-------------------------------------

    //-------------------------------------
    // method: changeEnvironment.
    //-------------------------------------

    /**
     * This is where the action is performed.  An action will be processed
     * If it is one of the following:
     * activate - calls activateSchedule()
     * deactivate - calls deactivateSchedule()
     *
     * See activateSchedule() and deactivateSchedule().
     */
    protected boolean changeEnvironment(DynamoHttpServletRequest pRequest,
                                        DynamoHttpServletResponse pResponse)
    throws ServletException, IOException {

        // When the parent's change fails, return false and never touch the schedule.
        if (! super.changeEnvironment(pRequest, pResponse)) {
            return false;
        }

        // Errors from earlier steps skip the action; postChangeEnvironment then takes its failure
        // path.
        if (getFormError()) return true;
        
        try {
            String action = (String)getEnvironmentChangeState().getInputParameter(ACTION_PARAM_NAME.getName());
            // A blank action adds a plain-text form exception. Since a blank action matches
            // neither fail key in postChangeEnvironment, this is the only message shown.
            if (StringUtils.isBlank(action)) {
                if (isLoggingDebug()) logDebug("No action parameter provided");
                addFormException(new DropletException("No action parameter provided"));
                return true;
            }
            // Only a CommerceException from the tools is turned into a form exception, using its
            // localized message.
            performAction(action);
        } catch (CommerceException e) {
            if (isLoggingError()) logError(e);
            addFormException(new DropletException(e.getLocalizedMessage(), e));
        }
        
        return true;
    }
    
    /**
     * @param pAction The action to perform.
     */
    protected void performAction(String pAction) throws CommerceException {
        // The match is exact and case-sensitive. Any other action does nothing and adds no error,
        // so postChangeEnvironment treats it as a success: no message and no event, but the
        // confirmation and the new order still happen.
        if (pAction.equals(ACTION_ACTIVATE)){
            activateSchedule();
        } else if (pAction.equals(ACTION_DEACTIVATE)){
            deactivateSchedule();
        }
    }
    

    //-------------------------------------
    // overload: postChangeEnvironment
    //-------------------------------------

    /**
     * On success, adds a confirmation message for the action, sends the
     * schedule activated/deactivated event and, if enabled, the confirmation
     * email set up by {@link #initializeConfirmationInfoForScheduleUpdate
     * initializeConfirmationInfoForScheduleUpdate}, then creates a new order.
     * On failure, adds a form exception for the action.
     */
    protected boolean postChangeEnvironment(DynamoHttpServletRequest pRequest,
                                            DynamoHttpServletResponse pResponse)
    throws ServletException, IOException {
        if (!getFormError()) {
            String msgKey = null;
            String action = (String)getEnvironmentChangeState().getInputParameter(ACTION_PARAM_NAME.getName());
            // On this path changeEnvironment has already rejected a blank action.
            if (action.equals(ACTION_ACTIVATE)){
                msgKey = "scheduleActivateSuccess";
            } else if (action.equals(ACTION_DEACTIVATE)){
                msgKey = "scheduleDeactivateSuccess";
            }
            if (msgKey != null) {
                getMessageTools().addMessage(getCSRScheduledOrderTools().getUserResource(msgKey, null, getUserLocale()), "confirmation");
            }

            // Send schedule activated/deactivated event
            CSRAgentTools agentTools = getCSRAgentTools();
            CSREnvironmentTools envTools = agentTools.getCSREnvironmentTools();
            // The original order is used as the template id both in the event and in the
            // confirmation email.
            Order templateOrder = envTools.getOriginalOrder();
            RepositoryItem activeCustomer = envTools.getEnvironmentTools().getActiveCustomerProfile();
            RepositoryItem activeTicket = envTools.getEnvironmentTools().getActiveTicket();
            String action1 = (String) getEnvironmentChangeState().getInputParameter(ACTION_PARAM_NAME.getName());
            String scheduleId = (String) getEnvironmentChangeState().getInputParameter(SCHEDULED_ORDER_ID_PARAM_NAME.getName());
            if (action1.equals(ACTION_ACTIVATE)) {
                getCSRAgentTools().getCSRAgentMessagingTools().sendActivateScheduledOrderEvent(activeCustomer.getRepositoryId(), 
                    templateOrder.getId(), scheduleId, activeTicket.getRepositoryId(), null);
            } else if (action1.equals(ACTION_DEACTIVATE)) {
                getCSRAgentTools().getCSRAgentMessagingTools().sendDeactivateScheduledOrderEvent(activeCustomer.getRepositoryId(), 
                        templateOrder.getId(), scheduleId, activeTicket.getRepositoryId(), null);
            }
            
            // Set up for confirmation email
            initializeConfirmationInfoForScheduleUpdate(pRequest, pResponse);

            // Here a failed email adds a form exception, although the schedule change has already
            // been made and the new order is still created. AutoSendEmail defaults to true in this
            // handler.
            if (isAutoSendEmail()) {
                try {
                    agentTools.sendAutomaticConfirmation(getConfirmationInfo());
                }
                catch (TemplateEmailException e) {
                    // Log error and continue
                    if (isLoggingError()) logError(e);

                    String msg = getCSRScheduledOrderTools().getUserResource("autoConfirmationFailed", null, getUserLocale());
                    addFormException(new DropletException(msg, "autoConfirmationFailed"));
                }
            }
            
            // Create a new order
            try {
                // A new order is started after the schedule change; a failure here is only logged.
                getCSRAgentTools().getCSREnvironmentTools().createNewOrder("CommerceAssist");
            } catch (EnvironmentException e) {
                if (isLoggingError()) logError (e);
            }
            return true;
        } else {
            String msgKey = null;
            String action = (String)getEnvironmentChangeState().getInputParameter(ACTION_PARAM_NAME.getName());
            // Calling equals on the constant tolerates a null action on the failure path.
            if (ACTION_ACTIVATE.equals(action)){
                msgKey = "scheduleActivateFail";
            } else if (ACTION_DEACTIVATE.equals(action)){
                msgKey = "scheduleDeactivateFail";
            }
            // An unknown or missing action adds no fail message; any earlier form exceptions still
            // stand.
            if (msgKey != null) {
                String msg = getCSRScheduledOrderTools().getUserResource(msgKey, null, getUserLocale());
                addFormException(new DropletException(msg, msgKey));
            }
        }
        return true;
    }

    /**
     * Use to initialize the confirmation email details for email that goes to
     * customer after performing either activate/deactivate.
     * <p>
     * Initializes the order, profile, Scheduled Order, Schedule and sets the template
     * name to "SCHEDULED_ORDER_UPDATE".
     *
     * @param pRequest the current request
     * @param pResponse the current response
     */
    protected void initializeConfirmationInfoForScheduleUpdate(DynamoHttpServletRequest pRequest,
    		DynamoHttpServletResponse pResponse){
        CSREnvironmentTools csrenvtools = getCSRAgentTools().getCSREnvironmentTools();
        EnvironmentTools envtools = csrenvtools.getEnvironmentTools();
        ConfirmationInfo ci = getConfirmationInfo();
        ci.reset();
        // The original order is used here, not the current order, matching the template id sent in
        // the event.
        ci.setOrder(csrenvtools.getOriginalOrder());
        ci.setProfile(envtools.getActiveCustomerProfile());
        ci.setCustomerDisplayLocale(getCSRAgentTools().getActiveCustomerDisplayLocale());

        // Add the Schedule and Scheduled Order objects to the extra data so that the confirmation
        // email can use that information to display to the user.
        RepositoryItem scheduledOrderItem = getCSRScheduledOrderTools().getScheduledOrderTools().getScheduledOrderItem(
                    (String)getEnvironmentChangeState().getInputParameter(SCHEDULED_ORDER_ID_PARAM_NAME.getName())
                    );
        ci.getExtraData().put("scheduledOrderItem", scheduledOrderItem);
        // A failure to load the schedule is only logged; the email is then built without a
        // "schedule" entry.
        try {
            Schedule schedule = getCSRScheduledOrderTools().getScheduledOrderTools().getScheduleFromScheduledOrder(scheduledOrderItem);
            ci.getExtraData().put("schedule", schedule);
        }
		catch (CommerceException e) {
	        if (isLoggingError()) logError(e);
		}

        
        ci.setTemplateName("SCHEDULED_ORDER_UPDATE");
    }
    

    //---------------------------------------------------------------------------------
    // method: activateSchedule
    //---------------------------------------------------------------------------------

    /**
     * Activates the schedule for the currently specified schedule order id.
     */
    protected void activateSchedule() throws CommerceException {
        // The scheduled order id comes straight from the request input parameter; activate and
        // deactivate both use the same one.
        getCSRScheduledOrderTools().activateSchedule(
                (String)getEnvironmentChangeState().getInputParameter(SCHEDULED_ORDER_ID_PARAM_NAME.getName())
                );
    }

    //---------------------------------------------------------------------------------
    // method: deactivateSchedule
    //---------------------------------------------------------------------------------

    /**
     * Deactivates the schedule for the currently specified schedule order id.
     */
    protected void deactivateSchedule() throws CommerceException {
        getCSRScheduledOrderTools().deactivateSchedule(
                (String)getEnvironmentChangeState().getInputParameter(SCHEDULED_ORDER_ID_PARAM_NAME.getName())
                );
    }
}
