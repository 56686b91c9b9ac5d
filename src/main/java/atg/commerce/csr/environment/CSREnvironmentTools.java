package atg.commerce.csr.environment;

import atg.commerce.CommerceException;
import atg.commerce.catalog.CatalogTools;
import atg.commerce.catalog.custom.CustomCatalogTools;
import atg.commerce.csr.order.CSROrderHolder;
import atg.commerce.csr.order.ViewOrderHolder;
import atg.commerce.csr.order.scheduled.CSRScheduledOrderTools;
import atg.commerce.csr.pricing.SubmittedOrderPricingModelHolder;
import atg.commerce.csr.returns.ReturnRequest;
import atg.commerce.csr.util.CSRAgentTools;
import atg.commerce.csr.util.CSRConfigurator;
import atg.commerce.order.AuxiliaryData;
import atg.commerce.order.CommerceItem;
import atg.commerce.order.CommerceItemImpl;
import atg.commerce.order.CommerceItemManager;
import atg.commerce.order.Order;
import atg.commerce.order.OrderImpl;
import atg.commerce.order.OrderManager;
import atg.commerce.order.purchase.CommerceIdentifierPaymentInfoContainer;
import atg.commerce.order.purchase.CommerceItemShippingInfoContainer;
import atg.commerce.order.purchase.CommerceItemShippingInfoTools;
import atg.commerce.order.purchase.PaymentGroupMapContainer;
import atg.commerce.order.purchase.PurchaseProcessConfiguration;
import atg.commerce.order.purchase.ShippingGroupDroplet;
import atg.commerce.order.purchase.ShippingGroupMapContainer;
import atg.commerce.pricing.PricingException;
import atg.commerce.pricing.PricingModelHolder;
import atg.commerce.pricing.PricingTools;
import atg.commerce.pricing.priceLists.PriceListException;
import atg.commerce.pricing.priceLists.PriceListManager;
import atg.commerce.states.OrderStates;
import atg.commerce.states.StateDefinitions;
import atg.core.i18n.LayeredResourceBundle;
import atg.core.util.ResourceUtils;
import atg.core.util.StringUtils;
import atg.multisite.Site;
import atg.multisite.SiteGroupManager;
import atg.multisite.access.SiteAccessException;
import atg.nucleus.GenericService;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.service.dynamo.LangLicense;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.ServletUtil;
import atg.svc.agent.environment.CallState;
import atg.svc.agent.environment.EnvironmentChangeDetail;
import atg.svc.agent.environment.EnvironmentChangeDetailConflict;
import atg.svc.agent.environment.EnvironmentChangeState;
import atg.svc.agent.environment.EnvironmentException;
import atg.svc.agent.environment.EnvironmentTools;
import atg.svc.agent.environment.TicketDispositionOptions;
import atg.userprofiling.Profile;
import atg.web.messaging.MessageTools;
import atg.web.tree.TreeState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

/**
  * <p>This class contains convenience methods for retrieving objects in the CSR application
  * environment, for invoking environment updates in commonly used scenarios and for interacting with 
  * {@link atg.svc.agent.environment.EnvironmentTools environment tools}.
  */
public class CSREnvironmentTools extends GenericService {
  public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/environment/CSREnvironmentTools.java#4 $$Change: 1179550 $";

  //-------------------------------------
  // constants
  //-------------------------------------
  public static final String CSR_APP_NAME = "CommerceAssist";
  public static final String CSR_ENVIRONMENTTOOLS_PATH = "/atg/commerce/custsvc/environment/CSREnvironmentTools";
  public static final String ORDER_HOLDER_PATH = "/atg/commerce/custsvc/order/ShoppingCart";
  public static final String VIEW_ORDER_HOLDER_PATH = "/atg/commerce/custsvc/order/ViewOrderHolder";
  public static final String PRICING_MODEL_PATH = "/atg/commerce/custsvc/pricing/CustomerPricingModels";
  public static final String SUBMITTED_ORDER_PRICING_MODEL_PATH = "/atg/commerce/custsvc/pricing/SubmittedOrderPricingModels";
  public static final String CATALOG_TREE_STATE_PATH = "/atg/commerce/custsvc/catalog/CatalogTreeState";
  public static final String EXCHANGE_PRICING_MODEL_PATH = "/atg/commerce/custsvc/pricing/ExchangePricingModels";
  public static final String PROMOTION_WALLET_PRICING_MODEL_PATH = "/atg/commerce/custsvc/pricing/PromotionWalletPricingModels";
  public static final String PURCHASE_PROCESS_CONFIGURATION_PATH = "/atg/commerce/custsvc/order/PurchaseProcessConfiguration";
  
  static final String MSG_ITEM_NOT_IN_CATALOG = "itemNotInNewCatalog";
  static final String MSG_ITEM_NOT_IN_PRICELIST = "itemNotInNewPriceList";
  static final String MSG_ORDER_PRICELIST_CHANGE_WARNING = "orderPriceListChangeWarning";
  static final String MSG_ORDER_LISTPRICELIST_CHANGE_WARNING = "orderListPriceListChangeWarning";
  static final String MSG_ORDER_SALEPRICELIST_CHANGE_WARNING = "orderSalePriceListChangeWarning";
  static final String MSG_PENDING_ORDER_CHANGES = "pendingOrderChanges";
  static final String MSG_ITEMS_IN_TRANSIENT_ORDER = "itemsInTransientOrder";

  protected static final String MY_RESOURCES ="atg.commerce.csr.environment.Resources";
  protected static final String MY_SERVER_RESOURCES ="atg.commerce.csr.environment.ServerResources";
  /**
   * Loaded once when the class initializes, using the licensed default locale rather than any
   * user's locale.
   */
  static ResourceBundle sBundle = ResourceBundle.getBundle(MY_SERVER_RESOURCES, 
                                                           LangLicense.getLicensedDefault());
  
  protected static CSREnvironmentTools mGlobalEnvironmentTools = null;

  public Locale getUserLocale() {
    return getEnvironmentTools().getUserLocale();
  }
  
  /**
   * get instance of this class
   */
  public static CSREnvironmentTools getInstance() {
    // The first instance resolved during a request is cached in a static field and returned to
    // every later caller, including callers with no current request. Before that first resolution,
    // a call made outside a request returns null.
    if (null == mGlobalEnvironmentTools) {
      DynamoHttpServletRequest request=ServletUtil.getCurrentRequest();
      if (request != null) {
        mGlobalEnvironmentTools = 
            (CSREnvironmentTools)request.resolveName(CSR_ENVIRONMENTTOOLS_PATH);  
      }
    }
    return mGlobalEnvironmentTools;
  }

  //-------------------------------------
  // Properties
  //-------------------------------------

  //--------------------
  // property: CSRApplicationName
  //--------------------
  protected String mCSRApplicationName = CSR_APP_NAME;

  /**
   * Returns the application name for CSR
   */
  public String getCSRApplicationName() {
    return mCSRApplicationName;
  }

  /**
   * Sets the application name for CSR
   */
  public void setCSRApplicationName(String pCSRApplicationName) {
    mCSRApplicationName = pCSRApplicationName;
  }

  //--------------------
  // property: environmentTools
  //--------------------
  protected EnvironmentTools mEnvironmentTools;
  /**
   * Sets EnvironmentTools
   */
  public void setEnvironmentTools(EnvironmentTools pEnvironmentTools) {
    mEnvironmentTools = pEnvironmentTools;
  }
  /**
   * Returns EnvironmentTools
   */
  public EnvironmentTools getEnvironmentTools() {
    return mEnvironmentTools;
  }
  
  //--------------------
  // property: priceListManager
  //--------------------
  /**
   * Property: priceListManager
   */
  protected PriceListManager mPriceListManager;

  /**
   * Sets pricing list manager
   */
  public void setPriceListManager(PriceListManager pPriceListManager) {
    mPriceListManager = pPriceListManager;
  }
  /**
   * Return pricing list manager
   */
  public PriceListManager getPriceListManager() {
    return mPriceListManager;
  }

  //--------------------
  // property: catalogTools
  //--------------------
  /**
   * Property: catalogTools
   */
  protected CatalogTools mCatalogTools;

  /**
   * Sets catalog tools
   */
  public void setCatalogTools(CatalogTools pCatalogTools) {
    mCatalogTools = pCatalogTools;
  }
  /**
   * Return catalog tools
   */
  public CatalogTools getCatalogTools() {
    return mCatalogTools;
  }

  //--------------------
  // property: CSRAgentTools
  //--------------------
  /**
   * Property: CSRAgentTools
   */
  protected CSRAgentTools mCSRAgentTools;

  /**
   * Sets CSRAgentTools
   */
  public void setCSRAgentTools(CSRAgentTools pCSRAgentTools) {
    mCSRAgentTools = pCSRAgentTools;
  }

  /**
   * Return CSRAgentTools
   */
  public CSRAgentTools getCSRAgentTools() {
    return mCSRAgentTools;
  }
  
  //---------------------------------------------
  /**
   * csrScheduledOrderTools property
   */
  protected CSRScheduledOrderTools mCSRScheduledOrderTools = null;
  
  /**
   * Gets the new CSRScheduledOrderTools property
   */
  public CSRScheduledOrderTools getCSRScheduledOrderTools()
  {
    return mCSRScheduledOrderTools;
  }

  /**
   * Sets the property csrScheduledOrderTools
   */
  public void setCSRScheduledOrderTools(CSRScheduledOrderTools pCSRScheduledOrderTools)
  {
    mCSRScheduledOrderTools = pCSRScheduledOrderTools;
  }
  
