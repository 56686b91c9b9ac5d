package atg.commerce.csr.order;

import atg.commerce.csr.util.CSRAgentTools;
import atg.commerce.order.PropertyNameConstants;
import atg.repository.Query;
import atg.repository.QueryBuilder;
import atg.repository.QueryExpression;
import atg.repository.RepositoryException;
import atg.svc.search.RepositoryQueryTableFormHandler;

import java.util.Date;

/**
 * 
 * This class implements a form handler used in waterfall searches to display the purchase history for a particular 
 * profile, therefore it extends the @See RepositoryQueryTableFormHandler.  The lookup is performed by the profile id.
 * The query looks for items whose order belongs to a particular profile and returns a list of the items.
 *  
 *
 */
public class PurchasedItemsHistoryTableFormHandler extends RepositoryQueryTableFormHandler {
	
	/**
	 * Version identifier string; nothing in this class reads it.
	 */
	public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/PurchasedItemsHistoryTableFormHandler.java#3 $$Change: 1174351 $";
	
	protected CSRAgentTools mCSRAgentTools;
	
	/**
	 * set the CSRAgentTools service object reference which provides the order type state definitions.
	 * @param pCSRAgentTools
	 */
	public void setCSRAgentTools(CSRAgentTools pCSRAgentTools) {
		this.mCSRAgentTools = pCSRAgentTools;
	}
	
	/**
	 * get the CSRAgentTools service object reference that provides the order type state definitions.
	 * @return
	 */
	public CSRAgentTools getCSRAgentTools() {
		return this.mCSRAgentTools;
	}
	
	protected String mProfileId;
	
	/**
	 * get the profile id of the purchased items
	 * @return
	 */
	public String getProfileId() {
		return this.mProfileId;
	}
	
	/**
	 * set the profile id of the purchased items
	 * @param pProfileId
	 */
	public void setProfileId(String pProfileId) {
		this.mProfileId = pProfileId;
	}
	
	
	/**
	 * number days to count back from current day
	 */
	public long mDaysThreshold;
	
	public long getDaysThreshold() {
		return mDaysThreshold;
	}
	
	public void setDaysThreshold(long pDaysThreshold) {
		this.mDaysThreshold = pDaysThreshold;
	}
	
	
	/**
	 * Create the query that finds the items that a user has previously purchased.  The search involves
	 * the orders that contain the items where the order has the same profile id, where the
	 * order is in one of the submitted or fulfilled order states, and where the order was
	 * submitted within the days threshold.
	 * 
	 * @param pQueryBuilder
	 * @param pProfileId
	 * @return {@link Query}
	 * @throws RepositoryException
	 */
    protected Query createItemsByUserQuery(QueryBuilder pQueryBuilder, String pProfileId) throws RepositoryException {
        // Filters are stacked in order: profile match, then order states, then submitted date.
        // Each later filter is ANDed onto the result so far, so each one can only narrow the
        // matches.
        Query itemQuery = null;

        // make a query to match nested order items "profileId" attribute
         QueryExpression propertyQuery = pQueryBuilder.createPropertyQueryExpression("order." + PropertyNameConstants.PROFILEID);

         QueryExpression constantQuery = pQueryBuilder.createConstantQueryExpression(pProfileId);

         // 4: equality comparison
         itemQuery = pQueryBuilder.createComparisonQuery(propertyQuery, constantQuery, QueryBuilder.EQUALS);

         // The state filter matches orders in either the fulfilled or the submitted states taken
         // from CSRAgentTools.
         Query stateOrQuery = createStateQuery(pQueryBuilder);
         if (stateOrQuery != null) {
        	Query[] andQueries = new Query[2];
        	andQueries[0] = itemQuery;
        	andQueries[1] = stateOrQuery;

         	itemQuery = pQueryBuilder.createAndQuery(andQueries);
         	}
         
         // This method always returns a query, so the date limit is always applied.
         Query thresholdQuery = createSubmittedDateThresholdQuery(pQueryBuilder);

         if (thresholdQuery != null) {
         	Query[] andQueries = new Query[2];
         	andQueries[0] = itemQuery;
         	andQueries[1] = thresholdQuery;

          	itemQuery = pQueryBuilder.createAndQuery(andQueries);
          	}

        return itemQuery;
    }

