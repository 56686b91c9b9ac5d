package atg.commerce.csr.order.scheduled;

import atg.commerce.CommerceException;
import atg.commerce.csr.environment.CSREnvironmentTools;
import atg.commerce.csr.order.ConfirmationInfo;
import atg.commerce.csr.order.DuplicateOrder;
import atg.commerce.csr.util.CSRAgentTools;
import atg.commerce.order.Order;
import atg.commerce.order.scheduled.ScheduledOrderTools;
import atg.commerce.util.PipelineErrorHandler;
import atg.commerce.util.PipelineUtils;
import atg.core.exception.StackTraceUtils;
import atg.core.util.ResourceUtils;
import atg.core.util.StringUtils;
import atg.droplet.DropletException;
import atg.repository.RepositoryItem;
import atg.service.pipeline.PipelineResult;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.svc.agent.environment.EnvironmentException;
import atg.svc.agent.environment.EnvironmentTools;
import atg.userprofiling.Profile;
import atg.userprofiling.email.TemplateEmailException;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletException;

/**
 * This subclass of DuplicateOrder performs the work to duplicate and submit a scheduled order template.
 *
 */
public class DuplicateAndSubmit extends DuplicateOrder implements PipelineErrorHandler {

    public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/scheduled/DuplicateAndSubmit.java#3 $$Change: 1174351 $";

    //---------------------------------------------------------------------------------
    // property: CSRScheduledOrderTools
    //---------------------------------------------------------------------------------

    protected CSRScheduledOrderTools mCSRScheduledOrderTools;
	
    /**
     * Method that returns the CSRScheduledOrderTools
     * @return the mCSRScheduledOrderTools
     */
    public CSRScheduledOrderTools getCSRScheduledOrderTools() {
        return mCSRScheduledOrderTools;
    }

    public void setCSRScheduledOrderTools(CSRScheduledOrderTools pCSRScheduledOrderTools) {
        this.mCSRScheduledOrderTools = pCSRScheduledOrderTools;
    }
    
    //---------------------------------------------------------------------------------
    // property: ConfirmationInfo
    //---------------------------------------------------------------------------------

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
     * @param pConfirmationInfo
     *            ConfirmationInfo
     */
    public void setConfirmationInfo(ConfirmationInfo pConfirmationInfo) {
        mConfirmationInfo = pConfirmationInfo;
    }

    //-------------------------------------
    // property: AutoSendEmail
    /** When true an email will automatically be sent after a successful transfer of the scheduled order into an order. **/
    protected boolean mAutoSendEmail;
    
    /**
     * Retrieves the email flag. If true an email will automatically be sent
     * after a successful transfer of the scheduled order into an order.
     * 
     * @return Boolean true for email, false for not send email
     */
    public boolean isAutoSendEmail() {
        return mAutoSendEmail;
    }

    /**
     * Sets the email flag. When true an email will automatically be sent after a
     * successful transfer of the scheduled order into an order.
     * 
     * @param pAutoSendEmail
     *            boolean
     */
    public void setAutoSendEmail(boolean pAutoSendEmail) {
        mAutoSendEmail = pAutoSendEmail;
    }

    //---------------------------------------------------------------------------------
    // method: changeEnvironment
    //---------------------------------------------------------------------------------

