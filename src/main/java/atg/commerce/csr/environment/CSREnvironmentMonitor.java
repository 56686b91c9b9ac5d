package atg.commerce.csr.environment;

import atg.commerce.CommerceException;
import atg.commerce.csr.CSRPipelineErrorHandler;
import atg.commerce.csr.order.CSROrderHolder;
import atg.commerce.csr.returns.ReturnRequest;
import atg.commerce.csr.util.CSRAgentTools;
import atg.commerce.gifts.GiftlistHandlingInstruction;
import atg.commerce.gifts.GiftlistManager;
import atg.commerce.order.CommerceItem;
import atg.commerce.order.CommerceItemManager;
import atg.commerce.order.Order;
import atg.commerce.order.PaymentGroupManager;
import atg.commerce.order.ShippingGroup;
import atg.commerce.order.ShippingGroupCommerceItemRelationship;
import atg.commerce.order.ShippingGroupManager;
import atg.commerce.order.edit.CloneEditState;
import atg.commerce.order.scheduled.ScheduledOrderTools;
import atg.commerce.pricing.PricingModelHolder;
import atg.commerce.pricing.priceLists.PriceListException;
import atg.commerce.profile.CommercePropertyManager;
import atg.core.util.ResourceUtils;
import atg.core.util.StringUtils;
import atg.multisite.Site;
import atg.multisite.SiteContextException;
import atg.multisite.SiteContextManager;
import atg.multisite.SiteManager;
import atg.multisite.access.SiteAccessException;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.ServletUtil;
import atg.svc.agent.environment.CallState;
import atg.svc.agent.environment.EnvironmentChangeDetail;
import atg.svc.agent.environment.EnvironmentChangeDetailConflict;
import atg.svc.agent.environment.EnvironmentChangeState;
import atg.svc.agent.environment.EnvironmentException;
import atg.svc.agent.environment.EnvironmentMonitor;
import atg.svc.agent.environment.EnvironmentTools;
import atg.web.messaging.MessageTools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;

//---------------------------------------------------------------------------------------------
/**
* This concrete EnvironmentMonitor implementation provides the specific behavior expected from the
* CSR module's EnvironmentMonitor.
* <P>
*/
//---------------------------------------------------------------------------------------------

public class CSREnvironmentMonitor extends EnvironmentMonitor 
{
  //-------------------------------------
  /** Class version string */
  public static String CLASS_VERSION =
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/environment/CSREnvironmentMonitor.java#4 $$Change: 1179550 $";

  //-------------------------------------
  /** Resources path */
  protected static final String MY_RESOURCES = 
    "atg.commerce.csr.environment.Resources";

  /** Localized Resources  */
  protected final ResourceBundle sBundle = ResourceUtils.getBundle(MY_RESOURCES);

  /** Component locations for the components this monitor interacts with */
  public static final String CURRENT_PRICELIST_HOLDER_PATH = "/atg/commerce/custsvc/environment/CurrentPriceListHolder";

  public static final String CURRENT_CATALOG_HOLDER_PATH = "/atg/commerce/custsvc/environment/CurrentCatalogHolder";

  public static final String AGENT_ORDER_SEARCH_REQUEST_TRACKER_PATH = "/atg/commerce/custsvc/order/AgentOrderSearchRequestTracker";

  /** Commerce key name for retrieving clone edit state data */
  public static final String CLONE_EDIT_STATE_KEY = "CSCCloneEditState";

  /** Commerce key name for retrieving return request data */
  public static final String RETURN_REQUEST_KEY = "CSCReturnRequest";
  
 
  //-------------------------------------
  // property: GiftlistManager
  GiftlistManager mGiftlistManager;
  /**
   * Sets value of property GiftlistManager.
   * <p>
   * SetMethod for property GiftListManager
   * 
   * @param pGiftlistManager
   *            New value for property GiftListManager
   */
  public void setGiftlistManager(GiftlistManager pGiftlistManager) {
    mGiftlistManager = pGiftlistManager;
  }
  /**
   * Return value of property GiftlistManager.
   * <p>
   * GetMethod for property GiftlistManager
   * 
   * @return Value of property GiftlistManager
   */
  public GiftlistManager getGiftlistManager() {
    return mGiftlistManager;
  }
  
  //-------------------------------------
  // property: commercePropertyManager
  protected CommercePropertyManager mCommercePropertyManager;
  /**
   * Sets value of property CommercePropertyManager
   * <p>
   * 
   * @param pCommercePropertyManager
   *            new value for property CommercePropertyManager
   */
  public void setCommercePropertyManager(CommercePropertyManager pCommercePropertyManager) 
  {
    mCommercePropertyManager = pCommercePropertyManager;
  }

  /**
   * Return value of property CommercePropertyManager
   * <p>
   * 
   * @return value of property CommercePropertyManager
   */
  public CommercePropertyManager getCommercePropertyManager() 
  {
    return mCommercePropertyManager;
  }

  //-------------------------------------
  // property: CSREnvironmentTools
  /** Utility component used by this environment monitor */
  protected CSREnvironmentTools mCSREnvironmentTools;
  /**
   * Sets value of property CSREnvironmentTools
   * <p>
   * 
   * @param pCSREnvironmentTools
   *            new value for property CSREnvironmentTools
   */
  public void setCSREnvironmentTools(CSREnvironmentTools pCSREnvironmentTools) 
  {
    mCSREnvironmentTools = pCSREnvironmentTools;
  }

  /**
   * Return value of property CSREnvironmentTools
   * <p>
   * 
   * @return value of property CSREnvironmentTools
   */
  public CSREnvironmentTools getCSREnvironmentTools() 
  {
    return mCSREnvironmentTools;
  }

  //-------------------------------------
  // property: messageTools
  /** MessageTools component for formattings and resources messages */
  protected MessageTools mMessageTools;
  /**
   * Get the MessageTools property.
   * @return MessageTools
   */
  public MessageTools getMessageTools() {
    return mMessageTools;
  }
  /**
   * Sets the MessageTools property.
   * @param pMessageTools - MessageTools
   */
  public void setMessageTools(MessageTools pMessageTools) {      
    mMessageTools = pMessageTools;
  }


  //-------------------------------------
  /**
  * Sets properties on the profile representing the default cookie values
  * for object profiles.  Objects without cookie defaults do not need
  * to implement this method
  * @param pProfile Representing the profile
  * @exception EnvironmentException
  */    
  public void initializeDefaultsForProfile(MutableRepositoryItem pProfile)
    throws EnvironmentException
  {
    getCSREnvironmentTools().initializeDefaultsForProfile(pProfile);
  }

  /**
   *  The monitor called this implementation to generate State Details for this change key.
   *  This implementation is the main control for generating sub state details.
   * @param pChangeKey - String the Key
   * @param pEnvironmentChangeState - EnvironmentChangeState the change state object
   * @throws EnvironmentChangeDetailConflict
   * @throws EnvironmentException
   */
  protected void generateChangeDetailsForChangeKey (String pChangeKey, 
                                                    EnvironmentChangeState pEnvironmentChangeState)
    throws EnvironmentChangeDetailConflict, EnvironmentException
  {
    // A null or unrecognized key generates no details and raises no error. startNewCall and
    // endAndStartCall are handled identically.
    if (pChangeKey == null)
    {
      return;
    }
    if ("initialize".equals(pChangeKey))
    {
      generateInitialChangesForInitEnvironment(pEnvironmentChangeState);
    }
    else if ("startNewCall".equals(pChangeKey) ||
             "endAndStartCall".equals(pChangeKey))
    {
      generateInitialChangesForStartCall(pEnvironmentChangeState);
    }
    else if ("syncToCustomer".equals(pChangeKey))
    {
      generateInitialChangesForSyncCustomer(pEnvironmentChangeState);
    }
    else if ("changeOrder".equals(pChangeKey))
    {
      generateInitialChangesForChangeOrder(pEnvironmentChangeState);
    }
    else if ("createNewOrder".equals(pChangeKey))
    {
      generateInitialChangesForCreateNewOrder(pEnvironmentChangeState);
    }
    else if ("changeCatalogAndPriceList".equals(pChangeKey) ||
             "explicitChangeCatalogAndPriceList".equals(pChangeKey))
    {
      generateInitialChangesForChangeCatalogAndPriceList(pEnvironmentChangeState);
    }
    else if ("syncToCustomerCatalog".equals(pChangeKey))
    {
      generateInitialChangesForSyncCustomerCatalog(pEnvironmentChangeState);
    }
    else if ("syncToCustomerPriceLists".equals(pChangeKey))
    {
      generateInitialChangesForSyncCustomerPriceLists(pEnvironmentChangeState);
    }
  }

  /**
   *  Generate the initial change details for the initialize environment: a new order
   *  detail and the initial site.
   * @param pEnvironmentChangeState - EnvironmentChangeState the current change state.
   * @throws EnvironmentException
   */
  protected void generateInitialChangesForInitEnvironment(EnvironmentChangeState pEnvironmentChangeState)
    throws EnvironmentException
  {
    CSREnvironmentTools csrenvtools = getCSREnvironmentTools();
    CSRAgentTools csragenttools = csrenvtools.getCSRAgentTools();
    EnvironmentTools envtools = csrenvtools.getEnvironmentTools();

    // -- For brand new environment, always start the agent with the
    // -- a new order and choose the "best" site.
    csrenvtools.addNewOrderDetail(pEnvironmentChangeState);

    // The new order detail is added before the site is chosen. The boolean result is ignored, so
    // initialization goes on even when no site could be chosen.
    chooseInitialSite(pEnvironmentChangeState);
  }

  /**
   * Generate the initial "best" site for the environment. The rules to determine the
   * best site are:
   * 1. An agent must have a default site assocaited to it
   * 2. The default site must be a valid for site for the environment
   * 3. The default site must be contained in the user accessible list if site access
   *    has been configured.
   * 4. If the default site cannot be used, then the first active site that is valid
   *    for the environment (and accessible, if site access has been configured) will be chosen.
   * @param pEnvironmentChangeState - EnvironmentChangeState the current change state
   * @return boolean true if a site was chosen, false otherwise.
   * @throws EnvironmentException
   */
  private boolean chooseInitialSite(EnvironmentChangeState pEnvironmentChangeState)
    throws EnvironmentException
  {
    // Get pointers to useful components

    CSREnvironmentTools csrenvtools = getCSREnvironmentTools();
    CSRAgentTools csragenttools = csrenvtools.getCSRAgentTools();
    EnvironmentTools envtools = csrenvtools.getEnvironmentTools();

    // The agent's accessible sites are fetched lazily and at most once per call. The default-site
    // branch fills the set when access control is on; otherwise the fallback loop fills it at the
    // first valid site. A null set lets no site through access control.
    Set<String> agentAccessibleSites = null;

    // If MultiSite is not enabled, then there isn't much
    // to do so return now
    if (!csragenttools.isMultiSiteEnabled() )
    {
      // With multisite off, no site detail is added and false is returned without any message to
      // the agent.
      return false;
    }

    try
    {
      // For multisite enabled, then...
      // See if this agent has a default site that is also valid for the environment.
      String defaultSiteId = csragenttools.getAgentDefaultSiteId();
      // A missing or invalid default site only raises a warning. Control then falls through to the
      // scan of active sites below.
      if (StringUtils.isBlank(defaultSiteId))
      {
        String msg = getCSREnvironmentTools().getUserResource("noDefaultSite", null,
                                                    getCSREnvironmentTools().getUserLocale());
        if (isLoggingError())
          logError(msg);
        
        //add a message to the Message component
        getMessageTools().addMessage(msg, "warning");
        
      }
      else if( !csrenvtools.isSiteValidForEnvironment(defaultSiteId)) 
      {
        Object [] msgArgs = { defaultSiteId };
        String msg = getCSREnvironmentTools().getUserResource("invalidDefaultSite", msgArgs,
            getCSREnvironmentTools().getUserLocale());

        if (isLoggingError())
          logError(msg);

        getMessageTools().addMessage(msg, "warning");

      }
      else
      {
        // With access control off, the default site is used even if it is not among the agent's
        // accessible sites.
        if (!csrenvtools.isSiteAccessControlOn())
        {
          // There isn't any site restrictions, so choose the agent default site
          // regardless of what sites they are assigned to.

          envtools.addChangeSiteDetail(defaultSiteId, pEnvironmentChangeState);
          return true;
        }
        else
        {
          // Now get the sites this agent has permission to access.
          agentAccessibleSites = csragenttools.getAgentAccessibleSites();
          if (null != agentAccessibleSites &&
            agentAccessibleSites.contains(defaultSiteId))
          {
            // Use the agent default site
            envtools.addChangeSiteDetail(defaultSiteId, pEnvironmentChangeState);
            return true;
          }
        }
      }

      // If we have already made it here, then the agent defined default site has
      // failed some criteria
      // Make sure to check to see if at least one active site exists
      // for the application by getting list of active sites and loop
      // through them and choose the first valid site for this environment
      // that is not access restricted (if site access is enabled)
      // Get the list of active sites and choose the first valid site
      // list will contains all active sites (not just by site context).
      SiteManager siteManager = envtools.getSiteContextManager().getSiteManager();

      // getActiveSites covers every active site, not only those of the current site context. The
      // first site that is valid for the environment, and accessible when access control is on, is
      // chosen. Example: active sites [s1, s2, s3] with s1 invalid and s2 not accessible gives s3.
      RepositoryItem[] sites = siteManager.getActiveSites();
      if (sites != null)
      {
        for (RepositoryItem site : sites)
        {
          if (csrenvtools.isSiteValidForEnvironment(site))
          {
            if (csrenvtools.isSiteAccessControlOn() && null == agentAccessibleSites)
            {
              agentAccessibleSites = csragenttools.getAgentAccessibleSites();
            }
            boolean siteDetailAdded = false;
            if (csrenvtools.isSiteAccessControlOn())
            {
              if (null != agentAccessibleSites &&
                  agentAccessibleSites.contains(site.getRepositoryId()))
              {
                envtools.addChangeSiteDetail(site.getRepositoryId(), pEnvironmentChangeState);
                siteDetailAdded = true;
              }
            }
            else
            {
              envtools.addChangeSiteDetail(site.getRepositoryId(), pEnvironmentChangeState);
              siteDetailAdded = true;
            }
            if (siteDetailAdded)
            {
              // Use the first active site
              String msg = getCSREnvironmentTools().getUserResource("firstActiveSiteHasBeenChosen",
                                                           null, 
                                                           getCSREnvironmentTools().getUserLocale());
              getMessageTools().addMessage(msg, "information");
              if (isLoggingDebug())
                logDebug(msg);
            
              return true;
            }  
          }
        }
      }

      // Reached when no candidate qualified, including when getActiveSites returned null or an
      // empty array.
      String msg = getCSREnvironmentTools().getUserResource("noValidSitesToWork", null, 
                                                            getCSREnvironmentTools().getUserLocale());
      if (isLoggingError())
        logError(msg);
    
      getMessageTools().addMessage(msg, "error");

    } 
    catch (RepositoryException | SiteAccessException e)
    {
      // Lookup failures are shown to the agent and logged but not rethrown. Initialization then
      // completes with the new order detail and without a site.
      Object [] msgArgs = { e.getMessage() };
      String msg = getCSREnvironmentTools().getUserResource("failedToGetActiveSiteList", msgArgs, 
                                                            getCSREnvironmentTools().getUserLocale());
      getMessageTools().addMessage(msg, "error");
      if (isLoggingError())
        logError(msg);
    }
    // If we've made it here, we've failed to find a site.
    return false;
  }


