/*
 * Handles an agent's approve or reject decision on an appeasement approval, using the agent
 * environment change cycle. setupInputParameters loads the approval named by "approvalId" and puts
 * it, its order and its ticket id into the input map. preApprove and preReject name the ticket
 * disposition handler and run preChangeEnvironment. approve and reject run changeEnvironment, then
 * pass the approval and the agent profile to the ApprovalsManager, and revert the environment if
 * that fails. postApprove and postReject finish the environment change, add a confirmation
 * message, can email the customer through the shared ConfirmationInfo, and start a new order for
 * the agent; all four read the approval back from the change state under "approval".
 */
package atg.commerce.csr.approvals.appeasement;

import atg.commerce.csr.appeasement.Appeasement;
import atg.commerce.csr.approvals.AgentApprovalFormHandler;
import atg.commerce.csr.approvals.Approval;
import atg.commerce.csr.approvals.ApprovalsException;
import atg.commerce.csr.approvals.ApprovalsManager;
import atg.commerce.csr.environment.CSREnvironmentTools;
import atg.commerce.csr.order.ConfirmationInfo;
import atg.commerce.csr.order.appeasement.AppeasementManager;
import atg.commerce.csr.util.CSRAgentTools;
import atg.commerce.order.Order;
import atg.core.util.StringUtils;
import atg.droplet.DropletException;
import atg.repository.RepositoryItem;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.svc.agent.environment.EnvironmentChangeState;
import atg.svc.agent.environment.EnvironmentException;
import atg.userprofiling.email.TemplateEmailException;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;

/**
 * Extends {@link AgentApprovalFormHandler} to provide a handler that
 * can process appeasement approvals.
 *
 */
public class AppeasementApprovalFormHandler extends AgentApprovalFormHandler {

	public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/approvals/appeasement/AppeasementApprovalFormHandler.java#3 $$Change: 1191436 $";
	
	/**
	 * The name of the parameter whose value contains the current appeasement.
	 */
	private static final String APPEASEMENT_PARAM_NAME_VALUE = "appeasement";

	//-------------------------------------------------------------------------
	// Property: confirmationInfo
	
	protected ConfirmationInfo mConfirmationInfo;
	
	//-------------------------------------------------------------------------
	// Property: appeasementApprovalTools
	
	protected AppeasementApprovalTools mAppeasementApprovalTools;

	/**
	 * Sets the appeasement approval tools.
	 * 
	 * @param pAppeasementApprovalTools the appeasement approval tools.
	 */
	public void setAppeasementApprovalTools(AppeasementApprovalTools pAppeasementApprovalTools) {
		mAppeasementApprovalTools = pAppeasementApprovalTools;
	}

	/**
	 * Gets the appeasement approval tools.
	 * 
	 * @return the appeasement approval tools.
	 */
	public AppeasementApprovalTools getAppeasementApprovalTools() {
		return mAppeasementApprovalTools;
	}
	
	//-------------------------------------------------------------------------
	// Property: appeasementManager
	
	protected AppeasementManager mAppeasementManager;

	/**
	 * Sets the appeasement manager.
	 * 
	 * @param pAppeasementManager the appeasement manager. 
	 */
	public void setAppeasementManager(AppeasementManager pAppeasementManager) {
		mAppeasementManager = pAppeasementManager;
	}

	/**
	 * Gets the appeasement manager.
	 * 
	 * @return the appeasement manager. 
	 */
	public AppeasementManager getAppeasementManager() {
		return mAppeasementManager;
	}

	//-------------------------------------------------------------------------
	// Property: approvalId

	/** Holds the approval id. */
	protected String mApprovalId;
	
	//-------------------------------------------------------------------------

