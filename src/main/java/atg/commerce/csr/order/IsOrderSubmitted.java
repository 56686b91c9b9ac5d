package atg.commerce.csr.order;

import atg.commerce.csr.util.CSRAgentTools;
import atg.commerce.order.Order;
import atg.commerce.order.OrderUserMessage;
import atg.repository.RepositoryItem;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * A test droplet to find out whether the order is in submitted state. 
 * This test droplet takes either order or order item repository item as a parameter, 
 * whichever is available, and finds out whether the order state is SUBMITTED or not. 
 * If the order state is SUBMITTED, true oparam is rendered. Otherwise, false oparam is rendered.<br> <br>
 * 
 * The input parameters to this droplet are:<br> <br>
 * 
 * <ul>
 *    <li>order(Order): The commerce order if available in request midway during order purchasing flow.</li>
 *    <li>orderItem(RepositoryItem): The repository ordeItem if order input param is not available.</li>
 *    <li>orderId(String): This optional input param used only in csr order modification flow.</li>
 * </ul>
 *   	
 * Returns true oparam if the order state is SUBMITTED, otherwise false oparam.<br> <br>
 * 
 * Throws ServletException if none of the inputs(order or orderItem or orderId) are available.<br> 
 * 
 * The preference has been given to order object if all three (order, orderItem, OrderId) inputs are available.
 *
 * @see CSRAgentTools#isOrderSubmitted(Order)
 */
public class IsOrderSubmitted extends OrderComponentIsModifiable {
	
	// Class version string
	public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/IsOrderSubmitted.java#3 $$Change: 1174351 $";
	
	//Properties
	
	/**
	 * @see getAgentTools()
	 **/
	protected CSRAgentTools mAgentTools;

	/**
	 * @return the agentTools
	 */
	public CSRAgentTools getAgentTools() {
		return mAgentTools;
	}

	/**
	 * @param pAgentTools agent tools
	 */
	public void setAgentTools(CSRAgentTools pAgentTools) {
		mAgentTools = pAgentTools;
	}
	
	//---------------Methods---------
	
	/**
	 * This method first extracts order or order item, if available, from the 
	 * given request and proceeds to find out the order item state.
	 * If the order state is SUBMITTED, true oparam is rendered, otherwise false oparam is rendered.
	 * 
	 * @param pRequest -  DynamoHttpServletRequest object.
	 * @param pResponse - DynamoHttpServletResponse object.
	 * 
	 * @exception ServletException - if an error occurs while processing the request
	 * @exception IOException - if an error occurs while reading the parameters
	 * 
	 * @see CSRAgentTools#isOrderSubmitted(Order)
	 * @see CSRAgentTools#isOrderSubmitted(RepositoryItem)
	 */
	@Override
	public void service(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
			throws ServletException, IOException {
		
		// Order takes precedence over orderItem; the superclass getOrder() is consulted only when
		// both are absent, and an orderItem sent alongside an order is never checked.
		Object orderObj = pRequest.getObjectParameter(ORDER);
		Object orderItemObj = pRequest.getObjectParameter(ORDER_ITEM);
		Order order = null;
		RepositoryItem orderItem = null;
		
		if(null != orderObj) {
			// On a wrong type the error oparam is serviced first and the ServletException is
			// thrown afterwards, so the caller gets both the rendered error and the exception.
			try {
				order = (Order)orderObj;
			} catch(ClassCastException cce) {
				pRequest.serviceLocalParameter(ERROR, pRequest, pResponse);
				String msg = OrderUserMessage.format("noOrderToModify", getUserLocale(pRequest, pResponse));
				throw new ServletException(msg);
			}
		} else if (null != orderItemObj) {
			try {
				orderItem = (RepositoryItem)orderItemObj;
			} catch(ClassCastException cce) {
				pRequest.serviceLocalParameter(ERROR, pRequest, pResponse);
				String msg = OrderUserMessage.format("noOrderToModify", getUserLocale(pRequest, pResponse));
				throw new ServletException(msg);
			}
		} else { 
			// Fallback when the request carries neither the order nor the orderItem parameter.
			order = getOrder();
		}

		// Covers the case where the fallback getOrder() also returned null.
		if(null == order && null == orderItem) {
			pRequest.serviceLocalParameter(ERROR, pRequest, pResponse);
			String msg = OrderUserMessage.format("noOrderToModify", getUserLocale(pRequest, pResponse));
			throw new ServletException(msg);
		} else if (null != order) {
			if (isLoggingDebug()) {
				logDebug("Checking the order state");
			}
			
			// The Order and RepositoryItem overloads of isOrderSubmitted serve the two sources;
			// keep both branches in step when changing the rule.
			if(! getAgentTools().isOrderSubmitted(order)) {
				pRequest.serviceLocalParameter(FALSE, pRequest, pResponse);
				return;
			}
			
			pRequest.serviceLocalParameter(TRUE, pRequest, pResponse);
		} else if (null != orderItem) {
			if (isLoggingDebug()) {
				logDebug("Checking the order state");
			}
			if(! getAgentTools().isOrderSubmitted(orderItem)) {
				pRequest.serviceLocalParameter(FALSE, pRequest, pResponse);
				return;
			}
			pRequest.serviceLocalParameter(TRUE, pRequest, pResponse);
		}
	}

}