  //---------------------------------------------
  /**
   * siteGroupManager property
   */
  protected SiteGroupManager mSiteGroupManager = null;
  
  /**
   * Gets the new SiteGroupManager property
   */
  public SiteGroupManager getSiteGroupManager()
  {
    return mSiteGroupManager;
  }

  /**
   * Sets the property SiteGroupManager
   */
  public void setSiteGroupManager(SiteGroupManager pSiteGroupManager)
  {
    mSiteGroupManager = pSiteGroupManager;
  }
  
  //--------------------
  // property: CommerceItemShippingInfoTools
  //--------------------
  /**
   * Property: commerceItemShippingInfoTools
   */
  protected CommerceItemShippingInfoTools mCommerceItemShippingInfoTools;

  /**
   * Sets commerceItemShippingInfoTools
   */
  public void setCommerceItemShippingInfoTools(CommerceItemShippingInfoTools pCommerceItemShippingInfoTools) {
    mCommerceItemShippingInfoTools = pCommerceItemShippingInfoTools;
  }

  /**
   * Return commerceItemShippingInfoTools
   */
  public CommerceItemShippingInfoTools getCommerceItemShippingInfoTools() {
    return mCommerceItemShippingInfoTools;
  }

  //---------------------------------------------
  /** 
   * messageTools property
   */
  protected MessageTools mMessageTools = null;
  
  /**
   * Gets the new MessageTools property
   */
  public MessageTools getMessageTools()
  {
    return mMessageTools;
  }

  /**
   * Sets the property MessageTools
   */
  public void setMessageTools(MessageTools pMessageTools)
  {
    mMessageTools = pMessageTools;
  }

  //---------------------------------------------
  /**
   * siteAccessControlOn property
   */
  protected boolean mSiteAccessControlOn = true;
  
  /**
   * Return the siteAccessControlOn property
   */
  public boolean isSiteAccessControlOn()
  {
    return mSiteAccessControlOn;
  }

  /**
   * Sets the property siteAccessControlOn 
   */
  public void setSiteAccessControlOn(boolean pSiteAccessControlOn)
  {
    mSiteAccessControlOn = pSiteAccessControlOn;
  }

  /**
   * Return the String form of siteAccessControlOn property
   */
  public String getSiteAccessControlOn() {
    return Boolean.toString(mSiteAccessControlOn );
  }

  //--------------------
  // property: orderManager
  //--------------------
  /**
   * Property: orderManager
   */
  protected OrderManager mOrderManager;

  /**
   * Sets OrderManager
   */
  public void setOrderManager(OrderManager pOrderManager) {
    mOrderManager = pOrderManager;
  }
  /**
   * Return OrderManager
   */
  public OrderManager getOrderManager() {
    return mOrderManager;
  }
  
  //---------- End Properties ---------------------------------------------------------------------

  //-------------------------------------
  // Public API methods
  //-------------------------------------


  /**
   * Returns true if the active order has been modified since it was loaded. A modified order
   * has a lastModifiedDate that is later than the loadDate.
   */
  public boolean isActiveOrderUpdatedSinceLoad() {
    boolean updated = false;
    
    CSROrderHolder orderholder = getOrderHolder();
    Order currentorder = orderholder.getCurrent();
    
    long lastmod = currentorder.getLastModifiedTime();
    // Strictly later only. A lastModified time equal to the load time counts as not updated.
    if(lastmod > orderholder.getLoadTime()) {
      updated = true;
    }
    
    return updated;
  }   

  /**
   * Return true if pEnvironmentChangeState contains a new order request
   */
  public boolean isNewOrderDetail(EnvironmentChangeState  pEnvironmentChangeState) { 
    return pEnvironmentChangeState.isNewObjectEnvironmentChangeDetail("currentOrder");
  }

  /**
   * Return true if owner of the order could be changed to profile specified by pNewOwnerProfile
   *
   * If order is complete or being processed it could not be changed 
   */ 
  public boolean isOwnerChangeable(Order  pOrder, RepositoryItem pNewOwnerProfile) {

    CSRAgentTools csrAgentTools = getCSRAgentTools();

    // check if order is incomplete (changeable)
    if ( !csrAgentTools.isOrderIncomplete(pOrder) ) {
      if (isLoggingDebug()) {
        logDebug("isOwnerChangeable: order is not incomplete. Can't switch owner");
      }

      return false;
    }

    // check if order is in pending_approval 
    OrderStates orderStates = StateDefinitions.ORDERSTATES;
    String stateName = orderStates.getStateString(pOrder.getState());
    // The state name is compared case-insensitively, so any casing of pending_approval blocks an
    // owner change.
    if (stateName.equalsIgnoreCase("pending_approval")) {
      return false;
    } 

    // check if order is a replacement order for the return
    if (isReturnExchange()) {
      // agent is in the process of the return or exchange
      Order replOrder = getCurrentReturnRequest().getReplacementOrder();      
      // Owner change is refused only when the order is the replacement order of the return in
      // progress. Other orders during a return are still judged by the earlier checks.
      if (replOrder != null && replOrder.getId().equals(pOrder.getId()))
         return false;  
    }

    return true;
  }

  /**
   * Return true if owner of the current order could be changed
   */
  public boolean isActiveOrderOwnerChangeble() {
    // isOwnerChangeable is called with a null profile; the checks above never read that argument.
    // This method adds a further rule: no return request may be in progress.
    if (isOwnerChangeable(getCurrentOrder(), null)) {
      // check that no return is being started/in process
      ReturnRequest rreq = getCSRAgentTools().getCurrentReturnRequest();
      if (rreq == null) {
         return true;
      } else {
         if (isLoggingDebug()) {
           logDebug("isActiveOrderOwnerChangeble: return is in process. Can't switch owner");
         }
      }
    }   


    return false;
  }   
  /**
   * Returns EnvironmentChangeDetail for the change order in the supplied EnvironmentChangeState.
   * Will return null if the change order is not in the change state.
   */
  public EnvironmentChangeDetail getOrderDetail(EnvironmentChangeState  pEnvironmentChangeState) {
    return pEnvironmentChangeState.getEnvironmentChangeDetail("currentOrder");
  }

  /**
   * Returns EnvironmentChangeDetail for the list pricelist in the supplied EnvironmentChangeState.
   * Will return null if the list pricelist is not in the change state.
   */
  public EnvironmentChangeDetail getPriceListDetail(EnvironmentChangeState  pEnvironmentChangeState) {
    return pEnvironmentChangeState.getEnvironmentChangeDetail("currentPriceList");
  }

  /**
   * Returns EnvironmentChangeDetail for the sale pricelist in the supplied EnvironmentChangeState.
   * Will return null if the sale pricelist is not in the change state.
   */
  public EnvironmentChangeDetail getSalePriceListDetail(EnvironmentChangeState  pEnvironmentChangeState) {
    return pEnvironmentChangeState.getEnvironmentChangeDetail("currentSalePriceList");
  }
  
  /**
   * Returns EnvironmentChangeDetail for the catalog in the supplied EnvironmentChangeState.
   * Will return null if the catalog is not in the change state.
   */
  public EnvironmentChangeDetail getCatalogDetail(EnvironmentChangeState  pEnvironmentChangeState) {
    return pEnvironmentChangeState.getEnvironmentChangeDetail("currentCatalog");
  }

  /**
   * Returns the ID of the next order to be set in the supplied EnvironmentChangeState.
   * Will return null if the order is not in the change state.
   */
  public String getOrderChangeId(EnvironmentChangeState  pEnvironmentChangeState) {
    return pEnvironmentChangeState.getEnvironmentChangeDetailNewId("currentOrder");
  }

  /**
   * Creates a new EnvironmentChangeDetail for a new order, and adds it to the 
   * supplied EnvironmentChangeState
   */
  public void addNewOrderDetail(EnvironmentChangeState pEnvironmentChangeState) throws EnvironmentChangeDetailConflict, EnvironmentException {

    // Calling this again is harmless: if a new-order detail is already present, nothing is added.
    if (isNewOrderDetail(pEnvironmentChangeState)) {
      return;
    }
    
    Order currentOrder = getCurrentOrder();
    // A new-order detail carries the old order and its id, but no new id or object. The true flag
    // marks it as creating a new object, and the order itself is produced later.
    EnvironmentChangeDetail ecd = new EnvironmentChangeDetail("currentOrder", currentOrder, 
      currentOrder != null ? currentOrder.getId() : null, null, null, true);
    pEnvironmentChangeState.addChangeDetail(ecd);
  }

  /**
   * Creates a new EnvironmentChangeDetail to change to the specified order, 
   *   and adds it to the the supplied EnvironmentChangeState
   */
  public void addChangeOrderDetail(String pOrderId, EnvironmentChangeState pEnvironmentChangeState) throws EnvironmentChangeDetailConflict, EnvironmentException {

    // If the state already targets this order id, return before loading it again. A null pOrderId
    // never matches, so it proceeds to loadOrder.
    if (getOrderChangeId(pEnvironmentChangeState) != null && 
        getOrderChangeId(pEnvironmentChangeState).equals(pOrderId)) {
       return;
    }

    Order changeOrder;
    try {
      // Load failures surface as EnvironmentException, so callers handle a single exception type.
      changeOrder = getCSRAgentTools().getOrderManager().loadOrder(pOrderId);
    } catch (CommerceException e) {
      throw new EnvironmentException(e);
    }

    addChangeOrderDetail(changeOrder, pEnvironmentChangeState);
  }