    /**
     * Builds one EQUALS comparison on the order state for each configured state and ORs them
     * together. Both state arrays from CSRAgentTools must be non-null, because their lengths are
     * read directly.
     */
    protected Query createStateQuery(QueryBuilder pQueryBuilder) throws RepositoryException {
    	Query stateOrQuery = null;
    	
    	String[] fulfilledstates = this.getCSRAgentTools().getFulfilledOrderStates();
    	String[] submittedstates = this.getCSRAgentTools().getSubmittedOrderStates();
    	
    	// Fulfilled states fill the front of the array and submitted states the rest. The order
    	// does not matter because the results are ORed.
    	String[] allstates = new String[fulfilledstates.length + submittedstates.length];
    	
    	for (int i=0; i < fulfilledstates.length; i++) {
    		allstates[i] = fulfilledstates[i];
    	}
    	
    	for (int i=0; i < submittedstates.length; i++) {
    		allstates[fulfilledstates.length + i] = submittedstates[i];
        	}
    	
    	
       if (allstates != null || allstates.length > 0) {
    	   
    	   Query[] statequeries = new Query[allstates.length];

    	   for (int i=0; i<allstates.length; i++) {
    		    // A new property expression is created for each comparison rather than shared
    		    // between them.
    		    QueryExpression orderStateQueryExpression = pQueryBuilder.createPropertyQueryExpression("order." + PropertyNameConstants.STATE);

    			QueryExpression constantStateQueryExpression = pQueryBuilder.createConstantQueryExpression(allstates[i]);

    			Query stateQuery = pQueryBuilder.createComparisonQuery(orderStateQueryExpression, constantStateQueryExpression, QueryBuilder.EQUALS);

    			statequeries[i] = stateQuery;
    		   }
        		
    		   stateOrQuery = pQueryBuilder.createOrQuery(statequeries);
          	}
        
    	return stateOrQuery;
    }
    
    /**
     * Limits results to orders submitted on or after (now minus DaysThreshold days). A threshold
     * of 0 puts the cut-off at the current instant.
     */
    protected Query createSubmittedDateThresholdQuery(QueryBuilder pQueryBuilder) throws RepositoryException {
    	Query thresholdQuery = null;
    	
    	// The day count is a long, so the whole product is computed in long arithmetic. For
    	// example, 30 days gives 30 * 86,400,000 = 2,592,000,000 ms.
    	long millisthreshold = this.getDaysThreshold() * 24 * 60 * 60 * 1000;
    	
    	long now = System.currentTimeMillis();
    	
    	long threshold = now - millisthreshold;
    	
    	// The cut-off is taken from the clock each time the query is built, so it moves forward
    	// with every search.
    	Date thresholdDate = new Date(threshold);
    	
        QueryExpression orderStateQueryExpression = pQueryBuilder.createPropertyQueryExpression("order." + PropertyNameConstants.SUBMITTEDDATE);

    	QueryExpression constantStateQueryExpression = pQueryBuilder.createConstantQueryExpression(thresholdDate);

    	// 9: greater than or equal comparison
    	thresholdQuery = pQueryBuilder.createComparisonQuery(orderStateQueryExpression, constantStateQueryExpression, QueryBuilder.GREATER_THAN_OR_EQUALS);

    	return thresholdQuery;

    }
    
    /**
     * This method creates a query that returns the set of items belonging to orders 
     * that this user has purchased.
     * 
     * @param pQueryBuilder
     */
    protected Query createSearchQuery(QueryBuilder pQueryBuilder) throws RepositoryException
    {
    	// The query is built from whatever profile id is currently set on this handler.
    	Query searchQuery = createItemsByUserQuery(pQueryBuilder, getProfileId());
    	
    	return searchQuery;

    }
}