  /**
   * Generates all the child details for a new call by generating a new Order detail.
   * @param pEnvironmentChangeState - EnvironmentChangeState the current environment state
   * @throws EnvironmentException
   */
  protected void generateInitialChangesForStartCall(EnvironmentChangeState pEnvironmentChangeState)
    throws EnvironmentException
  {
    CSREnvironmentTools csrenvtools = getCSREnvironmentTools();
    csrenvtools.addNewOrderDetail(pEnvironmentChangeState);
  }

  /**
   * Generates all the child details for the sync customer operation. Sychronizes the current price list
   * and current catalog to the active customer
   * @param pEnvironmentChangeState - EnvironmentChangeState the current environment state
   * @throws EnvironmentException
   */
  protected void generateInitialChangesForSyncCustomer(EnvironmentChangeState pEnvironmentChangeState)
    throws EnvironmentException
  {
    // The catalog is synced before the price lists. Each step adds a detail only when the
    // customer's value differs from the current one.
    generateInitialChangesForSyncCustomerCatalog(pEnvironmentChangeState);
    generateInitialChangesForSyncCustomerPriceLists(pEnvironmentChangeState);
  }

  /**
   * Cache-friendly version of generating child details for the sync customer
   * operation where only the catalog has been requested to be synch'ed to the active customer.
   * @param pEnvironmentChangeState - EnvironmentChangeState the current environment state
   * @throws EnvironmentException
   */
  protected void generateInitialChangesForSyncCustomerCatalog(EnvironmentChangeState pEnvironmentChangeState)
    throws EnvironmentException
  {
    CSREnvironmentTools csrenvtools = getCSREnvironmentTools();
    EnvironmentTools envtools = getCSREnvironmentTools().getEnvironmentTools();
    CSRAgentTools agentTools = getCSREnvironmentTools().getCSRAgentTools();
    Site currentSite = envtools.getCurrentSite();

    // Without custom catalogs, syncing to the customer never changes the catalog.
    if (agentTools.getCSRConfigurator().isCustomCatalogs())
    {
      RepositoryItem customerCatalog = csrenvtools.getUsersCatalog(
        envtools.getActiveCustomerProfile(), currentSite);

      /* if the user's catalog is the same as the current catalog don't change it, 
       * otherwise add a catalog change detail. */
      if (customerCatalog != null && compareCurrentCatalog(customerCatalog.getRepositoryId()))
      {
        // compareCurrentCatalog returns true when the ids differ, so the detail is added only on a
        // real change.
        csrenvtools.addChangeCatalogDetail(customerCatalog.getRepositoryId(), 
          pEnvironmentChangeState);
       }
    }
  }

  /**
   * Cache-friendly version of generating child details for the sync customer
   * operation where only the price list has been requested to be synch'ed to the active customer.
   * @param pEnvironmentChangeState - EnvironmentChangeState the current environment state
   * @throws EnvironmentException
   */
  protected void generateInitialChangesForSyncCustomerPriceLists(EnvironmentChangeState pEnvironmentChangeState)
    throws EnvironmentException
  {
    CSREnvironmentTools csrenvtools = getCSREnvironmentTools();
    EnvironmentTools envtools = getCSREnvironmentTools().getEnvironmentTools();
    CSRAgentTools agentTools = getCSREnvironmentTools().getCSRAgentTools();
    Site currentSite = envtools.getCurrentSite();

    if (agentTools.getCSRConfigurator().isUsingPriceLists()) 
    {
      // make sure we're using priceList session logic 
      RepositoryItem customerListPriceList = null;

      try
      {
        // Unlike generatePriceListChange, a lookup failure here is rethrown and halts the change.
        customerListPriceList = getUsersPriceList(envtools.getActiveCustomerProfile(), currentSite);
      }
      catch (PriceListException e)
      {
        throw new EnvironmentException (e);
      }
      // if the user's priceList is the same as the current priceList don't change it, 
      // otherwise add a price list change detail.
      if (customerListPriceList != null && compareCurrentPriceList(customerListPriceList.getRepositoryId()))
      {
        csrenvtools.addChangePriceListDetail(customerListPriceList.getRepositoryId(), 
          pEnvironmentChangeState);
      }

      if (agentTools.getCSRConfigurator().isUsingSalePriceLists()) //Sale Priceing is Used
      {
        RepositoryItem customerSalePriceList = null;
        try
        {
          customerSalePriceList = getUsersSalePriceList(envtools.getActiveCustomerProfile(), currentSite);
        }
        catch (PriceListException e)
        {
          throw new EnvironmentException (e);
        }
        // if the user's sale priceList is the same as the current sale priceList don't change it, 
        // otherwise add a sale price list change detail.
        if (customerSalePriceList != null && compareCurrentSalePriceList(customerSalePriceList.getRepositoryId()))
        {
          csrenvtools.addChangeSalePriceListDetail(customerSalePriceList.getRepositoryId(), 
            pEnvironmentChangeState);
        }
      }
    }
  }

  /**
   * Generates the child details for change order which involves the order and the active customer
   * @param pEnvironmentChangeState - EnvironmentChangeState the current environment state
   * @throws EnvironmentException
   */
  protected void generateInitialChangesForChangeOrder(EnvironmentChangeState pEnvironmentChangeState)
    throws EnvironmentException
  {
    CSREnvironmentTools csrenvtools = getCSREnvironmentTools(); 
    EnvironmentTools envtools = csrenvtools.getEnvironmentTools();

    // Get the orderId or order object from the state object. One these must be
    // specified. If the orderId is specified, then load the order and generate
    // the necessary sub details
    // Load up the order object
    String orderId = (String)pEnvironmentChangeState.getInputParameter("newOrderId");
    Order order = (Order)pEnvironmentChangeState.getInputParameter("newOrder");
    // At least one of newOrderId and newOrder must be given. The id wins when both are.
    if (orderId == null && order == null)
    {
      String msg = csrenvtools.getServerResource("newOrderParamNotFound", null);
      throw new EnvironmentException(msg);
    }

    if (orderId != null)
    {
      csrenvtools.addChangeOrderDetail(orderId, pEnvironmentChangeState);
    }
    else
    {
      csrenvtools.addChangeOrderDetail(order, pEnvironmentChangeState);
    }

    // check the PL or SL defined here
    CSRAgentTools agentTools = csrenvtools.getCSRAgentTools();

    if (agentTools.getCSRConfigurator().isUsingPriceLists())
    {
      RepositoryItem priceList = (RepositoryItem)pEnvironmentChangeState.getInputParameter("priceList");
      // The price list input is queued only when it differs from the current list price list.
      if (priceList  != null)
      {
        RepositoryItem currentListPriceList = csrenvtools.getCurrentPriceList();
        if (priceList != null  && (currentListPriceList == null ||
            !currentListPriceList.getRepositoryId().equals(priceList.getRepositoryId())))
        {
          csrenvtools.addChangePriceListDetail(priceList, pEnvironmentChangeState);
        }
      }

      // The sale price list input is considered only when both list and sale price lists are
      // enabled.
      if (agentTools.getCSRConfigurator().isUsingSalePriceLists())
      { // get the Sale Plan object from the state object
        RepositoryItem salePriceList = (RepositoryItem)pEnvironmentChangeState.getInputParameter("salePriceList");
        if (salePriceList != null)
        {
          RepositoryItem currentSalePriceList = csrenvtools.getCurrentSalePriceList();
          if (salePriceList != null && (currentSalePriceList == null ||
              !currentSalePriceList.getRepositoryId().equals(salePriceList.getRepositoryId())))
          {
            csrenvtools.addChangeSalePriceListDetail(salePriceList, pEnvironmentChangeState);
          }
        }
      }
    }

    // Get the ticketId from the state object
    String ticketId = (String)pEnvironmentChangeState.getInputParameter("ticketId");
    // A ticket detail is added only when the ticket differs from the active one.
    if (ticketId != null &&
        (!ticketId.equals(envtools.getActiveTicketId())))
    {
      csrenvtools.getEnvironmentTools().addChangeActiveTicketDetail(ticketId, pEnvironmentChangeState);
    }
  }


  /**
   * Generates all the child details for create order. Creation of a new order means that a new 
   * shopping cart must be used.
   * @param pEnvironmentChangeState - EnvironmentChangeState the current environment state
   * @throws EnvironmentException
   */
  protected void generateInitialChangesForCreateNewOrder(EnvironmentChangeState pEnvironmentChangeState)
    throws EnvironmentException
  {
    CSREnvironmentTools csrenvtools = getCSREnvironmentTools();
    csrenvtools.addNewOrderDetail(pEnvironmentChangeState); 
  }


  /**
   * Changes the price list and/or catalog. The id of the price list and/or catalog
   * should be passed in the pEnvironmentChangeState objects.
   * @param pEnvironmentChangeState - EnvironmentChangeState the current environment state
   * @throws EnvironmentException
   */
  protected void generateInitialChangesForChangeCatalogAndPriceList(EnvironmentChangeState pEnvironmentChangeState)
    throws EnvironmentException
  {
    CSREnvironmentTools csrenvtools = getCSREnvironmentTools();
    String catalogId = (String)pEnvironmentChangeState.getInputParameter("catalogId");
    String priceListId = (String)pEnvironmentChangeState.getInputParameter("priceListId");
    String salePriceListId = (String)pEnvironmentChangeState.getInputParameter("salePriceListId");

    // Only all-null input is rejected. Example: catalogId "" with the other ids null passes this
    // check yet adds no detail.
    if (catalogId == null && priceListId == null && salePriceListId == null)
    {
      String msg = csrenvtools.getServerResource("catalogAndPricelistIdNotFound", null);
      throw new EnvironmentException(msg);
    }

    if (!StringUtils.isBlank(catalogId))
    {
      csrenvtools.addChangeCatalogDetail(catalogId, pEnvironmentChangeState);
    }

    if (!StringUtils.isBlank(priceListId))
    {
      csrenvtools.addChangePriceListDetail(priceListId, pEnvironmentChangeState);
    }

    if (!StringUtils.isBlank(salePriceListId))
    {
      csrenvtools.addChangeSalePriceListDetail(salePriceListId, pEnvironmentChangeState);
    }
  }


  /**
   * This event is called by the state change and a change has been made. The details
   * of that change are passed into this method. The CSREnvironmentMonitor validates the
   * order's sites and generates the necessary changes for the active customer, site and price lists.
   * @param pEnvironmentChangeDetail - EnvironmentChangeDetail
   * @param pEnvironmentChangeState - EnvironmentChangeState
   * @throws EnvironmentChangeDetailConflict
   * @throws EnvironmentException
   */
  protected void generateDependentDetailsForOrderChange(EnvironmentChangeDetail pEnvironmentChangeDetail,
                                        EnvironmentChangeState pEnvironmentChangeState)
    throws EnvironmentChangeDetailConflict, EnvironmentException
  {
    // The exception to the rule here is if the order being loaded is newly created,
    // then no dependent changes should be created
    if (!pEnvironmentChangeDetail.isCreateNewObject())
    {
      // The following call will determine if the site change should take place or not.
      // An order cannot be completed if the site has been disabled since it was first
      // placed. An order cannot be completed if the site has been deleted since it was
      // first placed. The exception will halt the environment change.

      validateCommerceItemSites (pEnvironmentChangeDetail, pEnvironmentChangeState);

      // set the currentCustomer objectName to the owner and check for differences with
      // the current user as well
      generateCustomerChangeForOrderChange(pEnvironmentChangeDetail, pEnvironmentChangeState);

      //now handle the Site ID on the Order
      generateSiteChangeForOrderChange(pEnvironmentChangeDetail, pEnvironmentChangeState);

      //now handle possible price list change
      generatePricelistChangeForOrderChange(pEnvironmentChangeDetail, pEnvironmentChangeState);
    }
  }

  /**
   *  Check to see if the selected Order contains Commerce Items associated with any disabled
   *  or deleted sites.  An Order cannot be used by a CSR if it references a disabled (i.e. perpetually
   *  unusable) or deleted (i.e. cannot be found) site.
   * @param pEnvironmentChangeDetail - EnvironmentChangeDetail
   * @param pEnvironmentChangeState - EnvironmentChangeState
   * @exception EnvironmentException if invalid sites are found.
   */


  protected void validateCommerceItemSites(EnvironmentChangeDetail pEnvironmentChangeDetail, 
                                           EnvironmentChangeState pEnvironmentChangeState) 
    throws EnvironmentException
  {
    CSREnvironmentTools csrenvtools = getCSREnvironmentTools();
    EnvironmentTools envtools = csrenvtools.getEnvironmentTools();
    CSRAgentTools csragenttools = csrenvtools.getCSRAgentTools();
    SiteManager sm = csragenttools.getSiteManager();
    SiteContextManager scm = envtools.getSiteContextManager();

    // Every distinct invalid site is collected into one message instead of failing on the first.
    // Items with a blank site id are skipped. Example: items on invalid sites A, B, A give the
    // list "nameA,nameB". A site that cannot be resolved is listed by its id.
    boolean error = false;
    StringBuffer sb = new StringBuffer();
    int invalidsitescount = 0;
    List<String> invalidSiteIds = new ArrayList<String>();
 
    Order neworder = (Order)pEnvironmentChangeDetail.getNewObject();
    Collection commerceItems = neworder.getCommerceItems();

    for (Object cio : commerceItems)
    {
      CommerceItem ci = (CommerceItem)cio;
      String siteId = ci.getAuxiliaryData().getSiteId();
      if (!StringUtils.isBlank(siteId))
      {
        if (!csrenvtools.isSiteValidForEnvironment(siteId))
        {
          error = true;
          Site site = null;
          try 
          {
            // A SiteContextException aborts the whole change instead of being reported in the
            // list.
            site = scm.getSite(siteId);
          } 
          catch (SiteContextException e)
          {
            throw new EnvironmentException(e);
          }

          if (invalidSiteIds.contains(siteId))
          {
            continue;
          }
          else
          {
            invalidSiteIds.add(siteId);
            // A comma is written only between entries, never before the first one.
            if (invalidsitescount != 0)
            {
              sb.append(",");
            }
            invalidsitescount++;
 
            if (site == null)
            {
              sb.append(siteId);
            }
            else
            {
              sb.append(site.getPropertyValue(sm.getNamePropertyName()));
            }
          }
        }
      }
    } 

    if (error)
    {
      Object [] msgArgs = { sb.toString() };
      String msg = csrenvtools.getUserResource("disabledOrDeletedSiteChangeNotAllowed", 
                                                msgArgs, csrenvtools.getUserLocale());
      getMessageTools().addMessage(msg, "error");
      // The agent gets the message in the user locale. The exception carries the server-locale
      // message and halts the environment change before any customer, site or price list detail is
      // generated.
      throw new EnvironmentException (csrenvtools.getServerResource("disabledOrDeletedSiteChangeNotAllowed", 
                                                                     msgArgs));
    }
  }