  /**
   * Creates a new EnvironmentChangeDetail to change to the specified order, 
   *   and adds it to the the supplied EnvironmentChangeState
   */
  public void addChangeOrderDetail(Order pOrder, EnvironmentChangeState pEnvironmentChangeState) throws EnvironmentChangeDetailConflict, EnvironmentException {
    Order currentOrder = getCurrentOrder();

    EnvironmentChangeDetail ecd = new EnvironmentChangeDetail("currentOrder", currentOrder, 
       currentOrder != null? currentOrder.getId() : null, pOrder.getId(), pOrder, false);
    pEnvironmentChangeState.addChangeDetail(ecd);
  }

  /**
   * Creates a new EnvironmentChangeDetail to change to the specified catalog, 
   * and adds it to the the supplied EnvironmentChangeState
   */
  public void addChangeCatalogDetail(String pCatalogId, EnvironmentChangeState pEnvironmentChangeState) throws EnvironmentChangeDetailConflict, EnvironmentException {
    RepositoryItem currentCatalog = getCurrentCatalog();
    RepositoryItem catalogItem;
    
    CustomCatalogTools catalogTools = (CustomCatalogTools)getCatalogTools();
    try {
      catalogItem = catalogTools.findCatalogItem(pCatalogId);
    } catch (RepositoryException e) {
      throw new EnvironmentException(e);
    }

    // The old id is null when no catalog is active yet, so the detail can describe a first-time
    // selection.
    EnvironmentChangeDetail ecd = new EnvironmentChangeDetail("currentCatalog",  //key
                                                              currentCatalog, //old Object
                                                              currentCatalog == null ? null : currentCatalog.getRepositoryId(), //old id
                                                              pCatalogId, //new id
                                                              catalogItem, //new object
                                                              false); // not a new object
    pEnvironmentChangeState.addChangeDetail(ecd);
  }

  /** 
   * Creates a new EnvironmentChangeDetail to change to the specified list pricelist, 
   * and adds it to the the supplied EnvironmentChangeState
   */
  public void addChangePriceListDetail(String pPriceListId, EnvironmentChangeState pEnvironmentChangeState) throws EnvironmentChangeDetailConflict, EnvironmentException {
    RepositoryItem newPriceList;
    try {
      // PriceListException is wrapped, the same way order and catalog lookups are wrapped above.
      newPriceList = getPriceListManager().getPriceList(pPriceListId);
    } catch (PriceListException e) {
      throw new EnvironmentException(e);
    }
    addChangePriceListDetail(newPriceList, pEnvironmentChangeState);
  }

  /** 
   * Creates a new EnvironmentChangeDetail to change to the specified list pricelist, 
   * and adds it to the the supplied EnvironmentChangeState
   */
  public void addChangePriceListDetail(RepositoryItem pPriceList, EnvironmentChangeState pEnvironmentChangeState) throws EnvironmentChangeDetailConflict, EnvironmentException {
    RepositoryItem currentPricelist = getCurrentPriceList();
    EnvironmentChangeDetail ecd = new EnvironmentChangeDetail("currentPriceList", 
      currentPricelist,  // old object
      currentPricelist == null ? null : currentPricelist.getRepositoryId(),
      pPriceList.getRepositoryId(),
      pPriceList, 
      false); // not a new object
    pEnvironmentChangeState.addChangeDetail(ecd);
  }
  
  /**
   * Creates a new EnvironmentChangeDetail to change to the specified catalog, 
   * and adds it to the the supplied EnvironmentChangeState
   */
  protected void addChangeCatalogDetail(RepositoryItem pCatalog, EnvironmentChangeState pEnvironmentChangeState) throws EnvironmentChangeDetailConflict, EnvironmentException {
    RepositoryItem currentCatalog = getCurrentCatalog();
    EnvironmentChangeDetail ecd = new EnvironmentChangeDetail("currentCatalog", 
      currentCatalog,  // old object
      currentCatalog == null ? null : currentCatalog.getRepositoryId(),
      pCatalog.getRepositoryId(),
      pCatalog, 
      false); // not a new object
    pEnvironmentChangeState.addChangeDetail(ecd);
    
  }

   /** 
   * Creates a new EnvironmentChangeDetail to change to the specified sale pricelist, 
   * and adds it to the the supplied EnvironmentChangeState
   */
  public void addChangeSalePriceListDetail(String pPriceListId, EnvironmentChangeState pEnvironmentChangeState) throws EnvironmentChangeDetailConflict, EnvironmentException {
    RepositoryItem newPriceList;
    try {
      newPriceList = getPriceListManager().getPriceList(pPriceListId);
    } catch (PriceListException e) {
      throw new EnvironmentException(e);
    }
    addChangeSalePriceListDetail(newPriceList, pEnvironmentChangeState);
  }

  /** 
   * Creates a new EnvironmentChangeDetail to change to the specified sale pricelist, 
   * and adds it to the the supplied EnvironmentChangeState
   */
  public void addChangeSalePriceListDetail(RepositoryItem pPriceList, EnvironmentChangeState pEnvironmentChangeState) throws EnvironmentChangeDetailConflict, EnvironmentException {
    RepositoryItem currentPricelist = getCurrentSalePriceList();
    EnvironmentChangeDetail ecd = new EnvironmentChangeDetail("currentSalePriceList", 
      currentPricelist,  // old object
      currentPricelist == null ? null : currentPricelist.getRepositoryId(),
      pPriceList.getRepositoryId(),
      pPriceList, 
      false); // not a new object
    pEnvironmentChangeState.addChangeDetail(ecd);
  }

  //--------------------
  // Environment Object Getters
  //--------------------


  //--------------------
  // getOrderHolder
  //--------------------
  /**
   * Return the currently active CSROrderHolder
   */
  public CSROrderHolder getOrderHolder() {
    // Request-scoped components are resolved per call. This and the similar getters below return
    // null when no request is bound to the thread.
    CSROrderHolder shoppingCart = null; 
    
    DynamoHttpServletRequest currentRequest = ServletUtil.getCurrentRequest();
    if (currentRequest != null) {
      shoppingCart = 
        (CSROrderHolder)currentRequest.resolveName(ORDER_HOLDER_PATH);
    }
    
    return shoppingCart;
  }

  //--------------------
  // getCurrentOrder
  //--------------------
  /**
   * Return the currently active Order from the environment.
   */
  public Order getCurrentOrder() {
    Object obj = getEnvironmentTools().getEnvironmentObject("currentOrder");
    return (Order) obj;
  }
  
  //--------------------
  // getCurrentReturnRequest
  //--------------------
  /**
   * Return the currently active ReturnRequest from CSROrderHolder. 
   */
  public ReturnRequest getCurrentReturnRequest() {
    CSROrderHolder csrHolder = getOrderHolder();
    return csrHolder.getReturnRequest();
  }

  //--------------------
  // getViewOrderHolder
  //--------------------
  /**
   * Return the CSRViewOrderHolder
   */
  public ViewOrderHolder getViewOrderHolder() {
    ViewOrderHolder viewOrderHolder = null; 
    
    DynamoHttpServletRequest currentRequest = ServletUtil.getCurrentRequest();
    if (currentRequest != null) {
      viewOrderHolder = 
        (ViewOrderHolder)currentRequest.resolveName(VIEW_ORDER_HOLDER_PATH);
    }
    
    return viewOrderHolder;
  }
  
  //--------------------
  // getViewOrder
  //--------------------
  /**
   * Returns the order being displayed in View Order mode.
   */
  public Order getViewOrder() {
    return getViewOrderHolder().getCurrent();
  }
  
  //--------------------
  // setViewOrder
  //--------------------
  /**
   * Sets the order to be displayed in view order mode.
   */
  public void setViewOrder(Order pViewOrder) throws EnvironmentException {
    getViewOrderHolder().setCurrent(pViewOrder);
  }
  
  //--------------------
  // invalidateViewOrder
  //--------------------
  /**
   * If a view order exists in the view order holder, then mark this order as
   * being invalid.
   */
  public void invalidateViewOrder() {
    // The view order must be an OrderImpl or this cast fails. A null view order is skipped.
    OrderImpl viewOrder = (OrderImpl) getViewOrder();
    if (viewOrder != null) {
      viewOrder.invalidateOrder();
    }
  }
  
  //--------------------
  // getOriginalOrder
  //--------------------
  /**
   * Return the original Order specified in the environment
   */
  public Order getOriginalOrder() { 
    return getOrderHolder().getOriginalOrder(); 
  }

  //--------------------
  // getCustomerPricingModels
  //--------------------
  /**
   * Return customer pricing models found in the environment
   */
  public PricingModelHolder getCustomerPricingModels() {
    PricingModelHolder pmh = null;
    
    DynamoHttpServletRequest currentRequest = ServletUtil.getCurrentRequest();
    if (currentRequest != null) {
      pmh = (PricingModelHolder) currentRequest.resolveName(PRICING_MODEL_PATH);
    }
    
    return pmh;
  }

  //--------------------
  // getPromotionWalletPricingModels
  //--------------------
  /**
   * Return promotion wallet pricing models found in the environment
   */
  public PricingModelHolder getPromotionWalletPricingModels() {
    PricingModelHolder pmh = null;
    
    DynamoHttpServletRequest currentRequest = ServletUtil.getCurrentRequest();
    if (currentRequest != null) {
      pmh = (PricingModelHolder) 
        currentRequest.resolveName(PROMOTION_WALLET_PRICING_MODEL_PATH);
    }
    
    return pmh;
  }

