package atg.commerce.csr.order;

import atg.commerce.csr.util.CSRAgentTools;
import atg.commerce.order.Order;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * This servlet culls an order from the request.  It then determines if the
 * order can be modified.  The results of this are returned using either the TRUE oparam or the
 * FALSE oparam. 
 * 
 * @see atg.commerce.csr.util.CSRAgentTools 
 * 
 * @version $Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/OrderIsModifiable.java#3 $$Change: 1174351 $
 * 
 */
public class OrderIsModifiable extends OrderComponentIsModifiable {
	
	/** class version string */
	public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/OrderIsModifiable.java#3 $$Change: 1174351 $";
	
	protected CSRAgentTools mCSRAgentTools;

	/**
	 * Sets the CSRAgentTools object to use.
	 * 
	 * @param pCSRAgentTools The CSRAgentTools to use.
	 * 
	 */
	public void setCSRAgentTools(CSRAgentTools pCSRAgentTools) {
		mCSRAgentTools = pCSRAgentTools;
	}

	/**
	 * Gets the CSRAgentTools referenced by the OrderIsModifiable servlet.
	 * 
	 * @returns The CSRAgentTools that is being used.
	 * 
	 */
	public CSRAgentTools getCSRAgentTools() {
		return mCSRAgentTools;
	}

	/**
	 * The decision is delegated wholly to CSRAgentTools.isOrderModifiable; the inherited state
	 * lists and the id and type parameters are not consulted.
	 */
	@Override
	public void service(DynamoHttpServletRequest pRequest,
			DynamoHttpServletResponse pResponse) throws ServletException,
			IOException {
		Object orderObj = pRequest.getObjectParameter(ORDER);
		Order order = null;
		
		if (orderObj != null) {
			try {
				order = (Order) orderObj;
			} catch (ClassCastException cce) {
				pRequest.serviceLocalParameter(ERROR, pRequest, pResponse);
				String msg = atg.commerce.order.OrderUserMessage.format(
						MSG_NO_ORDER, getUserLocale(pRequest, pResponse));
				throw new ServletException(msg);
			}
		}
		else {
			order = getOrder();
		}
		
		if (order == null) {
			pRequest.serviceLocalParameter(ERROR, pRequest, pResponse);
			String msg = atg.commerce.order.OrderUserMessage.format(
					MSG_NO_ORDER, getUserLocale(pRequest, pResponse));
			throw new ServletException(msg);
		}
		
		// Requires the CSRAgentTools property to be set; a null value fails here with a
		// NullPointerException once the order has been resolved.
		if (!getCSRAgentTools().isOrderModifiable(order)){
	        if (isLoggingDebug()) {
	        	logDebug("paymentGroup is not modifiable, so order is not modifiable");
	        }
			pRequest.serviceLocalParameter(FALSE, pRequest, pResponse);
			return;
		} else {
			pRequest.serviceLocalParameter(TRUE, pRequest, pResponse);
		}

	}

}