	protected void setupInputParameters(Map pInputParameters, 
			DynamoHttpServletRequest pRequest,
			DynamoHttpServletResponse pResponse) throws EnvironmentException {
		
		// Each failure here adds the same user-facing "approvalFailed" form exception, logs a more
		// specific server message, and returns early. In that case "approval" is never put into
		// the map.
		ApprovalsManager approvalsManager = getApprovalsManager();
		
		String approvalId = (String)pInputParameters.get("approvalId");

		// StringUtils.isBlank counts null, empty and whitespace-only ids as missing, so an id of "
		// " stops here rather than reaching loadApproval.
		if (StringUtils.isBlank(approvalId)) {
			addFormException(new DropletException(approvalsManager.getUserLocalizedResource(
					"approvalFailed", null, getUserLocale()),
					"approvalFailed"
				)
			);

			if (isLoggingError()) {
				logError(approvalsManager.getServerLocalizedResource("approvalIdNotProvided", null));
			}
			
			return;
		}

		Approval approval = null;

		// An ApprovalsException is only logged. Because approval stays null, control falls into
		// the null check below, so a thrown exception and a null result produce the same form
		// error.
		try {
			approval = approvalsManager.loadApproval(approvalId);
		} catch (ApprovalsException e) {
			if (isLoggingError()) {
				logError(e);
			}
		}
		
		if (approval == null) {
			addFormException(new DropletException(approvalsManager.getUserLocalizedResource(
					"approvalFailed", null, getUserLocale()),
					"approvalFailed"
				)
			);

			if (isLoggingError()) {
				String[] msgArgs = { approvalId };

				logError(approvalsManager.getServerLocalizedResource("approvalDidNotSuccessfullyLoad", msgArgs));
			}
			
			return;
		}
		
		pInputParameters.put("approval", approval);
		
		// The order under review comes from the approval's ORDER_TO_APPROVE attribute and is
		// passed on as "newOrder". RepriceOnLoad is stored as the string "false", not as a
		// Boolean.
		Order order = (Order)approval.getAttribute("ORDER_TO_APPROVE");
		pInputParameters.put("newOrder", order);
		pInputParameters.put("RepriceOnLoad", Boolean.toString(false));
		
		RepositoryItem ticket = approval.getTicket();
		
		// "ticketId" is set only when the approval has a ticket, so an approval without one leaves
		// that key out of the map.
		if (ticket != null) {
			pInputParameters.put("ticketId", ticket.getRepositoryId());
		}
		
	}

	/**
	 * Sets the disposition handler name to "approve" before preChangeEnvironment runs, then
	 * returns that call's result: false stops processing and true continues.
	 */
	protected boolean preApprove(DynamoHttpServletRequest pRequest, 
			DynamoHttpServletResponse pResponse) throws ServletException, IOException {
		setTicketDispositionChangeHandler("approve");
		
		boolean prechange = preChangeEnvironment(pRequest, pResponse);
		
		if (! prechange) 
			return false;
		
		return true;
	}
	
	/**
	 * Same as preApprove, except the disposition handler name is "reject".
	 */
	protected boolean preReject(DynamoHttpServletRequest pRequest, 
			DynamoHttpServletResponse pResponse) throws ServletException, IOException {
		setTicketDispositionChangeHandler("reject");
		
		boolean prechange = preChangeEnvironment(pRequest, pResponse);
		
		if (! prechange) 
			return false;
		
		return true;
	}
	