  //--------------------
  // getSubmittedOrderPricingModels
  //--------------------
  /**
   * Return the pricing models found in the environment that should be used
   * to price orders that have been submitted.
   */
  public SubmittedOrderPricingModelHolder getSubmittedOrderPricingModels() {
    SubmittedOrderPricingModelHolder pmh = null;
    
    DynamoHttpServletRequest currentRequest = ServletUtil.getCurrentRequest();
    if (currentRequest != null) {
      pmh = (SubmittedOrderPricingModelHolder) 
        currentRequest.resolveName(SUBMITTED_ORDER_PRICING_MODEL_PATH);
    }
    
    return pmh;
  }

  //--------------------
  // getExchangePricingModels
  /**
   * Get exchange pricing models
   */
  public PricingModelHolder getExchangePricingModels() {
    PricingModelHolder pmh = null;
    
    DynamoHttpServletRequest currentRequest = ServletUtil.getCurrentRequest();
    if (currentRequest != null) {
      pmh = (PricingModelHolder) currentRequest.resolveName(EXCHANGE_PRICING_MODEL_PATH);
    }
    
    return pmh;
  }

  //--------------------
  // getCatalogTreeState
  //--------------------
  /**
   * Return the CatalogTreeState
   */
  public TreeState getCatalogTreeState() {
    TreeState treeState = null;
    DynamoHttpServletRequest currentRequest = ServletUtil.getCurrentRequest();
    if (currentRequest != null) {
      treeState = (TreeState) currentRequest.resolveName(CATALOG_TREE_STATE_PATH);
    }
    
    return treeState;
  }

  //--------------------
  // getPurchaseProcessConfiguration
  //--------------------
  /**
   * Return the purchase process configuration 
   */
  public PurchaseProcessConfiguration getPurchaseProcessConfiguration() {
    PurchaseProcessConfiguration ppc = null;

    DynamoHttpServletRequest currentRequest = ServletUtil.getCurrentRequest();
    if (currentRequest != null) {
      ppc = (PurchaseProcessConfiguration) currentRequest.resolveName(PURCHASE_PROCESS_CONFIGURATION_PATH);
    }

    return ppc;
  }

  //--------------------
  // getCurrentOrderPricingModelHolder
  //--------------------
  /**
   * Given the currently active order, return the appropriate {@link atg.commerce.pricing.PricingModelHolder pricing
   * models}.
   * <p>This method refers to CSRAgentTools.isOrderIncomplete, isReturnExchange,
   * getCustomerPricingModels, and getSubmittedOrderPricingModels to 
   * determine which set of pricing models to use.
   */
  public PricingModelHolder getCurrentOrderPricingModelHolder() {
    return getOrderPricingModelHolder(getCurrentOrder());
  }

  //--------------------
  // getOrderPricingModelHolder
  //--------------------
  /**
   * Given a particular order, return the appropriate {@link atg.commerce.pricing.PricingModelHolder
   * pricing models}.
   * <p>This method refers to CSRAgentTools.isOrderIncomplete, isReturnExchange, 
   * getCustomerPricingModels, getExchangePricingModels and getSubmittedOrderPricingModels to 
   * determine which set of pricing models to use.
   */
  public PricingModelHolder getOrderPricingModelHolder(Order pOrder) {
    PricingModelHolder pmh = null;
    CSRAgentTools csrAgentTools = getCSRAgentTools();
    // Incomplete orders use exchange models only when they are the replacement order of the
    // current return, and customer models otherwise. Submitted orders use the submitted-order
    // models.
    if (csrAgentTools.isOrderIncomplete(pOrder)) {
      if (isReturnExchange() && 
        (getCurrentReturnRequest().getReplacementOrder().getId().equals(pOrder.getId()))) {
        pmh = getExchangePricingModels();
      } else {
        pmh = getCustomerPricingModels();
      }
    } else if (getCSRScheduledOrderTools().isScheduledOrderTemplate(pOrder)) {
      pmh = getCustomerPricingModels();  // use customer pricing models for scheduled orders.
    } else {
      pmh = getSubmittedOrderPricingModels();
    }

    return pmh;
  }

  // ---------------------
  // getCurrentPriceList
  // ---------------------
  /**
   * Return the active price list
   */
  public RepositoryItem getCurrentPriceList() {
    Object obj = getEnvironmentTools().getEnvironmentObject("currentPriceList");
    return (RepositoryItem) obj;
  }

  // ---------------------
  // setCurrentPriceList
  // ---------------------
  /**
   * <p>Sets the active price list. This method will change the price list and notify the
   * appropriate components that the price list has been changed.
   */
  public void setCurrentPriceList(RepositoryItem pPriceList) {
    // A null price list is ignored. A failed environment change is logged but not thrown, so the
    // caller cannot tell that the list stayed the same.
    if (null == pPriceList) 
      return;
    EnvironmentTools envtools = getEnvironmentTools();
    Map input = new HashMap();
    input.put("priceListId", pPriceList.getRepositoryId());
    
    try {
      // The list, sale and catalog setters all run the same changeCatalogAndPriceList change. Only
      // the single input key differs: priceListId, salePriceListId or catalogId.
      EnvironmentChangeState ecs = 
        envtools.initializeChange(getCSRApplicationName(), "changeCatalogAndPriceList", 
                                  input, null, false);
      envtools.applyChanges(ecs);

    } catch (EnvironmentException e) {
      if (isLoggingError()) {
        logError(e);
      }  
    }
  }
  // ---------------------
  // getCurrentSalePriceList
  // ---------------------
  /**
   * Return the active sale price list
   */
  public RepositoryItem getCurrentSalePriceList() {
    Object obj = getEnvironmentTools().getEnvironmentObject("currentSalePriceList");
    return (RepositoryItem) obj;
  }

  // ---------------------
  // setCurrentSalePriceList
  // ---------------------
  /**
   * <p>Sets the active sale price list. This method will change the sale price list and notify the
   * appropriate components that the sale price list has been changed.
   */
  public void setCurrentSalePriceList(RepositoryItem pPriceList) {
    if (null == pPriceList) 
      return;
      
    EnvironmentTools envtools = getEnvironmentTools();
    
    Map input = new HashMap();
    input.put("salePriceListId", pPriceList.getRepositoryId());

    try {
      EnvironmentChangeState ecs = 
        envtools.initializeChange(getCSRApplicationName(), "changeCatalogAndPriceList", 
                                  input, null, false);
      envtools.applyChanges(ecs);

    } catch (EnvironmentException e) {
      if (isLoggingError()) {
        logError(e);
      }  
    }
  }

  //-----------------------
  // getDefaultCatalog()
  //-----------------------
  /**
   * Get the default catalog from {@link atg.commerce.csr.util.CSRConfigurator}
   *
   * @return the default catalog, or null if no default catalog id is configured
   * @throws EnvironmentException
   */
  protected RepositoryItem getDefaultCatalog() throws EnvironmentException
  {
    CSRConfigurator csrConfigurator = getCSRAgentTools().getCSRConfigurator();
    String defaultCatalogId = csrConfigurator.getDefaultCatalogId();
    // A blank configured id returns null without a repository lookup. Callers must accept a null
    // catalog.
    if (StringUtils.isBlank(defaultCatalogId)) {
      return null;
    }
    CustomCatalogTools catalogTools = (CustomCatalogTools)getCatalogTools();
    try {
      // Find the default catalog 
      RepositoryItem catalog = catalogTools.findCatalogItem(defaultCatalogId);

      return catalog;

    } catch (RepositoryException e) {
      throw new EnvironmentException(e);
    }
  } 

  // ---------------------
  // getCurrentCatalog
  // ---------------------
  /**
   * Return the active catalog
   */
  public RepositoryItem getCurrentCatalog() {
    Object obj = getEnvironmentTools().getEnvironmentObject("currentCatalog");
    return (RepositoryItem) obj;
  }

  // ---------------------
  // setCurrentCatalog
  // ---------------------

  /**
   * <p>Sets the active catalog. This method will change the catalog and notify 
   * the appropriate components that the catalog has been changed.
   */
  public void setCurrentCatalog(RepositoryItem pCatalog) {
    if (null == pCatalog) {
      return;
    }
    if (isLoggingDebug()) {
      logDebug("setCurrentCatalog started for catalog " + pCatalog.getRepositoryId());
    }

    try {
      EnvironmentTools envtools = getEnvironmentTools();
     
      Map input = new HashMap();
      input.put("catalogId", pCatalog.getRepositoryId());

      EnvironmentChangeState ecs =
           envtools.initializeChange(getCSRApplicationName(), "changeCatalogAndPriceList",
                                     input, null, false);
      envtools.applyChanges(ecs);

    } catch (EnvironmentException e) {
      // Failure is logged at both debug and error level and then swallowed. The previous catalog
      // remains active.
      if (isLoggingDebug()) {
        logDebug("EnvironmentException when setting current catalog");
      }
      if (isLoggingError()) {
        logError(e);
      }
    }
  }
  
  //-------------------------
  /**
   * Initialize default settings for new profile
   *
   * @param pProfile the new profile
   * @throws EnvironmentException
   */
  public void initializeDefaultsForProfile(MutableRepositoryItem pProfile) throws EnvironmentException
  {
    if(isLoggingDebug())
      logDebug("initializeDefaultsForProfile: started");
    
    try {
      // Profile defaults are applied by a scenario message sent with the profile's repository id.
      // A dispatch failure is rethrown as EnvironmentException.
      getCSRAgentTools().getScenarioMessageDispatcher().sendInitializeProfile(pProfile.getRepositoryId());
    } catch (CommerceException e) {
      throw new EnvironmentException(e);
    }
  }

