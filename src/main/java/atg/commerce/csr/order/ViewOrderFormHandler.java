package atg.commerce.csr.order;

import atg.commerce.csr.environment.CSREnvironmentTools;
import atg.commerce.csr.order.scheduled.CSRScheduledOrderTools;
import atg.commerce.order.Order;
import atg.commerce.order.OrderManager;
import atg.commerce.states.OrderStates;
import atg.commerce.states.StateDefinitions;
import atg.core.util.StringUtils;
import atg.droplet.DropletException;
import atg.droplet.GenericFormHandler;
import atg.dtm.TransactionDemarcation;
import atg.dtm.TransactionDemarcationException;
import atg.multisite.access.SiteAccessException;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.ServletUtil;
import atg.svc.agent.environment.EnvironmentException;
import atg.svc.agent.ui.OriginatingPage;
import atg.web.messaging.MessageTools;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.transaction.TransactionManager;

/**
 * <p>This form handler is for resetting the view order.
 * It updates the EnvironmentTools service
 * with the appropriate view order and then redirects to
 * the success or error URL.
 * 
 * The database transaction is started and ended in the handle method. The choice
 * of which Success URL to use is made only after the view order has been changed.
 */
public class ViewOrderFormHandler extends GenericFormHandler {
	/**
	 * Version identifier string; nothing in this class reads it.
	 */
	public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/ViewOrderFormHandler.java#4 $$Change: 1179550 $";
  
	//---------------------------------------------------------------------------------------------------------------
	//	Properties
	//---------------------------------------------------------------------------------------------------------------

	/**
	 * Used to display messages to user
	 */
	protected MessageTools mMessageTools;
	public MessageTools getMessageTools() { return mMessageTools; }
	public void setMessageTools(MessageTools pMessageTools) { this.mMessageTools = pMessageTools; }

	/**
	 * Environment tools that hold the current view order
	 */
	protected CSREnvironmentTools mCSREnvironmentTools;
	public CSREnvironmentTools getCSREnvironmentTools() { return mCSREnvironmentTools; }
	public void setCSREnvironmentTools(CSREnvironmentTools pCSREnvironmentTools) { this.mCSREnvironmentTools = pCSREnvironmentTools; }

	/**
	 * save the order id to be viewed.
	 */
	protected String mViewOrderId;
	public String getViewOrderId() { return mViewOrderId; }
	public void setViewOrderId(String pViewOrderId) { this.mViewOrderId = pViewOrderId; }

	/**
	 * Order Manager
	 */
	protected OrderManager mOrderManager;
	public OrderManager getOrderManager() { return mOrderManager; }
	public void setOrderManager(OrderManager pOrderManager) { this.mOrderManager = pOrderManager; }
	
	/**
	 * Scheduled order tools
	 */
	protected CSRScheduledOrderTools mCSRScheduledOrderTools;
	public CSRScheduledOrderTools getCSRScheduledOrderTools() { return mCSRScheduledOrderTools; }
	public void setCSRScheduledOrderTools(CSRScheduledOrderTools pCSRScheduledOrderTools) { this.mCSRScheduledOrderTools = pCSRScheduledOrderTools; }
	
	/**
	 * OriginatingPage bean
	 */
	OriginatingPage mOriginatingPage;
	public void setOriginatingPage (OriginatingPage pOriginatingPage) { this.mOriginatingPage=pOriginatingPage;}
	public OriginatingPage getOriginatingPage() { return this.mOriginatingPage; }
	
	/**
	 * URL for errors
	 */
	String mErrorURL;
	public void setErrorURL(String pErrorURL) { this.mErrorURL = pErrorURL; }
	public String getErrorURL() { return this.mErrorURL; }

	/**
	 * URL for success
	 */
	String mSuccessURL;
	public void setSuccessURL(String pSuccessURL) { this.mSuccessURL = pSuccessURL; }
	public String getSuccessURL() { return this.mSuccessURL; }

	/**
	 * URL for success if user is viewing a scheduled order
	 */
	String mSuccessScheduledURL;
	public String getSuccessScheduledURL() { return this.mSuccessScheduledURL; }
	/**
	 * Used instead of SuccessURL when the found order is a template and scheduled orders are
	 * enabled.
	 */
	public void setSuccessScheduledURL(String pSuccessScheduledURL) { this.mSuccessScheduledURL = pSuccessScheduledURL; };