	/**
	 * Returns true with no further work if a form error exists, checked both before and after
	 * postChangeEnvironment. It returns false only when postChangeEnvironment does.
	 */
	protected boolean postApprove(DynamoHttpServletRequest pRequest, 
			DynamoHttpServletResponse pResponse) throws ServletException, IOException {
		if (getFormError()) {
			// If a form error has occured, don't continue with this method.
			return true;
		}
		
		boolean chenv = postChangeEnvironment(pRequest, pResponse);
		
		if (! chenv)
			return false;
		
		if (getFormError()) {
			// If a form error has occurred, don't continue with this method.
			return true;
		}
		
		CSRAgentTools csrAgentTools = getCSRAgentTools();
		CSREnvironmentTools csrEnvironmentTools = csrAgentTools.getCSREnvironmentTools();
		
		// Reads back the approval that setupInputParameters stored. Its APPEASEMENT attribute
		// supplies the id used as the success message argument.
		Approval approval = (Approval)getEnvironmentChangeState().getInputParameter("approval");
		
		Appeasement appeasement = (Appeasement)approval.getAttribute("APPEASEMENT");
		
		String[] msgArgs = new String[] { appeasement.getAppeasementId() };
		
		// Success: add message and return true
		getMessageTools().addMessage(getApprovalsManager().getUserLocalizedResource(
				"appeasementApprovalSuccessful", msgArgs, getUserLocale()),
				"confirmation"
			);
		
	    //	Send an appeasement approval accepted email to the customer if this option is specified. 
		if( getAutoSendApprovalAcceptedEmail() && initializeConfirmationInfoForApprove( approval ) ) {
										
			// Because of &&, initializeConfirmationInfoForApprove runs only when auto-send is on.
			// If it returns false because there is no customer email, no email is sent and the
			// rest of the method continues.
			try {
				csrAgentTools.sendAutomaticConfirmation(getConfirmationInfo());
			} catch (TemplateEmailException te) {
				// A template failure is logged and then rethrown as a ServletException. The
				// success message has already been added, but invalidateViewOrder and
				// createNewOrder below are then skipped.
				String[] emailMsgArgs = { approval.getId() };

				logError(getApprovalsManager().getServerLocalizedResource("sendingEmailFailed", 
						emailMsgArgs));

				throw new ServletException(getApprovalsManager().getServerLocalizedResource("sendingEmailFailed", 
						emailMsgArgs), te);
			}			
	    }

		// Invalidate the view order
		csrEnvironmentTools.invalidateViewOrder();

		// Start fresh for the agent
		try{
			// A failure to create the agent's fresh order is only logged, and the method still
			// returns true.
			csrEnvironmentTools.createNewOrder("CommerceAssist");
		} catch (EnvironmentException e) {
			if (isLoggingError()) {
				logError(e);
			}
		}
		
		return true;
	}
	
    /**
     * Utility method that initializes confirmation info instance variable.
     * 
     * @param pApproval - the approval.
     * @return boolean <CODE>true</CODE> if successful, <CODE>false</CODE> otherwise
     */
    protected boolean initializeConfirmationInfoForApprove( Approval pApproval )  {
   	    // Fills the handler's shared ConfirmationInfo for the accepted-approval email. A null or
   	    // empty CUSTOMER_EMAIL returns false after an error log, and the ConfirmationInfo is then
   	    // left untouched.
   	    String email = (String) pApproval.getAttribute("CUSTOMER_EMAIL");
   	    if( null == email || email.isEmpty()) {
   	    	if( isLoggingError()) {
   	    		String[] msgArgs = new String[] { pApproval.getId() };
   	    		logError(getApprovalsManager().getServerLocalizedResource("noEmailForApproval", 
						msgArgs));
   	    	}  	    	
   	    	return false;
   	    } else {   
            Order order = (Order) pApproval.getAttribute("ORDER_TO_APPROVE");       
            Appeasement appeasement = (Appeasement) pApproval.getAttribute("APPEASEMENT");       
   		    Map<String,Serializable> extraData = new HashMap<String,Serializable>();
            // Takes the currency from the order's price info and uses the active customer's
            // currency only when that is null. For example, a null code with an active customer
            // currency of EUR stores "EUR" under "currencyCode".
            String currencyCode = order.getPriceInfo().getCurrencyCode();
		    if (null == currencyCode) {
		    	currencyCode = getCSRAgentTools().getActiveCustomerCurrencyCode();
   	    	}
            extraData.put("currencyCode", currencyCode);
   	    	extraData.put( APPEASEMENT_PARAM_NAME_VALUE, appeasement);   	    	   	    	
   	    	// The single instance from getConfirmationInfo is reset and then filled, and
   	    	// postApprove sends that same instance.
   	    	ConfirmationInfo confirmationInfo = getConfirmationInfo();
   	    	confirmationInfo.reset();
   	    	confirmationInfo.setToEmailAddress(email);
   	    	// Reads ORDER_TO_APPROVE again, which is the same attribute already read into order
   	    	// above.
   	    	confirmationInfo.setOrder((Order) pApproval.getAttribute("ORDER_TO_APPROVE"));   	    	 
   	    	confirmationInfo.setProfile(getCSRAgentTools().getCustomerProfile(pApproval.getCustomerProfileId()));
   	    	confirmationInfo.setCustomerDisplayLocale(getCSRAgentTools().getActiveCustomerDisplayLocale());    	    	   	    			       
   	    	confirmationInfo.setExtraData( extraData );
   	    	// This template name is what makes the sent email the accepted version; the reject
   	    	// variant uses a different one.
   	    	confirmationInfo.setTemplateName("APPEASEMENT_APPROVAL_ACCEPTED");
   	    	return true;
   	    }
    }
    
            	
    /**
     * Utility method that initializes confirmation info instance variable.
     * 
     * @param pApproval - the approval.
     * @return boolean <CODE>true</CODE> if successful, <CODE>false</CODE> otherwise
     */
    protected boolean initializeConfirmationInfoForReject( Approval pApproval )  {
   	    // Mirrors initializeConfirmationInfoForApprove, with the same email check, the same
   	    // currency fallback and extra data. It differs only in the step order and the rejected
   	    // template.
   	    String email = (String) pApproval.getAttribute("CUSTOMER_EMAIL");
   	    if (null == email || email.isEmpty()) {
   	    	if (isLoggingError()) {
   	    		String[] msgArgs = new String[] { pApproval.getId() };
   	    		logError(getApprovalsManager().getServerLocalizedResource("noEmailForApproval", 
						msgArgs));
   	    	}  	    	
   	    	return false;
   	    } else {
   	    	Order order = (Order) pApproval.getAttribute("ORDER_TO_APPROVE");       
   	    	Appeasement appeasement = (Appeasement) pApproval.getAttribute("APPEASEMENT");       
   	    	ConfirmationInfo confirmationInfo = getConfirmationInfo();
   	    	confirmationInfo.reset();
   	    	confirmationInfo.setToEmailAddress(email);
   	    	confirmationInfo.setOrder(order);   	    	 
   	    	confirmationInfo.setProfile(getCSRAgentTools().getCustomerProfile(pApproval.getCustomerProfileId()));
   	    	confirmationInfo.setCustomerDisplayLocale(getCSRAgentTools().getActiveCustomerDisplayLocale());
   		    Map<String,Serializable> extraData = new HashMap<String,Serializable>();
            String currencyCode = order.getPriceInfo().getCurrencyCode();
		    if (null == currencyCode) {
		    	currencyCode = getCSRAgentTools().getActiveCustomerCurrencyCode();
		    }
            extraData.put("currencyCode", currencyCode);
   	    	extraData.put( APPEASEMENT_PARAM_NAME_VALUE, appeasement );   	    	   	    	
   	    	confirmationInfo.setExtraData( extraData );
   	    	confirmationInfo.setTemplateName("APPEASEMENT_APPROVAL_REJECTED");
   	    	return true;
   	    }
    }
    
