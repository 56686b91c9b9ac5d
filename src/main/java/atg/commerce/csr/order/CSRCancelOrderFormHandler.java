package atg.commerce.csr.order;

import atg.commerce.csr.environment.CSREnvironmentTools;
import atg.commerce.csr.events.CSRAgentMessagingTools;
import atg.commerce.csr.returns.ProcessName;
import atg.commerce.csr.returns.ReturnException;
import atg.commerce.csr.returns.ReturnManager;
import atg.commerce.csr.returns.ReturnRequest;
import atg.commerce.csr.util.CSRAgentTools;
import atg.commerce.order.Order;
import atg.commerce.order.purchase.CancelOrderFormHandler;
import atg.commerce.util.RepeatingRequestMonitor;
import atg.core.util.StringUtils;
import atg.droplet.DropletException;
import atg.service.dynamo.LangLicense;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.ServletUtil;
import atg.svc.agent.environment.EnvironmentException;
import atg.svc.agent.environment.EnvironmentTools;

import java.io.IOException;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.transaction.Transaction;

/**
 * Form handler that publishes a cancel event after each order cancel and starts a new order once
 * the cancel succeeds. It also cancels exchange orders, either together with their return or
 * alone.
 */
public class CSRCancelOrderFormHandler extends CancelOrderFormHandler
{
  public static final String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/CSRCancelOrderFormHandler.java#3 $$Change: 1174351 $";
  
  public static final String MY_RESOURCE_NAME = "atg.commerce.csr.order.Resources";
  
	/**
	 * Loaded once per class, using the licensed default locale rather than the request's locale.
	 */
	private static ResourceBundle sResourceBundle = ResourceBundle.getBundle(MY_RESOURCE_NAME, LangLicense.getLicensedDefault());
	
	/**
	 * Compared case-insensitively with desiredExchangeOrderCancelOperation. This value clears the
	 * return request and shows the original order.
	 */
	public static final String CANCEL_EXCHG_RETURN = "cancelExchangeReturn";
	/**
	 * Compared case-insensitively with desiredExchangeOrderCancelOperation. This value rolls back
	 * the exchange items but keeps the return request, then goes to the refund methods page.
	 */
	public static final String CANCEL_EXCHG_ONLY = "cancelExchangeOnly";

	//-------------------------------------
	// Error Messages
	//-------------------------------------
	public static final String MSG_NO_DESIRED_CANCEL_ACTION = "noDesiredCancelOption";
	/**
	 * Resource key reported when creating the new order after a cancel fails.
	 */
	public static final String MSG_ERROR_WHILE_CREATING_NEW_ORDER = "errorWhileCreatingNewOrder";
	/**
	 * Resource key reported when rolling back the exchange items raises a ReturnException.
	 */
	public static final String MSG_ERROR_WHILE_ROLLINGBACK_EXCHG_ORDER = "errorWhileRollingBackExchgOrder";
	
  //---------------------------------------------------------------------
  // property: DesiredExchangeOrderCancelOperation
	// Depending upon the value of the property, a different path is 
	// taken while cancelling an exchange order
	//---------------------------------------------------------------------
	String mDesiredExchangeOrderCancelOperation;
	
	//---------------------------------------------------------------------
  // property: CancelExchangeOrderErrorURL
  // The URL to take the user to upon error during exchange order cancellation

  String mCancelExchangeOrderErrorURL;
	
  //---------------------------------------------------------------------
  // property: CancelExchangeOrderSuccessURL
  // The URL to take the user to upon successfull exchange/return order 
  // cancellation
  
  String mCancelExchangeOrderSuccessURL;
	
  //---------------------------------------------------------------------
  // property: RefundMethodsPageURL
  // The URL to take the user to the issue refunds page

  String mRefundMethodsPageURL;
	
  //---------------------------------------------------------------------
  // property: ReturnManager
  // Holds a reference to the ReturnManager
	
	ReturnManager mReturnManager;
	
	//---------------------------------------------------------------------
	// property: NewOrderProgressBarPath
	//---------------------------------------------------------------------
	String mNewOrderProgressBarPath;
	
	//---------------------------------------------------------------------
  // property: ReturnItemsProgressBarPath
  //---------------------------------------------------------------------
	String mReturnItemsProgressBarPath;
	
