package atg.commerce.csr.order;

import atg.commerce.csr.returns.ReturnException;
import atg.commerce.csr.returns.ReturnTools;
import atg.core.util.StringUtils;
import atg.repository.Query;
import atg.repository.QueryBuilder;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 *  This form handler displays the list of orders that are "related" to the current order.
 *  By default, this means the list of orders that match the replacement order Ids of
 *  the return requests on the current order, plus the original orders of return requests
 *  that have the current order as the replacement order.
 * 
 *
 */
public class RelatedOrdersTableFormHandler extends OrderTableFormHandler {

	/**
	 * Version identifier string; nothing in this class reads it.
	 */
	public static final String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/RelatedOrdersTableFormHandler.java#3 $$Change: 1174351 $";

	/**
	 * Supplies the return-request lookups and the property names for the replacement and original
	 * order ids.
	 */
	ReturnTools mReturnTools;

	/**
	 * Set the return tools
	 * @param pReturnTools
	 */
	public void setReturnTools(ReturnTools pReturnTools) {
		this.mReturnTools = pReturnTools;
	}

	/**
	 * Get the return tools
	 * @return
	 */
	public ReturnTools getReturnTools() {
		return this.mReturnTools;
	}
	

	/**
	 * If set to true, the search for related orders will include orders
	 * that are referenced in reverse, i.e. other return requests that have
	 * the current order as the replacement order. The default for this setting is true.
	 */
	boolean mIncludeSearchByReplacementOrder = true;

	/**
	 * get the value of the "include by replacement order" setting.
	 * @return
	 */
	public boolean isIncludeSearchByReplacementOrder() {
		return this.mIncludeSearchByReplacementOrder;
	}

	/**
	 * set the value of the "include by replacement order" setting.
	 * @param pIncludeSearchByReplacementOrder
	 */
	public void setIncludeSearchByReplacementOrder(
			boolean pIncludeSearchByReplacementOrder) {
		this.mIncludeSearchByReplacementOrder = pIncludeSearchByReplacementOrder;
	}

	/**
	 * The order ID of the currently viewed order.
	 */
	protected String mOrderId;

	/**
	 * get the order ID of the currently viewed order.
	 */
	public String getOrderId() {
		return this.mOrderId;
	}

	/**
	 * set the order ID of the currently viewed order.
	 * @param pOrderId
	 */
	public void setOrderId(String pOrderId) {
		this.mOrderId = pOrderId;
	}

	/**
	 * This method creates a query that returns the orders related to the specified order.
	 * 
	 * @param pQueryBuilder
	 */
	@Override
	protected Query createSearchQuery(QueryBuilder pQueryBuilder) throws RepositoryException
	{
		// default related mechanism, anything related via return requests.

		// use a Hashset to hold all the order IDs of related orders.
		Query theQuery = null;

		// A set, so an order reached through several return requests, or through both directions,
		// is queried only once.
		HashSet ordersToQuery = new HashSet();

		// A ReturnException here is only logged. Ids collected before the failure are still
		// queried.
		try {
			// first, find all the return requests that refer to this order
			List returnRequests = getReturnTools().getReturnRequestsByOrderId(getOrderId());
			// for each return request, get the replacement order ID and
			// add it to the set of order IDs
			if (returnRequests != null) {
				for (Iterator returnRequesterator = returnRequests.iterator(); returnRequesterator.hasNext();) {
					RepositoryItem returnRequest = (RepositoryItem) returnRequesterator.next();
					String orderid = (String) returnRequest.getPropertyValue(getReturnTools().getReplacementOrderIdPropertyName());
					// Return requests with a blank replacement order id add nothing.
					if (!StringUtils.isBlank(orderid)) {
						ordersToQuery.add(orderid);
					}
				}
			}
			// if we are supposed to also include return requests that
			// reference this order as a replacement order, find those
			// return requests and add the orders they originate from.
			if (isIncludeSearchByReplacementOrder()) {
				// This is the reverse lookup: return requests whose replacement order is the
				// current order contribute their original order.
				List replacementReturnRequests = getReturnTools().getReturnRequestsByReplacementOrderId(getOrderId());
				if (replacementReturnRequests != null) {
					for (Iterator returnRequesterator = replacementReturnRequests.iterator(); returnRequesterator.hasNext();) {
						RepositoryItem returnRequest = (RepositoryItem) returnRequesterator.next();
						String orderid = (String) returnRequest.getPropertyValue(getReturnTools().getOriginalOrderIdPropertyName());
						if (!StringUtils.isBlank(orderid)) {
							ordersToQuery.add(orderid);
						}
					}
				}
			}
		} catch (ReturnException e) {
			if (isLoggingError()) {
				logError("createSearchQuery " + e);
			}
		}
		// now our hashset of order ID strings is complete, create a query for them
		if (ordersToQuery.size() > 0) {
			// transform Hashset into a string array for a query with multiple values
			String[] orders = new String[ordersToQuery.size()];
			int i = 0;
			for (Iterator orderator = ordersToQuery.iterator(); orderator.hasNext();) {
				orders[i] = (String) orderator.next();
				i++;
			}
			
			// One id-matching query covers every collected id. When no ids were found, theQuery
			// stays null.
			theQuery = pQueryBuilder.createIdMatchingQuery(orders);
		}
		return theQuery;
	}

}
