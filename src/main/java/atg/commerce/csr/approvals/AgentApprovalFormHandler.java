package atg.commerce.csr.approvals;

import atg.commerce.CommerceException;
import atg.commerce.csr.environment.CSREnvironmentTools;
import atg.commerce.csr.order.ConfirmationInfo;
import atg.commerce.csr.util.CSRAgentTools;
import atg.commerce.order.Order;
import atg.commerce.order.OrderImpl;
import atg.commerce.states.OrderStates;
import atg.commerce.states.StateDefinitions;
import atg.commerce.util.ConcurrentUpdateDetector;
import atg.commerce.util.NoLockNameException;
import atg.commerce.util.TransactionLockFactory;
import atg.commerce.util.TransactionLockService;
import atg.core.util.StringUtils;
import atg.droplet.DropletException;
import atg.droplet.DropletFormException;
import atg.dtm.TransactionDemarcation;
import atg.dtm.TransactionDemarcationException;
import atg.repository.RepositoryItem;
import atg.service.lockmanager.DeadlockException;
import atg.service.lockmanager.LockManagerException;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.ServletUtil;
import atg.svc.agent.environment.EnvironmentChangeFormHandler;
import atg.svc.agent.environment.EnvironmentChangeState;
import atg.svc.agent.environment.EnvironmentException;
import atg.userprofiling.Profile;
import atg.userprofiling.email.TemplateEmailException;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

/**
 * A form handler used to process CSR approval/disapproval decisions.
 */
public class AgentApprovalFormHandler extends EnvironmentChangeFormHandler {
	/** The CVS ID. */
	public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/approvals/AgentApprovalFormHandler.java#2 $$Change: 1180288 $";

	/** Input parameter for the approval ID. */
	public static final String INPUT_PARAM_APPROVAL_ID = "approvalId";

	/** Input parameter containing a Approval object. */
	public static final String INPUT_PARAM_APPROVAL = "approval";

	/** Name for the 'transactionCreated' request parameters. */
	protected static final String PARAM_TRANSACTION_CREATED = "transactionCreated";

	/** Value for request parameters with a 'true' value. */
	protected static final String PARAM_VALUE_TRUE = "true";

	/** The name of the transaction lock request's attribute */
	protected static final String LOCK_NAME_ATTRIBUTE_NAME = "atg.OrderApprovalFormHandlerLock";

	// -------------------------------------
	// Properties
	// -------------------------------------

	protected ApprovalsManager mApprovalsManager;

	/**
	 * Get ApprovalsManager service.
	 * 
	 * @return the ApprovalsManager
	 */
	public ApprovalsManager getApprovalsManager() {
		return mApprovalsManager;
	}

	/**
	 * Set ApprovalsManager service.
	 * 
	 * @param pApprovalsManager
	 *            the ApprovalsManager
	 */
	public void setApprovalsManager(ApprovalsManager pApprovalsManager) {
		mApprovalsManager = pApprovalsManager;
	}

	protected Profile mProfile;

	/**
	 * Get Profile service.
	 * 
	 * @return the Profile
	 */
	public Profile getProfile() {
		return mProfile;
	}

	/**
	 * Set Profile service.
	 * 
	 * @param pProfile
	 *            the Profile
	 */
	public void setProfile(Profile pProfile) {
		mProfile = pProfile;
	}

	protected CSRAgentTools mCSRAgentTools;

	/**
	 * Set the CSRAgentTools component for use in CSR call scenarios.
	 * 
	 * @param pCSRAgentTools
	 *            the CSR Agent Tools
	 */
	public void setCSRAgentTools(CSRAgentTools pCSRAgentTools) {
		mCSRAgentTools = pCSRAgentTools;
	}

	/**
	 * Get the CSRAgentTools component for use in CSR call scenarios.
	 * 
	 * @return the CSR Agent Tools
	 */
	public CSRAgentTools getCSRAgentTools() {
		return mCSRAgentTools;
	}

	protected boolean mAutoSendApprovalAcceptedEmail;

	/**
	 * Specify whether email should be sent when approval is accepted.
	 * 
	 * @param pAutoSendApprovalAcceptedEmail
	 *            whether or not to send an email when the approval is accepted
	 */
	public void setAutoSendApprovalAcceptedEmail(boolean pAutoSendApprovalAcceptedEmail) {
		mAutoSendApprovalAcceptedEmail = pAutoSendApprovalAcceptedEmail;
	}

	/**
	 * Determine whether email should be sent when approval is accepted.
	 * 
	 * @return whether or not to send an email when the approval is accepted
	 */
	public boolean getAutoSendApprovalAcceptedEmail() {
		return mAutoSendApprovalAcceptedEmail;
	}

	protected boolean mAutoSendApprovalRejectedEmail;

	/**
	 * Specify whether email should be sent when approval is rejected.
	 * 
	 * @param pAutoSendApprovalRejectedEmail
	 *            whether or not to send an email when the approval is rejected
	 */
	public void setAutoSendApprovalRejectedEmail(boolean pAutoSendApprovalRejectedEmail) {
		mAutoSendApprovalRejectedEmail = pAutoSendApprovalRejectedEmail;
	}

	/**
	 * Determine whether email should be sent when approval is rejected.
	 * 
	 * @return whether or not to send an email when the approval is rejected
	 */
	public boolean getAutoSendApprovalRejectedEmail() {
		return mAutoSendApprovalRejectedEmail;
	}

	protected ConfirmationInfo mConfirmationInfo;