	//---------------------------------------------------------------------
	// property: ViewExistingOrderPageURL
	//---------------------------------------------------------------------
	String mViewExistingOrderPageURL;
		
  //---------------------------------------------------------------------
	// property: AgentMessagingTools
	//---------------------------------------------------------------------
	CSRAgentMessagingTools mAgentMessagingTools;
	
	//---------------------------------------------------------------------
	// property: CSRAgentTools
	//---------------------------------------------------------------------
	protected CSRAgentTools mCSRAgentTools;
	
	//-----------------------------------------------------------------------------------------------------------------
	//-----------------------------------------------------------------------------------------------------------------
  // Cancelling the order
	//-----------------------------------------------------------------------------------------------------------------
  //-----------------------------------------------------------------------------------------------------------------
	
	//-----------------------------------
  // Getters/Setters
  //-----------------------------------

	/**
	 * @return the viewExistingOrderPageURL
	 */
	public String getViewExistingOrderPageURL() {
		return mViewExistingOrderPageURL;
	}

	/**
	 * @param pViewExistingOrderPageURL: the viewExistingOrderPageURL to set
	 */
	public void setViewExistingOrderPageURL(String pViewExistingOrderPageURL) {
		mViewExistingOrderPageURL = pViewExistingOrderPageURL;
	}
	
	/**
	 * @return the ReturnManager:
	 */
	public ReturnManager getReturnManager() {
	  return mReturnManager;
	}
	
  /**
   * @param pReturnManager: the ReturnManager
   */
	public void setReturnManager(ReturnManager pReturnManager) {
		mReturnManager = pReturnManager;
	}

	/**
   * @return the ReturnItemsProgressBarPath
   */
	public String getReturnItemsProgressBarPath() {
		return mReturnItemsProgressBarPath;
	}

  /**
   * @param pReturnItemsProgressBarPath: the ReturnItemsProgressBarPath to set
   */
	public void setReturnItemsProgressBarPath(String pReturnItemsProgressBarPath) {
		mReturnItemsProgressBarPath = pReturnItemsProgressBarPath;
	}
	
	/**
   * @return the NewOrderProgressBarPath
   */
  public String getNewOrderProgressBarPath() {
    return mNewOrderProgressBarPath;
  }

  /**
   * @param pNewOrderProgressBarPath: the NewOrderProgressBarPath to set
   */
  public void setNewOrderProgressBarPath(String pNewOrderProgressBarPath) {
    mNewOrderProgressBarPath = pNewOrderProgressBarPath;
  }
  
	/**
   * @return the RefundMethodsPageURL
   */
	public String getRefundMethodsPageURL() {
		return mRefundMethodsPageURL;
	}

  /**
   * @param pRefundMethodsPageURL: the RefundMethodsPageURL to set
   */
	public void setRefundMethodsPageURL(String pRefundMethodsPageURL) {
		mRefundMethodsPageURL = pRefundMethodsPageURL;
	}
		
	/**
   * @return the CancelExchangeOrderErrorURL
   */
  public String getCancelExchangeOrderErrorURL() {
    return mCancelExchangeOrderErrorURL;
  }

  /**
   * @param pCancelExchangeOrderErrorURL: the CancelExchangeOrderErrorURL to set
   */
  public void setCancelExchangeOrderErrorURL(String pCancelExchangeOrderErrorURL) {
    mCancelExchangeOrderErrorURL = pCancelExchangeOrderErrorURL;
  }
	
  /**
   * @return the cancelExchangeOrderSuccessURL
   */
  public String getCancelExchangeOrderSuccessURL() {
    return mCancelExchangeOrderSuccessURL;
  }

  /**
   * @param pCancelExchangeOrderSuccessURL: the cancelExchangeOrderSuccessURL to set
   */
  public void setCancelExchangeOrderSuccessURL(String pCancelExchangeOrderSuccessURL) {
    mCancelExchangeOrderSuccessURL = pCancelExchangeOrderSuccessURL;
  }
  
  /**
   * @return the desiredExchangeOrderCancelOperation
   */
  public String getDesiredExchangeOrderCancelOperation() {
    return mDesiredExchangeOrderCancelOperation;
  }