  /**
   * Generate change detail to change the currentCustomer to the owner of the
   * new order and/or to change the current user (if owner != current agent)
   *
   * @param pEnvironmentChangeDetail - EnvironmentChangeDetail
   * @param pEnvironmentChangeState - EnvironmentChangeState 
   * @throws EnvironmentException
   */
  protected void generateCustomerChangeForOrderChange(EnvironmentChangeDetail pEnvironmentChangeDetail, 
                                                      EnvironmentChangeState pEnvironmentChangeState)
    throws EnvironmentException
  {
    CSREnvironmentTools csrenvtools = getCSREnvironmentTools();
    EnvironmentTools envtools = getEnvironmentTools();
    RepositoryItem activeCustomer = envtools.getActiveCustomerProfile();
    EnvironmentChangeDetail profileChange = pEnvironmentChangeState.getActiveCustomerDetail();
    String existingChangeProfileId = null;
    if (profileChange != null)
    {
      existingChangeProfileId = profileChange.getNewObjectId();
    }

    // Now get the new owners profile associated with the order and compare with
    // existing objects.
    Order neworder = (Order)pEnvironmentChangeDetail.getNewObject();
    String newOrderOwnerId = neworder.getProfileId();

    // Get the profileId from envActiveCustomer if its not null and do the evaluations
    // on this key. If the envActiveCustomer is null, then use the currentCustomer.
    if (existingChangeProfileId != null && existingChangeProfileId.equals(newOrderOwnerId))
    {
      // If an active customer detail already targets the order's owner, the method returns here,
      // and the realm handling below is skipped as well.
      return;
    }

    // A profile detail is added only when the owner differs from the current active customer. An
    // owner id with no stored profile gets a new-profile detail instead of a change detail.
    if (activeCustomer == null || 
      !newOrderOwnerId.equals(activeCustomer.getRepositoryId()))
    {
      // make a user profile representing the new current customer
      if (csrenvtools.getEnvironmentTools().doesProfileExist(newOrderOwnerId))
      {
        csrenvtools.getEnvironmentTools().
        addChangeActiveProfileDetail(newOrderOwnerId, pEnvironmentChangeState);
      }
      else
      {
        csrenvtools.getEnvironmentTools().
        addNewActiveProfileDetail(newOrderOwnerId, pEnvironmentChangeState);
      }
    }

    // The realm step reads the order from the state's "currentOrder" detail, not from the
    // parameter detail.
    EnvironmentChangeDetail orderDetail = pEnvironmentChangeState.
    getEnvironmentChangeDetail("currentOrder");
    if (null != orderDetail)
    {
      Order order = (Order)orderDetail.getNewObject();
      String siteId = order.getSiteId();
      
      String orderRealmId = null;
      //set the realm from the site if none existed previously.
      if (getCSREnvironmentTools().getCSRAgentTools().getProfileRealmManager().isProfileRealmsEnabled())
      {
        RepositoryItem realm = getCSREnvironmentTools().getCSRAgentTools().
                                 getProfileRealmManager().getRealmForSite(siteId);
        if (null != realm)
          orderRealmId = realm.getRepositoryId();

        EnvironmentChangeDetail detail = pEnvironmentChangeState.getEnvironmentChangeDetail("envActiveCustomer");
        if (null != detail)
        {
          MutableRepositoryItem user = (MutableRepositoryItem)detail.getNewObject();
          if (null != user)
          {
            String userRealmId = (String)user.getPropertyValue("realmId");
            // An existing realmId on the pending customer is never overwritten. When the order's
            // site has no realm, orderRealmId stays null and writing it leaves the property null.
            if (null == userRealmId)
            {
              user.setPropertyValue("realmId", orderRealmId);
              if (isLoggingDebug())
              {
                Object [] msgArgs = {user.getRepositoryId(), orderRealmId};
                String msg =  getCSREnvironmentTools().getUserResource("userRealmIdSet", msgArgs, 
                                                            getCSREnvironmentTools().getUserLocale());
                logDebug(msg);
              }
            } 
          }
        }
      }  
    }
  }


  /**
   * Generate change detail for the child price list if price lists are in use
   * and the direct child detail ("currentPriceList") has not been set
   *
   * @param pEnvironmentChangeDetail - EnvironmentChangeDetail
   * @param pEnvironmentChangeState - EnvironmentChangeState
   *
   * @throws EnvironmentException
   */
  protected void generatePricelistChangeForOrderChange(EnvironmentChangeDetail pEnvironmentChangeDetail, 
                                                    EnvironmentChangeState pEnvironmentChangeState)
    throws EnvironmentException
  {
    CSREnvironmentTools csrenvtools = getCSREnvironmentTools();
    CSRAgentTools agentTools = csrenvtools.getCSRAgentTools();

    Order neworder = (Order)pEnvironmentChangeDetail.getNewObject();

    if (agentTools.getCSRConfigurator().isUsingPriceLists())
    {
      // An already queued list price list detail, such as one passed to changeOrder, is left
      // alone. The order's own price list is derived only when none is queued.
      if (!pEnvironmentChangeState.isChangeDetail("currentPriceList"))
      {
        RepositoryItem currentListPriceList = csrenvtools.getCurrentPriceList();
        RepositoryItem orderListPriceList = null;

        ScheduledOrderTools schedTools = getCSREnvironmentTools()
                                         .getCSRScheduledOrderTools().getScheduledOrderTools();
        // Regular orders carry their own price list. Scheduled order templates derive it from the
        // template and a customer. The customer queued in this change is preferred over the
        // current active one, so the price list follows the owner being loaded.
        if (!schedTools.isScheduledOrderTemplate(neworder))
        {
          orderListPriceList = csrenvtools.getListPriceListFromOrder(neworder);  
        }
        else
        {
          RepositoryItem profile = null;
          EnvironmentChangeDetail profileDetail = pEnvironmentChangeState.getEnvironmentChangeDetail("envActiveCustomer"); 
          if (profileDetail != null)
            profile = (RepositoryItem)profileDetail.getNewObject();
          else  
            profile = getCSREnvironmentTools().getEnvironmentTools().getActiveCustomerProfile();
          orderListPriceList = schedTools.determineListPriceListForOrderPricing(neworder, profile);
        }

        //check if not same and create a priceList change detail
        if (orderListPriceList != null && (currentListPriceList == null || 
            !currentListPriceList.getRepositoryId().equals(orderListPriceList.getRepositoryId())))
        {
          // The detail is added only when it differs from the current list price list. A null
          // result changes nothing.
          csrenvtools.addChangePriceListDetail(orderListPriceList.getRepositoryId(), pEnvironmentChangeState);
        }
      }   

      // Generate change detail for the SalePricelist if SalePriceList is enabled
      if (agentTools.getCSRConfigurator().isUsingSalePriceLists())
      {
        // Sale price lists are handled under the same rule. This happens only when list price
        // lists are also enabled, since the block is nested in that check.
        if (!pEnvironmentChangeState.isChangeDetail("currentSalePriceList"))
        {
          RepositoryItem currentSalePriceList = csrenvtools.getCurrentSalePriceList();
          RepositoryItem orderSalePriceList = null;

          ScheduledOrderTools schedTools = getCSREnvironmentTools().getCSRScheduledOrderTools().getScheduledOrderTools();
          if (!schedTools.isScheduledOrderTemplate(neworder))
          {
            orderSalePriceList = csrenvtools.getSalePriceListFromOrder(neworder);
          }
          else
          {
            RepositoryItem profile = null;
            EnvironmentChangeDetail profileDetail = pEnvironmentChangeState.getEnvironmentChangeDetail("envActiveCustomer"); 
            if (profileDetail != null)
              profile = (RepositoryItem)profileDetail.getNewObject();
            else  
              profile = getCSREnvironmentTools().getEnvironmentTools().getActiveCustomerProfile();
            orderSalePriceList = schedTools.determineSalePriceListForOrderPricing(neworder, profile);
          }
          if (orderSalePriceList != null && 
              (currentSalePriceList == null || 
               !currentSalePriceList.getRepositoryId().equals(orderSalePriceList.getRepositoryId())))
          {
            csrenvtools.addChangeSalePriceListDetail(orderSalePriceList.getRepositoryId(), pEnvironmentChangeState);
          }
        }
      }
    }
  }

  /**
   *  Called when an active customer change detail has been identified by the external 
   *  condition.  Generates the child-level details, based on the current logic workflow
   * @param pEnvironmentChangeDetail - EnvironmentChangeDetail 
   * @param pEnvironmentChangeState - EnvironmentChangeState
   * @throws EnvironmentException
   */
  protected void generateDependentDetailsForActiveCustomerChange(EnvironmentChangeDetail pEnvironmentChangeDetail,
                                                 EnvironmentChangeState pEnvironmentChangeState)
    throws EnvironmentChangeDetailConflict,
           EnvironmentException
  {
    generateOrderChangeForCustomerChange(pEnvironmentChangeDetail, pEnvironmentChangeState);
    generateCatalogAndPricelistChangeForCustomerChange(pEnvironmentChangeDetail, pEnvironmentChangeState);
  }

  /**
   *  Called by the dependent detail generators for the active Customer pipeline (above).
   *  Generates the child-level details, based on the current logic workflow
   * @param pEnvironmentChangeDetail - EnvironmentChangeDetail 
   * @param pEnvironmentChangeState - EnvironmentChangeState
   * @throws EnvironmentException
   */
  protected void generateOrderChangeForCustomerChange(EnvironmentChangeDetail pEnvironmentChangeDetail,
                                                      EnvironmentChangeState pEnvironmentChangeState)
    throws EnvironmentException
  {

    CSREnvironmentTools csrenvtools = getCSREnvironmentTools();

    // First see if there is an existing order detail for this change state.
    // If there is, then don't change anything on the order
    // If there isn't an order detail, then verify that we should even be able
    // to change the order directly. Generate state changes accordingly
    // depending on the rules for changing order owners and a new order.
    EnvironmentChangeDetail orderDetail = csrenvtools.getOrderDetail(pEnvironmentChangeState);

    // An order detail already queued wins. Otherwise the current order is kept only if its owner
    // can change, since applyActiveCustomerChangeDetail will reassign it; a missing order also
    // gets a new one.
    if (orderDetail == null)
    {
      Order currentOrder = getCSREnvironmentTools().getCurrentOrder();
      if (currentOrder == null || !isOwnerChangeable(currentOrder, null))
      {
        csrenvtools.addNewOrderDetail(pEnvironmentChangeState);
      }
    }
  }

  /**
   *  Called when an active customer change detail has been identified by the external 
   *  condition.  Generates the child-level details for CatalogChanges & PriceList changes etc. 
   *  based on the current logic workflow
   * @param pEnvironmentChangeDetail - EnvironmentChangeDetail 
   * @param pEnvironmentChangeState - EnvironmentChangeState
   * @throws EnvironmentException
   */
  protected void generateCatalogAndPricelistChangeForCustomerChange(EnvironmentChangeDetail pEnvironmentChangeDetail,
                                                      EnvironmentChangeState pEnvironmentChangeState)
    throws EnvironmentException
  {
    // Next see if there is an existing priceList and/or defaultCatalog for the new active user

    generatePriceListChangeForCustomerChange(pEnvironmentChangeDetail, pEnvironmentChangeState);
    generateSalePriceListChangeForCustomerChange(pEnvironmentChangeDetail, pEnvironmentChangeState);
    generateCatalogChangeForCustomerChange(pEnvironmentChangeDetail, pEnvironmentChangeState);
  }


  /**
   * Generates the dependent details for the parent change detail if the objectName in
   * the environment is a key to a predefined parent detail
   * @param pEnvironmentChangeDetail - EnvironmentChangeDetail 
   * @param pEnvironmentChangeState - EnvironmentChangeState
   * @throws EnvironmentException
   */
  protected void generateDependentChangeDetails(EnvironmentChangeDetail pEnvironmentChangeDetail,
                                                EnvironmentChangeState pEnvironmentChangeState)
    throws EnvironmentChangeDetailConflict,
           EnvironmentException
  {
    // depending on which change detail is being generated, then do some extra
    // state detail generation.
    if (pEnvironmentChangeDetail.getObjectName() == null)
    {
      return;
    }

    // Other object names get no dependent details.
    String objectName = pEnvironmentChangeDetail.getObjectName();
    // If current order changing, then...

    if ("currentOrder".equals(objectName))
    {
      generateDependentDetailsForOrderChange(pEnvironmentChangeDetail, pEnvironmentChangeState);
    }
    else if ("envActiveCustomer".equals(objectName))
    {
      generateDependentDetailsForActiveCustomerChange(pEnvironmentChangeDetail, pEnvironmentChangeState);
    }
    else if ("currentSite".equals(objectName))
    {
      generateDependentDetailsForActiveSiteChange(pEnvironmentChangeDetail, pEnvironmentChangeState);
    }
    else if (objectName.equals("currentPriceList") ||
             objectName.equals("currentSalePriceList") )
    {
      generateDependentDetailsForPricelistChange(pEnvironmentChangeDetail, pEnvironmentChangeState);
    }
  }

  /**
   * Cache-friendly version of generating dependent detail set for an request to change the current 
   * price list
   *
   * @param pEnvironmentChangeDetail - EnvironmentChangeDetail 
   * @param pEnvironmentChangeState - EnvironmentChangeState
   *
   * @throws EnvironmentChangeDetailConflict
   * @throws EnvironmentException
   */
  protected void generateDependentDetailsForPricelistChange(EnvironmentChangeDetail pEnvironmentChangeDetail,
                                                            EnvironmentChangeState pEnvironmentChangeState)
    throws EnvironmentChangeDetailConflict,
           EnvironmentException
  {
    RepositoryItem pricelist =  (RepositoryItem)pEnvironmentChangeDetail.getNewObject();

    CSREnvironmentTools csrenvtools = getCSREnvironmentTools();
    CSRAgentTools agentTools = csrenvtools.getCSRAgentTools();

    Order order = csrenvtools.getCurrentOrder();
    
    // If order is not same as current order, we need to ensure that the
    // currency of the selected price list and the order is the same.
    if (pEnvironmentChangeState.isChangeDetail ("currentOrder") == false)
    {
      if (csrenvtools.isReturnExchange())
      {
        // During a return or exchange, the price list is compared with the originating order, not
        // the current one. Any currency mismatch stops the change after the agent sees an error.
        ReturnRequest returnRequest = csrenvtools.getCurrentReturnRequest ();
        order = returnRequest.getOriginatingOrder ();
        pricelist =  (RepositoryItem)pEnvironmentChangeDetail.getNewObject();

        if (pricelist != null && 
            !agentTools.isPriceListSameCurrencyAsOrder (order, pricelist))
        {
          String msg = csrenvtools.getUserResource ("currencyChangeNotAllowedDuringReturn", 
                                               null, csrenvtools.getUserLocale ());
          getMessageTools().addMessage (msg, "error");
          throw new EnvironmentException (csrenvtools.getServerResource ("currencyChangeNotAllowedDuringReturn", null));
        }
      }
      else
      {
        // Outside returns, only submitted orders are protected. An unsubmitted current order may
        // switch currency along with the price list.
        if (agentTools.isOrderSubmitted (order))
        {
          if ( !agentTools.isPriceListSameCurrencyAsOrder (order, pricelist))
          {
            String msg = csrenvtools.getUserResource ("currencyChangeNotAllowedOnSubmittedOrder", 
                                                      null, csrenvtools.getUserLocale ());
            getMessageTools().addMessage (msg, "error");
            throw new EnvironmentException (csrenvtools.getServerResource ("currencyChangeNotAllowedOnSubmittedOrder", null));
          }
        }
      }
    }
  }