	/**
	 * Set the bean containing confirmation information used when sending
	 * approval emails.
	 * 
	 * @param pConfirmationInfo
	 *            the confirmation info object
	 */
	public void setConfirmationInfo(ConfirmationInfo pConfirmationInfo) {
		mConfirmationInfo = pConfirmationInfo;
	}

	/**
	 * Get the bean containing confirmation information.
	 * 
	 * @return the confirmation info object
	 */
	public ConfirmationInfo getConfirmationInfo() {
		return mConfirmationInfo;
	}

	protected String mApprovalId;

	/**
	 * The id of the approval to approve or reject.
	 * 
	 * @param pApprovalId
	 *            the approval id
	 */
	public void setApprovalId(String pApprovalId) {
		mApprovalId = pApprovalId;
	}

	/**
	 * Get the id of the approval to approve or reject.
	 * 
	 * @return the approval id
	 */
	public String getApprovalId() {
		return mApprovalId;
	}

	protected String mCustomerEmail;

	/**
	 * Set customer email.
	 * 
	 * @param pCustomerEmail
	 *            the email
	 */
	public void setCustomerEmail(String pCustomerEmail) {
		mCustomerEmail = pCustomerEmail;
	}

	/**
	 * Get customer email.
	 * 
	 * @return the email
	 */
	public String getCustomerEmail() {
		return mCustomerEmail;
	}

	/**
	 * An optional property for ensuring that a transaction exists while the
	 * form's properties are set. When true, beforeSet creates a transaction if
	 * none exists and afterSet commits it.
	 */
	protected boolean mEnsureTransaction = false;

	/**
	 * Set the ensureTransaction property.
	 * 
	 * @see #mEnsureTransaction
	 */
	public void setEnsureTransaction(boolean pEnsureTransaction) {
		mEnsureTransaction = pEnsureTransaction;
	}

	/**
	 * Get the ensureTransaction property.
	 * 
	 * @see #mEnsureTransaction
	 */

	public boolean isEnsureTransaction() {
		return mEnsureTransaction;
	}

	private TransactionLockFactory mTransactionLockFactory;

	/**
	 * <p>
	 * The factory providing the lock service used to acquire/release transaction locks.
	 * </p>
	 * 
	 * @param pTransactionLockFactory
	 *            a {@link TransactionLockFactory} value
	 */
	public void setTransactionLockFactory(TransactionLockFactory pTransactionLockFactory) {
		mTransactionLockFactory = pTransactionLockFactory;
	}

	/**
	 * <p>
	 * The factory providing the lock service used to acquire/release transaction locks.
	 * </p>
	 * 
	 * @return a {@link TransactionLockFactory} value
	 */
	public TransactionLockFactory getTransactionLockFactory() {
		return mTransactionLockFactory;
	}

	protected String mCustomerProfileIdParameterName;

	/**
	 * <p>
	 * The name of the request parameter holding the customer profile id used to lock
	 * per customer.
	 * </p>
	 * 
	 * @param pCustomerProfileIdParameterName
	 *            a {@link String} value
	 */
	public void setCustomerProfileIdParameterName(String pCustomerProfileIdParameterName) {
		mCustomerProfileIdParameterName = pCustomerProfileIdParameterName;
	}

	/**
	 * <p>
	 * The name of the request parameter holding the customer profile id used to lock
	 * per customer.
	 * </p>
	 * 
	 * @return a {@link String} value
	 */
	public String getCustomerProfileIdParameterName() {
		return mCustomerProfileIdParameterName;
	}

	// -------------------------------------

	/**
	 * Populates inputParameters based on the INPUT_PARAM_APPROVAL_ID
	 * inputParameter by looking up the Approval object. Reports a form
	 * exception if it fails to find it.
	 * 
	 * @param pInputParameters
	 *            The inputParameter map that is populated to contain the
	 *            loaded Approval object.
	 * @param pRequest
	 *            The servlet's request object.
	 * @param pResponse
	 *            The servlet's response object.
	 */
	@Override
	protected void setupInputParameters(Map pInputParameters, DynamoHttpServletRequest pRequest,
			DynamoHttpServletResponse pResponse) throws EnvironmentException {
		ApprovalsManager approvalsManager = getApprovalsManager();

		// An approval id is required; report a form error if it is missing
		String approvalId = (String) pInputParameters.get(INPUT_PARAM_APPROVAL_ID);
		// A blank id returns before the approval is stored. Later steps read the approval only
		// after checking getFormError, so this form error must be added first.
		if (StringUtils.isBlank(approvalId)) {
			addFormException(new DropletException(approvalsManager.getUserLocalizedResource("approvalFailed", null,
					getUserLocale()), "approvalFailed"));
			if (isLoggingError()) {
				logError(approvalsManager.getServerLocalizedResource("approvalIdNotProvided", null));
			}
			return;
		}

		Approval approval = null;

		try {
			// A load failure is only logged. It falls through to the null check below, which
			// reports the form error.
			approval = approvalsManager.loadApproval(approvalId);

		} catch (ApprovalsException e) {
			if (isLoggingError()) {
				logError(e);
			}
		}

		if (approval == null) {
			addFormException(new DropletException(approvalsManager.getUserLocalizedResource("approvalFailed", null,
					getUserLocale()), "approvalFailed"));
			if (isLoggingError()) {
				String msgArgs[] = { approvalId };
				logError(approvalsManager.getServerLocalizedResource("approvalDidNotSuccessfullyLoad", msgArgs));
			}
			return;
		}

		pInputParameters.put(INPUT_PARAM_APPROVAL, approval);

		// Load the approval's order into the environment without repricing it
		Order order = (Order) approval.getAttribute("ORDER_TO_APPROVE");
		pInputParameters.put("newOrder", order);
		// The order is loaded into the environment as stored, without repricing.
		pInputParameters.put("RepriceOnLoad", Boolean.toString(false));

		RepositoryItem ticket = approval.getTicket();
		if (ticket != null) {
			pInputParameters.put("ticketId", ticket.getRepositoryId());
		}
	}