  /**
   * @param pDesiredExchangeOrderCancelOperation: the desiredExchangeOrderCancelOperation to set
   */
  public void setDesiredExchangeOrderCancelOperation(String pDesiredExchangeOrderCancelOperation) {
    mDesiredExchangeOrderCancelOperation = pDesiredExchangeOrderCancelOperation;
  }
		
	/**
	 * @param pAgentMessagingTools: the AgentMessagingTools to set
	 */
	public void setAgentMessagingTools(CSRAgentMessagingTools pAgentMessagingTools) {
		mAgentMessagingTools = pAgentMessagingTools;
	}

	/**
	 * @return the AgentMessagingTools
	 */
	public CSRAgentMessagingTools getAgentMessagingTools() {
		return mAgentMessagingTools;
	}
	
	/**
	 * @param pCSRAgentTools: the CSRAgentTools to set
	 */
	public void setCSRAgentTools(CSRAgentTools pCSRAgentTools) {
		mCSRAgentTools = pCSRAgentTools;
	}

	/**
	 * @return the CSRAgentTools
	 */
	public CSRAgentTools getCSRAgentTools() {
		return mCSRAgentTools;
	}
	
	//-----------------------------------
	// Business methods
	//-----------------------------------
	
	//---------------------------------------------------------------------
	// method: cancelOrder
	//---------------------------------------------------------------------

	/**
	 * Wrapper method to invoke the CancelOrderFormHandler.cancelOrder, 
	 * whereby after the cancel has been processed a cancel order event
	 * is sent to the agent messaging tools. Note that 
	 * cancelOrder is called from the CancelOrderFormHandler.
	 */
	@Override
	public void cancelOrder(Order pOrder, DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) 
		throws ServletException, IOException
	{
	  // Extract the original order amount before the order is cancelled
	  double priceInfoAmount = (pOrder.getPriceInfo() == null)?  0.0 : pOrder.getPriceInfo().getAmount();
	  
	  // Invoke the handler to do the actual order cancellation
	  super.cancelOrder(pOrder, pRequest, pResponse);
	  
	  // Publish the cancel order event
	  getAgentMessagingTools().sendCancelOrderEvent(
	      getProfile().getRepositoryId(),
	      pOrder.getId(),
	      priceInfoAmount,
	      EnvironmentTools.getInstance().getActiveTicketId());
	}
	
	//---------------------------------------------------------------------
  // method: postCancelOrder
  //---------------------------------------------------------------------