  /**
   * Creates warnings for AtG components associated with the custom concerns related to
   *  agent Customer CSR's
   * @param pEnvironmentChangeState - EnvironmentChangeState
   * @throws EnvironmentException
   */
  public void createWarningsForEnvironmentChange(EnvironmentChangeState pEnvironmentChangeState)
    throws EnvironmentException
  {
    List warnings = new ArrayList();

    // Current-order warnings are gathered only on logoff. The price list, catalog and change-order
    // warnings are gathered on every change. addWarnings is called even when the list is empty.
    if ("logoff".equals(pEnvironmentChangeState.
                                                    getEnvironmentChangeKey()))
    {
      Collection orderwarnings = getCSREnvironmentTools().createWarningsForCurrentOrder();
      if (orderwarnings != null && orderwarnings.size() > 0)
      {
        warnings.addAll(orderwarnings);
      }
    }

    // This should be either a price list or a sale price list
    Collection plwarnings = getCSREnvironmentTools().createWarningsForPriceListSwitch(pEnvironmentChangeState);
    if (plwarnings != null && plwarnings.size() > 0)
    {
      warnings.addAll(plwarnings);
    }

    // This should be a catalog
    Collection catalogwarnings = getCSREnvironmentTools().createWarningsForCatalogSwitch(pEnvironmentChangeState);
    if (catalogwarnings != null && catalogwarnings.size() > 0)
    {
      warnings.addAll(catalogwarnings);
    }

    Collection orderchangewarnings = getCSREnvironmentTools().createWarningsForChangeOrder(pEnvironmentChangeState);
    if (orderchangewarnings != null && orderchangewarnings.size() > 0)
    {
      warnings.addAll(orderchangewarnings);
    }

    pEnvironmentChangeState.addWarnings(warnings);
  }


  /**
   *  - Inspect the state tracker and apply changes
   *
   * @param pEnvironmentChangeState - EnvironmentChangeState the state tracker
   *
   * @throws EnvironmentException
   */
  public void applyChanges(EnvironmentChangeState pEnvironmentChangeState)
    throws EnvironmentException
  {
    // The order of these steps matters. When no order detail exists, the customer step hands the
    // order that stays current to the new customer. The order is loaded before the price lists and
    // catalog are set. Pricing models are reset and the order is repriced last, so they see the
    // new price lists, site and customer.
    EnvironmentChangeDetail profileDetail = pEnvironmentChangeState.getEnvironmentChangeDetail("envActiveCustomer"); 
    if (profileDetail != null)
    {
      applyActiveCustomerChangeDetail(profileDetail, pEnvironmentChangeState);
    }
    
    EnvironmentChangeDetail orderdetail = pEnvironmentChangeState.getEnvironmentChangeDetail("currentOrder"); 
    if (orderdetail != null)
    {
      applyOrderChangeDetail(orderdetail, pEnvironmentChangeState);
    }

    EnvironmentChangeDetail salepricelistdetail = pEnvironmentChangeState.getEnvironmentChangeDetail("currentSalePriceList"); 
    EnvironmentChangeDetail pricelistdetail = pEnvironmentChangeState.getEnvironmentChangeDetail("currentPriceList"); 
    if (pricelistdetail != null || salepricelistdetail != null)
    {
      applyPriceListChangeDetail(pricelistdetail, salepricelistdetail, pEnvironmentChangeState);
    }

    EnvironmentChangeDetail catalogdetail = pEnvironmentChangeState.getEnvironmentChangeDetail("currentCatalog"); 
    if (catalogdetail != null)
    {
      applyCatalogChangeDetail(catalogdetail, pEnvironmentChangeState);
    }

    if (getCSREnvironmentTools().shouldInitializePricingModelHolder(pEnvironmentChangeState))
    {
      // Initialize PricingModelHolder for current order
      initializePricingModelHolder(pEnvironmentChangeState);
    }

    // repriceOrder reads the price lists and pricing models set just above, so this step must stay
    // last.
    if (shouldRepriceOrder(pEnvironmentChangeState))
    {
      // Reprice the order with the current attributes in the environment
      // If the order was not modifiable, then there is no need to
      // reprice since it would be submitted
      applyRepriceOrder(pEnvironmentChangeState);
    }
  }

  /**
   *  -Inspect the state tracker and revert changes
   *
   * @param pEnvironmentChangeState - EnvironmentChangeState the state tracker
   */
  public void revertChanges(EnvironmentChangeState pEnvironmentChangeState)
  {
    // No checked exception leaves revert. The detail reverts log their own failures, and the
    // pricing steps below are caught and logged, so one failed rollback step does not stop the
    // others.
    EnvironmentChangeDetail profileDetail = pEnvironmentChangeState.getEnvironmentChangeDetail("envActiveCustomer"); 
    if (profileDetail != null)
    {
      revertActiveCustomerChangeDetail(profileDetail, pEnvironmentChangeState);
    }
    
    EnvironmentChangeDetail orderdetail = pEnvironmentChangeState.getEnvironmentChangeDetail("currentOrder"); 
    if (orderdetail != null)
    {
      revertOrderChangeDetail(orderdetail, pEnvironmentChangeState);
    }

    EnvironmentChangeDetail catalogdetail = pEnvironmentChangeState.getEnvironmentChangeDetail("currentCatalog"); 
    if (catalogdetail != null)
    {
      revertCatalogChangeDetail(catalogdetail, pEnvironmentChangeState);
    }

    EnvironmentChangeDetail salepricelistdetail = pEnvironmentChangeState.getEnvironmentChangeDetail("currentSalePriceList"); 
    EnvironmentChangeDetail pricelistdetail = pEnvironmentChangeState.getEnvironmentChangeDetail("currentPriceList"); 
    if (pricelistdetail != null || salepricelistdetail != null)
    {
      revertPriceListChangeDetail(pricelistdetail, salepricelistdetail, pEnvironmentChangeState);
    }

    // The pricing model reset and the reprice share one try block, so a failure in the reset also
    // skips the reprice. Either failure is only logged.
    try
    {
      if (getCSREnvironmentTools().shouldInitializePricingModelHolder(pEnvironmentChangeState))
      {
        revertPricingModelHolder(pEnvironmentChangeState);
      }

      if (shouldRepriceOrder(pEnvironmentChangeState))
      {
        // Reprice the order with the current attributes in the environment
        // If the order was not modifiable, then there is no need to
        // reprice since it would be submitted
        revertRepriceOrder(pEnvironmentChangeState);
      }
    }
    catch (EnvironmentException e)
    {
      if (isLoggingError())
        logError(e);
    }
  }

  /**
   *  -Revert the change detail
   * @param pEnvironmentChangeDetail - EnvironmentChangeDetail
   * @param pEnvironmentChangeState - EnvironmentChangeState the state tracker
   */
  public void revertActiveCustomerChangeDetail(EnvironmentChangeDetail pEnvironmentChangeDetail,
                                               EnvironmentChangeState pEnvironmentChangeState)
  {
    // -- Nothing to revert
  }


  /** 
   * -Inspect the state tracker and apply the change to the appropriate AtG component
   * @param pEnvironmentChangeDetail - EnvironmentChangeDetail
   * @param pEnvironmentChangeState - EnvironmentChangeState the state tracker
   *
   * @throws EnvironmentException
   */
  public void applyActiveCustomerChangeDetail(EnvironmentChangeDetail pEnvironmentChangeDetail,
                                              EnvironmentChangeState pEnvironmentChangeState)
    throws EnvironmentException
  {

    CSREnvironmentTools csrenvtools = getCSREnvironmentTools();
   
    EnvironmentTools envtools = getCSREnvironmentTools().getEnvironmentTools();

    CSRAgentTools agentTools = csrenvtools.getCSRAgentTools();

    // Synchronize the current order with the active customer when the active
    // customer changes.
    if (!pEnvironmentChangeState.isChangeDetail("currentOrder"))
    {
      // When the order itself changes in this request, it is left alone here. Otherwise the
      // current order is given to the new active customer, its shipping and payment groups are
      // rebuilt, and it is saved.
      RepositoryItem newprofile = envtools.getActiveCustomerProfile();

      Order currentOrder = csrenvtools.getCurrentOrder();
      changeOrderOwner(currentOrder, newprofile);

      try 
      {
         // changeOrderOwner logs reset failures without throwing, so the order is saved with the
         // new profile id whatever the outcome of the group rebuild.
         agentTools.getOrderManager().updateOrder(currentOrder);
      }
      catch(CommerceException e)
      {
         throw new EnvironmentException(e);
      } 
    }
  }

  /**
   *  Revert the order change by resetting the order on the orderholder
   * @param pEnvironmentChangeDetail - EnvironmentChangeDetail
   * @param pEnvironmentChangeState - EnvironmentChangeState
   */
  public void revertOrderChangeDetail(EnvironmentChangeDetail pEnvironmentChangeDetail,
                                      EnvironmentChangeState pEnvironmentChangeState)
  {
    CSROrderHolder holder = getCSREnvironmentTools().getOrderHolder();

    // If a clone edit was being performed, then restore the clone edit state
    CloneEditState cloneEditState = 
      (CloneEditState)pEnvironmentChangeState.getStateData(CLONE_EDIT_STATE_KEY);

    // A stored clone edit state wins over the detail's old order: the clone order becomes current
    // again and its edit state is restored. Without one, the old order is restored only if the
    // detail recorded it. When both are absent, the holder keeps whatever order was loaded.
    if (cloneEditState != null)
    {
      holder.setCurrent(cloneEditState.getCloneOrder());
      holder.setCloneEditState(cloneEditState);
    }
    else
    {
      Order orderBeforeChange = (Order)pEnvironmentChangeDetail.getOldObject();

      if (orderBeforeChange != null)
      {
        holder.setCurrent(orderBeforeChange);
        holder.setCloneEditState(null);
      }
    }

    // If a return was being processed, make sure to restore the return to its
    // previous state
    ReturnRequest returnRequest = (ReturnRequest)pEnvironmentChangeState.getStateData(RETURN_REQUEST_KEY);
    // The return request is put back whenever one was stored, whichever order branch ran above.
    if (returnRequest != null)
    {
      holder.setReturnRequest(returnRequest);
    }
  }

  /**
   *  Cache-friendly version of applying the order change detail. This method
   * will update the current order to the value of the environment change.
   *
   * @param pEnvironmentChangeDetail - EnvironmentChangeDetail 
   * @param pEnvironmentChangeState - EnvironmentChangeState
   *
   * @throws EnvironmentException
   */
  public void applyOrderChangeDetail(EnvironmentChangeDetail pEnvironmentChangeDetail,
                                     EnvironmentChangeState pEnvironmentChangeState)
    throws EnvironmentException
  {
    // Store the clone edit state for possible roll back operations if the entire
    // environment change fails
    CSREnvironmentTools csrenvtools = getCSREnvironmentTools();

    // The clone edit state and the return request are stored in the change state before the holder
    // is touched. initializeNewOrderInCart clears the clone edit state, and
    // revertOrderChangeDetail reads these entries back if the whole environment change fails.
    if (csrenvtools.getOrderHolder().isCloneEditMode()) 
    {
      CloneEditState editState = csrenvtools.getOrderHolder().getCloneEditState();
      pEnvironmentChangeState.addStateData(CLONE_EDIT_STATE_KEY, editState); 
    }

    // Store the return request for possible roll back operations if the entire
    // environment change fails
    if (csrenvtools.getOrderHolder().getReturnRequest() != null)
    {
      pEnvironmentChangeState.addStateData(RETURN_REQUEST_KEY, 
                                           csrenvtools.getOrderHolder().getReturnRequest());
    }

    CSRAgentTools csragenttools = csrenvtools.getCSRAgentTools();

    CSROrderHolder holder = csrenvtools.getOrderHolder();

    // The holder is locked while its price sources and current order are swapped, so code that
    // also locks the holder never sees the new order paired with the previous order's price
    // sources. The price sources are cleared first and are set again only for orders that keep
    // their original prices.
    synchronized (holder)
    {
    //Clean out old order price sources, used for MultiRepriceOrder
      holder.setItemPriceSources(null);

      // For a create-new detail, handleCreate supplies the order and the detail's new object is
      // not used.
      if (pEnvironmentChangeDetail.isCreateNewObject())
      {
        // This will set the current order to null and will retrieve a new order
        // from the shoppingcart to be loaded.
        csrenvtools.getOrderHolder().setCurrent(null);
        initializeNewOrderInCart();
      }
      else
      {
        // get the order currently loaded in the OrderHolder
        // if the new order is an ID set the objectId property
        // on the orderholder
        csrenvtools.getOrderHolder().setCurrent(null);
        Order newOrder = (Order)pEnvironmentChangeDetail.getNewObject();

        // Set the new current order
        setCurrentOrder(newOrder);
        
        //Generate item price sources for loading price for DCS.CSR MultiRepriceExistingOrder
          
        if (shouldUseOriginalPricesForOrder(newOrder))
          {
                      // Orders that keep their original prices get item price sources, so later
                      // repricing can reuse those prices. Other orders leave the list null, as
                      // cleared above.
                      List itemPriceSources = csragenttools.getPricingTools()
                                                .generateItemPriceSources(newOrder, generateItemPriceSourceParameters(newOrder, pEnvironmentChangeState));
                      holder.setItemPriceSources(itemPriceSources);
        
        } 
      }

    }
  }

  /**
   * Generates a parameters map used to create item price sources.
   * @param pOrder
   * @param pEnvironmentChangeState
   * @return Map : null by default
   */
  protected Map generateItemPriceSourceParameters(Order pOrder,
                                                  EnvironmentChangeState pEnvironmentChangeState)
  {
    // This hook returns null by default, so generateItemPriceSources receives no extra parameters
    // unless a subclass supplies them.
    return null;
  }

  /**
   * This will examine the order and decide about using original prices for all items.
   * By Default we use original prices for all submitted orders only.
   * 
   * @param pOrder the order to be used for calculating orginial price information.
   * @return boolean
   * @throws EnvironmentException
   */
  protected boolean shouldUseOriginalPricesForOrder(Order pOrder) throws EnvironmentException
  {
    // By default, only submitted orders keep their original prices.
    if (getCSREnvironmentTools().getCSRAgentTools().isOrderSubmitted(pOrder))
    {
      return true;
    }
    return false;
  }
  
  /**
   * Applies an order search results change detail. Does nothing by default.
   * @param pEnvironmentChangeDetail EnvironmentChangeDetail
   * @param pEnvironmentChangeState EnvironmentChangeState
   * @throws EnvironmentException 
   */
  public void applyOrderSearchResultsChangeDetail(EnvironmentChangeDetail pEnvironmentChangeDetail,
                                                  EnvironmentChangeState pEnvironmentChangeState)
    throws EnvironmentException
  {
  }
  