	// -------------------------------------
	// Handler methods
	// -------------------------------------

	/**
	 * Pre-workflow process for the approve scenario. Calls
	 * preChangeEnvironment and sets the order state back to incomplete.
	 * 
	 * @param pRequest
	 *            The servlet's request object.
	 * @param pResponse
	 *            The servlet's response object.
	 * @return true to continue execution of the workflow; false otherwise.
	 */
	protected boolean preApprove(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
			throws ServletException, IOException {

		setTicketDispositionChangeHandler("approve");

		// If pre-workflow process fails, return false
		boolean prechange = preChangeEnvironment(pRequest, pResponse);
		if (!prechange) {
			return false;
		}

		// If a form error has occurred, return true so that the handler
		// can redirect to the error URL
		if (getFormError()) {
			return true;
		}

		Approval approval = (Approval) getEnvironmentChangeState().getInputParameters().get(INPUT_PARAM_APPROVAL);
		Order order = (Order) approval.getAttribute("ORDER_TO_APPROVE");

		// Set the order state back to incomplete
		OrderStates orderStates = StateDefinitions.ORDERSTATES;
		// The order is set back to incomplete and saved before the environment change. A failed
		// save only adds a form error, which makes the caller roll back.
		order.setState(orderStates.getStateValue("incomplete"));

		try {
			getCSRAgentTools().getOrderManager().updateOrder(order);
		} catch (CommerceException e) {
			if (isLoggingError()) {
				logError(e);
			}

			addFormException(new DropletException(getApprovalsManager().getUserLocalizedResource("approvalFailed", null,
					getUserLocale()), "approvalFailed"));
		}

		return true;
	}

	/**
	 * Pre-workflow process for the reject scenario. Calls
	 * preChangeEnvironment and sets the order state back to incomplete.
	 * 
	 * @param pRequest
	 *            The servlet's request object.
	 * @param pResponse
	 *            The servlet's response object.
	 * @return true to continue execution of the workflow; false otherwise.
	 */
	protected boolean preReject(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
			throws ServletException, IOException {

		setTicketDispositionChangeHandler("reject");

		// If pre-workflow process fails, return false
		boolean prechange = preChangeEnvironment(pRequest, pResponse);
		if (!prechange) {
			return false;
		}

		// If a form error has occurred, return true so that the handler
		// can redirect to the error URL
		if (getFormError()) {
			return true;
		}

		Approval approval = (Approval) getEnvironmentChangeState().getInputParameters().get(INPUT_PARAM_APPROVAL);
		Order order = (Order) approval.getAttribute("ORDER_TO_APPROVE");

		// Set the order state back to incomplete
		OrderStates orderStates = StateDefinitions.ORDERSTATES;
		// The order is set back to incomplete and saved before the environment change. A failed
		// save only adds a form error, which makes the caller roll back.
		order.setState(orderStates.getStateValue("incomplete"));

		try {
			getCSRAgentTools().getOrderManager().updateOrder(order);
		} catch (CommerceException e) {
			if (isLoggingError()) {
				logError(e);
			}

			addFormException(new DropletException(getApprovalsManager().getUserLocalizedResource("approvalFailed", null,
					getUserLocale()), "approvalFailed"));
		}

		return true;
	}

	/**
	 * Completes the approve by first calling the pre, approve, and post
	 * workflows.
	 * <p>
	 * The following workflows are following:
	 * 
	 * <code><pre>
	 *   +---------------+
	 *   |   preApprove  |
	 *   +---------------+
	 *   |    approve    |
	 *   +---------------+
	 *   |   postApprove |
	 *   +---------------+
	 * </pre></code>
	 * 
	 * @param pRequest
	 *            The servlet's request object.
	 * @param pResponse
	 *            The servlet's response object.
	 * @return true to continue execution of the workflow; false otherwise.
	 */
	public boolean handleApprove(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
			throws ServletException, IOException {

		// Get the transaction manager and create a new transaction demarcation
		TransactionManager tm = getTransactionManager();
		TransactionDemarcation td = new TransactionDemarcation();
		boolean rollback = false;
		try {
			// if not in a transaction start a new one
			if (tm != null) {
				// REQUIRED joins a transaction already on the thread, such as one begun in
				// beforeSet, or starts one. td.end in finally commits or rolls back only what this
				// demarcation began.
				td.begin(tm, TransactionDemarcation.REQUIRED);
			}

			// A false return ends the handler without a redirect. The finally block still ends the
			// transaction using the rollback value set so far.
			if (!preApprove(pRequest, pResponse)) {
				return false;
			}

			// A form error from any step sets rollback. The flag is never cleared, so one failed
			// step rolls back the whole demarcation.
			if (getFormError()) {
				rollback = true;
			}

			// With a null success URL, this returns true and processing goes on when there is no
			// error. On a form error it redirects to the error URL and returns false.
			if (!checkFormRedirect(null, getErrorURL(), pRequest, pResponse)) {
				return false;
			}

			if (!approve(pRequest, pResponse)) {
				return false;
			}

			if (getFormError()) {
				rollback = true;
			}

			if (!checkFormRedirect(null, getErrorURL(), pRequest, pResponse)) {
				return false;
			}

			if (!postApprove(pRequest, pResponse)) {
				return false;
			}

			if (getFormError()) {
				rollback = true;
			}

			return checkFormRedirect(getSuccessURL(), getErrorURL(), pRequest, pResponse);
		} catch (TransactionDemarcationException e) {
			throw new ServletException(e);
		} finally {
			try {
				if (tm != null && td != null) {
					// This runs on every exit, including a ServletException thrown by
					// postApprove's email step. At that point rollback is whatever earlier form
					// errors set.
					td.end(rollback);
				}
			} catch (TransactionDemarcationException e) {
				if (isLoggingError()) {
					logError("Error ending transaction", e);
				}
			}
		}
	}

	/**
	 * Completes the reject by first calling the pre, reject, and post
	 * workflows.
	 * <p>
	 * The following workflows are following:
	 * 
	 * <code><pre>
	 *   +---------------+
	 *   |   preReject   |
	 *   +---------------+
	 *   |    reject     |
	 *   +---------------+
	 *   |  postReject   |
	 *   +---------------+
	 * </pre></code>
	 * 
	 * @param pRequest
	 *            The servlet's request object.
	 * @param pResponse
	 *            The servlet's response object.
	 * @return true to continue execution of the workflow; false otherwise.
	 */
	public boolean handleReject(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
			throws ServletException, IOException {

		// Get the transaction manager and create a new transaction demarcation
		TransactionManager tm = getTransactionManager();
		TransactionDemarcation td = new TransactionDemarcation();
		boolean rollback = false;
		try {
			// if not in a transaction start a new one
			if (tm != null) {
				td.begin(tm, TransactionDemarcation.REQUIRED);
			}

			if (!preReject(pRequest, pResponse)) {
				return false;
			}

			// A form error from any step sets rollback. The flag is never cleared, so one failed
			// step rolls back the whole demarcation.
			if (getFormError()) {
				rollback = true;
			}

			if (!checkFormRedirect(null, getErrorURL(), pRequest, pResponse)) {
				return false;
			}

			if (!reject(pRequest, pResponse)) {
				return false;
			}

			if (getFormError()) {
				rollback = true;
			}

			if (!checkFormRedirect(null, getErrorURL(), pRequest, pResponse)) {
				return false;
			}

			if (!postReject(pRequest, pResponse)) {
				return false;
			}

			if (getFormError()) {
				rollback = true;
			}

			return checkFormRedirect(getSuccessURL(), getErrorURL(), pRequest, pResponse);
		} catch (TransactionDemarcationException e) {
			throw new ServletException(e);
		} finally {
			try {
				if (tm != null && td != null) {
					// This runs on every exit, including a ServletException thrown by postReject's
					// email step. At that point rollback is whatever earlier form errors set.
					td.end(rollback);
				}
			} catch (TransactionDemarcationException e) {
				if (isLoggingError()) {
					logError("Error ending transaction", e);
				}
			}
		}
	}

	/**
	 * Post-workflow for the approve scenario.
	 * <p>
	 * - Adds a confirmation message. <br>
	 * - Optionally sends the approval accepted email to the customer if the
	 * autoSendApprovalAcceptedEmail property is set to true. <br>
	 * - Invalidates the viewed order and creates a new order. <br>
	 * 
	 * @param pRequest
	 *            The servlet's request object.
	 * @param pResponse
	 *            The servlet's response object.
	 * @return true to continue execution of the workflow; false otherwise.
	 */
	protected boolean postApprove(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
			throws ServletException, IOException {
		if (getFormError()) {
			return true;
		}

		boolean chenv = postChangeEnvironment(pRequest, pResponse);
		if (!chenv) {
			return false;
		}

		if (getFormError()) {
			return true;
		}

		CSRAgentTools csrAgentTools = getCSRAgentTools();
		CSREnvironmentTools csrEnvironmentTools = csrAgentTools.getCSREnvironmentTools();
		Approval approval = (Approval) getEnvironmentChangeState().getInputParameter(INPUT_PARAM_APPROVAL);
		Order order = (Order) approval.getAttribute("ORDER_TO_APPROVE");

		String msgArgs[] = { order.getId() };
		getMessageTools().addMessage(
				getApprovalsManager().getUserLocalizedResource("orderApprovalSuccessful", msgArgs, getUserLocale()),
				"confirmation");

		// A missing customer email skips the email with only a log entry. A failed send instead
		// throws out of the handler.
		if (getAutoSendApprovalAcceptedEmail() && initializeConfirmationInfoForApprove(approval)) {
			try {
				csrAgentTools.sendAutomaticConfirmation(getConfirmationInfo());
			} catch (TemplateEmailException te) {
				String emailMsgArgs[] = { approval.getId() };
				logError(getApprovalsManager().getServerLocalizedResource("sendingEmailFailed", emailMsgArgs));
				throw new ServletException(getApprovalsManager().getServerLocalizedResource("sendingEmailFailed",
						emailMsgArgs), te);
			}
		}

		// The viewed order is invalidated and a fresh one created for the agent. A failure to
		// create it is only logged and does not fail the approval.
		csrEnvironmentTools.invalidateViewOrder();

		try {
			csrEnvironmentTools.createNewOrder("CommerceAssist");
		} catch (EnvironmentException e) {
			if (isLoggingError()) {
				logError(e);
			}
		}

		return true;
	}

	protected boolean initializeConfirmationInfoForApprove(Approval pApproval) {
		// Both null and empty emails return false. The caller then skips the email without adding
		// a form error.
		String email = (String) pApproval.getAttribute("CUSTOMER_EMAIL");

		if (null == email || email.isEmpty()) {
			if (isLoggingError()) {
				String msgArgs[] = { pApproval.getId() };
				logError(getApprovalsManager().getServerLocalizedResource("noEmailForApproval", msgArgs));
			}
			return false;
		}

		ConfirmationInfo confirmationInfo = getConfirmationInfo();
		// The confirmation bean is shared, so it is reset before filling to drop values from an
		// earlier email.
		confirmationInfo.reset();
		confirmationInfo.setToEmailAddress(email);
		confirmationInfo.setOrder((Order) pApproval.getAttribute("ORDER_TO_APPROVE"));
		confirmationInfo.setProfile(getCSRAgentTools().getCustomerProfile(pApproval.getCustomerProfileId()));
		confirmationInfo.setCustomerDisplayLocale(getCSRAgentTools().getActiveCustomerDisplayLocale());
		confirmationInfo.setTemplateName("APPROVAL_ACCEPTED");

		return true;
	}

	protected boolean initializeConfirmationInfoForReject(Approval pApproval) {
		String email = (String) pApproval.getAttribute("CUSTOMER_EMAIL");

		if (null == email || email.isEmpty()) {
			if (isLoggingError()) {
				String msgArgs[] = { pApproval.getId() };
				logError(getApprovalsManager().getServerLocalizedResource("noEmailForApproval", msgArgs));
			}
			return false;
		}

		Order order = (Order) pApproval.getAttribute("ORDER_TO_APPROVE");

		ConfirmationInfo confirmationInfo = getConfirmationInfo();
		// The confirmation bean is shared, so it is reset before filling to drop values from an
		// earlier email.
		confirmationInfo.reset();
		confirmationInfo.setToEmailAddress(email);
		confirmationInfo.setOrder(order);
		confirmationInfo.setProfile(getCSRAgentTools().getCustomerProfile(pApproval.getCustomerProfileId()));
		confirmationInfo.setCustomerDisplayLocale(getCSRAgentTools().getActiveCustomerDisplayLocale());

		Map<String, Serializable> extraData = new HashMap<String, Serializable>();
		String currencyCode = order.getPriceInfo().getCurrencyCode();
		// When the order's price info has no currency code, the active customer's currency is used
		// instead.
		if (null == currencyCode) {
			currencyCode = getCSRAgentTools().getActiveCustomerCurrencyCode();
		}
		extraData.put("currencyCode", currencyCode);
		confirmationInfo.setExtraData(extraData);

		confirmationInfo.setTemplateName("APPROVAL_REJECTED");

		return true;
	}

	/**
	 * Post-workflow for the reject scenario.
	 * 
	 * @param pRequest
	 *            The servlet's request object.
	 * @param pResponse
	 *            The servlet's response object.
	 * @return true to continue execution of the workflow; false otherwise.
	 */
	protected boolean postReject(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
			throws ServletException, IOException {
		if (getFormError()) {
			return true;
		}

		boolean chenv = postChangeEnvironment(pRequest, pResponse);
		if (!chenv) {
			return false;
		}

		if (getFormError()) {
			return true;
		}

		// The viewed order is invalidated first. The message and email use the order held on the
		// approval, not the viewed order.
		getCSRAgentTools().getCSREnvironmentTools().invalidateViewOrder();

		Approval approval = (Approval) getEnvironmentChangeState().getInputParameter(INPUT_PARAM_APPROVAL);
		Order order = (Order) approval.getAttribute("ORDER_TO_APPROVE");
		String msgArgs[] = { order.getId() };
		getMessageTools().addMessage(
				getApprovalsManager().getUserLocalizedResource("orderRejectionSuccessful", msgArgs, getUserLocale()),
				"confirmation");

		// A missing customer email skips the email with only a log entry. A failed send instead
		// throws out of the handler.
		if (getAutoSendApprovalRejectedEmail() && initializeConfirmationInfoForReject(approval)) {
			try {
				getCSRAgentTools().sendAutomaticConfirmation(getConfirmationInfo());
			} catch (TemplateEmailException te) {
				String emailMsgArgs[] = { approval.getId() };
				logError(getApprovalsManager().getServerLocalizedResource("sendingEmailFailed", emailMsgArgs));
				throw new ServletException(getApprovalsManager().getServerLocalizedResource("sendingEmailFailed",
						emailMsgArgs), te);
			}
		}

		try {
			// Create a new order for the agent
			getCSRAgentTools().getCSREnvironmentTools()
					.createNewOrder("CommerceAssist");
		} catch (EnvironmentException e) {
			if (isLoggingError()) {
				logError(e);
			}
		}

		return true;
	}

	// --------------------------------------------------------------------------

	/**
	 * The approve method. This is the method that changes the information
	 * between the CSR Environment and Approval
	 * 
	 * @param pRequest
	 *            The servlet's request object.
	 * @param pResponse
	 *            The servlet's response object.
	 * @return true to continue execution of the workflow; false otherwise.
	 */
	protected boolean approve(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
			throws ServletException, IOException {
		boolean chgenv = changeEnvironment(pRequest, pResponse);
		if (!chgenv) {
			return false;
		}

		if (getFormError()) {
			return true;
		}


		//get the current user's profile
		EnvironmentChangeState state = getEnvironmentChangeState();
		Approval approval = (Approval) state.getInputParameter(INPUT_PARAM_APPROVAL);
		RepositoryItem profile = getProfile().getDataSource();

		// A missing agent profile becomes a form error while still returning true, so
		// handleApprove rolls back and redirects to the error URL.
		if (null == profile) {
			if (isLoggingError()) {
				logError("Can't find current user profile");
			}

			addFormException(new DropletException(getApprovalsManager().getUserLocalizedResource("approvalFailed", null,
					getUserLocale()), "approvalFailed"));
			return true;
		}

		try {
			// Set the locale of the approver
			approval.setAttribute("approverLocale", getUserLocale());

			// approve the order
			getApprovalsManager().approve(approval, profile);
		} catch (Exception e) {
			if (isLoggingError()) {
				logError(e);
			}

			// On any failure the environment changes made by changeEnvironment are reverted before
			// the form error is added. The caller then rolls back the transaction.
			getEnvironmentTools().revertChanges(state);

			addFormException(new DropletException(getApprovalsManager().getUserLocalizedResource("approvalFailed", null,
					getUserLocale()), "approvalFailed"));
		}

		return true;
	}

	/**
	 * The reject method. This is the method that changes the information
	 * between the CSR Environment and Approval
	 * 
	 * @param pRequest
	 *            The servlet's request object.
	 * @param pResponse
	 *            The servlet's response object.
	 * @return true to continue execution of the workflow; false otherwise.
	 */
	protected boolean reject(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
			throws ServletException, IOException {
		boolean chgenv = changeEnvironment(pRequest, pResponse);
		if (!chgenv) {
			return false;
		}

		if (getFormError()) {
			return true;
		}

		//get the current user's profile

		EnvironmentChangeState state = getEnvironmentChangeState();
		Approval approval = (Approval) state.getInputParameter(INPUT_PARAM_APPROVAL);
		RepositoryItem profile = getProfile().getDataSource();

		// A missing agent profile becomes a form error while still returning true, so handleReject
		// rolls back and redirects to the error URL.
		if (null == profile) {
			if (isLoggingError()) {
				logError("Can't find current user profile");
			}

			addFormException(new DropletException(getApprovalsManager().getUserLocalizedResource("approvalFailed", null,
					getUserLocale()), "approvalFailed"));
			return true;
		}

		try {
			// Set the locale of the approver
			approval.setAttribute("approverLocale", getUserLocale());

			// reject the order
			getApprovalsManager().reject(approval, profile);
		} catch (Exception e) {
			if (isLoggingError()) {
				logError(e);
			}

			// On any failure the environment changes made by changeEnvironment are reverted before
			// the form error is added. The caller then rolls back the transaction.
			getEnvironmentTools().revertChanges(state);
			addFormException(new DropletException(getApprovalsManager().getUserLocalizedResource("approvalFailed", null,
					getUserLocale()), "approvalFailed"));
		}

		return true;
	}

	/**
	 * During the beforeSet method, this method acquires the transaction lock
	 * and creates a transaction if the ensureTransaction property requires one.
	 * This method also sets the transactionCreated flag such that the
	 * transaction can be committed during the afterSet method.
	 * 
	 * @param pRequest
	 *            The servlet's request object.
	 * @param pResponse
	 *            The servlet's request object.
	 * @exception DropletFormException
	 *                Thrown indicating form error.
	 */
	@Override
	public boolean beforeSet(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
			throws DropletFormException {
		try {
			// A deadlock is only logged. The request then goes on to set properties without
			// holding the lock.
			acquireTransactionLock(pRequest);
		} catch (DeadlockException de) {
			if (isLoggingError()) {
				logError(de);
			}
		}
		// ensureTransaction returns non-null only when it began the transaction itself. The flag
		// therefore marks only transactions this handler owns, and afterSet never commits a
		// caller's transaction.
		Transaction t = ensureTransaction();

		if (t != null) {
			setTransactionCreated(pRequest, pResponse);
		}

		if (isLoggingDebug()) {
			if (t != null) {
				logDebug("beforeSet created transaction " + t);
			} else {
				logDebug("beforeSet did not create a transaction.");
			}
		}

		return super.beforeSet(pRequest, pResponse);
	}

	/**
	 * Commits a transaction which was created within the beforeSet method. This
	 * method also unsets the required transactionCreated request flag to
	 * prevent superfluous follow on transaction commits.
	 * 
	 * @param pRequest
	 *            The servlet's request object.
	 * @param pResponse
	 *            The servlet's request object.
	 * @exception DropletFormException
	 *                Thrown indicating form error.
	 */
	@Override
	public boolean afterSet(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
			throws DropletFormException {
		try {
			Transaction t = getCurrentTransaction();

			if (isLoggingDebug()) {
				if (t != null) {
					logDebug("afterSet sees currentTransaction as " + t);
				} else {
					logDebug("afterSet sees no current transaction.");
				}
			}

			// No-cache headers are set on every afterSet, whether or not a transaction was
			// committed.
			ServletUtil.setNoCacheHeaders(pResponse);

			// if beforeSet created a transaction, we commit it here.
			if (t != null && isTransactionCreated(pRequest, pResponse)) {
				if (isLoggingDebug()) {
					logDebug("afterSet committing transaction " + t);
				}

				commitTransaction(t);
				// Clearing the flag stops a later afterSet on the same request from committing
				// again.
				unsetTransactionCreated(pRequest, pResponse);
			}
		} finally {
			try {
				// The lock is released in finally, so it is freed even when commitTransaction or
				// the logging above throws.
				releaseTransactionLock(pRequest);
			} catch (LockManagerException lme) {
				if (isLoggingError()) {
					logError(lme);
				}
			}
		}
		return super.afterSet(pRequest, pResponse);
	}

	/**
	 * If the ensureTransaction property is set to true, this method will ensure
	 * that a transaction exists. If a transaction already exists, null is
	 * returned.
	 * 
	 * @return the newly created transaction if a transaction was created,
	 *         otherwise null is returned.
	 */
	protected Transaction ensureTransaction() {
		if (!isEnsureTransaction()) {
			return null;
		}

		Transaction t;

		try {
			TransactionManager tm = getTransactionManager();

			if (tm == null) {
				if (isLoggingError()) {
					String msgArgs[] = { getServiceConfiguration().getServiceName() };
					logError(getApprovalsManager().getServerLocalizedResource("missingTransactionManager", msgArgs));
				}
				return null;
			}

			t = tm.getTransaction();

			// A new transaction is begun only when none is active. An existing one gives null so
			// that it is never committed by afterSet.
			if (t == null) {
				tm.begin();
				t = tm.getTransaction();
				return t;
			} else {
				return null;
			}
		} // try
		catch (NotSupportedException exc) {
			if (isLoggingError()) {
				logError(exc);
			}
		} // catch
		catch (SystemException exc) {
			if (isLoggingError()) {
				logError(exc);
			}
		} // catch
		// Reached only when begin or getTransaction throws. Returning null leaves the
		// transactionCreated flag unset, so nothing is committed later.
		return null;

	} // ensureTransaction()

	/**
	 * @return the current transaction if any is associated with the calling
	 *         thread. Otherwise return null
	 */
	public Transaction getCurrentTransaction() {
		Transaction t;
		try {
			TransactionManager tm = getTransactionManager();

			if (tm == null) {
				if (isLoggingError()) {
					String msgArgs[] = { getServiceConfiguration().getServiceName() };
					logError(getApprovalsManager().getServerLocalizedResource("missingTransactionManager", msgArgs));
				}
				return null;
			}

			t = tm.getTransaction();
			return t;
		}

		catch (SystemException exc) {
			if (isLoggingError()) {
				logError(exc);
			}
			return null;
		}
	}

	/**
	 * Commits a given transaction, or rolls it back if it has been marked for
	 * rollback. The order being approved is invalidated on rollback or on a
	 * transaction failure.
	 * 
	 * @param pTransaction
	 *            the transaction to be committed
	 */
	protected void commitTransaction(Transaction pTransaction) {
		boolean exception = false;
		Order order = null;

		// Get the order if there is one to see if order needs to be invalidated
		// in the event of an exception
		EnvironmentChangeState state = getEnvironmentChangeState();
		Approval approval = (Approval) state.getInputParameter(INPUT_PARAM_APPROVAL);

		if (approval != null) {
			order = (Order) approval.getAttribute("ORDER_TO_APPROVE");
		}

		try {
			if (pTransaction != null) {
				try {
					TransactionManager tm = getTransactionManager();

					// The rollback and commit act on the thread's current transaction through the
					// manager when one is configured. They fall back to the passed transaction
					// only when there is no manager.
					if (isTransactionMarkedAsRollBack()) {
						if (tm != null) {
							tm.rollback();
						} else {
							pTransaction.rollback();
						}

						// After a rollback the in-memory order no longer matches what was stored,
						// so it is invalidated here. The same happens in finally when a JTA
						// exception marks the commit as failed.
						if ((order != null) && (order instanceof OrderImpl)) {
							((OrderImpl) order).invalidateOrder();
						}
					} else {
						if (tm != null) {
							tm.commit();
						} else {
							pTransaction.commit();
						}
					}
				} // try
				catch (RollbackException exc) {
					exception = true;
					if (isLoggingError()) {
						logError(exc);
					}
				} // catch
				catch (HeuristicMixedException exc) {
					exception = true;
					if (isLoggingError()) {
						logError(exc);
					}
				} // catch
				catch (HeuristicRollbackException exc) {
					exception = true;
					if (isLoggingError()) {
						logError(exc);
					}
				} // catch
				catch (SystemException exc) {
					exception = true;
					if (isLoggingError()) {
						logError(exc);
					}
				} // catch
				catch (Exception exc) {
					// Any other exception skips the exception flag. processException invalidates
					// the order only for a concurrent update, so other failures leave the order as
					// it is.
					processException(exc, order);
				}
			}
		} finally {
			// If there was any kind of exception make sure the order is
			// invalidated
			if (exception && order != null && order instanceof OrderImpl) {
				((OrderImpl) order).invalidateOrder();
			}

		}
	}

	public void processException(Exception pException, Order pOrder) {
		String msg = null;

		// A concurrent update invalidates the order whether or not it is null, since instanceof is
		// false for null. An error is logged only when there is an order, and a warning is logged
		// in either case.
		if (ConcurrentUpdateDetector.isConcurrentUpdate(pException)) {
			if (pOrder instanceof OrderImpl) {
				((OrderImpl) pOrder).invalidateOrder();
			}

			if ((pOrder != null) && isLoggingError()) {
				logError(pException);
			}

			if (isLoggingWarning()) {
				logWarning(pException);
			}
		} // end if
		else {
			if (isLoggingError()) {
				logError(pException);
			}
		} // end else
	}

	/**
	 * A helper method used to determine of the current transaction has been set
	 * to roll back.
	 * 
	 * @return true if the transaction has been marked for rollback, false
	 *         otherwise.
	 */
	protected boolean isTransactionMarkedAsRollBack() {
		try {
			TransactionManager tm = getTransactionManager();

			if (tm == null) {
				return false;
			}

			int transactionStatus = tm.getStatus();

			// Any of these three statuses counts as rollback, so commitTransaction rolls back
			// rather than calling commit on a transaction that can no longer commit. A
			// SystemException is logged and reads as false, so a commit is then attempted.
			if (transactionStatus == Status.STATUS_MARKED_ROLLBACK || transactionStatus == Status.STATUS_ROLLING_BACK
					|| transactionStatus == Status.STATUS_ROLLEDBACK) {
				return true;
			}
			return false;
		} catch (SystemException exc) {
			if (isLoggingError()) {
				logError(exc);
			}
			return false;
		}
	}

	/**
	 * This method will set a 'transaction created' flag to indicate that a
	 * transaction has indeed been created in the 'beforeSet' method.
	 * 
	 * @param pRequest
	 *            The servlet's request object.
	 * @param pResponse
	 *            The servlet's request object.
	 */
	protected void setTransactionCreated(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) {
		// The flag is stored as a request parameter, so it is scoped to a single request.
		pRequest.setParameter(PARAM_TRANSACTION_CREATED, PARAM_VALUE_TRUE);
	}

	/**
	 * Removes the 'transactionCreated' flag from the request. This method
	 * should be called after the transaction has been committed.
	 * 
	 * @param pRequest
	 *            The servlet's request object.
	 * @param pResponse
	 *            The servlet's request object.
	 */
	protected void unsetTransactionCreated(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) {
		pRequest.removeParameter(PARAM_TRANSACTION_CREATED);
	}

	/**
	 * Indicates if the 'transactionCreated' flag has been set.
	 * 
	 * @return true if a transaction has been created, false otherwise.
	 */
	protected boolean isTransactionCreated(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) {
		String txCreated = pRequest.getParameter(PARAM_TRANSACTION_CREATED);
		// Only the exact value "true" counts as set. A missing parameter counts as not created.
		if (txCreated != null && txCreated.equals(PARAM_VALUE_TRUE)) {
			return true;
		}
		return false;
	}

	/**
	 * Acquire a lock on the form handler's <code>TransactionLockService</code>, keyed by the customer profile id
	 * when the request carries one.
	 * 
	 * @param pRequest
	 *            the servlet's request object.
	 */
	protected void acquireTransactionLock(DynamoHttpServletRequest pRequest) throws DeadlockException {
		try {
			TransactionLockService service = getTransactionLockService();
			if (service != null) {
				String customerProfileID = pRequest.getParameter(getCustomerProfileIdParameterName());
				if (customerProfileID != null) {
					// The lock name is kept on the request so releaseTransactionLock frees the
					// same per-customer lock that was taken here. Without it, the release would
					// fall back to the default lock.
					pRequest.setAttribute(LOCK_NAME_ATTRIBUTE_NAME, customerProfileID);
					service.acquireTransactionLock(customerProfileID);
				} else {
					// With no customer profile id parameter on the request, the service's default
					// lock is taken instead of a per-customer one.
					service.acquireTransactionLock();
				}
			}
		} catch (NoLockNameException exc) {
			if (isLoggingError()) {
				logError(exc);
			}
		}
	}

	/**
	 * Release the lock on the form handler's <code>TransactionLockService</code>.
	 * 
	 * @param pRequest
	 *            the servlet's request object.
	 */
	protected void releaseTransactionLock(DynamoHttpServletRequest pRequest) throws LockManagerException {
		try {
			TransactionLockService service = getTransactionLockService();
			if (service != null) {
				String lockName = (String) pRequest.getAttribute(LOCK_NAME_ATTRIBUTE_NAME);
				if (lockName != null) {
					service.releaseTransactionLock(lockName);
					// Removing the attribute means a second release on the same request goes to
					// the default lock, not the per-customer one again.
					pRequest.removeAttribute(LOCK_NAME_ATTRIBUTE_NAME);
				} else {
					service.releaseTransactionLock();
				}
			}
		} catch (LockManagerException exc) {
			if (isLoggingError()) {
				logError(exc);
			}
		}
	}

	private TransactionLockService mTransactionLockService = null;

	/**
	 * @return a {@link TransactionLockService} obtained from the transactionLockFactory property.
	 */
	private TransactionLockService getTransactionLockService() {
		// The service is looked up once and cached. With no factory configured it stays null, so
		// locking is skipped and the lookup is retried on each call.
		if (mTransactionLockService != null) {
			return mTransactionLockService;
		}

		TransactionLockFactory factory = getTransactionLockFactory();
		if (factory != null) {
			mTransactionLockService = factory.getServiceInstance(this);
		} else if (isLoggingWarning()) {
			String msgArgs[] = { getServiceConfiguration().getServiceName() };
			logError(getApprovalsManager().getServerLocalizedResource("missingTransactionLockFactory", msgArgs));
		}

		return mTransactionLockService;
	}
	
}
