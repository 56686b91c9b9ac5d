package atg.commerce.csr.order;

import atg.commerce.order.PropertyNameConstants;
import atg.commerce.states.OrderStates;
import atg.commerce.states.StateDefinitions;
import atg.repository.Query;
import atg.repository.QueryBuilder;
import atg.repository.QueryExpression;
import atg.repository.RepositoryException;

/**
 * This class augments its parent, OrderTableFormHandler, by ensuring that template orders,
 * and only template orders, are not shown in the Order History page when the Scheduled Orders
 * feature is enabled.
 * 
 * @see OrderTableFormHandler
 *  
 */

public class OrderHistoryTableFormHandler
    extends OrderTableFormHandler
{

  // //////////////////////////////////
  // Class version string
  // //////////////////////////////////

  /** Class version string */
  public static final String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/OrderHistoryTableFormHandler.java#3 $$Change: 1174351 $";

  // //////////////////////////////////
  // @beaninfo
  // description: Creates a query to retrieve the desired orders based on search criteria
  // /////////////////////////////////////////////////////////

  /**
   * <p>
   * <code>createSearchQuery</code> formulates the query that will be used to retrieve
   * a set of orders. The <code>OrderHistoryTableFormHandler</code> also adds an
   * additional clause to the query that makes sure that template orders are not part
   * of the search results if the Scheduled Orders feature is enabled.
   * </p>
   * 
   * @param pProfileId The ID of the profile whose orders are to be found.
   * @param pQueryBuilder The QueryBuilder that will be used to create the query.
   * 
   * @returns A Query representing the desired orders.
   */
  @Override
  protected Query createSearchQuery(QueryBuilder pQueryBuilder, String pProfileId) 
    throws RepositoryException 
  {
    // Base query limits results to the orders of pProfileId.
    Query ordersByProfileQuery = createOrdersByUserQuery(pQueryBuilder,pProfileId);
    
    // Templates are excluded only when scheduled orders are enabled; otherwise they are returned
    // like any other order.
    if (getCSRAgentTools().getCSRConfigurator().isUsingScheduledOrders()) {
      Query noTemplatesQuery = createNoTemplatesQuery(pQueryBuilder);
      
      // Add the necessary clause to the query to remove all of the template orders
      // from the search results.
      Query theQuery;
      // AND of both clauses: orders of this profile whose state is not template.
      theQuery = pQueryBuilder.createAndQuery(new Query[] {ordersByProfileQuery, noTemplatesQuery});
      return theQuery;
    } else {
    
      return ordersByProfileQuery;
    }
  } 
  
  /**
   * <p>
   * <code>createNoTemplatesQuery</code> is the mechanism by which the query used by 
   * <code>createSearchQuery</code> is generated that excludes template orders from 
   * the search results when Scheduled Orders is enabled.
   * </p>
   * 
   * @param pQueryBuilder The QueryBuilder used to generate the query.
   * 
   * @returns A Query object representing a query that will exclude
   * template orders from the search results when combined appropriately with
   *  the "orders by user query".
   */
  protected Query createNoTemplatesQuery(QueryBuilder pQueryBuilder) 
      throws RepositoryException 
  {
    Query noTemplateQuery = null;

    OrderStates orderStates = StateDefinitions.ORDERSTATES;
    // The state property holds the state string, so "template" is looked up as a value and turned
    // back into the string form getStateString yields rather than used literally.
    int state = orderStates.getStateValue("template");
    String stateString = orderStates.getStateString(state);

    QueryExpression propertyQuery = pQueryBuilder.createPropertyQueryExpression(PropertyNameConstants.STATE);
    QueryExpression constantQuery = pQueryBuilder.createConstantQueryExpression(stateString);

    // NOT_EQUALS on the state property keeps every order except those in the template state.
    noTemplateQuery = pQueryBuilder.createComparisonQuery(propertyQuery,constantQuery,QueryBuilder.NOT_EQUALS);
    
    return noTemplateQuery;
  }
}