  /**
   * Changes the current price list
   * @param pEnvironmentChangeDetail -
   * @param pEnvironmentChangeState
   * @throws EnvironmentException
   */
  public void applyPriceListChangeDetail(EnvironmentChangeDetail pEnvironmentChangeDetail,
                                         EnvironmentChangeState pEnvironmentChangeState) 
    throws EnvironmentException
  {
    // The single-detail form never touches the sale price list.
    applyPriceListChangeDetail(pEnvironmentChangeDetail, null, pEnvironmentChangeState);
  }

  /**
   *  Changes the current list price list and/or sale price list
   * @param pPriceListChangeDetail - EnvironmentChangeDetail
   * @param pSalePriceListChangeDetail - EnvironmentChangeDetail 
   * @param pEnvironmentChangeState - EnvironmentChangeState
   *
   * @throws EnvironmentException
   */
  public void applyPriceListChangeDetail(EnvironmentChangeDetail pPriceListChangeDetail,
                                         EnvironmentChangeDetail pSalePriceListChangeDetail,
                                         EnvironmentChangeState pEnvironmentChangeState)
    throws EnvironmentException
  {
    // Either detail may be null. Each one present is applied on its own.
    if (pPriceListChangeDetail != null)
    {
      RepositoryItem priceList = (RepositoryItem)pPriceListChangeDetail.getNewObject();
      setCurrentPriceList(priceList);
    }

    if (pSalePriceListChangeDetail != null)
    {
      RepositoryItem priceList = (RepositoryItem)pSalePriceListChangeDetail.getNewObject();
      setCurrentSalePriceList(priceList);
    }
  }

  /**
   *  Reverts the current list price list and/or sale price list
   * 
   * @param pPriceListChangeDetail - EnvironmentChangeDetail
   * @param pSalePriceListChangeDetail - EnvironmentChangeDetail
   * @param pEnvironmentChangeState - EnvironmentChangeState
   */
  public void revertPriceListChangeDetail(EnvironmentChangeDetail pPriceListChangeDetail,
                                          EnvironmentChangeDetail pSalePriceListChangeDetail,
                                          EnvironmentChangeState pEnvironmentChangeState)
  {
    try
    {
      if (pPriceListChangeDetail != null)
      {
        RepositoryItem priceListBeforeChange = (RepositoryItem)pPriceListChangeDetail.getOldObject();

        // A detail without an old value is not reverted, so the new price list stays in place.
        // Failures are logged, never thrown.
        if (priceListBeforeChange != null)
        { 
          setCurrentPriceList(priceListBeforeChange);
        }
      }

      if (pSalePriceListChangeDetail != null)
      {
        RepositoryItem priceListBeforeChange = (RepositoryItem)pSalePriceListChangeDetail.getOldObject();

        if (priceListBeforeChange != null)
        { 
          setCurrentSalePriceList(priceListBeforeChange);
        }
      }
    }
    catch (EnvironmentException e)
    {
      if (isLoggingError())
      {
        logError(e);
      }
    }
  }


  /**
   *  Restore the current catalog to its value before the change
   * @param pEnvironmentChangeDetail - EnvironmentChangeDetail
   * @param pEnvironmentChangeState - EnvironmentChangeState
   */
  public void revertCatalogChangeDetail(EnvironmentChangeDetail pEnvironmentChangeDetail,
                                        EnvironmentChangeState pEnvironmentChangeState)
  {
    RepositoryItem catalogBeforeChange = (RepositoryItem)pEnvironmentChangeDetail.getOldObject();

    // With no recorded old catalog, the new catalog stays current. Failures are logged only.
    if (catalogBeforeChange != null)
    {  
      try
      {
        setCurrentCatalog(catalogBeforeChange);
      }
      catch (EnvironmentException e)
      {
        if (isLoggingError())
        {
          logError(e);
        }
      }
    }
  }

  /**
   *  - Change the current catalog
   * @param pEnvironmentChangeDetail - EnvironmentChangeDetail
   * @param pEnvironmentChangeState - EnvironmentChangeState
   * @throws EnvironmentException
   */
  public void applyCatalogChangeDetail(EnvironmentChangeDetail pEnvironmentChangeDetail,
                                       EnvironmentChangeState pEnvironmentChangeState)
    throws EnvironmentException
  {
    // Create-new catalog details carry no catalog to set and are skipped.
    if (!pEnvironmentChangeDetail.isCreateNewObject())
    {
      RepositoryItem catalog = (RepositoryItem)pEnvironmentChangeDetail.getNewObject();
      setCurrentCatalog(catalog);
    }
  }

  //--------------------------
  // Utility Methods
  //--------------------------
  /**
   *  Returns whether the order's owner can be changed
   * @param pOrder - Order the order
   * @param pNewOwnerProfile - RepositoryItem may be null
   * @return boolean true or false
   */
  protected boolean isOwnerChangeable(Order pOrder, RepositoryItem pNewOwnerProfile)
  {
    return getCSREnvironmentTools().isOwnerChangeable(pOrder, pNewOwnerProfile);
  }

  /**
   * Set the new current order
   * @param pOrder - Order the current order
   * @throws EnvironmentException
   */
  public void setCurrentOrder(Order pOrder)
    throws EnvironmentException
  {
    try
    {
      getCSREnvironmentTools().getOrderHolder().loadOrder(pOrder);
    }
    catch (RepositoryException e)
    {
      throw new EnvironmentException(e);
    }
    catch (CommerceException e)
    {
      throw new EnvironmentException(e);
    }
  }
  
  /**
   * Get the current list price list
   * @return RepositoryItem the current price list
   * @throws EnvironmentException
   */
  public RepositoryItem getCurrentPriceList()
    throws EnvironmentException
  {
    // NOTE:  Without a current request the holder component
    // cannot be resolved.
    DynamoHttpServletRequest request = ServletUtil.getCurrentRequest();
    // Without a current request, the holder cannot be resolved. The getters then return null and
    // the setters do nothing, so price list changes made outside a request thread have no effect.
    if (request == null)
      return null;

    CurrentPriceListHolder plh  = 
      (CurrentPriceListHolder)request.resolveName(CSREnvironmentMonitor.CURRENT_PRICELIST_HOLDER_PATH);
    RepositoryItem pricelist = plh.getCurrentPriceList();
    return pricelist;
  }

  /**
   * Set the current list price list
   * @param pPriceList - RepositoryItem may be null
   * @throws EnvironmentException
   */
  public void setCurrentPriceList(RepositoryItem pPriceList)
    throws EnvironmentException
  {
    // NOTE:  Without a current request the holder component
    // cannot be resolved.
    DynamoHttpServletRequest request = ServletUtil.getCurrentRequest();
    if (request == null)
      return;

    // Store to the current price list in the session holder component
    CurrentPriceListHolder plh  = 
      (CurrentPriceListHolder)request.resolveName(CSREnvironmentMonitor.CURRENT_PRICELIST_HOLDER_PATH);
    plh.setCurrentPriceList(pPriceList);
  }

  /**
   * Get the current sale price list
   * @return RepositoryItem the current sale price list
   * @throws EnvironmentException
   */
  public RepositoryItem getCurrentSalePriceList()
    throws EnvironmentException
  {
    // NOTE:  Without a current request the holder component
    // cannot be resolved.
    DynamoHttpServletRequest request = ServletUtil.getCurrentRequest();
    if (request == null)
      return null;

    CurrentPriceListHolder plh  = 
      (CurrentPriceListHolder)request.resolveName(CSREnvironmentMonitor.CURRENT_PRICELIST_HOLDER_PATH);
    RepositoryItem pricelist = plh.getCurrentSalePriceList();
    return pricelist;
  }

  /**
   * Set the current sale price list
   * @param pPriceList - RepositoryItem may be null
   * @throws EnvironmentException
   */
  public void setCurrentSalePriceList(RepositoryItem pPriceList)
    throws EnvironmentException
  {
    // NOTE:  Without a current request the holder component
    // cannot be resolved.
    DynamoHttpServletRequest request = ServletUtil.getCurrentRequest();
    if (request == null)
      return;

    // Store to the current sale price list in the session holder component
    CurrentPriceListHolder plh  = 
      (CurrentPriceListHolder)request.resolveName(CSREnvironmentMonitor.CURRENT_PRICELIST_HOLDER_PATH);
    plh.setCurrentSalePriceList(pPriceList);
  }

  /**
   *  Get the current catalog
   * @return RepositoryItem the current catalog
   * @throws EnvironmentException
   */
  public RepositoryItem getCurrentCatalog()
    throws EnvironmentException
  {
    CSREnvironmentTools csrenvtools = getCSREnvironmentTools();
    CurrentCatalogHolder cch = csrenvtools.getCurrentCatalogHolder();

    RepositoryItem catalog = null;
    // A missing catalog holder gives null here and makes setCurrentCatalog a no-op.
    if (cch != null)
    {
      catalog = cch.getCurrentCatalog();
    }
    return catalog;
  }

  /**
   *  Set the current catalog
   * @param pCatalog  RepositoryItem may be null
   * @throws EnvironmentException
   */
  public void setCurrentCatalog(RepositoryItem pCatalog)
    throws EnvironmentException
  {
    CSREnvironmentTools csrenvtools = getCSREnvironmentTools();
    CurrentCatalogHolder cch = csrenvtools.getCurrentCatalogHolder();
    if (cch != null)
    {
      cch.setCurrentCatalog(pCatalog);
    }
  }


  /**
   *  Get the current active order
   * @return Order the current order
   */
  public Order getCurrentOrder()
  {
    return getCSREnvironmentTools().getOrderHolder().getCurrent();
  }

  /**
   * Initializes a brand new order for the shopping cart and clears the
   * clone edit state in the orderHolder
   * @throws EnvironmentException
   */
  public void initializeNewOrderInCart()
    throws EnvironmentException
  {
    CSROrderHolder holder = getCSREnvironmentTools().getOrderHolder();

    if (isLoggingDebug())
      logDebug("initializeNewOrderInCart: loading new order for cart ");

    try
    {
      // handleCreate runs with the current request and response. The clone edit state is cleared
      // only after the create succeeds.
      holder.handleCreate(ServletUtil.getCurrentRequest(),
                          ServletUtil.getCurrentResponse());

      holder.setCloneEditState(null);
    }
    catch (ServletException e)
    {
      throw new EnvironmentException(e);
    }
    catch (IOException e)
    {
      throw new EnvironmentException(e);
    }
  }

  /**
   *  Compare the changing catalogId to that of the current catalog.
   * This method is cache-friend in that it does not include any repository
   * queries into the comparison.
   * @param pCatalogId - String the change catalogId
   * @return boolean true if it differs from the current catalog, false if the same
   *         or if it cannot be compared
   */
  protected boolean compareCurrentCatalog(String pCatalogId)
  {
    // True means the ids differ. A null id or a failed lookup returns false, so callers add no
    // change detail. A null current catalog counts as different. Example: current "c1" with "c2"
    // passed gives true; with "c1" passed it gives false.
    if (pCatalogId == null)
    {
      return false;
    }

    RepositoryItem currentCatalog;

    try
    {
      currentCatalog = getCurrentCatalog();
    }
    catch (EnvironmentException e)
    {
      if (isLoggingError())
      {
        logError(e);
      }
      return false;
    }
    if (currentCatalog == null || !currentCatalog.getRepositoryId().equals(pCatalogId))
    {
      return true ;
    }
    return false;
  }

  /**
   * Compare the changing PriceListId to that of the
   * current pricelist. This method is cache-friendly in that it does
   * not perform any repository calls.
   * @param pPriceListId - String the changing price list Id
   * @return boolean true if it differs from the current price list, false if the same
   *         or if it cannot be compared
   */
  protected boolean compareCurrentPriceList(String pPriceListId)
  {
    // Same contract as compareCurrentCatalog, applied to the list price list.
    if (pPriceListId == null)
    {
      return false;
    }

    RepositoryItem currentPriceList;

    try
    {
      currentPriceList = getCurrentPriceList();
    }
    catch (EnvironmentException e)
    {
      if (isLoggingError())
      {
        logError(e);
      }
      return false;
    }
    if (currentPriceList == null || !currentPriceList.getRepositoryId().equals(pPriceListId))
    {
      return  true;
    }
    return false;
  }

  /**
   * Compare the changing SalePriceListId to that of the
   * current sale pricelist. This method is cache-friendly in that it does
   * not perform any repository calls.
   * @param pPriceListId - String the changing sale price list Id
   * @return boolean true if it differs from the current sale price list, false if the same
   *         or if it cannot be compared
   */
  protected boolean compareCurrentSalePriceList(String pPriceListId)
  {
    // Same contract as compareCurrentCatalog, applied to the sale price list.
    if (pPriceListId == null)
    {
      return false;
    }

    RepositoryItem currentPriceList;

    try
    {
      currentPriceList = getCurrentSalePriceList();
    }
    catch (EnvironmentException e)
    {
      if (isLoggingError())
      {
        logError(e);
      }
      return false;
    }
    if (currentPriceList == null || !currentPriceList.getRepositoryId().equals(pPriceListId))
    {
      return  true;
    }
    return false;
  }


  /**
   *  Get the Catalog that is associated with the passed in profile object.
   * May return null if no catalog can be determined for the profile.
   *
   * @param pProfile - RepostioryItem profile
   * @return RepositoryItem catalog
   */
  protected RepositoryItem getUsersCatalog(RepositoryItem pProfile)
  {
    EnvironmentTools envtools = getEnvironmentTools();
    CSREnvironmentTools csrenvtools = getCSREnvironmentTools();
    RepositoryItem catalog = null;
    try
    {
      // Failures are logged and reported as a null catalog.
      catalog = csrenvtools.getUsersCatalog(pProfile, envtools.getCurrentSite());
    }
    catch (EnvironmentException e)
    {
      if (isLoggingError())
      {
        logError(e);
      }
    }
    return catalog;
  }

  /**
   *  Change the order's owner and reset the shipping and payment group information.
   *
   * @param pOrder - Order the order
   * @param pNewOwner - RepositoryItem the new owner of the order
   */
  public void changeOrderOwner(Order pOrder, RepositoryItem pNewOwner)
  {
    // The profile id is set before the reset and stays set even if the reset fails. The order is
    // not saved here; applyActiveCustomerChangeDetail saves it.
    pOrder.setProfileId(pNewOwner.getRepositoryId());

    try
    {
      resetOrderForOwnerChange(pOrder, pNewOwner);
    }
    catch (CommerceException e)
    {
      if (isLoggingError())
      {
        logError("changeOrderOwner: ", e);
      }
    }
  }