    /**
     * Actual work of duplicate and submitting a scheduled order template to an order.
     *
     * @param pRequest the servlet's request.
     * @param pResponse the servlet's response.
     * @return true
     */
    protected boolean changeEnvironment(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
        throws ServletException, IOException {
            
        // When the parent's change fails, return false at once and never price or submit the
        // duplicate.
        if (!super.changeEnvironment(pRequest, pResponse)) {
            return false;
        }
        
        // During previous method calls, errors might have occurred which resulted in a "form exception".
        // Return true.
        if (getFormError()) return true;

        // A submit failure becomes a form exception instead of propagating, so
        // postChangeEnvironment, which checks getFormError(), skips the submit event, the email
        // and the new order. A pricing failure shows two messages: the pricing one added in
        // submitDuplicateOrder and this general one.
        try {
            submitDuplicateOrder(pRequest, pResponse);
        }
        catch (CommerceException e) {
            if (isLoggingError()) logError (e);
            addFormException(new DropletException(
                                  getCsrEnvironmentTools().getUserResource("scheduledOrderFailedToSubmit", null, getUserLocale()), e));
        }

        // The result is always true after the parent succeeds; failures are reported only through
        // form exceptions.
        return true;
    }

    /**
     * Perform the submit order.
     *
     * @param pRequest the servlet's request.
     * @param pResponse the servlet's response.
     */
    protected void submitDuplicateOrder(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
        throws CommerceException {

        CSREnvironmentTools csrEnvtools = getCsrEnvironmentTools();
        CSRAgentTools csrAgentTools = csrEnvtools.getCSRAgentTools();

        ScheduledOrderTools sotools = getCSRScheduledOrderTools().getScheduledOrderTools();
        // The current order is the duplicate built from the template, and it is the one priced and
        // submitted.
        Order order = csrEnvtools.getCurrentOrder();
        RepositoryItem profile = csrEnvtools.getEnvironmentTools().getActiveCustomerProfile();
        // The view order is the scheduled order template; its id is stored below as
        // createdByOrderId.
        atg.commerce.order.Order templateOrder = csrEnvtools.getViewOrder();

        // Perform pricing on the new order.
        try {
            // Pricing runs before processOrder so the submitted order carries prices. On failure a
            // specific form exception is added and the exception is rethrown, so the order is
            // never submitted.
            sotools.repriceCloneOrder(order, templateOrder, profile, csrEnvtools.getEnvironmentTools().getUserLocale());
        }
        catch (CommerceException e) {
            addFormException(new DropletException(csrEnvtools.getUserResource("unableToPriceOrderForSubmission", null, getUserLocale()), e));
            throw e;
        }

        // Set the agent id
        atg.userprofiling.Profile agentProfile = csrEnvtools.getEnvironmentTools().getAgentProfile();
        // The agent id and createdByOrderId are set before processOrder so they are part of the
        // order that gets submitted.
        order.setAgentId(agentProfile.getRepositoryId());
        
        // Set the createdByOrderId to the id of the scheduled order template that was used
        // to create the order.
        order.setCreatedByOrderId(templateOrder.getId());

        // Invoke the processorder chain which will submit the order.
        PipelineResult result = csrAgentTools.getOrderManager().processOrder(order, generateSubmitOrderParameterMap(order, pRequest, pResponse));
        // Pipeline errors are routed to handlePipelineError on this instance, which turns each
        // non-blank one into a form exception.
        PipelineUtils.processPipelineErrors(result, this, this);
        
    }

    /**
     * Perform post processing on the change environment method.
     *
     * @param pRequest the servlet's request.
     * @param pResponse the servlet's response.
     */
    protected boolean postChangeEnvironment(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
        throws ServletException, IOException {

        // If we had an error in submitting the order, then return
        if (getFormError()) return true;

        // Submission of order was successful, so create event for the submit.
        CSREnvironmentTools csrEnvtools = getCsrEnvironmentTools();
        // The current order must be read here, while it is still the submitted one; createNewOrder
        // below replaces it.
        final Order order = csrEnvtools.getCurrentOrder();
        final RepositoryItem profile = csrEnvtools
                .getEnvironmentTools().getActiveCustomerProfile();
        // The amount reported is the total set by repriceCloneOrder during submission.
        csrEnvtools.getCSRAgentTools()
            .getCSRAgentMessagingTools()
            .sendSubmitOrderEvent(profile.getRepositoryId(),
                order.getId(),
                order.getPriceInfo().getAmount(),
                csrEnvtools.getEnvironmentTools().getActiveTicketId());

        // Set up for confirmation email
        initializeConfirmationInfoForNewOrder(pRequest, pResponse);

        // A failed confirmation email is only logged. No form exception is added, so the
        // submission still counts as a success.
        if (isAutoSendEmail()) {
            try {
                csrEnvtools.getCSRAgentTools().sendAutomaticConfirmation(getConfirmationInfo());
            }
            catch (TemplateEmailException e) {
                // Log error and continue
                if (isLoggingError()) logError (e);
            }
        }

        // Create a new order, and pricing models.
        try {
            // Set last submitted order
            if (csrEnvtools.getOrderHolder() != null)
                csrEnvtools.getOrderHolder().setLast(order);
            // The submitted order is stored as the holder's last order before a fresh current
            // order replaces it. Pricing models are then set up for the new current order, which
            // is why getCurrentOrder is called again. An EnvironmentException here is only logged.
            csrEnvtools.createNewOrder("CommerceAssist");
            csrEnvtools.getOrderPricingModelHolder(csrEnvtools.getCurrentOrder()).initializePricingModels();
        }
        catch (EnvironmentException e) {
            if (isLoggingError()) logError(e);
        }
        
        return true;
    }

    /**
     * Use to initialize the confirmation email details for email that goes to
     * customer after successfully creating an order from a scheduled order
     * template.
     * <p>
     * Initializes the current order, profile, and sets the template
     * name to "NEW_ORDER".
     * 
     * @param pRequest the current request
     * @param pResponse the current response
     */
    protected void initializeConfirmationInfoForNewOrder(DynamoHttpServletRequest pRequest,
    DynamoHttpServletResponse pResponse){
        EnvironmentTools envtools = getCsrEnvironmentTools().getEnvironmentTools();
        // This runs after submission and before createNewOrder, so the current order is still the
        // submitted one.
        Order order = getCsrEnvironmentTools().getCurrentOrder();
        ConfirmationInfo ci = getConfirmationInfo();
        ci.reset();
        ci.setOrder(order);
        ci.setProfile(envtools.getActiveCustomerProfile());
        ci.setTemplateName("NEW_ORDER");
        
        // Set the customers locale into the confirmation info
        ci.setCustomerDisplayLocale(getCsrEnvironmentTools().getCSRAgentTools().getActiveCustomerDisplayLocale());
    }
    
    //---------------------------------------------------------------------------------
    // method: handlePipelineError
    //---------------------------------------------------------------------------------

    /**
     * Implementation for handlePipelineError()
     */
    public void handlePipelineError(Object pError, String pErrorKey) {
        
        // If the pError is actually a Throwable, first obtain the root cause
        Object error = pError;
        String errorString;
        // For a Throwable, the message comes from its root cause, falling back to the error itself
        // when no source exception is found. Any other error uses toString().
        if (error instanceof Throwable) {
            Throwable rooterror = StackTraceUtils.getSourceException((Throwable) error);
            if (rooterror != null) error = rooterror;
            errorString = ((Throwable)error).getLocalizedMessage();
        } else {
            errorString = error.toString();
        }
        
        // A blank message adds no form exception, so that error alone does not set getFormError().
        if (!StringUtils.isBlank(errorString)) {
            addFormException(new DropletException(errorString, pErrorKey));
        }
    }

    //---------------------------------------------------------------------------------
    // method: generateSubmitOrderParameterMap
    //---------------------------------------------------------------------------------

    /**
     * This method build the parameter map for the submit order processor chain.  It can be overriden if the map needs to be expanded. 
     */
    protected HashMap generateSubmitOrderParameterMap(Order pOrder, DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) {
        // An empty map runs processOrder with no extra parameters; subclasses override this to add
        // entries.
        return new HashMap();
    }

    //---------------------------------------------------------------------------------
    // method: generatePriceOrderParameterMap
    //---------------------------------------------------------------------------------

    /**
     * This method build the parameter map for pricing the order.  It can be overriden if the map needs to be expanded. 
     */
    protected HashMap generatePriceOrderParameterMap(Order pOrder, DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) {
        return new HashMap();
    }

    //---------------------------------------------------------------------------------
    // overrides: DuplicateOrder
    //---------------------------------------------------------------------------------

    /**
     * Override of DuplicateOrder's createDuplicateOrder() which uses the cloneOrderObject
     * method to create a duplicate order.
     * @param pOrder The original order.
     * @return A cloned copy of the order.
     */
    protected atg.commerce.order.Order createDuplicateOrder(atg.commerce.order.Order pOrder)
        throws CommerceException {
        
        // Only a scheduled order template may be duplicated. Any other order fails with a
        // localized message from the environment Resources bundle before anything is cloned.
        ScheduledOrderTools sot = getCSRScheduledOrderTools().getScheduledOrderTools();

        // Validate input order.  The provided order must be a scheduled order template.
        if (!sot.isScheduledOrderTemplate(pOrder)) {
            String exc = ResourceUtils.getMsgResource("orderMustBeAScheduledTemplate", null, ResourceUtils.getBundle("atg.commerce.csr.environment.Resources"));
            throw new CommerceException(exc);
        }

        // Generate clone order from the original order id.
        Order order = sot.cloneOrderObject(pOrder.getId());
        return order;
    }
    
}
