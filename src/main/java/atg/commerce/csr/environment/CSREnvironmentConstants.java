package atg.commerce.csr.environment;

/**
 * <p>This interface defines various constants that support the Environment
 * change commands used by the CSR familiars.
 */
public interface CSREnvironmentConstants
{
  /**
   * In an interface every field is implicitly static and final, so this is a constant.
   */
  public static String CLASS_VERSION =
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/environment/CSREnvironmentConstants.java#3 $$Change: 1174351 $";
  
  //---------------------------------------------------------------------
  // PROPERTY: csrOrderId
  //---------------------------------------------------------------------
  
  /** The name of the Session Scope variable (property of the 
   * CSREnvironmentTools component) used to store the order being viewed.
   */
  public static final String CSR_ENV_CURRENT_ORDER = "currentOrder";
  /**
   * These are companion keys to CSR_ENV_CURRENT_ORDER for the current catalog, price list and sale
   * price list. The string values are the contract, so change a value only together with
   * everything that uses it.
   */
  public static final String CSR_ENV_CURRENT_CATALOG = "currentCatalog";
  /**
   * The price list and sale price list are kept together as a pair, as CurrentPriceListHolder
   * describes.
   */
  public static final String CSR_ENV_CURRENT_PRICELIST = "currentPriceList";
  public static final String CSR_ENV_CURRENT_SALEPRICELIST = "currentSalePriceList";
  
  //--------------------------------------------------------------------------
  // PROPERTY: changeOrderCommandId
  //---------------------------------------------------------------------  

  /** The value identified used with the model/view controller framework 
   * used by the corresponding form handler. 
   */
  public static final String ENV_CHG_ORDER = "changeOrder";
  
  /** The name of the parameter in the request object when the FormHandler is 
   * invoked through a servlet or JSP.
   * */
  public static final String ENV_CHG_ORDER_NEWORDERID_PARAM = "newOrderId";
  
  /** The name of the parameter in the request object when the FormHandler is 
   * invoked through a servlet or JSP.
   * */
  public static final String ENV_CHG_ORDER_NEWORDER_PARAM = "newOrder"; 

  /** The name of the parameter in the request object when the FormHandler is 
   * invoked through a servlet or JSP.
   * */
  public static final String ENV_CHG_ORDER_PRICELIST_PARAM = "priceList";
  
  /** The name of the parameter in the request object when the FormHandler is 
   * invoked through a servlet or JSP.
   * */
  public static final String ENV_CHG_ORDER_SALEPRICELIST_PARAM = "salePriceList";
  
  /** the name of the parameter in the request object when the FormHandler is
   * invoked through a servlet or JSP.
   */
  public static final String ENV_CHG_ORDER_TICKETID_PARAM = "ticketId";
  
  /**
   * Other code matches these values as exact, case-sensitive strings. Renaming the constant is
   * harmless, but changing the value is not.
   */
  public static final String ENV_CHG_CREATE_NEW_ORDER = "createNewOrder";
  
  /**
   * There is a sync flag for the catalog and a separate one for price lists, so each can be synced
   * on its own.
   */
  public static final String ENV_CHG_SYNC_TO_CUSTOMER_CATALOG  = "syncToCustomerCatalog";
  public static final String ENV_CHG_SYNC_TO_CUSTOMER_PRICE_LISTS = "syncToCustomerPriceLists";
  

  //------------------------------------------------------------------------
  //PROPERTY: changeCatalogAndPriceListCommandId
  //-------------------------------------------------------------------------

  /** 
   * The value identified used with the model/view controller framework 
   * used by the corresponding form handler. 
   */
  public static final String ENV_CHG_CATALOG_AND_PRICELIST = "changeCatalogAndPriceList";
  
  /** 
   * The value identified used with the model/view controller framework 
   * used by the corresponding form handler when an explicit catalog is selected. 
   */
  public static final String ENV_EXPLICIT_CHG_CATALOG_AND_PRICELIST = "explicitChangeCatalogAndPriceList"; 

  /** 
   * The name of the catalogId parameter in the request object when the 
   * FormHandler is invoked through a servlet or JSP.
   * */
  public static final String ENV_CHG_CATALOG_CATALOGID_PARAM = "catalogId";
  
  /** 
   * The name of the price list id in the request object when the 
   * FormHandler is invoked through a servlet or JSP.
   */
  public static final String ENV_CHG_PRICELIST_PRICELISTID_PARAM = "priceListId";
  
  /** 
   * The name of the sale price list id in the request object when the 
   * FormHandler is invoked through a servlet or JSP.
   */
  public static final String ENV_CHG_SALEPRICELIST_PRICELISTID_PARAM = "salePriceListId";
  
  //--------------------------------------------------------------------------
  // CSR Agent Session Properties related to this operation.
  //---------------------------------------------------------------------
  
  /**
   * The name of the session scoped variable
   * (property of the CSREnvironmentTools component) used to indicate 
   * whether the system should use the catalog explicitly passed in as a 
   * parameter or ignore. 
   */
  public static final String CSR_CURRENT_CALL_EXPLICIT_CATALOG = "csrExplicitCatalog";
  
  /**
   * The name of the session scoped variable
   * (property of the CSREnvironmentTools component) used to indicate 
   * whether the system should use the price list explicitly passed in as a 
   * parameter or ignore. 
   */
  public static final String CSR_CURRENT_CALL_EXPLICIT_PRICELIST = "csrExplicitPriceList";
  
  /**
   * The name of the session scoped variable
   * (property of the CSREnvironmentTools component) used to indicate 
   * whether the system should use the sale price list explicitly passed in as a 
   * parameter or ignore. 
   */
  public static final String CSR_CURRENT_CALL_EXPLICIT_SALEPRICELIST = "csrExplicitSalePriceList";
  
  /**
   * The name of the session scoped variable
   * (property of the CSREnvironmentTools component) used to indicate 
   * whether the system should use the site Id variable explicitly passed in as a 
   * parameter for the call to the ChangeCatalogAndPriceList form handler or ignore. 
   */
  public static final String CSR_CURRENT_CALL_EXPLICIT_SITE_ID_TO_CATALOG = "csrExplicitSiteIdToCatalog";
  
  
  //---------------------------------------------------------------------
  // MISC CONSTANTS
  //---------------------------------------------------------------------
  
  /** The name of the session scope property that indicates after the next
   * call to the pipeline that the current order should be repriced. 
   */
  public static final String ENV_REPRICE_ON_LOAD = "RepriceOnLoad";
  
  /**
   * The name of the session scope property holding any special params
   * needed when repricing after the pipeline call is complete.
   */
  public static final String ENV_REPRICE_EXTRAPARAMS = "repriceExtraParams";
  
}