  /**
   * Reset the order for a new owner. All shipping and payment groups are removed from
   * the order, and each item is added to a new shipping group, one per shipping group type.
   * Gifts present in the order are then added again for the new owner.
   *
   * @param pOrder - Order the order
   * @param pNewOwner - RepositoryItem the new order owner
   * @throws CommerceException
   */
  public void resetOrderForOwnerChange(Order pOrder, RepositoryItem pNewOwner)
    throws CommerceException
  {
    ShippingGroupManager shippingGroupManager = getCSREnvironmentTools().
                                                  getCSRAgentTools().getOrderManager().
                                                  getShippingGroupManager();
    PaymentGroupManager paymentGroupManager = getCSREnvironmentTools().
                                                  getCSRAgentTools().getOrderManager().
                                                  getPaymentGroupManager();
    // Gift handling instructions are read before the shipping and payment groups are removed, so
    // they can be re-applied to the new groups afterwards.
    GiftlistManager glm = getGiftlistManager();

    // get all the giftHandlingInstructions from order
    Collection giftHandlingInstructions =
        glm.getAllGiftHandlingInstructions(pOrder);

    // Remove the order's shipping groups
    shippingGroupManager.removeAllShippingGroupsFromOrder(pOrder);
    // remove the payment groups as well
    paymentGroupManager.removeAllPaymentGroupsFromOrder(pOrder);
    // Now we need to enumerate all the items left in the order and create new
    // shipping groups for each.
    CommerceItemManager commerceItemManager =
      getCSREnvironmentTools().getCSRAgentTools().getCommerceItemManager();

    // Don't re-create a shipping group unless there are none left for a
    // particular shipping group type already.
    Map usedShippingGroups = new HashMap();
    // Each item's full quantity moves into one new shipping group per shipping group type, and
    // items of the same type share that group. Example: two items of one type and one of another
    // give two new groups.
    Iterator commerceItems = pOrder.getCommerceItems().iterator();
    while (commerceItems.hasNext())
    {
      CommerceItem item = (CommerceItem)commerceItems.next();
      // The type is chosen from the item alone, so the first type offered for each item decides
      // its group.
      String shippingGroupType = shippingGroupManager.getFirstShippingGroupType(null, null, item);
      ShippingGroup shippingGroup = null;
      if (usedShippingGroups.containsKey(shippingGroupType))
      {
        shippingGroup = (ShippingGroup)usedShippingGroups.get(shippingGroupType);
      }
      else
      {
        shippingGroup = shippingGroupManager.createShippingGroup(shippingGroupType);
        usedShippingGroups.put(shippingGroupType, shippingGroup);
        shippingGroupManager.addShippingGroupToOrder(pOrder, shippingGroup);
      }
      commerceItemManager.addItemQuantityToShippingGroup(pOrder, item.getId(), 
                                                         shippingGroup.getId(), item.getQuantity());

    }

    // Now migrate all the gifts from the previous Owner Order for the previous owner
    if (giftHandlingInstructions.size() > 0) {
      // Each gift is re-attached to the group on the item's first shipping group relationship,
      // which is the group the loop above assigned. Only gifts that had instructions before the
      // reset are re-added.
      Iterator gifterator = giftHandlingInstructions.iterator();
      while (gifterator.hasNext())
      {
        GiftlistHandlingInstruction giftHI = 
          (GiftlistHandlingInstruction) gifterator.next();
        // get the commerce item from the giftHI
        CommerceItem ci = pOrder.getCommerceItem(giftHI.getCommerceItemId());
        // get the shippingGroup from the item
        ShippingGroup sg = 
          ((ShippingGroupCommerceItemRelationship)ci.getShippingGroupRelationships().get(0)).
            getShippingGroup();
        // now add the gift to the Order.
        glm.addGiftToOrder(pNewOwner, pOrder, ci.getId(),
                                sg,
                                giftHI.getQuantity(),
                                giftHI.getGiftlistId(),
                                giftHI.getGiftlistItemId());
      }
    }
  }


  /**
   *  Get the PriceList that is associated with the passed in profile object.
   * May return null if the user profile does
   * not contain any reference to the defaultPriceList
   * @param pProfile - RepositoryItem the profile
   * @return RepositoryItem the price list associated with the profile
   * @throws PriceListException
   */
  protected RepositoryItem getUsersPriceList(RepositoryItem pProfile)
    throws PriceListException
  {
    EnvironmentTools envtools = getEnvironmentTools();
    RepositoryItem pricelist = null;
    try
    {
      // A failure to read the current site surfaces as a PriceListException.
      pricelist = getUsersPriceList(pProfile, envtools.getCurrentSite());
      return pricelist;
    }
    catch (EnvironmentException e)
    {
      throw new PriceListException(e);
    }
  }

  /**
   * Get the PriceList that is associated with the passed in profile and site objects.
   * May return null if the user profile does
   * not contain any reference to the defaultPriceList
   * @param pProfile - RepositoryItem the profile
   * @param pSite - Site the site
   * @return RepositoryItem the price list associated with the profile
   * @throws PriceListException
   */
  protected RepositoryItem getUsersPriceList(RepositoryItem pProfile, Site pSite)
    throws PriceListException
  {
    RepositoryItem priceList = null;
    try
    {
      // The profile property name selects the kind of price list. The same manager call serves
      // both list and sale price lists.
      priceList = getCSREnvironmentTools().getPriceListManager().
      determinePriceList(pProfile, pSite, getCommercePropertyManager().getPriceListPropertyName());
      return priceList;
    }
    catch (RepositoryException e)
    {
      throw new PriceListException(e);
    }
  }

  /**
   *  Get the sale PriceList that is associated with the passed in profile object.
   * May return null if the user profile does
   * not contain any reference to defaultSalePriceList
   * @param pProfile - RepositoryItem the profile
   * @return RepositoryItem the price list associated with the profile
   * @throws PriceListException
   */
  protected RepositoryItem getUsersSalePriceList(RepositoryItem pProfile)
    throws PriceListException
  {
    EnvironmentTools envtools = getEnvironmentTools();
    RepositoryItem salepricelist = null;
    try
    {
      salepricelist = getUsersSalePriceList(pProfile, envtools.getCurrentSite());
      return salepricelist;
    }
    catch (EnvironmentException e)
    {
      throw new PriceListException(e);
    }
  }


  /**
   * Get the sale PriceList that is associated with the passed in profile and site objects.
   * May return null if the user profile does
   * not contain any reference to defaultSalePriceList
   * @param pProfile - RepositoryItem the profile
   * @param pSite - Site the site
   * @return RepositoryItem the price list associated with the profile
   * @throws PriceListException
   */
  protected RepositoryItem getUsersSalePriceList(RepositoryItem pProfile, Site pSite)
    throws PriceListException
  {
    RepositoryItem priceList = null;
    try
    {
      priceList = getCSREnvironmentTools().getPriceListManager().
      determinePriceList(pProfile, pSite, getCommercePropertyManager().getSalePriceListPropertyName());
      return priceList;
    }
    catch (RepositoryException e)
    {
      throw new PriceListException(e);
    }
  }


  /** Gets an object associated with the environment, such as the
    * current order.  If the objectName is unrecognized,
    * then null is returned.
    *
    * @param pEnvironmentObjectName - String the name of the environment-level object (like
    *                             current order.)
    * @return Object the requested environment object
    * @throws EnvironmentException
    */
  public Object getEnvironmentObject(String pEnvironmentObjectName) 
    throws EnvironmentException
  {
    // Only the order, the price lists and the catalog are served. Any other name, including
    // "currentSite" and null, returns null.
    if ("currentOrder".equals(pEnvironmentObjectName))
    {
      return getCurrentOrder();
    }

    if ("currentPriceList".equals(pEnvironmentObjectName))
    {
      return getCurrentPriceList();
    }

    if ("currentSalePriceList".equals(pEnvironmentObjectName))
    {
      return getCurrentSalePriceList();
    }

    if ("currentCatalog".equals(pEnvironmentObjectName))
    {
      return getCurrentCatalog();
    }
      
    return null;
  }

  /**
   *  Any post-processing on the environment components takes place. Cache-friendly version.
   * For the CSR, this implementation will update the timestamp in the holders that keep
   * track of stale data. And it will synch the ref fields on the call state object.
   * @param pEnvironmentChangeState - EnvironmentChangeState the state tracker
   * @throws EnvironmentException
   */
  public void postApplyChanges(EnvironmentChangeState pEnvironmentChangeState)
    throws EnvironmentException
  {
    CSREnvironmentTools csrenvtools = getCSREnvironmentTools();
    EnvironmentTools envtools = csrenvtools.getEnvironmentTools();

    // Call state data is updated first, from this change's details, before the order
    // post-processing below can throw.
    updateCallStateData(pEnvironmentChangeState);

    EnvironmentChangeDetail orderdetail = pEnvironmentChangeState.getEnvironmentChangeDetail("currentOrder"); 

    if (orderdetail != null)
    {
      // The load time is stamped on any order change, new or existing.
      csrenvtools.getOrderHolder().setLoadTime(System.currentTimeMillis());
      // send agent messaging event back to sceneManager
      if (orderdetail.isCreateNewObject())
      {
        // The create-order event carries the customer id, the order id, the order amount, and the
        // ticket id, or null when there is no active ticket.
        Order currentorder = csrenvtools.getCurrentOrder();
        RepositoryItem currentTicket = envtools.getActiveTicket();
        csrenvtools.getCSRAgentTools().getCSRAgentMessagingTools().
          sendCreateOrderEvent(envtools.getActiveCustomerProfile().getRepositoryId(),
                               currentorder.getId(),
                               currentorder.getPriceInfo().getAmount(), 
                               currentTicket == null ? null : currentTicket.getRepositoryId());
      }

      // this must be a profile change and update user info on anonymous user
      else
      {
        RepositoryItem activeCustomer = envtools.getActiveCustomerProfile();
        Order currentorder = csrenvtools.getCurrentOrder();
        // An existing order loaded for a transient customer fills that profile from the order. A
        // repository failure here fails the whole post-apply step.
        if (activeCustomer.isTransient())
        {
          try {          
            csrenvtools.getCSRAgentTools().
            populateAnonymousCustomerProfileFromOrder(activeCustomer, currentorder);
          } 
          catch (RepositoryException e)
          {
            if (isLoggingError())
            {
              logError(e);
            }
            throw new EnvironmentException(e);
          }
        }
      }
    }

    // When Return & Exchange is enabled, the ReturnRequest must
    // reflect the current priceList now being used.
    if (getCSREnvironmentTools().isReturnExchange())
    {
      // The return request follows only the price lists that changed in this request. Unchanged
      // ones keep their value.
      ReturnRequest returnRequest = getCSREnvironmentTools().getCurrentReturnRequest();
      EnvironmentChangeDetail pldetail = 
        pEnvironmentChangeState.getEnvironmentChangeDetail("currentPriceList");
      if (pldetail != null)
      {
        RepositoryItem pricelist = (RepositoryItem)pldetail.getNewObject();
        returnRequest.setPriceList(pricelist);  
      }

      EnvironmentChangeDetail spldetail = 
        pEnvironmentChangeState.getEnvironmentChangeDetail("currentSalePriceList");
      if (spldetail != null)
      { 
        RepositoryItem pricelist = (RepositoryItem)spldetail.getNewObject();
        returnRequest.setSalePriceList(pricelist);
      }
    }
  }

  /**
   * Hook for updating container services. Does nothing by default.
   * @param pEnvironmentChangeState - EnvironmentChangeState
   * @throws EnvironmentException
   */
  protected void updateContainerServices(EnvironmentChangeState pEnvironmentChangeState)
    throws EnvironmentException
  {
  }

  /**
   * Generates the dependent details for "currentSite". Validates the new site, adds a change
   * detail for the current order if necessary, and possible catalog and price list changes.
   *
   * <p>Dependencies:</p>
   * <br>currentSite --> currentOrder (add)
   *
   * @param pEnvironmentChangeDetail - EnvironmentChangeDetail
   * @param pEnvironmentChangeState - EnvironmentChangeState

   * @throws EnvironmentChangeDetailConflict
   * @throws EnvironmentException
   */
  protected void generateDependentDetailsForActiveSiteChange(EnvironmentChangeDetail pEnvironmentChangeDetail,
                                             EnvironmentChangeState pEnvironmentChangeState)
    throws EnvironmentChangeDetailConflict, 
           EnvironmentException
  {

    // Validation runs first, so an invalid site stops the change before any order, catalog or
    // price list detail is added.
    validateSiteChange(pEnvironmentChangeDetail);

    generateOrderChangeForSiteChange(pEnvironmentChangeDetail, pEnvironmentChangeState);

    generateCatalogAndPricelistChangeForSiteChange(pEnvironmentChangeDetail, pEnvironmentChangeState);
  }

  /**
   * A site cannot be used by a CSR if it has been disabled or deleted in the repository.
   * @param pEnvironmentChangeDetail
   * @throws EnvironmentException if the site has been disabled or deleted in the repository.
   */
  protected void validateSiteChange(EnvironmentChangeDetail pEnvironmentChangeDetail)
    throws EnvironmentException
  {
    CSREnvironmentTools csrenvtools = getCSREnvironmentTools();
    CSRAgentTools csragenttools = csrenvtools.getCSRAgentTools();
    SiteManager sm = csragenttools.getSiteManager();

    // The message argument is the site name when the site object is present, and null otherwise.
    if (!csrenvtools.isSiteValidForEnvironment(pEnvironmentChangeDetail.getNewObjectId()))
    {
      Site site = (Site)pEnvironmentChangeDetail.getNewObject();
      Object [] msgArgs = null;
 
      if (site != null)
      {
        msgArgs = new Object [] { site.getPropertyValue(sm.getNamePropertyName()) };
      }

      String msg = csrenvtools.getUserResource("disabledOrDeletedSiteChangeNotAllowed", 
                                                msgArgs, csrenvtools.getUserLocale());
      getMessageTools().addMessage(msg, "error");
      throw new EnvironmentException(csrenvtools.getServerResource("disabledOrDeletedSiteChangeNotAllowed", 
                                                                    msgArgs));
    }
  }

  /**
   * For an active site change with no current order detail, change the
   * current order if the sites dont share sitegroup.
   *
   * @param pEnvironmentChangeDetail - EnvironmentChangeDetail
   * @param pEnvironmentChangeState - EnvironmentChangeState 
   *
   * @throws EnvironmentException
   */
  protected void generateOrderChangeForSiteChange(EnvironmentChangeDetail pEnvironmentChangeDetail,
                                                  EnvironmentChangeState pEnvironmentChangeState)
    throws EnvironmentException
  {
    boolean shareSiteGroup = false;

    EnvironmentChangeDetail sitedetail = 
      pEnvironmentChangeState.getEnvironmentChangeDetail("currentSite"); 

    EnvironmentChangeDetail orderdetail = 
      pEnvironmentChangeState.getEnvironmentChangeDetail("currentOrder"); 

    CSREnvironmentTools csrenvtools = getCSREnvironmentTools();

    // A new order is started only when no order detail is already queued and the old and new sites
    // share no site group. A queued order change is never replaced.
    if (orderdetail == null && sitedetail != null)
    {
      shareSiteGroup = 
        csrenvtools.doSitesShare(sitedetail.getOldObjectId(), sitedetail.getNewObjectId());

      // -- have the environment handle changing sites
      if (shareSiteGroup == false)
      {
        // -- Add a new Order detail to the changeStates
        csrenvtools.addNewOrderDetail(pEnvironmentChangeState);
      }
    }
  }

  /**
   * Generates the dependent detail changes for a site change. The child details
   * include a possible catalog change detail and possible price list and sale price list change details
   *
   * @param pEnvironmentChangeDetail - EnvironmentChangeDetail
   * @param pEnvironmentChangeState - EnvironmentChangeState

   * @throws EnvironmentException
   */
  protected void generateCatalogAndPricelistChangeForSiteChange(EnvironmentChangeDetail pEnvironmentChangeDetail,
                                                  EnvironmentChangeState pEnvironmentChangeState)
    throws EnvironmentException
  {
   
    generatePriceListChangeForSiteChange(pEnvironmentChangeDetail, pEnvironmentChangeState);
    generateSalePriceListChangeForSiteChange(pEnvironmentChangeDetail, pEnvironmentChangeState);
    generateCatalogChangeForSiteChange(pEnvironmentChangeDetail, pEnvironmentChangeState);
  }