  /**
   * @param pOrder the order
   * @return the list price list of the order
   */
  public RepositoryItem getPriceListFromOrder(Order pOrder) {
    // Returns the same list price list as getListPriceListFromOrder.
    return getCSRAgentTools().getPricingTools().getListPriceListFromOrder(pOrder);
  }

  /**
   * @param pOrder the order
   * @return the list price list of the order
   */
  public RepositoryItem getListPriceListFromOrder(Order pOrder) {
    return getCSRAgentTools().getPricingTools().getListPriceListFromOrder(pOrder);
  }
  
  /**
   * @param pOrder the order
   * @return the sale price list of the order
   */
  public RepositoryItem getSalePriceListFromOrder(Order pOrder) {
    return getCSRAgentTools().getPricingTools().getSalePriceListFromOrder(pOrder);
  }
  
  //---------------------------------------------
  // create warnings for scenario
  //---------------------------------------------

  /**
   * Return a collection of warnings for environment change state with
   * catalog switch.
   */
  public List createWarningsForCatalogSwitch(EnvironmentChangeState  pEnvironmentChangeState) {
    // Always empty: a catalog switch adds no warnings.
    List warnings = new ArrayList();

    // currently no warnings are generated by catalog switch
    return warnings;
  }
  
  /**
   * Return a collection of warnings for environment change state with
   * price list switch.
   */
  public List createWarningsForPriceListSwitch(EnvironmentChangeState  pEnvironmentChangeState) {
    List warnings = new ArrayList();
    EnvironmentChangeDetail pricelistchange;

    // RepriceOnLoad is read only for the changeOrder key. An absent parameter lets the checks run.
    // Boolean.valueOf yields true only for "true" in any case, so "false", "no" or any other text
    // skips every price-list warning.
    if ("changeOrder".equals(pEnvironmentChangeState.getEnvironmentChangeKey())) {
      String repriceparam = (String) pEnvironmentChangeState.getInputParameter("RepriceOnLoad");
      Boolean reprice = null;
      if(repriceparam != null) {
        reprice = Boolean.valueOf(repriceparam);
        if (!reprice)
          return(warnings);
      }
    }

    boolean doDeleteItemCheck;
    pricelistchange = getPriceListDetail(pEnvironmentChangeState);
    EnvironmentChangeDetail salepricelistchange = getSalePriceListDetail(pEnvironmentChangeState);

    RepositoryItem newListPriceList = null; 
    RepositoryItem newSaleListPriceList = null; 
    
    Locale userLocale = getUserLocale();
    
    // Nothing is checked unless this state changes the list price list, the sale price list, or
    // both.
    if (pricelistchange != null || salepricelistchange != null) { 
      if (pricelistchange != null) {
        newListPriceList = (RepositoryItem) pricelistchange.getNewObject();
      }
      if (salepricelistchange != null) {
        newSaleListPriceList = (RepositoryItem) salepricelistchange.getNewObject();
      }

      // A price list change requires a warning message if there are items
      // in the order that cannot be priced with the the new price list.
      Order affectedOrder = null;
      EnvironmentChangeDetail orderchange = getOrderDetail(pEnvironmentChangeState);
      if(orderchange != null) {
        // A new order has no items yet, so a price list change cannot affect it and no warnings
        // are returned.
        if (orderchange.isCreateNewObject()) {
          // this is a new order. price list change does not affect it because
          // is does not have any items.
          return warnings;
        } else {
          affectedOrder = (Order) orderchange.getNewObject();    
        }
      }

      // if there is no order change then use current order
      // to check for warnings
      if (affectedOrder == null)
        affectedOrder = getCurrentOrder();
    
      // An empty order cannot lose items, so no warnings are produced.
      if (affectedOrder.getCommerceItemCount() == 0)
        return warnings;
    
      // Orders that are not modifiable are not repriced here, so no warnings are produced for
      // them.
      if (!getCSRAgentTools().isOrderModifiable(affectedOrder)) 
        return warnings;

      // A side whose list is not changing in this state is compared using the environment's
      // current list. A change to only the sale list therefore still checks the list side against
      // what is active now.
      if (newListPriceList == null) {
        newListPriceList = getCurrentPriceList();
      }
      if (newSaleListPriceList == null) {
        newSaleListPriceList = getCurrentSalePriceList();
      }
      // price lists currently used by the order
      RepositoryItem ordersListPriceList = getListPriceListFromOrder(affectedOrder);
      RepositoryItem ordersSalePriceList = getSalePriceListFromOrder(affectedOrder);
      doDeleteItemCheck = false;
      // A list-price warning is raised when the order has no list price list at all, or when the
      // target list's repository id differs from the order's. Equal ids raise nothing, even if the
      // two items are different objects.
      if (ordersListPriceList == null || (newListPriceList != null  && 
          ! ordersListPriceList.getRepositoryId().equals(newListPriceList.getRepositoryId()))) {        
        // In clone-edit mode the message names the original order's id rather than the working
        // clone's. Outside that mode getOriginalOrder returns null and the affected order's own id
        // is used.
        Order messageOrder = getOriginalOrder(affectedOrder);
        if (messageOrder == null) {
          messageOrder = affectedOrder;
        }
        Object[] args = {newListPriceList.getPropertyValue("displayName"),
                         messageOrder.getId()};
        String msg = getUserResource(MSG_ORDER_LISTPRICELIST_CHANGE_WARNING, args, userLocale);
        warnings.add(msg);
        doDeleteItemCheck = true;
      }
    
      // The sale list comparison runs only when the configurator reports sale price lists in use.
      // Otherwise a sale list change never warns or triggers the item check.
      if (getCSRAgentTools().getCSRConfigurator().isUsingSalePriceLists()) {
        if ( ordersSalePriceList == null || (newSaleListPriceList != null  && 
             ! ordersSalePriceList.getRepositoryId().equals(newSaleListPriceList.getRepositoryId()))) {        
          Order messageOrder = getOriginalOrder(affectedOrder);
          if (messageOrder == null) {
            messageOrder = affectedOrder;
          }
          Object[] args = {newSaleListPriceList.getPropertyValue("displayName"),
                           messageOrder.getId()};
          String msg = getUserResource(MSG_ORDER_SALEPRICELIST_CHANGE_WARNING, args, userLocale);
          warnings.add(msg);
          doDeleteItemCheck = true;
        }
      }

      // Items are searched for missing prices only when at least one price-list warning was added
      // above. An order whose lists are unchanged produces no per-item warnings.
      if (doDeleteItemCheck) {
        Collection itemsNotInPriceList = findItemsWithoutPrice(affectedOrder, newListPriceList, newSaleListPriceList);
        
        if(itemsNotInPriceList != null && itemsNotInPriceList.size() > 0) {
          Order messageOrder = getOriginalOrder(affectedOrder);
          if (messageOrder == null) {
            messageOrder = affectedOrder;
          }
          warnings.addAll(createWarningsForItemRemoves(messageOrder, itemsNotInPriceList));
        }
      }
    }
    
    return warnings;
  }  

  /**
   * create warnings for items to be removed from order. This method could
   * be reused by price list switch, catalog switch or order change and
   * items removed because of no price or no existence in catalog (discontinued)
   *
   * @param pOrder the order the items are removed from
   * @param pRemoveItems the items to be removed
   */
  protected Collection createWarningsForItemRemoves(Order pOrder, Collection pRemoveItems) {
    List warnings = new ArrayList();

    if (pRemoveItems != null && pRemoveItems.size() > 0) {
      Iterator itemerator = pRemoveItems.iterator();
      while (itemerator.hasNext()) {
        // Items passed here must be CommerceItemImpl, or the cast throws ClassCastException.
        CommerceItemImpl ci = (CommerceItemImpl) itemerator.next();
        AuxiliaryData aux = (AuxiliaryData) ci.getAuxiliaryData();
        // Items lacking auxiliary data or a product id are skipped silently, so there can be fewer
        // warnings than items.
        if(aux != null) {     // will be null only in the case of a corrupt order
          String productId = aux.getProductId();
          if(productId != null) {
            Object[] msgArgs = {productId, pOrder.getId()};
            String msg = getUserResource (MSG_ITEM_NOT_IN_PRICELIST, msgArgs, getUserLocale());

            warnings.add(msg);
          }
        }
      }
    }

    return warnings;
  }
 
  /**
   * Returns a collection of commerce items that cannot be found in
   * a particular catalog/price list combination
   */
  public Collection findItemsNotInPriceList(Collection pCommerceItems, RepositoryItem pPriceList) {
    // A HashSet is returned, so the same item passed twice is reported once. A null price list
    // reports no items at all.
    HashSet returnCollection = new HashSet();
    if (pPriceList == null) {
      return returnCollection;
    }
    Iterator itemerator = pCommerceItems.iterator();
    while (itemerator.hasNext()) {
      CommerceItem ci = (CommerceItem) itemerator.next();
      AuxiliaryData aux = (AuxiliaryData) ci.getAuxiliaryData();
      // if aux is null then there is no sense to check if the item has price.
      // item is not supposed to lack auxiliary data except in case of corrupt order
      // and orders with corrupt data should not be processed
      // more over the following code would throw NullPointer because of isItemInPriceList 
      if (aux != null  && 
          ! getPriceListManager().isItemInPriceList(aux.getProductId(), 
                                                    ci.getCatalogRefId(), 
                                                    pPriceList.getRepositoryId())) {
        returnCollection.add(ci);
      }  
    }

    return returnCollection;
  }