	//-------------------------------------
	/**
	 * The TransactionManager used to do the transactions
	 */
	protected TransactionManager mTransactionManager;

	/**
	 * Sets the transactionManager property
	 * @param pTransactionManager - the transactionManager property
	 */
	public void setTransactionManager(TransactionManager pTransactionManager) { this.mTransactionManager = pTransactionManager; }

	/**
	 * Returns the transactionManager property
	 * @return the transactionManager property
	 */
	public TransactionManager getTransactionManager() { return this.mTransactionManager; }
	
	//-------------------------------------
	
	//---------------------------------------------------------------------------------------------------------------
	//	Methods
	//---------------------------------------------------------------------------------------------------------------

	//-------------------------------------
	/**
	 * Heavy API Pre-Change View Order method to be used in Child Classes. This method should be overridden and used
	 * if you need to do work before your order is loaded in the Change View Order logic
	 * @param pRequest the server request object
	 * @param pResponse the server response object
	 * @exception ServletException
	 * @exception IOException
	 */
	protected void preChangeViewOrder(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) throws ServletException, IOException {}

	/**
	 * Creates a new transaction if necessary, calls preChange, loads up the order, then calls
	 * postChange and redirects to the success or error URL. 
	 */
	public boolean handleChangeViewOrder(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) throws ServletException, IOException {

		TransactionManager tm = getTransactionManager();
		// With no TransactionManager configured, no transaction is demarcated. REQUIRED joins a
		// transaction that is already running or starts a new one.
		TransactionDemarcation td = new TransactionDemarcation();
		try {
			if (tm != null) {
				td.begin(tm, TransactionDemarcation.REQUIRED);
			}

			// Do any pre-processing
			preChangeViewOrder(pRequest, pResponse);

			// With a null success URL this call only stops processing, redirecting to the error
			// URL, when form exceptions have been recorded. Otherwise it returns true and
			// processing continues.
			if (!checkFormRedirect(null, getErrorURL(), pRequest, pResponse)) return false;

			changeViewOrder(pRequest, pResponse);

			// changeViewOrder reports load failures as form exceptions, which this check turns
			// into the error redirect.
			if (!checkFormRedirect(null, getErrorURL(), pRequest, pResponse)) return false;

			// Do any post-processing
			postChangeViewOrder(pRequest, pResponse);

			// Here the redirect happens inside the try, before the transaction is ended in
			// finally.
			return checkFormRedirect(getSuccessURL(), getErrorURL(), pRequest, pResponse);

		} catch (TransactionDemarcationException e) {
			throw new ServletException (e);
		} finally {
			try {
				// Running in finally ends the transaction on every path, including the early
				// returns and thrown exceptions.
				if ((tm != null) && (td != null)) td.end();
			} catch (TransactionDemarcationException e) {
				if (isLoggingError()) {
					logError("Exception caught trying to end the transaction", e);
				}
			}
		}
	}

	//-------------------------------------
	/**
	 * Heavy API PostChange View Order method to be used in Child Classes. This method should be overridden and used
	 * if you need to do work after your order is loaded in the Change View Order logic
	 * @param pRequest the server request object
	 * @param pResponse the server response object
	 * @exception ServletException
	 * @exception IOException
	 */
	protected void postChangeViewOrder(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) throws ServletException, IOException {}