  /**
   * Generates a  possible catalog change for the current customer after a
   * site change.
   *
   * @param pSiteChangeDetail - EnvironmentChangeDetail
   * @param pEnvironmentChangeState - EnvironmentChangeState

   * @throws EnvironmentException
   */
  protected void generateCatalogChangeForSiteChange(EnvironmentChangeDetail pSiteChangeDetail,
                                                    EnvironmentChangeState pEnvironmentChangeState)
    throws EnvironmentException
  {
    CSREnvironmentTools csrenvtools = getCSREnvironmentTools();
    EnvironmentTools envtools = csrenvtools.getEnvironmentTools();

    // Uses the customer as it will be after this change, so a queued customer detail is honoured.
    RepositoryItem activeProfile = envtools.getCurrentActiveCustomerProfile(pEnvironmentChangeState);

    generateCatalogChange(pEnvironmentChangeState, (Site)pSiteChangeDetail.getNewObject(), activeProfile);
  }

  /**
   * Generates a  possible price list change for the current customer after a
   * site change.
   * @param pSiteChangeDetail - EnvironmentChangeDetail
   * @param pEnvironmentChangeState - EnvironmentChangeState
   * @throws EnvironmentException
   */
  protected void generatePriceListChangeForSiteChange(EnvironmentChangeDetail pSiteChangeDetail,
                                                      EnvironmentChangeState pEnvironmentChangeState)
    throws EnvironmentException
  {
    CSREnvironmentTools csrenvtools = getCSREnvironmentTools();
    EnvironmentTools envtools = csrenvtools.getEnvironmentTools();

    RepositoryItem activeProfile = envtools.getCurrentActiveCustomerProfile(pEnvironmentChangeState);

    generatePriceListChange(pEnvironmentChangeState, (Site)pSiteChangeDetail.getNewObject(), 
                            activeProfile);
  }

  /**
   * Generates a possible sale price list change for the current customer after a
   * site change.
   *
   * @param pSiteChangeDetail - EnvironmentChangeDetail
   * @param pEnvironmentChangeState - EnvironmentChangeState

   * @throws EnvironmentException
   */
  protected void generateSalePriceListChangeForSiteChange(EnvironmentChangeDetail pSiteChangeDetail,
                                                      EnvironmentChangeState pEnvironmentChangeState)
    throws EnvironmentException
  {
    CSREnvironmentTools csrenvtools = getCSREnvironmentTools();
    EnvironmentTools envtools = csrenvtools.getEnvironmentTools();

    RepositoryItem activeProfile = envtools.getCurrentActiveCustomerProfile(pEnvironmentChangeState);
    
    generateSalePriceListChange(pEnvironmentChangeState, (Site)pSiteChangeDetail.getNewObject(), activeProfile);
  }

  /**
   * Generates a possible catalog change detail for a customer change.
   *
   * @param pCustomerChangeDetail - EnvironmentChangeDetail
   * @param pEnvironmentChangeState - EnvironmentChangeState
   * @throws EnvironmentException
   */
  protected void generateCatalogChangeForCustomerChange(EnvironmentChangeDetail pCustomerChangeDetail,
                                                        EnvironmentChangeState pEnvironmentChangeState)
    throws EnvironmentException
  {
    CSREnvironmentTools csrenvtools = getCSREnvironmentTools();
    EnvironmentTools envtools = csrenvtools.getEnvironmentTools();

    Site activeSite = envtools.getCurrentActiveSite(pEnvironmentChangeState);
    RepositoryItem activeProfile = envtools.getCurrentActiveCustomerProfile(pEnvironmentChangeState);

    generateCatalogChange(pEnvironmentChangeState, activeSite, activeProfile);
  }

  /**
   * Generates a  possible sale price list change detail for a customer change.
   * @param pCustomerChangeDetail - EnvironmentChangeDetail
   * @param pEnvironmentChangeState - EnvironmentChangeState
   * @throws EnvironmentException
   */
  protected void generateSalePriceListChangeForCustomerChange(EnvironmentChangeDetail pCustomerChangeDetail,
                                                              EnvironmentChangeState pEnvironmentChangeState)
    throws EnvironmentException
  {
    CSREnvironmentTools csrenvtools = getCSREnvironmentTools();
    EnvironmentTools envtools = csrenvtools.getEnvironmentTools();

    Site activeSite = envtools.getCurrentActiveSite(pEnvironmentChangeState);
    RepositoryItem activeProfile = envtools.getCurrentActiveCustomerProfile(pEnvironmentChangeState);

    generateSalePriceListChange(pEnvironmentChangeState, activeSite, activeProfile);
  }

  /**
   * Generates a  possible price list change detail for a customer change.
   *
   * @param pCustomerChangeDetail - EnvironmentChangeDetail
   * @param pEnvironmentChangeState - EnvironmentChangeState
   *
   * @throws EnvironmentException
   */
  protected void generatePriceListChangeForCustomerChange(EnvironmentChangeDetail pCustomerChangeDetail,
                                                          EnvironmentChangeState pEnvironmentChangeState)
    throws EnvironmentException
  {
    CSREnvironmentTools csrenvtools = getCSREnvironmentTools();
    EnvironmentTools envtools = csrenvtools.getEnvironmentTools();

    Site activeSite = envtools.getCurrentActiveSite(pEnvironmentChangeState);
    RepositoryItem activeProfile = envtools.getCurrentActiveCustomerProfile(pEnvironmentChangeState);

    generatePriceListChange(pEnvironmentChangeState, activeSite, activeProfile);
  }

  /**
   * Generates a  possible catalog change detail for a site change or 
   * a customer change.
   *
   * @param pEnvironmentChangeState - EnvironmentChangeState

   * @param pSite - Site the site
   * @param pCustomerProfile - RepositoryItem the customer profile
   * @throws EnvironmentException
   */
  protected void generateCatalogChange(EnvironmentChangeState pEnvironmentChangeState,
                                       Site pSite,
                                       RepositoryItem pCustomerProfile)
    throws EnvironmentException
  {
    // shareSiteGroup defaults to true, so without a site detail the shared-group rules apply.
    boolean shareSiteGroup = true;
    boolean changeCatalog = false;
    boolean siteChanging = false;

    CSREnvironmentTools csrenvtools = getCSREnvironmentTools();
    EnvironmentTools envtools = csrenvtools.getEnvironmentTools();
    CSRAgentTools agentTools = csrenvtools.getCSRAgentTools();

    EnvironmentChangeDetail sitedetail =  
      pEnvironmentChangeState.getEnvironmentChangeDetail("currentSite"); 

    if (sitedetail != null)
    {
      //Check if sites share sitegroups
      shareSiteGroup = csrenvtools.doSitesShare(sitedetail.getOldObjectId(), 
                                                 sitedetail.getNewObjectId());
      siteChanging = true;
    }

    // only create change details if there is no catalog change detail yet
    boolean explicitlysetforcall = false;
    EnvironmentChangeDetail catalogDetail = csrenvtools.getCatalogDetail(pEnvironmentChangeState);
    CallState callState = envtools.getCallState();

    // An already queued catalog detail suppresses everything below. explicitlysetforcall then
    // stays false and no catalog is derived.
    if (catalogDetail == null)
    {
/*1.  For non-multi-site enabled instances, then...
         - If not using an explicitly selected catalog, or a new call is started
           (start new call or end and start call), then change the catalog
         - otherwise do nothing
*/

      explicitlysetforcall = csrenvtools.isCatalogExplicitlySetForCall(pSite);
      if (!agentTools.isMultiSiteEnabled())
      {
        // Without multisite, an explicitly chosen catalog is kept until a new call starts.
        if (!explicitlysetforcall ||
            "endAndStartCall".
            equals(pEnvironmentChangeState.getEnvironmentChangeKey()) ||
            "startNewCall".
                  equals(pEnvironmentChangeState.getEnvironmentChangeKey()))
        {
          changeCatalog = true;
        }
      }
      else
      {
 /*2.   For multi-site enabled instances, then...
       - for sites sharing site groups 
             - change the catalog if the current site has changed or a new call has been initated
             - otherwise leave the catalog as is. 
       - for sites not sharing site groups
              - change the catalog
 */

        if (shareSiteGroup)
        {
          // Within a shared group, the catalog is re-derived only on a site change or a new call.
          // Otherwise the current or explicit catalog stays.
          if (siteChanging || 
            "endAndStartCall".
            equals(pEnvironmentChangeState.getEnvironmentChangeKey()) ||
            "startNewCall".
            equals(pEnvironmentChangeState.getEnvironmentChangeKey()))
          {
            changeCatalog = true;
          }
        }
        else
        {
          changeCatalog = true;
        }
      }
    }

    if (changeCatalog)
    {
      RepositoryItem catalog = null;

      // Use any explicitly selected catalog below only if it was stored during the call 
      // for the site being evaluated.
      if (explicitlysetforcall && pSite != null)
       {
          // The explicit catalog is looked up for pSite only. A site with no entry falls back to
          // the customer's catalog for that site.
          Map<String, RepositoryItem> siteidtocatalogmap = 
                (Map) callState.getStateData("csrExplicitSiteIdToCatalog");
       
          if (siteidtocatalogmap != null)
          {
            catalog = siteidtocatalogmap.get(pSite.getId());
          }
        }
      if (catalog == null)
      {
        catalog = csrenvtools.getUsersCatalog(pCustomerProfile, pSite);
      }

      /* if the user's catalog is the same as the current catalog don't change it,
       * otherwise add a catalog change detail. */
      if (catalog != null &&
          (getCurrentCatalog() == null ||
           !catalog.getRepositoryId().equals(getCurrentCatalog().getRepositoryId())))
      {
        // The detail is added only when the derived catalog differs from the current one.
        csrenvtools.addChangeCatalogDetail(catalog.getRepositoryId(), 
                                            pEnvironmentChangeState);
      }
     
    }
  }

  /**
   * Generates a possible price list change for a site change or 
   * a customer change.
   * This implementation bases its logic on the price list property of
   * the user profile object.
   * @param pEnvironmentChangeState - EnvironmentChangeState

   * @param pSite - Site 
   * @param pCustomerProfile - RepositoryItem customer profile
   * @throws EnvironmentException
   */
  protected void generatePriceListChange(EnvironmentChangeState pEnvironmentChangeState,
                                         Site pSite,
                                         RepositoryItem pCustomerProfile)
    throws EnvironmentException
  {
    boolean shareSiteGroup = true;
    boolean changePriceList = false;

    CSREnvironmentTools csrenvtools = getCSREnvironmentTools();
    CSRAgentTools agentTools = csrenvtools.getCSRAgentTools();

    if (agentTools.getCSRConfigurator().isUsingPriceLists())
    {
      EnvironmentChangeDetail sitedetail =  
        pEnvironmentChangeState.getEnvironmentChangeDetail("currentSite"); 

      if (sitedetail != null)
      {
        //Check if sites share sitegroup
        shareSiteGroup = csrenvtools.
          doSitesShare(sitedetail.getOldObjectId(), sitedetail.getNewObjectId());
      }

      // A queued price list detail takes precedence. Otherwise the price list changes when the
      // sites share a group and either no price list was chosen explicitly for the call or a new
      // call is starting. It always changes when the sites share no group. Example: an explicit
      // price list chosen during a call survives a move to a site in the same group.
      if (!pEnvironmentChangeState.isChangeDetail("currentPriceList"))
      {
        //all of the following conditions pre-suppose that there is no price list change detail yet

/*1.  Changes on multi-site instances  : for sites sharing site groups
             - if the no explicitly set pricelist used for the call or a new call has been initated
         changes to the pricelist associated with defaultPriceListPropertyName
             - if an explicitly set pricelist used for the call, leaving the current priceList as is. 
        changes on multi-site instances  : for sites not sharing site groups, change the price list
*/

        if (shareSiteGroup && 
           (!csrenvtools.isPriceListExplicitlySetForCall() ||
             "endAndStartCall".equals(pEnvironmentChangeState.getEnvironmentChangeKey()) ||
             "startNewCall".equals(pEnvironmentChangeState.getEnvironmentChangeKey())))
        {
          changePriceList = true;
        }
        else if (shareSiteGroup == false)
        {
          changePriceList = true;
        }
      }

      // Without a customer profile, no price list change is generated.
      if (changePriceList && pCustomerProfile != null)
      {
        try
        {
          RepositoryItem currentListPriceList = csrenvtools.getCurrentPriceList();

          RepositoryItem newPriceList = getUsersPriceList(pCustomerProfile, pSite);

          // if the user's priceList is the same as the current priceList don't change it,
          // otherwise add a price list change detail.
          if (newPriceList != null &&
              (currentListPriceList == null ||
              !currentListPriceList.getRepositoryId().equals(newPriceList.getRepositoryId())))
          {
            csrenvtools.addChangePriceListDetail(newPriceList.getRepositoryId(), pEnvironmentChangeState);
          }
        }
        catch (PriceListException e)
        {
          // A lookup failure leaves the current price list in place and does not stop the
          // environment change.
          if (isLoggingError())
          {
            logError(e);
          }
        }
      }
    }
  }

  /**
   * Generates a possible sale price list change for a site change or 
   * a customer change used on CSR Agent pricing.
   * This implementation bases its logic on the sale price list property of
   * the user profile object.
   *
   * @param pEnvironmentChangeState - EnvironmentChangeState
   * @param pSite - Site 
   * @param pCustomerProfile - RepositoryItem customer profile
   * @throws EnvironmentException
   */
  protected void generateSalePriceListChange(EnvironmentChangeState pEnvironmentChangeState,
                                         Site pSite,
                                         RepositoryItem pCustomerProfile)
    throws EnvironmentException
  {
    boolean shareSiteGroup = true;
    boolean changeSalePriceList = false;

    CSREnvironmentTools csrenvtools = getCSREnvironmentTools();
    CSRAgentTools agentTools = csrenvtools.getCSRAgentTools();

    if (agentTools.getCSRConfigurator().isUsingSalePriceLists())
    {
      EnvironmentChangeDetail sitedetail =  
        pEnvironmentChangeState.getEnvironmentChangeDetail("currentSite"); 

      if (sitedetail != null)
      {
        //Check if sites share sitegroup
        shareSiteGroup = csrenvtools.
          doSitesShare(sitedetail.getOldObjectId(), sitedetail.getNewObjectId());
      }

      // Same rules as generatePriceListChange, applied to the sale price list.
      if (!pEnvironmentChangeState.isChangeDetail("currentSalePriceList"))
      {
        //all of the following conditions pre-suppose that there is no sale price list change detail yet

/*1.  Changes on multi-site instances  : for sites sharing site groups
             - if the no explicitly set sale pricelist used for the call or a new call has been initated
         changes to the sale pricelist associated with the profile
             - if an explicitly set sale pricelist used for the call, leaving the current sale priceList as is. 
        changes on multi-site instances  : for sites not sharing site groups, change the sale price list
*/

        if (shareSiteGroup && 
           (!csrenvtools.isSalePriceListExplicitlySetForCall() ||
             "endAndStartCall".equals(pEnvironmentChangeState.getEnvironmentChangeKey()) ||
             "startNewCall".equals(pEnvironmentChangeState.getEnvironmentChangeKey())))
        {
          changeSalePriceList = true;
        }
        else if (shareSiteGroup == false)
        {
          changeSalePriceList = true;
        }
      }

      if (changeSalePriceList && pCustomerProfile != null)
      {
        try
        {
          RepositoryItem currentSalePriceList = csrenvtools.getCurrentSalePriceList();

          RepositoryItem newSalePriceList = getUsersSalePriceList(pCustomerProfile, pSite);

          // if the user's sale priceList is the same as the current sale priceList don't change it,
          // otherwise add a sale price list change detail.
          if (newSalePriceList != null &&
              (currentSalePriceList == null ||
              !currentSalePriceList.getRepositoryId().equals(newSalePriceList.getRepositoryId())))
          {
            csrenvtools.addChangeSalePriceListDetail(newSalePriceList.getRepositoryId(), pEnvironmentChangeState);
          }
        }
        catch (PriceListException e)
        {
          if (isLoggingError())
          {
            logError(e);
          }
        }
      }
    }
  }