	/**
	 * Has the same form-error guards as postApprove. Unlike postApprove, it invalidates the view
	 * order before building the message and sending the email, so a failed email still leaves the
	 * view order invalidated.
	 */
	protected boolean postReject(DynamoHttpServletRequest pRequest, 
			DynamoHttpServletResponse pResponse) throws ServletException, IOException {
		
		if (getFormError()) {
			// If a form error has occured, don't continue with this method.
			return true;
		}
		
		boolean chenv = postChangeEnvironment(pRequest, pResponse);
		
		if (! chenv)
			return false;
		
		if (getFormError()) {
			// If a form error has occurred, don't continue with this method.
			return true;
		}
		
		// Invalidate the view order
		getCSRAgentTools().getCSREnvironmentTools().invalidateViewOrder();
		
		Approval approval = (Approval)getEnvironmentChangeState().getInputParameter("approval");
		
		Appeasement appeasement = (Appeasement)approval.getAttribute("APPEASEMENT");
		
		String[] msgArgs = new String[] { appeasement.getAppeasementId() };
		
		// Success: add message and return true
		getMessageTools().addMessage(getApprovalsManager().getUserLocalizedResource(
				"appeasementRejectionSuccessful", msgArgs, getUserLocale()),
				"confirmation"
			);
		
	    //	Send an appeasement approval rejected email to the customer if this option is specified. 
		if ( getAutoSendApprovalRejectedEmail() && initializeConfirmationInfoForReject( approval ) ) {
			try {
				// The ConfirmationInfo sent here is the one just filled by
				// initializeConfirmationInfoForReject.
				getCSRAgentTools().sendAutomaticConfirmation( getConfirmationInfo() );
			} catch (TemplateEmailException te) {
				String[] emailMsgArgs = { approval.getId() };

				logError(getApprovalsManager().getServerLocalizedResource("sendingEmailFailed", 
						emailMsgArgs));

				// Wraps the template exception, so the caller gets the localized message with the
				// original cause attached.
				throw new ServletException(getApprovalsManager().getServerLocalizedResource("sendingEmailFailed", 
						emailMsgArgs), te);
			}
	    }
		
		// Start fresh for the agent
		try{
			// As in postApprove, a failed new order is only logged and does not change the true
			// result.
			getCSRAgentTools().getCSREnvironmentTools().createNewOrder("CommerceAssist");
		} catch (EnvironmentException e) {
			if (isLoggingError()) {
				logError(e);
			}
		}

		return true;
	}
	