	/**
	 * (1) Creates a new transaction if necessary
	 * (2) calls preChangeViewOrder
	 * (3) calls changeViewOrder
	 * (4) checks form redirect
	 * (5) calls postChangeViewOrder
	 * (6) redirects to success or error URL
	 */
	public boolean handleFindOrderId(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) throws ServletException, IOException {
		String viewOrderId = getViewOrderId();

		// if user didn't type in anything
		if (StringUtils.isBlank(viewOrderId)) {
			// A blank id never reaches the environment. The user gets a warning and is sent to the
			// error URL without a transaction being started.
			getMessageTools().addMessage(getCSREnvironmentTools().getUserResource("findEmptyOrderId", null, getUserLocale()), "warning");
			return checkFormRedirect(null, getErrorURL(), pRequest, pResponse);
		}
		// user typed in a order id. Try loading it up
		else {

			TransactionManager tm = getTransactionManager();
			TransactionDemarcation td = new TransactionDemarcation();

			try {
				if (tm != null) {
					td.begin(tm, TransactionDemarcation.REQUIRED);
				}

				// Do any pre-processing
				preChangeViewOrder(pRequest, pResponse);

				if (!checkFormRedirect(null, getErrorURL(), pRequest, pResponse))
				{
					return false;
				}

				Order order = changeViewOrder(pRequest, pResponse);
				// A null order means loading failed. A different id means the environment still
				// holds some other order. Either way the requested id is reported as not found.
				if (order == null || !viewOrderId.equals(order.getId())) {
					getMessageTools().addMessage(getCSREnvironmentTools().getUserResource("orderIdNotFound", new String[] {viewOrderId}, getUserLocale()), "error");
					return checkFormRedirect(null, getErrorURL(), pRequest, pResponse);
				}

				if (!checkFormRedirect(null, getErrorURL(), pRequest, pResponse)) {
					return false;
				}

				// Do any post-processing
				postChangeViewOrder(pRequest, pResponse);

				// Marks order search as the originating page before the success redirect.
				getOriginatingPage().setPageName("orderSearch");
				
				// If scheduled orders are in use and the selected order is a template order,
				// redirect to the scheduled order success URL.
				OrderStates orderStates = StateDefinitions.ORDERSTATES;
				boolean isUsingScheduledOrders = getCSREnvironmentTools().getCSRAgentTools().getCSRConfigurator().isUsingScheduledOrders();
				// This overwrites the SuccessURL property on this handler instance, so the change
				// remains for later calls on the same instance.
				if (isUsingScheduledOrders && order.getState() == orderStates.getStateValue("template")) {
					setSuccessURL(getSuccessScheduledURL());
				} 

			} catch (TransactionDemarcationException e) {
				throw new ServletException (e);
			} finally {
				try {
					if ((tm != null) && (td != null)) td.end();
				} catch (TransactionDemarcationException e) {
					if (isLoggingError()) {
						logError("Exception caught trying to end the transaction", e);
					}
				}
			}

			// Unlike handleChangeViewOrder, this redirect happens only after the transaction has
			// been ended.
			return checkFormRedirect(getSuccessURL(), getErrorURL(), pRequest, pResponse);
		}
	}

	/**
	 * Gets the order id from the form bean and sets it in the environment tools
	 */
	protected Order changeViewOrder(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) throws ServletException, IOException {
		// Returns null without touching the environment when the id is blank or loading fails.
		String viewOrderId = getViewOrderId();
		Order viewOrder = null;

		try {
			if (!StringUtils.isBlank(viewOrderId)) {
				// The environment holds the view order. The order is read back from there rather
				// than loaded here.
				getCSREnvironmentTools().changeViewOrder(viewOrderId);

				// Now that I've set the view order into the environment, it's there
				viewOrder = getCSREnvironmentTools().getViewOrder();
			}
		} catch (EnvironmentException e) {
			if (isLoggingError()) {
				logError(e);
			}
			// Both failure types become the same form exception, so callers see the failure
			// through checkFormRedirect.
			addFormException(new DropletException(getCSREnvironmentTools().getUserResource("failedToLoadViewOrder", new String[] {viewOrderId}, getUserLocale()), e));
		} catch (SiteAccessException e) {
			if (isLoggingError()) {
				logError(e);
			}
			addFormException(new DropletException(getCSREnvironmentTools().getUserResource("failedToLoadViewOrder", new String[] {viewOrderId}, getUserLocale()), e));
		}

		return viewOrder;
	}

	/**
	 * Gets user locale from request; if there is no request or locale available,
	 * uses default locale.
	 * @return Locale for use within providing message for user.
	 */
	protected Locale getUserLocale () {
		// The locale comes from the thread's current request rather than a passed-in one, and
		// falls back to the JVM default locale.
		DynamoHttpServletRequest req = ServletUtil.getCurrentRequest();
		Locale loc = null;

		if (req != null && req.getRequestLocale() != null) {
			loc = req.getRequestLocale().getLocale();
		}
		
		if (loc == null) {
			loc = Locale.getDefault();
		}
		
		return loc;
	}
}
