package atg.commerce.csr.order.scheduled;

import atg.commerce.csr.order.OrderTableFormHandler;
import atg.commerce.order.PropertyNameConstants;
import atg.commerce.states.OrderStates;
import atg.commerce.states.StateDefinitions;
import atg.repository.Query;
import atg.repository.QueryBuilder;
import atg.repository.QueryExpression;
import atg.repository.RepositoryException;

/**
 * Form handler that provides a base search for scheduled order templates.
 *
 */
public class ScheduledOrderTableFormHandler extends OrderTableFormHandler {

    public static final String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/scheduled/ScheduledOrderTableFormHandler.java#3 $$Change: 1174351 $";

	//-------------------------------------------------------------------------------
	// method: createOnlyTemplatesQuery
	//-------------------------------------------------------------------------------
    
	/**
	 * Create a query that will only match orders captured in template states.
	 * @param pQueryBuilder The query builder associated with the search repository.
	 */
    protected Query createOnlyTemplatesQuery(QueryBuilder pQueryBuilder) 
		throws RepositoryException {
    	
    	Query templateQuery = null;
        
        OrderStates orderStates = StateDefinitions.ORDERSTATES;
        
		// The TEMPLATE constant is turned into its numeric state and then into that state's string
		// form, because the comparison below is made against the string.
		int state = orderStates.getStateValue(
        		OrderStates.TEMPLATE);
        
        String stateString = orderStates.getStateString(state);
        
		QueryExpression propertyQuery = 
        		pQueryBuilder.createPropertyQueryExpression(
            		PropertyNameConstants.STATE);
        
		QueryExpression constantQuery = 
        		pQueryBuilder.createConstantQueryExpression(
            		stateString);
        
		// EQUALS matches the template state exactly, so orders in every other state are left out.
		templateQuery = pQueryBuilder.createComparisonQuery(
        		propertyQuery, constantQuery, QueryBuilder.EQUALS);
        
		return templateQuery;
    }    

    //-------------------------------------------------------------------------------
	// method: createSearchQuery
	//-------------------------------------------------------------------------------
    
	/**
	 * Create the base query for orders that match this profile.
	 * Not taking into account filters.
	 * @param pQueryBuilder The query builder associated with the search repository.
	 */
    protected Query createSearchQuery(QueryBuilder pQueryBuilder) throws RepositoryException {
        // Both queries are ANDed, so the result holds only the scheduled order templates that
        // belong to this profile; other filters are added elsewhere.
        Query ordersByProfileQuery = createOrdersByUserQuery(pQueryBuilder, getProfileId());
        Query templatesQuery = createOnlyTemplatesQuery(pQueryBuilder);
        Query[] queries = new Query[2];
        queries[0] = ordersByProfileQuery;
        queries[1] = templatesQuery;
        Query theQuery = pQueryBuilder.createAndQuery(queries);
        return theQuery;
    }

}
