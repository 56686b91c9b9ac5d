package atg.commerce.csr.order;

import atg.beans.DynamicBeanMap;
import atg.commerce.catalog.CatalogTools;
import atg.commerce.csr.util.CSRAgentTools;
import atg.commerce.order.PropertyNameConstants;
import atg.repository.Query;
import atg.repository.QueryBuilder;
import atg.repository.QueryExpression;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.svc.search.RepositoryQueryTableFormHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class executes the search query to retrieve the list of 
 * order for a particular user. 
 */

public class OrderTableFormHandler
  extends RepositoryQueryTableFormHandler
{
    public static final String CLASS_VERSION =
        "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/OrderTableFormHandler.java#3 $$Change: 1174351 $";

    /**
     * This is used only to look up the product of an order's first item for the item name.
     */
    protected CatalogTools mCatalogTools;
    protected CSRAgentTools mCSRAgentTools;
    /**
     * The profile whose orders are listed by the one-argument createSearchQuery.
     */
    protected String mProfileId;

    public CatalogTools getCatalogTools() {
        return mCatalogTools;
    }

   public void setCatalogTools(CatalogTools pCatalogTools) {
        mCatalogTools = pCatalogTools;
    }

    public void setCSRAgentTools(CSRAgentTools pCSRAgentTools) {
        mCSRAgentTools = pCSRAgentTools;
    }
    
    public CSRAgentTools getCSRAgentTools() {
        return mCSRAgentTools;
    }
 
    /**
     * Property name current profile whose orders are being viewed
     */
    public String getProfileId() {
	return mProfileId;
    }

    /**
     * Property name current profile whose orders are being viewed
     */

    public void setProfileId(String pProfileId) {
	mProfileId= pProfileId;
    }
    
    /**
     * Builds the Query object for the given profile.
     * 
     * <P>
     * Get the user info and create the appropriate query
     * <P>
     * 
     * @param pQueryBuilder
     *            the query structure to be searched on.
     * @param pProfileId
     *            the profile whose orders are searched for.
     * 
     * @return a Query Object
     * 
     * @exception RepositoryException
     *                if there was an error when building the Query
     */
    protected Query createSearchQuery(QueryBuilder pQueryBuilder, String pProfileId)
      throws RepositoryException 
    {     
        Query ordersByProfileQuery = createOrdersByUserQuery(pQueryBuilder, pProfileId);

	return ordersByProfileQuery;
    }


    /**
     * This will call the other createSearchQuery method so the agent
     * can decide which user's orders he/she would like.
     * 
     * <P>
     * Get the user info and create the appropriate query
     * <P>
     * 
     * @param pQueryBuilder
     *            the query structure to be searched on.
     * 
     * @return a Query Object
     * 
     * @exception RepositoryException
     *                if there was an error when building the Query
     */
    protected Query createSearchQuery(QueryBuilder pQueryBuilder)
	throws RepositoryException 
    {  
	// The profile comes from the profileId property, so that property must be set before the
	// search runs.
	return createSearchQuery(pQueryBuilder, getProfileId());
    }

    
    /**
     * This creates the query to search for orders in the repository.
     * 
     * <P>
     * Create a query looking for orders with a particular customers profileId
     * <P>
     * 
     * @param pQueryBuilder
     *            the query structure to be searched on.
     * @param pProfileId
     *            the profile whose orders are searched for.
     * 
     * @return a Query Object
     * 
     * @exception RepositoryException
     *                if there was an error when building the Query
     */

    protected Query createOrdersByUserQuery(QueryBuilder pQueryBuilder, String pProfileId)
	throws RepositoryException 
    {
        // initialize our query to null
        Query profileQuery = null;
        QueryExpression propertyQuery = 
            pQueryBuilder.createPropertyQueryExpression(PropertyNameConstants.PROFILEID);
	QueryExpression constantQuery =	
            pQueryBuilder.createConstantQueryExpression( pProfileId );
	// This matches orders whose profile id property equals the given id exactly.
	profileQuery = 
            pQueryBuilder.createComparisonQuery(propertyQuery, constantQuery, QueryBuilder.EQUALS);

        return profileQuery;
    }


    // assemble results into ResultWrapper objects
    protected List assembleSearchResults(RepositoryItem[] pResults)
    {
      if (isLoggingDebug()) {
        logDebug("started assembleSearchResults...");
      }

      // One wrapper is created per result, kept in the order the repository returned them.
      List items = new ArrayList(pResults.length);

      for (int i = 0; i < pResults.length; i++) {
        RepositoryItem item = pResults[i];
        Map otherData = new HashMap();
        // Each wrapper carries the first item's product name in its manager data, under the key
        // "itemName".
        otherData.put("itemName", getFirstOrderItemName(item));

        ResultWrapper wrappedItem = new ResultWrapper(item, otherData);
        items.add(wrappedItem);
      }

      return items;
    }

    /** Return the first item's name for the given order. */
    protected String getFirstOrderItemName(RepositoryItem pOrder)
    {
      if (pOrder != null) {
        // Only the first commerce item is examined, and an order with no items gets "".
        List commerceItems = (List) pOrder.getPropertyValue(PropertyNameConstants.COMMERCEITEMS);
        if (commerceItems != null && ! commerceItems.isEmpty()) {
          RepositoryItem firstItem = (RepositoryItem) commerceItems.get(0);
          String productId = (String) firstItem.getPropertyValue(PropertyNameConstants.PRODUCTID);
          try {
              Repository catalog    = getCatalogTools().getCatalog();
              RepositoryItem product = catalog.getItem(productId, getCatalogTools().getBaseProductItemType());
              // A product id that finds no product gives "" rather than null.
              if (product == null) {
                return "";
              }
              // This can still return null if the product has no displayName value.
              String productName = (String) product.getPropertyValue("displayName");
              return productName;
          } catch(RepositoryException e) {
            if (isLoggingError()) {
              logError("Unable to search for catalog item", e);
            }
              return "";
          } 
        }
      }

      return "";
    }

    /** This wraps a RepositoryItem and extra data. */
    public static class ResultWrapper {
      private DynamicBeanMap m_item;
      private RepositoryItem mRepositoryItem;
      private Map m_managerData = Collections.EMPTY_MAP;

      /**
       * managerData replaces the empty default map exactly as given, even when it is null.
       */
      public ResultWrapper(RepositoryItem item, Map managerData) {
        // This exposes the item's properties as map entries through getItem, while
        // getRepositoryItem returns the item itself.
        m_item = new DynamicBeanMap(item, true);
        m_managerData = managerData;
        mRepositoryItem = item;
      }

      public RepositoryItem getRepositoryItem() {
          return mRepositoryItem;
      }

      public Map getItem() {
        return m_item;
      }

      public Map getManagerData() {
        return m_managerData;
      }
    }

    /**
     * Returns true for null, "" and whitespace-only text: "  " gives true and " a" gives false.
     */
    public boolean isNullValue(String pValue) {
      return pValue == null || pValue.trim().length() == 0;
    }
}

//End class