  /**
   * Returns a collection of commerce items that cannot be found in
   * a particular list price list and sale price list combination
   */
  public Collection 
    findItemsWithoutPrice(Order pOrder, RepositoryItem pListPriceList, RepositoryItem pSalePriceList) {
    Collection itemsWithoutPrice = new HashSet();
    Collection commerceItems = pOrder.getCommerceItems();

    PricingTools pricingTools = getCSRAgentTools().getPricingTools();
    
    // With neither list given, nothing can be priced against, so no item is reported.
    if (pListPriceList == null && pSalePriceList == null)
    {
      return itemsWithoutPrice;
    }

    Map params = null;
    // try to get the locale property from one of the price lists
    Locale locale = null;
    Object objLocale = null;

    // The pricing locale comes from the list price list first. The sale list is consulted only
    // when the list price list gives no locale. A RuntimeException while reading the property is
    // logged at debug level and treated as no locale.
    if (pListPriceList != null)
    {            
      try
      {
        objLocale = pListPriceList.getPropertyValue(PriceListManager.LOCALE_PROPERTY_NAME);
      }
      catch (RuntimeException e)
      {
        if (isLoggingDebug())
          logDebug(e);
      }
    
      if (objLocale != null) {
        locale = getCSRAgentTools().convertLocale(objLocale);
      }

      // Each supplied list is added to the same params map, which starts as null and is built up
      // by the agent tools.
      params = getCSRAgentTools().addListPriceListParameter(params, pListPriceList);
    }

    if (pSalePriceList != null)
    {
      if (locale == null)
      {
        try
        {
          objLocale = pSalePriceList.getPropertyValue(PriceListManager.LOCALE_PROPERTY_NAME);
        }
        catch (RuntimeException e)
        {
          if (isLoggingDebug())
            logDebug(e);
        }
    
        if (objLocale != null) {
          locale = getCSRAgentTools().convertLocale(objLocale);
        }
      }
      params = getCSRAgentTools().addListPriceListParameter(params, pSalePriceList);
    }
    Iterator itemerator = commerceItems.iterator();
    while (itemerator.hasNext()) {
      CommerceItem ci = (CommerceItem) itemerator.next();
      try
      {
        // Each item is re-priced alone with quantity 1 under the chosen lists, so this only tests
        // whether a price exists. A PricingException marks the item as unpriceable. Any other
        // CommerceException is logged as an error and also marks the item, so lookup failures
        // count as missing prices.
        CommerceItem pricingItem = getCSRAgentTools().getPricingTools().createPricingCommerceItem(ci.getCatalogRefId(), 
                                                                                          ci.getAuxiliaryData().getProductId(), 1L);
        pricingTools.priceItem(pricingItem, (Collection)null, locale, null, params);
      }
      catch (PricingException e)
      {
        itemsWithoutPrice.add(ci);
      }
      catch (CommerceException e)
      {
        if(isLoggingError())
          logError(e);
        
        itemsWithoutPrice.add(ci);
      }
    }

    return itemsWithoutPrice;
  }

  /**
   *  Delete commerce items of the order that cannot be priced with the current price lists
   */
  public boolean deleteItemsWithoutPrice(Order pOrder) throws EnvironmentException {

    // Items are checked against the environment's current list and sale lists, not against the
    // lists recorded on the order.
    Collection priceListRemoves = findItemsWithoutPrice(pOrder, getCurrentPriceList(), getCurrentSalePriceList());
    if (priceListRemoves != null && priceListRemoves.size() > 0) {

      CommerceItemManager cim = getCSRAgentTools().getOrderManager().getCommerceItemManager();
      Iterator removerator = priceListRemoves.iterator();
      // Removal stops at the first failure. Items removed before it stay removed, and the failure
      // is rethrown as EnvironmentException.
      try {
        while (removerator.hasNext()) {
          CommerceItem ci = (CommerceItem) removerator.next();
          cim.removeItemFromOrder(pOrder, ci.getId());
        }
      } catch (CommerceException e) {
        throw new EnvironmentException(e);
      }
      // True means at least one item was found without a price and removal was attempted for all
      // of them.
      return true;
    }
    return false;
  }
    
  /**
   * Return a collection of warnings for environment change state with
   * changeOrder switch.
   */
  public List createWarningsForChangeOrder(EnvironmentChangeState  pEnvironmentChangeState) {
    List warnings = new ArrayList();
    // Warnings are produced only when the state changes the current order.
    if (pEnvironmentChangeState.isChangeDetail("currentOrder")) {
      warnings.addAll(createWarningsForCurrentOrder());
      warnings.addAll(createWarningsForNewOrder(pEnvironmentChangeState));
    }
      
    return warnings;
  }

  /**
   * create warnings messages for current order in environment. 
   * Used by warnings generators for 
   *   createNew, changeOrder
   *
   */
  public List createWarningsForCurrentOrder() {
    List warnings = new ArrayList();
    CSROrderHolder holder = getOrderHolder();
    // In clone-edit mode the only warning is for changes made since load. Otherwise the only
    // warning is for an incomplete, transient order that already has items, which would be lost on
    // switching.
    if (holder.isCloneEditMode()) {
      if(isActiveOrderUpdatedSinceLoad()) {
        String msg = getUserResource(MSG_PENDING_ORDER_CHANGES, null, getUserLocale());
        warnings.add(msg);
      } 
    } else {
      // handle not cloning -- first lets check whether the order exists at all
      Order currentorder = holder.getCurrent();
      if(currentorder != null) {
        // check if the currently active order is transient and if so warn the CSR
        // that switching orders will inadvertently loose order changes
        if (getCSRAgentTools().isOrderIncomplete(currentorder)) {
          if(currentorder.isTransient()) {
            if(currentorder.getCommerceItemCount() > 0) {
              String msg =  getUserResource(MSG_ITEMS_IN_TRANSIENT_ORDER, null, getUserLocale());
              warnings.add(msg);
            }
          }
        }
      }
    }

    return warnings;
  }
  
  /**
   * set warnings messages for a new order in environment  
   * Used by warnings generators for changeOrder
   * @param pEnvironmentChangeState
   */
  protected List createWarningsForNewOrder(EnvironmentChangeState  pEnvironmentChangeState) {
    List warnings = new ArrayList();

    // New-order item checks run only when price lists are in use and neither the list nor the sale
    // list changes in the same state.
    if (getCSRAgentTools().getCSRConfigurator().isUsingPriceLists() && 
        !pEnvironmentChangeState.isChangeDetail("currentPriceList") &&
        !pEnvironmentChangeState.isChangeDetail("currentSalePriceList")) {
      EnvironmentChangeDetail detail = getOrderDetail(pEnvironmentChangeState);
      Order newOrder = (Order) detail.getNewObject();
      // A change made by id may carry no order object yet, in which case there is nothing to
      // check.
      if (newOrder == null) {
        // no new order object, nothing to check
        return warnings;
      }
      if (getCSRAgentTools().isOrderModifiable(newOrder)) {
        Collection priceListRemoves = findItemsWithoutPrice(newOrder, getCurrentPriceList(), getCurrentSalePriceList());
        warnings.addAll(createWarningsForItemRemoves(newOrder, priceListRemoves));
      }
    }

    return warnings;
  }

  /**
   * Returns the original order that is being edited for this new order,
   * such as during returns or clones
   */
  public Order getOriginalOrder(Order pOrder) {
    CSROrderHolder holder = getOrderHolder();
    Order currentOrder = getCurrentOrder();
    // An original order is returned only for the current order while in clone-edit mode. In every
    // other case the result is null, and callers fall back to the order itself.
    if (currentOrder.getId().equals(pOrder.getId()) && holder.isCloneEditMode()) {
      return ((CSROrderHolder)holder).getCloneEditState().getOriginalOrder();
    }

    return null;
  }
  
  //--------------------
  // initializeCustomerPricingModels
  //--------------------
  /**
   * Initialize the customer pricing models
   */
  public void initializeCustomerPricingModels() throws EnvironmentException {
    PricingModelHolder holder = getCustomerPricingModels();
    holder.initializePricingModels();
  }
  
  //--------------------
  // createNewOrder
  //--------------------
  /**
   * Create a new order and shopping cart for the current user. This actually only creates
   * the environment to handle a new order. The order will not be created until later stages.
   * <p>pApplicationName is the name of the current application, e.g. pa
   */
  public void createNewOrder(String pApplicationName) throws EnvironmentException {
    EnvironmentTools envtools = getEnvironmentTools();
    // No input parameters are passed: only the environment for a new order is set up here.
    EnvironmentChangeState ecs = 
        envtools.initializeChange(pApplicationName, "createNewOrder", null, null, false);
    envtools.applyChanges(ecs);
  }

  //--------------------
  // changeOrder
  //--------------------
  /**
   * Change the current order to the one specified.
   * This method takes a String representing the ID of a new order. 
   * <p>pApplicationName is the name of the current application, e.g. pa
   * <p>pOrderId represents the new order ID
   */
  public void 
    changeOrder(String pApplicationName, String pOrderId, TicketDispositionOptions pTicketDispositionOptions) throws EnvironmentException {
    Map input = new HashMap();
    // The id-based variant passes newOrderId, while the object-based variant below passes
    // newOrder. The changeOrder handling receives exactly one of the two.
    input.put("newOrderId", pOrderId);
    EnvironmentChangeState ecs = 
        getEnvironmentTools().initializeChange(pApplicationName,
                                               "changeOrder", 
                                               input, 
                                               pTicketDispositionOptions, false);
    getEnvironmentTools().applyChanges(ecs);
  } 