  /**
   *  Generate a site change if the order's site is set and differs from the
   * current site.
   * @param pEnvironmentChangeDetail - EnvironmentChangeDetail the change detail
   * @param pEnvironmentChangeState -EnvironmentChangeState the change detail with current
   * @throws EnvironmentException
   */
  protected void generateSiteChangeForOrderChange(EnvironmentChangeDetail pEnvironmentChangeDetail, 
                                                  EnvironmentChangeState pEnvironmentChangeState)
    throws EnvironmentException
  {
    CSREnvironmentTools csrenvtools = getCSREnvironmentTools();
    EnvironmentTools envtools = csrenvtools.getEnvironmentTools();

    if (pEnvironmentChangeDetail != null)
    { 
      // check the site ID of this order
      Order order = (Order)pEnvironmentChangeDetail.getNewObject();
      Site currentSite = envtools.getCurrentSite();
      String orderSiteId = order.getSiteId();

      // A blank order site never triggers a site change. A null current site always does when the
      // order has one.
      if (!StringUtils.isBlank(orderSiteId) &&
          (currentSite == null ||
           (currentSite != null && !orderSiteId.equals(currentSite.getId()))))
      {
        envtools.addChangeSiteDetail(orderSiteId, pEnvironmentChangeState);   
      }
    }
  }

  /**
   * Clears the maps of the pricing models and re-populate them with their associated repository ids
   * @param pEnvironmentChangeState - EnvironmentChangeState
   * @throws EnvironmentException
   */
  protected void initializePricingModelHolder(EnvironmentChangeState pEnvironmentChangeState)
    throws EnvironmentException
  {
    CSREnvironmentTools csrenvtools = getCSREnvironmentTools();
    PricingModelHolder pmh = csrenvtools.getCurrentOrderPricingModelHolder();

    // Since the pmh may be used during a RepriceOrder call, then
    // enable initialization for the moment.
    pmh.setEnableInit(true);
    // initializePricingModels is called right after enabling init, and the flag is left on
    // afterwards.
    pmh.initializePricingModels();
  }

  /**
   * Reprices the current order as part of applying the changes.
   * @param pEnvironmentChangeState EnvironmentChangeState
   * @throws EnvironmentException 
   * @see #repriceOrder(atg.svc.agent.environment.EnvironmentChangeState pEnvironmentChangeState) 
   */
  protected void applyRepriceOrder(EnvironmentChangeState pEnvironmentChangeState)
    throws EnvironmentException
  {
    repriceOrder(pEnvironmentChangeState);
  }

  /**
   * Reprices the current order with the current order pricing model holder using the
   * "ORDER_TOTAL" pricing operation, and then updates the order. Items without a price
   * are removed first. Extra parameters may be passed in the "repriceExtraParams" input parameter.
   * @param pEnvironmentChangeState EnvironmentChangeState
   * @throws EnvironmentException 
   */
  protected void repriceOrder(EnvironmentChangeState pEnvironmentChangeState) throws EnvironmentException
  {

    CSREnvironmentTools csrenvtools = getCSREnvironmentTools();
    EnvironmentTools envtools = getEnvironmentTools();

    CSRAgentTools csrAgentTools = csrenvtools.getCSRAgentTools();

    //Update the order with aplicable prices
    Order workOrder = getCurrentOrder();

    PricingModelHolder pmh = csrenvtools.getCurrentOrderPricingModelHolder();

    try
    {
      // Delete items with no price
      csrenvtools.deleteItemsWithoutPrice(workOrder);

      // Pipeline errors are collected in the handler instead of being thrown. They are only
      // logged, and the order is still updated below, so items deleted for lacking a price are
      // saved as removed.
      CSRPipelineErrorHandler eer = new CSRPipelineErrorHandler();

      csrenvtools.getCSRAgentTools().getOrderManager().getOrderTools().
          registerSynchronization(workOrder);
      
      // The extra parameters are optional and are null when not passed.
      Map params = (Map) pEnvironmentChangeState.getInputParameter("repriceExtraParams");

      csrAgentTools.repriceOrder("ORDER_TOTAL",
                                 workOrder,
                                 pmh,
                                 envtools.getUserLocale(),
                                 envtools.getActiveCustomerProfile(),
                                 envtools.getAgentProfile(),
                                 params,
                                 eer);

      if (eer.hasErrors())
      {
        if (isLoggingError())
        {
          Iterator errorerator = eer.getErrors().values().iterator();
          while (errorerator.hasNext())
          {
            logError(errorerator.next().toString());
          }
        }
      }

      csrAgentTools.getOrderManager().updateOrder(workOrder);
    }
    catch (PriceListException e)
    {
      throw new EnvironmentException(e);
    }
    catch (CommerceException e)
    {
      throw new EnvironmentException(e);
    }
  }


  /**
   * Reprices or tries to reprice the order on the revert action. If the operation failed, then an
   * error will be logged.
   * @param pEnvironmentChangeState EnvironmentChangeState
   */
  protected void revertRepriceOrder(EnvironmentChangeState pEnvironmentChangeState)
  {
    try
    {
      // Reprices against the environment as restored by revertChanges, so the prices follow the
      // reverted price lists. Failures are logged only.
      repriceOrder(pEnvironmentChangeState);
    }
    catch (EnvironmentException e)
    {
      if (isLoggingError())
      {
        logError(e);
      }
    }
  }


  /**
   * Updates the explicitly selected catalog and price lists stored in the call state
   * according to the changes in the change state.
   * @param pEnvironmentChangeState EnvironmentChangeState
   * @throws EnvironmentException 
   */
  protected void updateCallStateData(EnvironmentChangeState pEnvironmentChangeState)
    throws EnvironmentException
  {
    CSREnvironmentTools csrenvtools = getCSREnvironmentTools();
    EnvironmentTools envtools = getEnvironmentTools();

    //Changes made to the current site at any point require that catalog needs reselecting.
    CSRAgentTools csragenttools = csrenvtools.getCSRAgentTools();
    EnvironmentChangeDetail sitedetail = 
      pEnvironmentChangeState.getEnvironmentChangeDetail("currentSite"); 
    
    // Defaults to sharing, so explicit selections survive unless the site changes to one outside
    // the group.
    boolean sitesShare = true;
    if (sitedetail != null)
    {
      //Check if sites share sitegroups
      sitesShare = csrenvtools.doSitesShare(sitedetail.getOldObjectId(), 
                                          sitedetail.getNewObjectId());
    }

    //If the site changed does not share sitegroups with the current site, remove any
    //explicitly selected catalog and price lists from the call state
    if (!sitesShare)
    {                               
      // remove the old explicit catalog from the call state
      CallState callState = envtools.getCallState();

      // Leaving the site group drops every explicit catalog and price list chosen during the call,
      // including the per-site catalog map.
      callState.removeStateData("csrExplicitCatalog");
      callState.removeStateData("csrExplicitSiteIdToCatalog");
      callState.removeStateData("csrExplicitPriceList");
      callState.removeStateData("csrExplicitSalePriceList");
    }

    EnvironmentChangeDetail catalogDetail = 
      pEnvironmentChangeState.getEnvironmentChangeDetail("currentCatalog");

    if (catalogDetail != null)
    {
      // Explicit selections are recorded only for the explicit change key and only while a call is
      // active. Other catalog changes without multisite drop the explicit catalog, while the
      // per-site map used with multisite is kept.
      if ("explicitChangeCatalogAndPriceList".
                                 equals(pEnvironmentChangeState.getEnvironmentChangeKey()))
      {
        // new explicit catalog has been set
        RepositoryItem catalog = (RepositoryItem)catalogDetail.getNewObject();
        
        CallState callState = envtools.getCallState();
      
        if (callState.isCallActive())
        {

          //Must do the map of siteidtocatalog if site has been changed in call
          if (csragenttools.isMultiSiteEnabled())
          {
            Site currentsite = getEnvironmentTools().getCurrentSite();
            String currentsiteid = null;

            if (currentsite != null)
              currentsiteid = currentsite.getId();

            // With multisite, explicit catalogs are kept per site id, so generateCatalogChange can
            // restore a site's catalog when the agent returns to it in the same call.
            Map<String, RepositoryItem> siteidtocatalogmap = 
                (Map) callState.getStateData("csrExplicitSiteIdToCatalog");

            if (siteidtocatalogmap == null)
            {
              siteidtocatalogmap = new ConcurrentHashMap<String, RepositoryItem>();
              siteidtocatalogmap.put(currentsiteid, catalog);
            }
            else
            {
              siteidtocatalogmap.put(currentsiteid, catalog);
            }
            // The map is stored back each time, so a newly created map is registered in the call
            // state.
            callState.addStateData("csrExplicitSiteIdToCatalog", siteidtocatalogmap);
          }
          else
          {
            callState.addStateData("csrExplicitCatalog", catalog);
          }
        }
      }
      else if (!csragenttools.isMultiSiteEnabled())
      {
        // remove the old explicit catalog from the call state
        CallState callState = envtools.getCallState();

        callState.removeStateData("csrExplicitCatalog");
      }      
    }

    EnvironmentChangeDetail priceListDetail = 
      pEnvironmentChangeState.getEnvironmentChangeDetail("currentPriceList");
    EnvironmentChangeDetail salePriceListDetail = 
      pEnvironmentChangeState.getEnvironmentChangeDetail("currentSalePriceList");

    if (priceListDetail != null || salePriceListDetail != null)
    {

      if ("explicitChangeCatalogAndPriceList".
                                equals(pEnvironmentChangeState.getEnvironmentChangeKey()))
      {
        // new explicit pricelist or saleprice list has been set
        CallState callState = envtools.getCallState();

        if (callState.isCallActive())
        {
          if (priceListDetail != null)
            callState.addStateData("csrExplicitPriceList", priceListDetail.getNewObject());

          if (salePriceListDetail != null)
            callState.addStateData("csrExplicitSalePriceList", salePriceListDetail.getNewObject());
        }
      }
      else
      {
        // remove the old explicit pricelist or sale pricelist from the call state
        CallState callState = getCSREnvironmentTools().getEnvironmentTools().getCallState();

        // A non-explicit change clears only the explicit entries for the list kinds that changed
        // in this request.
        if (priceListDetail != null)
        {
          callState.removeStateData("csrExplicitPriceList");
        }

        if (salePriceListDetail != null)
        {
          callState.removeStateData("csrExplicitSalePriceList");
        }
      }
    }
  }

  /**
   * Reverts the PricingModelHolder
   * @param pEnvironmentChangeState EnvironmentChangeState
   */
  protected void revertPricingModelHolder(EnvironmentChangeState pEnvironmentChangeState)
  {
    CSREnvironmentTools csrenvtools = getCSREnvironmentTools();
    PricingModelHolder pmh = csrenvtools.getCurrentOrderPricingModelHolder();

    // Re-initialize the priceModelLists in the pricingModelHolder for the
    // active customer when the agent change occurred
    pmh.initializePricingModels();
  }

  /**
   * Returns whether the current order should be repriced. The order is repriced when the
   * order, price lists, site or active customer have changed, repricing has not been
   * disabled by the "RepriceOnLoad" parameter, and the order has items and is modifiable.
   * @param pEnvironmentChangeState EnvironmentChangeState
   * @return boolean whether requested repriced or not
   * @throws EnvironmentException
   */
  protected boolean shouldRepriceOrder(EnvironmentChangeState pEnvironmentChangeState)
    throws EnvironmentException
  {
    EnvironmentChangeDetail orderdetail = pEnvironmentChangeState.getEnvironmentChangeDetail("currentOrder"); 
    EnvironmentChangeDetail pricelistdetail = pEnvironmentChangeState.getEnvironmentChangeDetail("currentPriceList"); 
    EnvironmentChangeDetail salepricelistdetail = pEnvironmentChangeState.getEnvironmentChangeDetail("currentSalePriceList"); 
    EnvironmentChangeDetail sitedetail = pEnvironmentChangeState.getEnvironmentChangeDetail("currentSite"); 
    EnvironmentChangeDetail userdetail = pEnvironmentChangeState.getEnvironmentChangeDetail("envActiveCustomer"); 


    // These five details are the only changes treated as affecting the order's price. A catalog
    // change alone never triggers a reprice.
    if ((orderdetail == null) && 
        (pricelistdetail == null) && 
        (salepricelistdetail == null) &&
        (sitedetail == null) && 
        (userdetail == null))
    {
      // Nothing affecting the order pricing has been changed
      return false;
    }


    // If the change state parameter
    // "RepriceOnLoad" is set to "false", then return false
    // so that the order won't be repriced.
    CSREnvironmentTools csrenvtools = getCSREnvironmentTools();
    CSRAgentTools csrAgentTools = csrenvtools.getCSRAgentTools();
    // RepriceOnLoad is parsed with Boolean.valueOf, so only "true" in any case keeps repricing on.
    // "false", "no" and "0" all turn it off. A missing parameter leaves repricing on.
    String repriceparam = (String)pEnvironmentChangeState.getInputParameter("RepriceOnLoad");
    Boolean reprice = null;
    if (repriceparam != null)
    {
      reprice = Boolean.valueOf(repriceparam);
      if (reprice.booleanValue() == false)
      {
        return false;
      }
    }

    Order workOrder = getCurrentOrder();
    // A missing order or one with zero items is never repriced.
    if (workOrder == null || workOrder.getCommerceItemCount() == 0)
    {
      return false;
    }

    // If the order cannot be modified (ie, submitted, cancelled, etc)
    // then there is no point to reprice it.
    if (csrAgentTools.isOrderModifiable(workOrder) == false)
    {
      return false;
    }

    return true;
  }

  /**
   * Returns whether the PricingModelHolder should be Initialized or not.
   * The initialization will clear the underlying map and will need to be repopulated.
   * @param pEnvironmentChangeState  EnvironmentChangeState
   * @throws EnvironmentException
   */
  protected boolean shouldInitializePricingModelHolder(EnvironmentChangeState pEnvironmentChangeState)
    throws EnvironmentException
  {
    // applyChanges and revertChanges call the tools directly, not this method, so overriding it
    // does not change their behaviour.
    return getCSREnvironmentTools().shouldInitializePricingModelHolder(pEnvironmentChangeState);
  }

}
