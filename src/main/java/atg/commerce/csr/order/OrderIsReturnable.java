package atg.commerce.csr.order;

import atg.commerce.CommerceException;
import atg.commerce.csr.returns.ReturnManager;
import atg.commerce.csr.util.CSRAgentTools;
import atg.commerce.order.InvalidParameterException;
import atg.commerce.order.Order;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * <p>
 * This is a Dynamo servlet which is used to determine, within a Dynamo page of the CSR Application,
 * whether a returns command link should be allowed to appear to the user or not.
 * </p>
 * <p>
 * The link in the jsp page is conditionalized using the following line, which invokes this servlet:
 * </p>
 * &lt;droplet bean="/atg/commerce/csr/order/OrderIsReturnable"&gt;
 * &lt;param name="order" param="order"/&gt;
 * &lt;param name="locale" param="order.firstDisplayProfile.locale"/&gt;
 * &lt;oparam name="true"&gt;
 * &lt;right_width column="1"&gt;
 * ... command link
 * &lt;/right_width&gt;
 * &lt;/oparam&gt;
 * &lt;/droplet&gt;
 * <p>
 * Within this tag, the parameters "true" and "false" are used. If the order is
 * returnable, the "true" branch of the droplet is chosen and the command
 * link appears. Otherwise the "false" branch is chosen 
 * to display a message which indicates that the order is not returnable. 
 * </p>
 * <p>
 * Details about each of the parameters used by this servlet can be found below.
 * </p>
 * <ul>
 * <li>order
 * <ul>
 * <li>parameter descriptor: atg.commerce.order.Order
 * <li>description: The parent order from which the order ID is taken.
 * </ul>
 * <li>locale
 * <ul>
 * <li>parameter descriptor: java.util.Locale
 * <li>description: To facilitate internationalization of error messages, the Locale
 * of the user interface may be passed in so that the correct resource can be chosen. This
 * value will be passed on to any internal calls or methods that allow errors to be
 * reported.
 * </ul>
 * </ul>
 */
public class OrderIsReturnable extends OrderComponentIsModifiable
{
	//----------------------------------------
	/**
	 * Class version string.
	 */
	public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/OrderIsReturnable.java#3 $$Change: 1174351 $";
	
	//----------------------------------------
	/**
	 * An instance of CSRAgentTools.
	 */
	protected CSRAgentTools mCSRAgentTools;
	
	/**
	 * Set the agent tools.
	 * @param pCSRAgentTools an instance of CSRAgentTools.
	 */
	public void setCSRAgentTools(CSRAgentTools pCSRAgentTools)
	{
		mCSRAgentTools = pCSRAgentTools;
	}
	
	/**
	 * Get the agent tools.
	 * @return an instance of CSRAgentTools.
	 */
	public CSRAgentTools getCSRAgentTools()
	{
		return mCSRAgentTools;
	}
	
	//----------------------------------------
	/**
	 * An instance of ReturnManager.
	 */
	ReturnManager mReturnManager;
	
	/**
	 * Set the return manager.
	 * @param pReturnManager an instance of ReturnManager.
	 */
	public void setReturnManager(ReturnManager pReturnManager)
	{
		mReturnManager = pReturnManager;
	}
	
	/**
	 * Get the return manager.
	 * @return an instance of ReturnManager.
	 */
	public ReturnManager getReturnManager()
	{
		return mReturnManager;
	}
	
	//----------------------------------------
	/**
	 * An array of state names of ShippingGroup considered shipped.
	 */
	String[] mShippingGroupShippedStates;
	
	/**
	 * Set shipping group shipped states. 
	 * @param pShippingGroupShippedStates an array of state names of ShippingGroup considered shipped.
	 */
	public void setShippingGroupShippedStates(String[] pShippingGroupShippedStates)
	{
		mShippingGroupShippedStates = pShippingGroupShippedStates;
	}
	
	
	/**
	 *  Get shipping group shipped states.
	 *  @return an array of state names of ShippingGroup considered shipped.
	 */  
	public String[] getShippingGroupShippedStates()
	{
		return mShippingGroupShippedStates;
	}
	
	/* (non-Javadoc)
	 * @see javax.servlet.Servlet#service(javax.servlet.ServletRequest, javax.servlet.ServletResponse)
	 */
	@Override
	public void service(DynamoHttpServletRequest pRequest,DynamoHttpServletResponse pResponse)
	throws ServletException, IOException
	{
		// These constants are inherited from OrderComponentIsModifiable; qualifying them with
		// OrderIsModifiable yields the same ParameterName values.
		Object orderObj = pRequest.getObjectParameter(OrderIsModifiable.ORDER);
		Order order = null;
		if (orderObj != null){
			try {
				order = (Order)orderObj;
			} catch (ClassCastException cce){
				pRequest.serviceLocalParameter(OrderIsModifiable.ERROR, pRequest, pResponse);
				String msg = 
					atg.commerce.order.OrderUserMessage.format(MSG_NO_ORDER, this.getUserLocale(pRequest, pResponse));
				throw new ServletException(msg);
			}
		}
		else {
			order = getOrder();
		}
		
		if (order == null) {
			pRequest.serviceLocalParameter(OrderIsModifiable.ERROR, pRequest, pResponse);
			String msg = 
				atg.commerce.order.OrderUserMessage.format(MSG_NO_ORDER, this.getUserLocale(pRequest, pResponse));
			throw new ServletException(msg);
		}
		
		try {
			// On success exactly one of true or false is rendered.
			if (orderIsReturnable(order)) {
				pRequest.serviceLocalParameter(OrderIsModifiable.TRUE, pRequest, pResponse);
			} else {
				pRequest.serviceLocalParameter(OrderIsModifiable.FALSE, pRequest, pResponse);
			}
			return;

		} catch (CommerceException e) {
			// Unlike the sibling servlets, a CommerceException here renders error before
			// rethrowing, so the page can still show error content.
			pRequest.serviceLocalParameter(OrderIsModifiable.ERROR, pRequest, pResponse);
			throw new ServletException(e); 
		}
	} 
	
	/**
	 * Determines whether an order is returnable.
	 * @param pOrder a current order
	 * @return false if the agent tools do not support updating the order, otherwise
	 *    whether the return tools consider the order returnable.
	 * @throws CommerceException
	 * @throws InvalidParameterException
	 */
	public boolean orderIsReturnable(Order pOrder)
	throws CommerceException,InvalidParameterException
	{
		// Both the CSRAgentTools and ReturnManager properties must be set; a null one fails with a
		// NullPointerException.
		CSRAgentTools csrAgentTools = getCSRAgentTools();
		
		// The update-support check comes first; when it fails the return tools are never called
		// and the order is not returnable.
		if (! csrAgentTools.isOrderSupportedforUpdate(pOrder)) {
	        return false;
		}
		
		// check if order is returnable on back-end side 
		return getReturnManager().getReturnTools().isReturnable(pOrder);
	}
}