  public void postCancelOrder(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException
  {
    // Invoke custom method to create a new order 
    if (!getFormError())
    {    
      // If we are here, all is ok with order cancellation. Create a new order
      createNewOrder();
    }
  }
	
	//---------------------------------------------------------------------
	// method: preCancelExchangeOrder
	//---------------------------------------------------------------------
	public void preCancelExchangeOrder(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) 
		throws ServletException, IOException
	{}
	
	//---------------------------------------------------------------------
	// method: postCancelExchangeOrder
	//---------------------------------------------------------------------
	public void postCancelExchangeOrder
	(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) 
	  throws ServletException, IOException
  {}
		
	//---------------------------------------------------------------------
	// method: handleCancelExchangeOrder
	//---------------------------------------------------------------------
	
	/**
	 * Handles the cancel of an exchange order
	 * 
	 * @param pRequest
	 * @param pResponse
	 * @return boolean
	 */
	public boolean handleCancelExchangeOrder(
	    DynamoHttpServletRequest pRequest, 
	    DynamoHttpServletResponse pResponse)
	  throws ServletException, IOException {
	  
	  RepeatingRequestMonitor rrm = getRepeatingRequestMonitor();
		final String myHandleMethod = "CSRCancelOrderFormHandler.handleCancelExchangeOrder";
		
    // Without a configured monitor, repeated submissions are not filtered.
    if (rrm != null) 
		{
			// When another submission of this handler is still being processed, return false at
			// once without a redirect or a form error, so a double submit cannot cancel the
			// exchange twice.
			if (!rrm.isUniqueRequestEntry(myHandleMethod)) 
			{
	      return false;
	    }
		}
		
		Transaction tr = null;
		
		try {
		  // tr stays null if ensureTransaction throws, so the finally block skips the commit.
		  tr = ensureTransaction();

		  // Make sure user has selected a proper cancel order path
		  if (StringUtils.isEmpty(getDesiredExchangeOrderCancelOperation())) 
		  {
        // The error is only recorded here. The checkFormRedirect call that follows turns it into a
        // redirect to the error URL.
        addFormException(new DropletException(formatUserMessage(MSG_NO_DESIRED_CANCEL_ACTION, pRequest, pResponse),
            null, MSG_NO_DESIRED_CANCEL_ACTION));
		  }

      // Check for exceptions encountered so far	    
	    if (!checkFormRedirect(null, getCancelExchangeOrderErrorURL(), pRequest, pResponse)) 
	    {
  	    // A false result means form errors were found and the response went to the error URL. With
  	    // a null success URL, no redirect happens when there are no errors.
  	    return false;
	    }
	    
	    // Call the pre method
	    preCancelExchangeOrder(pRequest, pResponse);

	    // Check for exceptions encountered so far
	    if (!checkFormRedirect(null, getCancelExchangeOrderErrorURL(), pRequest, pResponse)) 
	    {
	      return false;
	    }
	    
	    // Invoke custom cancel exchange order
	    String successURL = cancelExchangeOrder(pRequest, pResponse);
	    
	    // Make sure a success URL exists
	    if (StringUtils.isEmpty(successURL)) {
	      // cancelExchangeOrder returns null when the operation matches neither constant or when a
	      // ReturnException was reported. In that case the configured success URL is used, unless
	      // the form error it raised redirects first.
	      successURL = getCancelExchangeOrderSuccessURL();
	    }

	    // Check for exceptions encountered so far
      if (!checkFormRedirect(null, getCancelExchangeOrderErrorURL(), pRequest, pResponse)) 
      {
        return false;
      }
      
      // Call the post method
      postCancelExchangeOrder(pRequest, pResponse);
	    
      // Done		  
      return checkFormRedirect(successURL, getCancelExchangeOrderErrorURL(), pRequest, pResponse);
		}
		finally 
		{
			if (tr != null) {
			  // This finally block runs on every exit, including the early error returns above. It
			  // commits only when ensureTransaction handed back a transaction.
			  commitTransaction(tr);
			}
			
			if(rrm != null) {
			  // Always release the entry, on success or error, or every later submission to this
			  // handler would be rejected as a repeat.
			  rrm.removeRequestEntry(myHandleMethod);
			}
		}
	}
	
	//---------------------------------------------------------------------
	// method: cancelExchangeOrder
	//---------------------------------------------------------------------
	
	/**
	 * Depending on the desired action, exchange order cancellation is done differently.
	 * Two possibilities:
	 * 1. If the desired action is to cancel the exchange and the return, clear the
	 *    return request, load the original order and return the view existing order page
	 * 2. If the desired action is to cancel the exchange only, roll back all the items
	 *    applied to the return request, load the original order and return the
	 *    refund methods page
	 * @param pRequest - the DynamoHttpServletRequest object
	 * @param pResponse - the DynamoHttpServletResponse object
	 * @return String (the success URL)
	 * @throws ServletException
	 * @throws IOException
	 */
	public String cancelExchangeOrder(
	    DynamoHttpServletRequest pRequest, 
	    DynamoHttpServletResponse pResponse)
	  throws ServletException, IOException 
	{
	  // Stays null when the operation is neither constant or when a ReturnException occurs. The
	  // caller then falls back to the configured success URL.
	  String successURL = null;
	  
	  // Get a reference to the return request
	  ReturnRequest returnRequest = ((CSROrderHolder) getShoppingCart()).getReturnRequest();
	  
	  // returnRequest was read from the cart before the first branch clears it, so both branches
	  // still see the original request. The equalsIgnoreCase calls need a non-null operation.
	  // handleCancelExchangeOrder checks for empty first; direct callers must set it themselves.
	  try 
	  {
  	  // Depending upon the cancel exchange operation selected, carry out
  	  // the corresponding action
	    if (getDesiredExchangeOrderCancelOperation().equalsIgnoreCase(CANCEL_EXCHG_RETURN))
	    {
	      // Clear the return request registered in session
	      ((CSROrderHolder) getShoppingCart()).setReturnRequest(null);

        // Only restore the original order when a return request exists
	      if (returnRequest != null)
	      {
	        // Load original order into agent UI
	        loadOriginalOrder(returnRequest);

	        // Set the view order in environment
	        try {
	            // A failure to set the view order is only logged. The original order is already
	            // loaded, so the view-order page URL is still returned.
	            getCSRAgentTools().getCSREnvironmentTools().setViewOrder(returnRequest.getOrder());
	        }
	        catch (EnvironmentException e) {
	          if (isLoggingError()) 
	            logError(e);
	        }
	      }
	      
	      // Set the success URL
	      successURL = getViewExistingOrderPageURL();
	    }
	    else if (getDesiredExchangeOrderCancelOperation().equalsIgnoreCase(CANCEL_EXCHG_ONLY))
	    {
	      // Roll back all items, return total etc
        Map params = getReturnManager().getReturnTools().addDisableReturnTotalValidationParameter(null);
	      // Re-applies the selected items under the Return process with return-total validation
	      // turned off, which rolls back the exchange items. A ReturnException skips loading the
	      // order and leaves the success URL null.
	      getReturnManager().applySelectedItems(returnRequest, ProcessName.Return, params);
	      
        // Load original order into agent UI
	      loadOriginalOrder(returnRequest);

        // Set the success URL
	      successURL = getRefundMethodsPageURL();
	    }
	  }
	  catch (ReturnException re)
	  {
	    // Log error
	    processException(re, MSG_ERROR_WHILE_ROLLINGBACK_EXCHG_ORDER, pRequest, pResponse);
	  }
	  
	  // Callers must treat null as "no specific page" rather than as an error, because errors are
	  // reported as form exceptions.
	  return successURL;
	}
	
	//---------------------------------------------------------------------
  // method: loadOriginalOrder
  //---------------------------------------------------------------------
	
	/**
	 * Common code that deals with loading an order into the agent UI
	 * 
	 * @param pReturnRequest - the ReturnRequest object
	 * @throws ReturnException
	 */
	protected void loadOriginalOrder(ReturnRequest pReturnRequest) throws ReturnException
	{
    // Initialize the order
	  Order originalOrder = pReturnRequest.getOrder();
	  
	  try
	  {
  	  // Load order into agent UI
      CSREnvironmentTools et = getCSRAgentTools().getCSREnvironmentTools();    
      // Makes the original order the current order in the CSR application, so the agent UI returns
      // to it once the exchange is abandoned.
      et.changeOrder(et.getCSRApplicationName(), originalOrder, null);
	  }
	  catch (EnvironmentException ee)
	  {
	   // Wrapped so that callers deal with a single checked type. cancelExchangeOrder reports it
	   // as a form error through processException.
	   throw new ReturnException(ee); 
	  }
	}
	
	//---------------------------------------------------------------------
  // method: createNewOrder
  //---------------------------------------------------------------------
	
	/**
	 * Executes newOrder in environment. It invokes the 
	 * CSREnvironmentTools.createNewOrder method. After
	 * executing the createOrder call, this method returns
	 */
	public void createNewOrder() 
	{
	  // The outer catch logs anything else thrown, so createNewOrder never throws. postCancelOrder
	  // can call it after a successful cancel without risking the handler's result.
	  try 
	  {
	    CSREnvironmentTools tools = null;
	    try 
	    {
	      tools = getCSRAgentTools().getCSREnvironmentTools();
	      // The new order is created in the CSR application's environment. It replaces the
	      // cancelled order as the agent's working order.
	      tools.createNewOrder(tools.getCSRApplicationName()); 
	    } 
	    catch (EnvironmentException ee) 
	    {
        // Log any errors
	      processException(ee, MSG_ERROR_WHILE_CREATING_NEW_ORDER, 
	          ServletUtil.getCurrentRequest(), ServletUtil.getCurrentRequest().getResponse());
	    }
	  }
	  catch (Exception e) 
	  {
	    // Log exception
	    if (isLoggingError())
	      logError(e);
	  }
	}
}