  /**
   * Change the current order to the one specified.
   * This method takes the order object as a parameter.
   *
   * <p>pApplicationName is the name of the current application, e.g. pa
   * <p>pOrder is the new order object
   */
  public void 
    changeOrder(String pApplicationName, Order pOrder, TicketDispositionOptions pTicketDispositionOptions) throws EnvironmentException {
    Map input = new HashMap();
    input.put("newOrder", pOrder);
    EnvironmentChangeState ecs = 
        getEnvironmentTools().initializeChange(pApplicationName,
                                               "changeOrder", 
                                               input, 
                                               pTicketDispositionOptions, false);
    getEnvironmentTools().applyChanges(ecs);
  } 

  //------------------------
  // isCatalogExplicitlySetForCall()
  //------------------------
  /**
   * Returns whether the current catalog has been set explicitly for the current site of the
   * active call. One can use this method to decide whether to notify the user about the fact 
   * that the selected catalog will be used for this call.
   *
   * @return true if a catalog was set explicitly for the current site of the active call
   */
  public boolean isCatalogExplicitlySetForCall() {
    EnvironmentTools envtools = getEnvironmentTools();
    boolean result = false;
    try {
      result = isCatalogExplicitlySetForCall(envtools.getCurrentSite());
    } catch (EnvironmentException e) {
      if(isLoggingError()) {
        logError(e);
      }
    }

    return result;
  }

  /**
   * Returns whether the current catalog has been set explicitly for the provided site for the
   * active call. One can use this method to decide whether to notify the user about the fact 
   * that the selected catalog will be used for this site for this call.
   * 
   * @param pSite - The site to compare the current catalog against
   * @return true if a catalog was set explicitly for the site in the active call
   */
  public boolean isCatalogExplicitlySetForCall(Site pSite) {
    Map<String, RepositoryItem> siteidtocatalogmap;
    RepositoryItem catalog = null;
    CallState callState = getEnvironmentTools().getCallState();
    if(callState != null && callState.isCallActive()) { // if there is an active call
      // With no site, the call's site-independent explicit catalog is used. With a site, the
      // per-site map is looked up by the site's id.
      if(pSite == null) {
        catalog = (RepositoryItem) callState.getStateData("csrExplicitCatalog");
      } else {
        siteidtocatalogmap = (Map) callState.getStateData("csrExplicitSiteIdToCatalog");
        if (siteidtocatalogmap != null)
          catalog = siteidtocatalogmap.get(pSite.getId());
      }
      if (catalog != null)
        return true;
      else
        return false;
    } else {
      return false;
    }
  }

  //------------------------
  // isPriceListExplicitlySetForCall()
  //------------------------
  /**
   * Returns whether the current list price list has been set explicitly for the active call. 
   * One can use this method to decide whether to notify the user about the fact 
   * that the selected price list will be used for this call.
   *
   * @return true if a list price list was set explicitly for the active call
   */
  public boolean isPriceListExplicitlySetForCall() {
    CallState callState = getEnvironmentTools().getCallState();
    // Outside an active call, nothing counts as explicitly set.
    if(callState != null && callState.isCallActive()) { // if there is an active call
      RepositoryItem pricelist = (RepositoryItem) callState.getStateData("csrExplicitPriceList");
      if (pricelist != null) {
        return true;
      } else {
        return false;
      }
    }
    return false;
  }

  //------------------------
  // isSalePriceListExplicitlySetForCall()
  //------------------------
  /**
   * Returns whether the current sale price list has been set explicitly for the active call. 
   * One can use this method to decide whether to notify the user about the fact 
   * that the selected price list will be used for this call.
   *
   * @return true if a sale price list was set explicitly for the active call
   */
  public boolean isSalePriceListExplicitlySetForCall() {
    CallState callState = getEnvironmentTools().getCallState();
    if(callState != null && callState.isCallActive()) { // if there is an active call
      RepositoryItem pricelist = (RepositoryItem) callState.getStateData("csrExplicitSalePriceList");
      if (pricelist != null) {
        return true;
      } else {
        return false;
      }
    }
    return false;
  }
  
  // Miscellaneous environment methods

  /**
   * Clears the open, checked, highlighted and selected nodes of the catalog tree state
   */
  public void cleanCatalogTreeState(TreeState treeState) {
    if(null != treeState) {
      // Make sure the nodes are removed from any categories
      treeState.clearCheckedNodes();
      treeState.clearHighlightedNodes();

      // The selected node is reset to an empty string rather than null.
      treeState.setSelectedNodeId("");
      
      // Clear up lists of open, checked and highlighted nodes
      treeState.setOpenNodeIds(new ArrayList());
      treeState.setCheckedNodeIds(new ArrayList());
      treeState.setHighlightedNodeIds(new ArrayList());
    }
  }

  /**
   * Removes all payment groups contained within the 
   * {@link atg.commerce.order.purchase.PaymentGroupMapContainer} and clears its default
   * payment group name.
   * <p>Also removes payment info objects within any 
   * {@link atg.commerce.order.purchase.CommerceIdentifierPaymentInfoContainer}
   */
  public void cleanPaymentGroupContainerService() {
    PaymentGroupMapContainer pgmc = getPurchaseProcessConfiguration().getPaymentGroupMapContainer();
    if(null != pgmc) {
      // The default name is cleared before the groups are removed, so the container never names a
      // group that no longer exists.
      pgmc.setDefaultPaymentGroupName(null);
      pgmc.removeAllPaymentGroups();
    }

    CommerceIdentifierPaymentInfoContainer cipic = 
      getPurchaseProcessConfiguration().getCommerceIdentifierPaymentInfoContainer();
    if(null != cipic) {
      cipic.removeAllCommerceIdentifierPaymentInfos();
    }
  }

  //--------------------
  // changeViewOrder
  //--------------------
  /**
   * Change the current view order to the one specified
   */
  public void changeViewOrder(String pViewOrderId) throws EnvironmentException, SiteAccessException {
    try {
 
      // Nothing happens unless the order exists and the agent may access it. A SiteAccessException
      // from the access check propagates to the caller.
      if(getOrderManager().orderExists(pViewOrderId) && getCSRAgentTools().agentCanAccessOrder(pViewOrderId)) {
        String viewOrderId;
        CSRAgentTools agentTools = getCSRAgentTools();
        viewOrderId = pViewOrderId;
        CSRScheduledOrderTools csrschordertools = getCSRScheduledOrderTools();
        Order order = null;
        if(!StringUtils.isBlank(viewOrderId)) {
          order = agentTools.getOrderManager().loadOrder(viewOrderId);
          if(order != null) {
            loadViewOrderAndProfile(order);
          }
        }
        // Only scheduled-order templates are repriced for viewing, and only when the scheduled
        // order tools say repricing is needed.
        if(csrschordertools.getScheduledOrderTools().isScheduledOrderTemplate(order) &&
          csrschordertools.shouldRepriceScheduledOrder(order)) {
            csrschordertools.repriceScheduledOrderForView(order);
        }
      }
    } catch (CommerceException e) {
      // Load or reprice failures are logged and shown to the agent as a warning message, not
      // thrown. A failure can leave the view order set but not repriced.
      if(isLoggingWarning()) {
        logWarning(e);
      }
      getMessageTools().addMessage(
        getUserResource("failedToRepriceViewOrder", null, getUserLocale()), "warning");
    } catch (RepositoryException e) {
      if(isLoggingWarning()) {
        logWarning(e);
      }
      getMessageTools().addMessage(
        getUserResource("failedToRepriceViewOrder", null, getUserLocale()), "warning");
    }
  }
  
  //--------------------
  // loadViewOrderAndProfile
  //--------------------
  /**
   * Load and set the view order using the specified {@link atg.commerce.order.Order order}. Will 
   * attempt to use a new profile or one that was earlier loaded into the
   * environment for viewing. If a new profile needs to be created, will populate
   * one for this view.
   */
  public void loadViewOrderAndProfile(Order pOrder) throws EnvironmentException {
    EnvironmentTools envtools = getEnvironmentTools();
    
    // set the new view order
    setViewOrder(pOrder);

    // get the current view profile
    RepositoryItem viewProfile = envtools.getViewCustomerProfile();
    // The view profile is reloaded only when none is loaded or it belongs to a different owner
    // than the order. Otherwise the loaded profile is kept.
    if (viewProfile == null || !pOrder.getProfileId().equals(viewProfile.getRepositoryId())) {
      // The view profile is not the same as the new view order --> we need to get
      // a new view profile.
      envtools.loadViewProfile(pOrder.getProfileId());
      viewProfile = envtools.getViewCustomerProfile();

      // if an anonymous user, populate the user's profile so it can be viewed alongside the order
      if (viewProfile.isTransient()) {
        try {
          getCSRAgentTools().populateAnonymousCustomerProfileFromOrder(viewProfile, pOrder);
        } catch (RepositoryException e) {
          if (isLoggingError()) {
            logError(e);
          }
        }
      }
    }
  }

  //-------------------------------------
  // Utility methods
  //-------------------------------------
  
