package atg.commerce.csr.order;

import atg.commerce.csr.util.CSRAgentTools;
import atg.commerce.order.PropertyNameConstants;
import atg.commerce.states.OrderStates;
import atg.commerce.states.StateDefinitions;
import atg.repository.Query;
import atg.repository.QueryBuilder;
import atg.repository.QueryExpression;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;
import atg.svc.search.RepositoryQueryTableFormHandler;

import java.util.Arrays;

/**
 * This class implements a form handler used in order history
 * searches to display the related tickets for an order.
 * It is a repository search that uses a @see atg.repository.Query
 * to locate all tickets that are associated to the provided orderItem.
 * The form handler extends the RepositoryQueryTableFormHandler.
 *
 */
public class RelatedTicketsTableFormHandler extends RepositoryQueryTableFormHandler {
	
	/**
	 * Version identifier string; nothing in this class reads it.
	 */
	public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/RelatedTicketsTableFormHandler.java#3 $$Change: 1174351 $";
	
	/* Used to specify an order whose tickets should be displayed */
	protected String mOrderItemId;
	public String getOrderItemId() {
		return mOrderItemId;
	}
	public void setOrderItemId(String pOrderItemId) {
		mOrderItemId = pOrderItemId;
	}
	
	protected RepositoryItem mOrderItem;
	/**
	 * The order item is loaded lazily and cached. If loading fails, the error is logged and the
	 * field stays null, so the next call tries again.
	 */
	public RepositoryItem getOrderItem() {
		if(mOrderItem == null) {
			// Repository and item type both come through the order tools reached from
			// CSRAgentTools, so CSRAgentTools must be set first.
			Repository rep = getCSRAgentTools().getOrderManager().getOrderTools().getOrderRepository();
			String itemType = getCSRAgentTools().getOrderManager().getOrderTools().getOrderItemDescriptorName();
			try {
				mOrderItem = rep.getItem(getOrderItemId(), itemType);
			} catch (RepositoryException e) {
				if(isLoggingError()) {
					logError(e);
				}
			}
		}
		return mOrderItem;
	}
	public void setOrderItem(RepositoryItem pOrderItem) {
		this.mOrderItem = pOrderItem;
	}

	/**
	 * tools object that contains agent specific accessor utils methods
	 */
	protected CSRAgentTools mCSRAgentTools;
	
	/**
	 * Set the CSRAgentTools object reference on the form handler bean.
	 * @param pCSRAgentTools The CSRAgentTools contains collection of several CSR specific utility getters
	 */
	public void setCSRAgentTools(CSRAgentTools pCSRAgentTools) {
		this.mCSRAgentTools = pCSRAgentTools;
	}
	
	/**
	 * Get the CSRAgentTools object reference. SEe setCSRAgentTools.
	 * @return CSR agent tools contains collection of several properties and reference points
	 * that are commonly used during the life of CSR agent's dialog with an application.
	 */
	public CSRAgentTools getCSRAgentTools () {
		return this.mCSRAgentTools;
	}
	
	/**
	 * Creates a query for all tickets associated with the order and, if the order
	 * is a template order, also the tickets of the orders created from it.
	 * 
	 * @see atg.svc.search.RepositoryQueryTableFormHandler#createSearchQuery(QueryBuilder)
	 */
	protected Query createSearchQuery(QueryBuilder pQueryBuilder) throws RepositoryException
	{
		// The result is held locally so that the ticket query and the template query use the same
		// item.
		RepositoryItem orderItem = getOrderItem();
		
		QueryExpression ticketOrders = pQueryBuilder.createPropertyQueryExpression("orders");
		QueryExpression viewOrderExpression = pQueryBuilder.createConstantQueryExpression(orderItem);
		Query tickets = pQueryBuilder.createIncludesQuery(ticketOrders, viewOrderExpression);
		OrderStates orderStates = StateDefinitions.ORDERSTATES;
		// The "template" state name is mapped to its value and then back to a state string. This
		// gives the string form that is compared against the stored state property.
		int state = orderStates.getStateValue("template");
		String stateString = orderStates.getStateString(state);
		
		String orderState = (String) getOrderItem().getPropertyValue(PropertyNameConstants.STATE);
		
		if(orderState.equals(stateString)) {
			// This lookup runs against the order repository, so it uses the order descriptor's own
			// view and builder. pQueryBuilder builds ticket queries.
			RepositoryView view = orderItem.getItemDescriptor().getRepositoryView();
			QueryBuilder qb = view.getQueryBuilder();
			// 4: equality comparison
			Query createdByQuery = qb.createComparisonQuery(qb.createConstantQueryExpression(orderItem.getRepositoryId()), qb.createPropertyQueryExpression(PropertyNameConstants.CREATEDBYORDERID), QueryBuilder.EQUALS);
			// This finds every order whose CREATEDBYORDERID equals the template order's repository
			// id. It runs immediately, while the ticket query is only returned.
			RepositoryItem[] ordersCreatedBy = view.executeQuery(createdByQuery);
			if(ordersCreatedBy != null && ordersCreatedBy.length > 0) {
				QueryExpression createdByOrderTickets = pQueryBuilder.createPropertyQueryExpression("orders");
				QueryExpression createdByOrders = pQueryBuilder.createConstantQueryExpression(Arrays.asList(ordersCreatedBy));
				// Matches tickets whose "orders" collection contains any of the orders created
				// from the template.
				Query ticketsForOrders = pQueryBuilder.createIncludesAnyQuery(createdByOrderTickets, createdByOrders);
				Query[] queries = new Query[2];
				queries[0] = tickets;
				queries[1] = ticketsForOrders;
				// The result covers tickets on the template itself plus tickets on any order
				// created from it.
				tickets = pQueryBuilder.createOrQuery(queries);
			}
		}
		
		return tickets;
	}

}
