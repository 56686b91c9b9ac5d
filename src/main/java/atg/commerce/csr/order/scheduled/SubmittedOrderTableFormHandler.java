package atg.commerce.csr.order.scheduled;

import atg.commerce.csr.order.OrderTableFormHandler;
import atg.repository.Query;
import atg.repository.QueryBuilder;
import atg.repository.RepositoryException;

/**
 * This class is used to handle the searching of those orders
 * that were created from a CSR by an associated scheduled order template.
 *
 */
public class SubmittedOrderTableFormHandler extends OrderTableFormHandler {

    public static final String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/scheduled/SubmittedOrderTableFormHandler.java#3 $$Change: 1174351 $";

	//-------------------------------------------------------------------------------
    // property: CSRScheduledOrderTools
    //-------------------------------------------------------------------------------

	protected CSRScheduledOrderTools		mCSRScheduledOrderTools;
	
	//-------------------------------------
	/**
	 * @param pCSRScheduledOrderTools The CSRScheduledOrderTools component that will be
	 *	associated with this SubmittedOrderTableFormHandler
	 */
	public void setCSRScheduledOrderTools(CSRScheduledOrderTools pCSRScheduledOrderTools)
	{
		mCSRScheduledOrderTools = pCSRScheduledOrderTools;
	}
	
	//-------------------------------------
	/**
	 * @return The CSRScheduledOrderTools component that is associated with this SubmittedOrderTableFormHandler.
	 */
	public CSRScheduledOrderTools getCSRScheduledOrderTools()
	{
		return mCSRScheduledOrderTools;
	}

    //-------------------------------------------------------------------------------
    // property: orderId.
    //-------------------------------------------------------------------------------

    protected String mOrderId;

    //-------------------------------------
    /**
     * Returns the current orderId. The returned value may be null.
     * @return id of current order or transformed order.
     * @beaninfo description: the id of the current order or tranformed order.
     */
    public String getOrderId() {
        return mOrderId;
    }

    //-------------------------------------
    /**
     * The actual setter method.
     * @param pOrderId Id of current order or transformed order
     */
    public void setOrderId(String pOrderId) {
        // Set before the search runs, because createSearchQuery reads it to pick the template.
        mOrderId = pOrderId;
    }

    //-------------------------------------------------------------------------------
	/**
	 * Creates the query to select all the orders created from the scheduled order template.
	 * @param pQueryBuilder The query builder associated with the base repository.
	 */
    protected Query createSearchQuery(QueryBuilder pQueryBuilder) throws RepositoryException {
        // orderId names the scheduled order template, and the query returns the orders generated
        // from it. Unlike ScheduledOrderTableFormHandler, no profile restriction is added here.
        Query theQuery = getCSRScheduledOrderTools().getScheduledOrderTools().generateQueryForOrdersCreatedByTemplate(getOrderId(), pQueryBuilder);
        return theQuery;
    }
}