  /**
    Get a localized resource.
    @param pKey name of resource
    @param pMsgArgs arguments for message
    @param pLocale locale of resource
    @return the localized message
   */
  public String getUserResource(String pKey, Object[] pMsgArgs, Locale pLocale) {
    // User-facing messages use the caller's locale. Server messages below use the JVM default
    // locale.
    ResourceBundle bundle = LayeredResourceBundle.getBundle(MY_RESOURCES, pLocale);
    return ResourceUtils.getUserMsgResource(pKey, null, bundle, pMsgArgs);
  }
  
 /**
  * Get a localized resource.
  * @param pKey name of resource
  * @param pMsgArgs arguments for message
  * @return the localized message
  */
  public String getServerResource(String pKey, Object[] pMsgArgs) {
    ResourceBundle bundle = LayeredResourceBundle.getBundle(MY_SERVER_RESOURCES, Locale.getDefault());
    String msg = ResourceUtils.getMsgResource(pKey, null, bundle, pMsgArgs);

    return msg;
  }
  
  
  //---------------------------------------------
  /**
   * @return boolean true if it is a return/exchange process
   * 
   *  Determines if the current process is return/exchange process
   */
  public boolean isReturnExchange() {

    /*
     * 1. check if return request is defined for the current order
     */
    ReturnRequest rr = getCSRAgentTools().getCurrentReturnRequest();
    if (rr != null) {
      return true;
    }  

    return false;
  }
  
  /**
   * Returns true if these two sites share carts within the context of the CSR
   * application
   */
  public boolean doSitesShare(String pSiteId1, String pSiteId2) throws EnvironmentException {
    // Sharing is judged by the cart shareable type configured for the CSR application.
    return getSiteGroupManager().doSitesShare(pSiteId1, 
                                              pSiteId2, 
                                              getCSRAgentTools().getCSRConfigurator().getCartShareableTypeId());
  }

   //-------------------------------------
  /**
   * Returns the {@link atg.commerce.csr.environment.CurrentCatalogHolder} currently active in the CSR
   * session.
   *
   * @throws EnvironmentException
   */
  public CurrentCatalogHolder getCurrentCatalogHolder()
    throws EnvironmentException
  {
    DynamoHttpServletRequest request = ServletUtil.getCurrentRequest();
    if(request == null)
      return null;
    
    CurrentCatalogHolder cch = (CurrentCatalogHolder) 
        request.resolveName("/atg/commerce/custsvc/environment/CurrentCatalogHolder");
    
    return cch;
  }
  
  //-------------------------------------
  /**
   * Returns the catalog to be shown for the user and site combination. 
   * This method can handle custom catalog implementations by calling 
   * {@link atg.commerce.catalog.custom.CustomCatalogTools#determineCatalog determineCatalog}
   * if custom catalog tools are in place, and falls back to the default catalog otherwise.
   *
   * @param pProfile - The user
   * @param pSite - The site to determine the catalog for
   * @throws EnvironmentException
   */
  public RepositoryItem getUsersCatalog(RepositoryItem pProfile, Site pSite)
    throws EnvironmentException
  {
    RepositoryItem catalog = null;
    
    CatalogTools catalogTools = getCatalogTools();
    
    // Only custom catalog tools can choose a catalog per profile and site. If they return null, or
    // the tools are not custom, the configured default is used, which may itself be null.
    if(catalogTools instanceof CustomCatalogTools) {
      CustomCatalogTools custcatalogTools = (CustomCatalogTools) catalogTools;
      try {
        catalog = custcatalogTools.determineCatalog(pProfile, pSite);
        
      } catch (RepositoryException e) {
        throw new EnvironmentException(e);
      }
        
    }
    
    if(catalog == null)
      catalog = getDefaultCatalog();
     
    return catalog;
  }

  //-------------------------------------
  /**
   * Determines if the provided site id is a valid environment for the current user 
   * and if so validates the site
   *
   * @param pSiteId
   * @return boolean true - if the site is valid for this environment
   * @throws EnvironmentException
   */
  public boolean isSiteValidForEnvironment(String pSiteId)
    throws EnvironmentException
  {
    // Error checking to make sure the site id is valid
    if(StringUtils.isBlank(pSiteId)) {
      if(isLoggingDebug())
        logDebug("The site id is blank.");
      return false;
    }
    else {
      if(isLoggingDebug())
        logDebug("The site id value is ::" + pSiteId);
    }
    try {
      // Repository lookup failures are rethrown as EnvironmentException.
      return isSiteValidForEnvironment(getCSRAgentTools().getSiteManager().getSite(pSiteId));
    } catch (RepositoryException e) {
      throw new EnvironmentException(e);
    }
    
  }
  
  //-------------------------------------
  /**
   * Determines if the provided site is a valid environment for the current user 
   * and if so validates the site
   *
   * @param pSite
   * @return boolean true - if the site is valid for this environment
   * @throws EnvironmentException
   */
  public boolean isSiteValidForEnvironment(RepositoryItem pSite)
    throws EnvironmentException
  {
    // Now lets check to see if there is a site for the site ID
    if (pSite == null || !getCSRAgentTools().getSiteManager().isSiteActive(pSite)) {
      // This site is not a valid site for the environment
      return false;
    }
    else {
      if(isLoggingDebug())
        logDebug("The site is active.");
    }

    return true;
  }
  
  //-------------------------------------
  /**
   * @param pSiteId
   * @throws EnvironmentException
   * @return Catalog associated with this site id
   * 
   */
  public RepositoryItem getCatalogFromCallState(String pSiteId) throws EnvironmentException {
    RepositoryItem catalog = null;
    Map<String, RepositoryItem> siteidtocatalogmap;
    // A blank site id returns null without consulting the call state.
    if(StringUtils.isBlank(pSiteId))
      return catalog;

    // get the explicit catalog for this site that was given for the current call
    // if no catalog was set, null is returned
    EnvironmentTools envtools = getEnvironmentTools();
    CallState callstate = envtools.getCallState();

    if(callstate != null && callstate.isCallActive()) { // if there is an active call
      siteidtocatalogmap = (Map) callstate.getStateData("csrExplicitSiteIdToCatalog");
      if (siteidtocatalogmap != null)
        catalog = siteidtocatalogmap.get(pSiteId);
    }
    
    return catalog;
  }

  //-------------------------------------
  /**
   * Initializes CommerceItemShippingInfo and ShippingGroups based on profile and order.
   */
  public void initializeShippingGroupContainerService(Profile pProfile, Order pOrder) 
    throws EnvironmentException {

    CommerceItemShippingInfoTools cisit = getCommerceItemShippingInfoTools();
    ShippingGroupMapContainer sgmc =  
                  getPurchaseProcessConfiguration().getShippingGroupMapContainer();
    CommerceItemShippingInfoContainer cisic = 
                  getPurchaseProcessConfiguration().getCommerceItemShippingInfoContainer();
    CSRAgentTools csragenttools = getCSRAgentTools();

    // The containers are cleared before the request check, so they end up empty even when no
    // request is bound and nothing is re-initialized.
    sgmc.setDefaultShippingGroupName(null);
    cisit.clearShippingGroups(cisic, sgmc);
    cisit.clearCommerceItemShippingInfos(cisic, sgmc);

    DynamoHttpServletRequest request = ServletUtil.getCurrentRequest();
    if(request == null)
      return; 
    
    ShippingGroupDroplet sgd = (ShippingGroupDroplet) 
          request.resolveName("/atg/commerce/custsvc/order/ShippingGroupDroplet");

    if (pProfile != null && sgd != null) {
      String shippingGroupTypes = 
        StringUtils.removeWhiteSpace(csragenttools.getCSRConfigurator().getShippingGroupTypesToBeInitialized());
      // Whitespace is removed before splitting at commas, so " a, b " gives the two types "a" and
      // "b".
      String[] types = StringUtils.splitStringAtCharacter(shippingGroupTypes, ',');
      cisit.initializeUserShippingMethods(sgmc, pProfile, types, 
        sgd.getShippingGroupInitializers());
    } 

    // Deleted groups are pruned after the profile's shipping methods are added and before the
    // order's groups are loaded.
    cisit.removeDeletedShippingGroups(sgmc);
    if (pOrder != null && sgd != null ) {
      try {
        cisit.initializeBasedOnOrder(pOrder, cisic, sgmc, sgd.getShippingGroupInitializers().values(), false);
      } catch (CommerceException e) {
        throw new EnvironmentException(e);
      }
    }
  }
  
  //----------------------------------------
  /**
   * Returns whether or not the profile has changes (either user or order might have changed)
   * Indicates that the PricingModelHolder (and therefore the cache) should be initialized.
   * 
   * @param pEnvironmentChangeState - The current environment change state
   * @return initializepmh - boolean holding whether pricing models should be initialized
   * @throws EnvironmentException
   * 
   */
  public boolean shouldInitializePricingModelHolder(EnvironmentChangeState pEnvironmentChangeState) 
    throws EnvironmentException {
      boolean initializepmh;

      EnvironmentChangeDetail orderdetail = pEnvironmentChangeState.getEnvironmentChangeDetail("currentOrder");
      EnvironmentChangeDetail  userdetail = pEnvironmentChangeState.getEnvironmentChangeDetail("envActiveCustomer");
    
      // The holder will be initialized if either the order or the user has changed.
      initializepmh = false;
      // A change to either the order or the active customer is enough to reinitialize the pricing
      // models.
      if (orderdetail != null || userdetail != null)  {
        initializepmh = true;
      }

      return initializepmh;
    }
}