	/**
	 * Returns false only when changeEnvironment fails. A form error, a missing agent profile or a
	 * failed approve all return true, with the failure recorded as a form exception.
	 */
	protected boolean approve(DynamoHttpServletRequest pRequest, 
			DynamoHttpServletResponse pResponse) throws ServletException, IOException {
		boolean chgenv = changeEnvironment(pRequest, pResponse);
		
		if (! chgenv)
			return false;
		
		if (getFormError()) {
			// If a form error has occurred, don't continue with this method.
			return true;
		}
		
		// Get the value of the approval
		EnvironmentChangeState state = getEnvironmentChangeState();
		
		Approval approval = (Approval)state.getInputParameter("approval");
		
		// The data source of the current profile is the acting agent, and it is passed to the
		// ApprovalsManager as the approver.
		RepositoryItem profile = getProfile().getDataSource();
		
		if (null == profile) {
			if (isLoggingError()) {
				logError("Can't find current user profile");
			}
			
			// Add the error message to the form error
			addFormException(new DropletException(getApprovalsManager().getUserLocalizedResource(
					"approvalFailed", null, getUserLocale()),
					"approvalFailed"
				)
			);
			
			return true;
		}
		
		try {
			// The agent's locale is stored on the approval before approve is called.
			approval.setAttribute("approverLocale", getUserLocale());
			getApprovalsManager().approve(approval, profile);
		} catch (Exception e) {
			// The catch takes any Exception, including runtime ones. revertChanges is given the
			// same change state that changeEnvironment used, so the environment is rolled back
			// before the form error is added.
			if (isLoggingError()) {
				logError(e);
			}
			
			// Undo the approve operation
			getEnvironmentTools().revertChanges(state);
			
			// Add the error message to the form error
			addFormException(new DropletException(getApprovalsManager().getUserLocalizedResource(
					"approvalFailed", null, getUserLocale()),
					"approvalFailed"
				)
			);
		}
			
		return true;
	}
	
	/**
	 * Same flow as approve, except it ends in ApprovalsManager.reject.
	 */
	protected boolean reject(DynamoHttpServletRequest pRequest, 
			DynamoHttpServletResponse pResponse) throws ServletException, IOException {
		boolean chgenv = changeEnvironment(pRequest, pResponse);
		
		if (! chgenv)
			return false;
		
		if (getFormError()) {
			// If a form error has occurred, don't continue with this method.
			return true;
		}
		
		// Get the value of the approval
		EnvironmentChangeState state = getEnvironmentChangeState();
		
		Approval approval = (Approval)state.getInputParameter("approval");
		
		RepositoryItem profile = getProfile().getDataSource();
		
		if (null == profile) {
			if (isLoggingError()) {
				logError("Can't find current user profile");
			}
			
			// Add the error message to the form error
			addFormException(new DropletException(getApprovalsManager().getUserLocalizedResource(
					"approvalFailed", null, getUserLocale()),
					"approvalFailed"
				)
			);
			
			return true;
		}
		
		try {
			approval.setAttribute("approverLocale",  getUserLocale());	
			getApprovalsManager().reject(approval, profile);
		} catch (Exception e) { 
			// Any failure is handled as in approve: it is logged, the environment changes are
			// reverted, and the "approvalFailed" form error is added.
			if (isLoggingError()) {
				logError(e);
			}
			
			// Undo the reject operation
			getEnvironmentTools().revertChanges(state);
			
			// Add the error message to the form error
			addFormException(new DropletException(getApprovalsManager().getUserLocalizedResource(
					"approvalFailed", null, getUserLocale()),
					"approvalFailed"
				)
			);
		}
			
		return true;
	}
	
}
