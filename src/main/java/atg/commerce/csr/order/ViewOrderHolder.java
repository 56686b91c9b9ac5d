package atg.commerce.csr.order;

import atg.commerce.order.Order;
import atg.commerce.order.OrderHolder;

/**
 * This class is a custom implementation of an OrderHolder.  It overrides getCurrent
 * and adds a getOrderId method for the current order.
 * 
 *
 */
public class ViewOrderHolder extends OrderHolder {
  public static String  CLASS_VERSION =
  				"$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/ViewOrderHolder.java#3 $$Change: 1174351 $";
  
	/**
	 * Returns the current order, as given by getCurrent(false).
	 * @return the current order, or null if there is none.
	 */
	@Override
	public synchronized Order getCurrent ()
	{
		// Every caller of the no-argument form gets getCurrent(false). The result may be null when
		// there is no current order.
		return getCurrent(false);
	}
	
	/**
	 * Get the current order ID
	 * @return
	 */
	public String getOrderId() {
		String currentOrderId = null;
		
		// Returns null when there is no current order.
		if (getCurrent() != null) {
			currentOrderId = getCurrent().getId();
		}
		return currentOrderId;
	}
}
