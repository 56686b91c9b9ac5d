package atg.commerce.csr.order;

import atg.commerce.CommerceException;
import atg.commerce.order.CommerceItem;
import atg.commerce.order.Order;
import atg.commerce.order.PaymentGroup;
import atg.commerce.order.ShippingGroup;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;

/**
 * This servlet culls an order from the request.  It then does the same test as OrderComponentIsModifiable,
 * except on the order, its payment groups, shipping groups and commerce
 * items which in this case defines cancelable. If the order can be canceled, the 
 * service that invokes this servlet, will set TRUE for success param
 * Otherwise, set FALSE for fail param
 *
 * @version $Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/OrderIsCancelable.java#3 $$Change: 1174351 $
 * 
 */
public class OrderIsCancelable extends OrderComponentIsModifiable {
	
	/** Class version string */
	public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/OrderIsCancelable.java#3 $$Change: 1174351 $";
	
	
	/**
	 * Cancelable only when the order, then every commerce item, then every payment group, then
	 * every shipping group passes the inherited checks; the first failure renders false and
	 * returns. The id and type parameters are not read.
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
				// Message formatted with OrderUserMessage in the user's locale rather than taken
				// from the class bundle.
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
		
        boolean isCancelable = true;


		try {
            if (!orderIsModifiable(order)) {
               pRequest.serviceLocalParameter(FALSE, pRequest, pResponse);
               return; 
            }
            
			// Empty lists skip their loop, so an order with no items or groups is judged on its
			// own state alone.
			List ci = order.getCommerceItems();
			for (int i=0; i< ci.size(); i++) {
				if( 
						!commerceItemIsModifiable( 
							       (CommerceItem)ci.get(i) 
				) ){
					pRequest.serviceLocalParameter(FALSE, pRequest, pResponse);
					return;
				}
			}
			
			List pg = order.getPaymentGroups();
			for (int i=0; i< pg.size(); i++) {
				if(
						!paymentGroupIsModifiable( 
								(PaymentGroup)pg.get(i) 
				)  ){
					pRequest.serviceLocalParameter(FALSE, pRequest, pResponse);
					return;
				}
			}
			
			List sg = order.getShippingGroups();
			for (int i=0; i< sg.size(); i++) {
				if(
						!shippingGroupIsModifiable( 
								(ShippingGroup)sg.get(i) 
				)  ){
					pRequest.serviceLocalParameter(FALSE, pRequest, pResponse);
					return;
				}
			}
			
		} catch (CommerceException e) {
			// Wrapped without rendering an oparam; a null list element raises
			// InvalidParameterException and ends here.
			throw new ServletException(e);
		}

		// If we made it this far, the order is cancelable
		pRequest.serviceLocalParameter(TRUE, pRequest, pResponse);
	}

}
