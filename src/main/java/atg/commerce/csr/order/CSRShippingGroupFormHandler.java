package atg.commerce.csr.order;

import atg.commerce.CommerceException;
import atg.commerce.csr.environment.CSREnvironmentTools;
import atg.commerce.csr.events.CSRAgentMessagingTools;
import atg.commerce.csr.returns.ReturnException;
import atg.commerce.csr.returns.ReturnManager;
import atg.commerce.csr.returns.ReturnPaymentState;
import atg.commerce.csr.returns.ReturnRequest;
import atg.commerce.csr.util.CSRAgentTools;
import atg.commerce.order.InStorePickupShippingGroup;
import atg.commerce.order.Order;
import atg.commerce.order.ShippingGroup;
import atg.commerce.order.ShippingGroupManager;
import atg.commerce.order.purchase.CommerceItemShippingInfo;
import atg.commerce.order.purchase.ShippingGroupFormHandler;
import atg.commerce.order.purchase.ShippingGroupMapContainer;
import atg.commerce.pricing.PricingModelHolder;
import atg.commerce.util.RepeatingRequestMonitor;
import atg.core.util.StringUtils;
import atg.droplet.DropletException;
import atg.droplet.DropletFormException;
import atg.json.JSONException;
import atg.json.JSONObject;
import atg.service.dynamo.LangLicense;
import atg.service.pipeline.PipelineResult;
import atg.service.pipeline.RunProcessException;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.ServletUtil;
import atg.svc.agent.environment.EnvironmentTools;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.transaction.Transaction;

/**
 * Form handler for applying shipping addresses and methods.  This class extends
 * ShippingGroupFormHandler.
 */
public class CSRShippingGroupFormHandler extends ShippingGroupFormHandler {
  //
  // Constants
  //-------------------------------------


  //---------------------------------------
  /** Class version string */
  public static final String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/CSRShippingGroupFormHandler.java#3 $$Change: 1174351 $";

  //---------------------------------------
  /**
   * The resource bundle name for this FormHandler
   */
  public static final String MY_RESOURCE_NAME = "atg.commerce.csr.order.Resources";

  /**
   * Error field that will be included in the JSON response.
   */
  public static final String JSON_ERROR_ATTRIBUTE = "error";

  /**
   * Loaded once at class initialization, with the licensed default locale, and shared by all
   * instances.
   */
  private static ResourceBundle sResourceBundle = ResourceBundle.getBundle(MY_RESOURCE_NAME, LangLicense.getLicensedDefault());
  
  /**
   * The following constants are message keys in the resource bundle and are also used as error
   * codes on form exceptions.
   */
  public static final String MSG_ERROR_APPLYING_SHIPPING_GROUP = "errorApplyingShippingGroup";
  public static final String COULD_NOT_ADD_SHIPPING_GROUP = "couldNotAddShippingGroup";
  public static final String NULL_SHIPPING_GROUP_NAME = "nullShippingGroupName";
  public static final String NON_AUTHORIZED_RECIPIENT_OF_INSTORE_PICKUP_SHIPPING_GROUP = "nonAuthorizedRecipientOfInStorePickupShippingGroup";
  public static final String ERROR_WHILE_PERSISTING_ORDER = "errorWhilePersistingOrder";
  public static final String ERROR_WHILE_REPRICING_ORDER = "errorWhileRepricingOrder";
  public static final String ERROR_WHILE_FETCHING_PRICE_LIST = "errorWhileFetchingPriceList";
  public static final String ERROR_WHILE_APPLYING_EXCG_ORDER_PMTS = "errorWhileApplyingExchangeOrderPayments";
  public static final String MSG_ERROR_DURING_PAYMENT_GROUPS_VALIDATION = "errorDuringPaymentGroupsValidation";
  public static final String MSG_ERROR_SAVING_SHIPPING_INFO = "errorSavingShippingInfo";
  public static final String MSG_ERROR_VALIDATING_SHIPPING_INFO = "errorValidatingShippingInfo";

  //
  // Properties
  //-------------------------------------


  //---------------------------------------
  //---------------------------------------

  /**
   * Pricing operation passed to repriceOrder() after shipping groups are applied.
   */
  protected String mPostApplyShippingGroupsPricingOp = "ORDER_TOTAL";

  /**
   * Gets the pricing operation.
   */
  public String getPostApplyShippingGroupsPricingOp() {
    return mPostApplyShippingGroupsPricingOp;
  }
  
  /**
   * Sets the pricing operation.
   */
  public void setPostApplyShippingGroupsPricingOp(String pPostApplyShippingGroupsPricingOp) {
    mPostApplyShippingGroupsPricingOp = pPostApplyShippingGroupsPricingOp;
  }

  /** Error URL*/
  protected String mSingleShippingGroupCheckoutErrorURL;

  /** Success URL*/
  protected String mSingleShippingGroupCheckoutSuccessURL;
  
  /** Success URL*/
  protected String mMultipleShippingGroupCheckoutSuccessURL;

  /** Error URL*/
  protected String mMultipleShippingGroupCheckoutErrorURL;
  
  /** URL of the OrderCompletePage */
  protected String mCompleteOrderPageURL;
  
  /** URL of the RefundShippingPage */
  protected String mRefundMethodsPageURL;
  
  /** URL to apply shipping methods */
  protected String mShippingMethodURL;

  /** The CSRCreateHardgoodShippingGroupFormHandler instance. */
  protected CSRCreateHardgoodShippingGroupFormHandler mCreateHardgoodShippingGroupFormHandler;
  
  /** value of the select tag holding the list of shipping methods */
  protected String mShippingMethod;
  
  /** Whether to persist order or not*/
  protected boolean mPersistOrder;

  /** Whether or not an authorized recipient is needed for instore pickup shipping group*/
  protected boolean mAuthorizedRecipientForInStorePickupRequired;
  
  /** success URL for Apply Shipping methods page*/
  protected String mApplyShippingMethodsSuccessURL;
  
  /** error URL for Apply Shipping methods page*/
  protected String mApplyShippingMethodsErrorURL;

  /**
   * Operation identifier for modified order operation.
   */
  protected String mModifyOrderPricingOp;

  /**
   * Shipping Group manager.
   */
  ShippingGroupManager mShippingGroupManager;
  
  /**
   * in-store-pickup shipping group type
   */
  String mInStorePickupShippingGroupType;

  /**
   * The ReturnManager instance.
   */
  protected ReturnManager mReturnManager;

  //---


  /**
   * Sets the ReturnManager.
   * @param pReturnManager the ReturnManager
   */
  public void setReturnManager(ReturnManager pReturnManager) {
    mReturnManager = pReturnManager;
  }

  /**
   * Gets the ReturnManager.
   * @return the ReturnManager
   */
  public ReturnManager getReturnManager() {
    return mReturnManager;
  }

  /**
   * Sets URL of the RefundShippingPage.
   * @param pRefundMethodsPageURL Refund Shipping page URL
   */
  public void setRefundMethodsPageURL(String pRefundMethodsPageURL) {
    mRefundMethodsPageURL = pRefundMethodsPageURL;
  }
  
  /**
   * Gets the URL of the RefundShippingPage.
   * @return URL of Refund methods Page
   */
  public String getRefundMethodsPageURL() {
    return mRefundMethodsPageURL;
  }
  
  /**
   * Sets URL of the OrderCompletePage.
   * @param pCompleteOrderPageURL Complete order page URL
   */
  public void setCompleteOrderPageURL(String pCompleteOrderPageURL) {
    mCompleteOrderPageURL = pCompleteOrderPageURL;
  }
  
  /**
   * Gets the URL of the OrderCompletePage.
   * @return URL of Complete order Page
   */
  public String getCompleteOrderPageURL() {
    return mCompleteOrderPageURL;
  }

  /**
   * @param pApplyShippingMethodsErrorURL the applyShippingMethodsErrorURL to set
   */
  public void setApplyShippingMethodsErrorURL(String pApplyShippingMethodsErrorURL) {
    mApplyShippingMethodsErrorURL = pApplyShippingMethodsErrorURL;
  }

  /**
   * @return the applyShippingMethodsErrorURL
   */
  public String getApplyShippingMethodsErrorURL() {
    return mApplyShippingMethodsErrorURL;
  }

  /**
   * @param pApplyShippingMethodsSuccessURL the applyShippingMethodsSuccessURL to set
   */
  public void setApplyShippingMethodsSuccessURL(String pApplyShippingMethodsSuccessURL) {
    mApplyShippingMethodsSuccessURL = pApplyShippingMethodsSuccessURL;
    
  }

  /**
   * @return the applyShippingMethodsSuccessURL
   */
  public String getApplyShippingMethodsSuccessURL() {
    return mApplyShippingMethodsSuccessURL;
  }

  /**
   * Set persistOrder
   * @param pPersistOrder persistOrder
   */
  public void setPersistOrder(boolean pPersistOrder) {
    mPersistOrder = pPersistOrder;
  }

  /**
   * is persistOrder
   * @return true if persistOrder is true
   */
  public boolean isPersistOrder() {
    return mPersistOrder;
  }

  /**
   * Set authorizedRecipientForInStorePickupRequired
   * @param pAuthorizedRecipientForInStorePickupRequired boolean
   */
  public void setAuthorizedRecipientForInStorePickupRequired(boolean pAuthorizedRecipientForInStorePickupRequired) {
    mAuthorizedRecipientForInStorePickupRequired = pAuthorizedRecipientForInStorePickupRequired;
  }
  
  /**
   * Is authorizedRecipientForInStorePickupRequired
   * @return boolean
   */
  public boolean isAuthorizedRecipientForInStorePickupRequired() {
    return mAuthorizedRecipientForInStorePickupRequired;
  }

  /**
   * @param pSingleShippingGroupCheckoutErrorURL the SingleShippingGroupCheckoutErrorURL to set
   */
  public void setSingleShippingGroupCheckoutErrorURL(String pSingleShippingGroupCheckoutErrorURL) {
    mSingleShippingGroupCheckoutErrorURL = pSingleShippingGroupCheckoutErrorURL;
  }

  /**
   * @return the SingleShippingGroupCheckoutErrorURL
   */
  public String getSingleShippingGroupCheckoutErrorURL() {
    return mSingleShippingGroupCheckoutErrorURL;
  }
  
  /**
   * @param pSingleShippingGroupCheckoutSuccessURL the SingleShippingGroupCheckoutSuccessURL to set
   */
  public void setSingleShippingGroupCheckoutSuccessURL(String pSingleShippingGroupCheckoutSuccessURL) {
    mSingleShippingGroupCheckoutSuccessURL = pSingleShippingGroupCheckoutSuccessURL;
  }

  /**
   * @return the SingleShippingGroupCheckoutSuccessURL
   */
  public String getSingleShippingGroupCheckoutSuccessURL() {
    return mSingleShippingGroupCheckoutSuccessURL;
  }
  
  /**
   * Set CSRCreateHardgoodShippingGroupFormHandler
   * @param pCreateHardgoodShippingGroupFormHandler CreateHardgoodShippingGroupFormHandler
   */
  public void setCreateHardgoodShippingGroupFormHandler(CSRCreateHardgoodShippingGroupFormHandler pCreateHardgoodShippingGroupFormHandler){
    mCreateHardgoodShippingGroupFormHandler = pCreateHardgoodShippingGroupFormHandler;
  }

  /**
   * Get CreateHardgoodShippingGroupFormHandler
   * @return CreateHardgoodShippingGroupFormHandler
   */
  public CSRCreateHardgoodShippingGroupFormHandler getCreateHardgoodShippingGroupFormHandler() {
    return mCreateHardgoodShippingGroupFormHandler;
  }

  /**
   * Set shipping method
   * @param pShippingMethod String
   */
  public void setShippingMethod(String pShippingMethod) {
    this.mShippingMethod = pShippingMethod;
  }

  /**
   * Get shipping method
   * @return String
   */
  public String getShippingMethod() {
    return mShippingMethod;
  }

  /**
   * Sets the modify order operation id.
   * @param pModifyOrderPricingOp
   */
  public void setModifyOrderPricingOp(String pModifyOrderPricingOp) {
    mModifyOrderPricingOp = pModifyOrderPricingOp;
  }

  /**
   * Gets the modify order operation id.
   * @return operation id
   */
  public String getModifyOrderPricingOp() {
    return mModifyOrderPricingOp;
  }

  /**
   * The shipping manager.
   */
  public void setShippingGroupManager(ShippingGroupManager pShippingGroupManager) {
    mShippingGroupManager = pShippingGroupManager;
  }

  /**
   * The shipping manager.
   */
  public ShippingGroupManager getShippingGroupManager() {
    return mShippingGroupManager;
  }

  /**
   * Sets the in-store-pickup shipping group type.
   * @param pInStorePickupShippingGroupType
   */
  public void setInStorePickupShippingGroupType(String pInStorePickupShippingGroupType) {
    mInStorePickupShippingGroupType = pInStorePickupShippingGroupType;
  }

  /**
   * Gets the in-store-pickup shipping group type.
   * @return in-store-pickup shipping group type
   */
  public String getInStorePickupShippingGroupType() {
    return mInStorePickupShippingGroupType;
  }

  /**
   * Returns the user's pricing models. When there is an order, these are the
   * pricing models of that order; otherwise the base implementation's models.
   * @return a holder containing the user's pricing models
   */
  public PricingModelHolder getUserPricingModels()
  {
	// The base holder is always fetched. When an order exists, the order's holder from the
	// environment tools replaces it.
	PricingModelHolder pmh = super.getUserPricingModels();
    Order order = getOrder();	  
    if (order == null ) {
      return pmh;
    }
    pmh = getCSRAgentTools().getCSREnvironmentTools().getOrderPricingModelHolder(order);
    return pmh;
  }  

  /**
   * Holds the order pricing models of the submitted order.
   */
  protected PricingModelHolder mSubmittedOrderPricingModels;

  /**
   * @param pSubmittedOrderPricingModels property to contain the pricingModels used to price placed orders
   */
  public void setSubmittedOrderPricingModels(PricingModelHolder pSubmittedOrderPricingModels) {
    mSubmittedOrderPricingModels = pSubmittedOrderPricingModels;
  }

  /**
   * @return property submittedOrderPricingModels contains the pricingModels used to price placed orders
   */
  public PricingModelHolder getSubmittedOrderPricingModels() {
    return mSubmittedOrderPricingModels;
  }
  
  /** A reference to the CSRAgentTools component used by this form handler. */
  protected CSRAgentTools mCSRAgentTools;

  /**
   * @param pCSRAgentTools component reference used by this form handler.
   */
  public void setCSRAgentTools(CSRAgentTools pCSRAgentTools) {
    mCSRAgentTools = pCSRAgentTools;
  }

  /**
   * @return component reference used by this form handler.
   */
  public CSRAgentTools getCSRAgentTools() {
    return mCSRAgentTools;
  }
  
  
  /**
   * The agent messaging tools.
   */
  protected CSRAgentMessagingTools mAgentMessagingTools;

  /**
   * @param pAgentMessagingTools component used by this form handler.
   */
  public void setAgentMessagingTools(CSRAgentMessagingTools pAgentMessagingTools) {
    mAgentMessagingTools = pAgentMessagingTools;
  }

  /**
   * @return component used by this form handler.
   */
  public CSRAgentMessagingTools getAgentMessagingTools() {
    return mAgentMessagingTools;
  }  
  
  /**
   * Flag used to determine whether should add new address or not.
   */
  protected boolean mAddNewAddress = false;

  /**
   * The address nickname of ship to address.
   */
  protected String mShipToAddressNickname;
  
  /**
   * The new address nickname of new ship to address.
   */
  protected String mNewAddressNickname;

  public void setAddNewAddress(boolean pAddNewAddress) {
    mAddNewAddress = pAddNewAddress;
  }

  /**
   * Return true if is adding new addresses, otherwise return false.
   */
  public boolean isAddNewAddress() {
    return mAddNewAddress;
  }

  /**
   * @return address nickname for ship to address
   */
  public String getShipToAddressNickname() {
    return mShipToAddressNickname;
  }
  
  /**
   * @param pShipToAddressNickname address nickname
   */
  public void setShipToAddressNickname(String pShipToAddressNickname) {
    this.mShipToAddressNickname = pShipToAddressNickname;
  }

  /**
   * @return new address nickname for ship to address
   */
  public String getNewAddressNickname() {
    return mNewAddressNickname;
  }
  
  /**
   * @param pNewAddressNickname new address nickname
   */
  public void setNewAddressNickname(String pNewAddressNickname) {
    this.mNewAddressNickname = pNewAddressNickname;
  }
  
  /**
   * Get this request ticket id.
   */
  public String getTicketId() {
    // Read from the shared environment tools on every call, so it reflects the ticket active at
    // that moment.
    return EnvironmentTools.getInstance().getActiveTicketId();
  }
  
  
  /**
   * Set the URL to redirect to after applying and saving ship to addresses for entire order
   * @param pShippingMethodURL URL set in page specification
   */
  public void setShippingMethodURL(String pShippingMethodURL) {
    mShippingMethodURL = pShippingMethodURL;
  }

  /**
   * Get the URL to redirect to after applying and saving ship to addresses for entire order.
   * @return URL set in page specification
   */
  public String getShippingMethodURL() {
    return mShippingMethodURL;
  }
  
  /**
   * @param pMultipleShippingGroupCheckoutSuccessURL the MultipleShippingGroupCheckoutSuccessURL to set
   */
  public void setMultipleShippingGroupCheckoutSuccessURL(String pMultipleShippingGroupCheckoutSuccessURL) {
    mMultipleShippingGroupCheckoutSuccessURL = pMultipleShippingGroupCheckoutSuccessURL;
  }

  /**
   * @return the MultipleShippingGroupCheckoutSuccessURL
   */
  public String getMultipleShippingGroupCheckoutSuccessURL() {
    return mMultipleShippingGroupCheckoutSuccessURL;
  }
  
  /**
   * Set the error URL for multiple shipping group checkout
   * @param pMultipleShippingGroupCheckoutErrorURL
   */
  public void setMultipleShippingGroupCheckoutErrorURL(String pMultipleShippingGroupCheckoutErrorURL) {
    this.mMultipleShippingGroupCheckoutErrorURL = pMultipleShippingGroupCheckoutErrorURL;
  }
  
  /**
   * Get the error URL for multiple shipping group checkout
   * @return URL
   */
  public String getMultipleShippingGroupCheckoutErrorURL() {
    return mMultipleShippingGroupCheckoutErrorURL;
  }    

  //
  // Methods
  //-------------------------------------            

  /**
   * Actions to take after shipping groups have been applied to the order:
   * recreates the details of items marked as final, reprices the order,
   * updates the order states and persists the order if configured.
   * @param pRequest DynamoHttpServletRequest to use when adding error messages.
   * @param pResponse DynamoHttpServletResponse to use when redirecting error messages.
   * @exception ServletException
   * @exception IOException
   */
  public void postApplyShippingGroups(DynamoHttpServletRequest pRequest,
                                      DynamoHttpServletResponse pResponse)
    throws ServletException,IOException 
  {

    // Errors from the base apply step end processing before any repricing or persisting.
    super.postApplyShippingGroups(pRequest, pResponse);
    if (getFormError()) {
      return;
    }

    Order order = getOrder();
    CSRAgentTools agenttools = getCSRAgentTools();
    CSREnvironmentTools csrenvtools = agenttools.getCSREnvironmentTools();
    CSRPurchaseProcessHelper helper = (CSRPurchaseProcessHelper)getPurchaseProcessHelper();

    try {
      // Reprice the order
      Locale agentLocale = csrenvtools.getEnvironmentTools().getUserLocale();
      // Item details are recreated before repricing so that the repricing sees them.
      agenttools.recreateInitialDetailsForItemsMarkedAsFinal(order, agentLocale, getProfile());
      agenttools.repriceOrder(getPostApplyShippingGroupsPricingOp(), order, getUserPricingModels(),
                              agentLocale, getProfile(), csrenvtools.getEnvironmentTools().getAgentProfile(), null, this);
    } catch (CommerceException e) {
      processException(e, MSG_ERROR_APPLYING_SHIPPING_GROUP, pRequest, pResponse);
    }
        
    // Stops before updateStates and persisting, so states are never updated from a failed
    // repricing.
    if(getFormError()){
      // we don't need to go on, if there was an error when repricing
      // error have been added already.
      return;              
    }
    
    // update the order states after repricing
    helper.updateStates(order);
      
    // Persisting happens only after repricing and state updates succeeded. A failure is reported
    // as a form error and not thrown.
    if(isPersistOrder()){
      //save the changes related to applying shipping group
      try{
        getCSRAgentTools().persistCurrentOrder();
      } catch (CommerceException ce) {
        processException(ce, ERROR_WHILE_PERSISTING_ORDER, pRequest, pResponse);
      }
    }
  }

  //---------------------------------------

  /**
   * Splits the commerce item shipping info and sends a split shipping group event
   * for the source and destination shipping groups.
   */
  protected void splitCommerceItemShippingInfoByQuantity(CommerceItemShippingInfo pCommerceItemShippingInfo,
                                                         long pSplitQuantity) {
    // Captured before the base split runs, so the event names the destination group that was asked
    // for on entry, whatever the info holds afterwards.
    String splitShippingGroupName = pCommerceItemShippingInfo.getSplitShippingGroupName();
    super.splitCommerceItemShippingInfoByQuantity(pCommerceItemShippingInfo, pSplitQuantity);
    String customerProfileId = getProfile().getRepositoryId();
    Order order = getOrder();
    String orderId = order.getId();
    ShippingGroupMapContainer shippingGroupMapContainer = getShippingGroupMapContainer();
    ShippingGroup sourceShippingGroup = shippingGroupMapContainer.getShippingGroup(pCommerceItemShippingInfo.getShippingGroupName());
    ShippingGroup destinationShippingGroup = shippingGroupMapContainer.getShippingGroup(splitShippingGroupName);
    // Both groups are looked up by name in the map container. If either name has no group there,
    // getId() throws a NullPointerException and no event is sent.
    getAgentMessagingTools().sendSplitShippingGroupEvent(customerProfileId, orderId, sourceShippingGroup.getId(), destinationShippingGroup.getId(), pCommerceItemShippingInfo.getCommerceItem().getId(), pSplitQuantity, getTicketId());
      
  }


  /**
   *
   * Place holder method run before singleShippingGroupCheckout.
   **/
  public void preSingleShippingGroupCheckout(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException {}

  //---------------------------------------
  /**
   * <p>
   * This method handles the single shipping group checkout form submission:<br>
   *     <ol><li> The preSingleShippingGroupCheckout method is empty but might be overriden.</li>
   *         <li> The singleShippingGroupCheckout method assigns all commerce item shipping infos
   *         to the ship to address and applies the shipping groups.</li>
   *         <li> The postSingleShippingGroupCheckout method is empty but might be overriden.</li>
   *     </ol>
   <p>
   * @param pRequest The servlet's request
   * @param pResponse The servlet's response
   * @return the result of the form redirect, or false for a repeated request
   * @exception ServletException if there was an error while executing the code
   * @exception IOException if there was an error with servlet io
   */
  public boolean handleSingleShippingGroupCheckout(DynamoHttpServletRequest pRequest,
                                                   DynamoHttpServletResponse pResponse)
    throws ServletException, IOException {

    RepeatingRequestMonitor rrm = getRepeatingRequestMonitor();
    Transaction tr = null;
    String myHandleMethod = "CSRShippingGroupFormHandler.handleSingleShippingGroupCheckout";
    if (rrm != null) {
      // A repeated submission returns false before the try block. The finally block therefore
      // never removes an entry owned by the request that is still running.
      if (!rrm.isUniqueRequestEntry(myHandleMethod))
        return false;
    }
    try {
      // Ensure we have a transaction
      tr = ensureTransaction();      
      
      // Check that there were no errors just to be extra careful !
      if (getFormError()) {
        // This catches errors recorded before the handler ran, for example while form values were
        // being set. The pre method is then never called.
        if (isLoggingDebug()) {
          logDebug("Redirecting due to form error in preSingleShippingGroupCheckout.");
        }
        return checkFormRedirect(null, getSingleShippingGroupCheckoutErrorURL(), pRequest, pResponse);
      }
      
      // Call pre method
      preSingleShippingGroupCheckout(pRequest,pResponse);
      
      // Check for errors
      if (getFormError()) {
          if (isLoggingDebug()) {
              logDebug("Redirecting due to form error in preSingleShippingGroupCheckout.");
          }
          return checkFormRedirect(null, getSingleShippingGroupCheckoutErrorURL(), pRequest, pResponse);
      }

      // Perform main method
      singleShippingGroupCheckout(pRequest,pResponse);
      // Check for errors
      if (getFormError()) {
        if (isLoggingDebug()) {
          logDebug("Redirecting due to form error in singleShippingGroupCheckout.");
        }
        return checkFormRedirect(null, getSingleShippingGroupCheckoutErrorURL(), pRequest, pResponse);
      }
      
      // Call post method
      postSingleShippingGroupCheckout(pRequest,pResponse);
      // Check for errors
      if (getFormError()) {
        if (isLoggingDebug()) {
          logDebug("Redirecting due to form error in singleShippingGroupCheckout.");
        }
        return checkFormRedirect(null, getSingleShippingGroupCheckoutErrorURL(), pRequest, pResponse);
      }
      
      // With hardgood groups this is the shipping method URL. Otherwise it comes from the exchange
      // payment state. Null or empty falls back to the configured success URL.
      String successURL = findShippingAddressDestinationURL();
      if (StringUtils.isEmpty(successURL)) {
        successURL = getSingleShippingGroupCheckoutSuccessURL();
      }
      // Do the redirect
      return checkFormRedirect(successURL, getSingleShippingGroupCheckoutErrorURL(), pRequest, pResponse);

    } finally {
      if (tr != null) {
        // The transaction is committed on every exit path, including error redirects and
        // exceptions thrown by the steps.
        commitTransaction(tr);
      }
      if (rrm != null) {
        // Removed only on the path that registered the entry.
        rrm.removeRequestEntry(myHandleMethod);
      }
    }
  }
  /**
   *
   * Place holder method run after singleShippingGroupCheckout.
   **/
  public void postSingleShippingGroupCheckout(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException {}

  /**
   * This is the main transactional method for single shipping group checkout.
   **/
  public void singleShippingGroupCheckout(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException {

    //get current nick name
    if (StringUtils.isEmpty(getShipToAddressNickname())) {
      // An empty nickname adds an error and leaves every commerce item shipping info unchanged.
      addFormException(new DropletFormException(formatUserMessage(NULL_SHIPPING_GROUP_NAME, pRequest, pResponse),
          getAbsoluteName()+".singleShippingGroupCheckout", NULL_SHIPPING_GROUP_NAME));
      return;
    }
    
    // Point all commerceItemShippingInfos to the ship to address
    changeShippingGroupForCommerceItemShippingInfos(getCommerceItemShippingInfoContainer()
      .getAllCommerceItemShippingInfos(), getShipToAddressNickname(), getShippingMethod());
    
    // fire off other application actions.
    handleApplyShippingGroups(pRequest, pResponse);
  }

  /**
   * Adds the given shipping group validation exceptions to this form handler's
   * form exceptions.
   */
  public void addShippingGroupValidationErrors(Collection pFormExceptions){
    // Null or empty input adds nothing. Each element must be a DropletException, or the cast fails
    // partway through and earlier elements stay added.
    if((pFormExceptions != null) && pFormExceptions.size() > 0){
      Iterator errorIterator = pFormExceptions.iterator();
      while(errorIterator.hasNext()){
        DropletException exc = (DropletException)errorIterator.next();
        addFormException(exc);
      }
    }
  }
  
  /**
   * Change the name of the Shipping Group to associate the ComerceItemShippingInfo
   * with.
   **/
  protected void changeShippingGroupForCommerceItemShippingInfos(Collection pCommerceItemShippingInfos,
      String pShippingGroupName, String pShippingMethod){
    
    // A null collection throws a NullPointerException here.
    Iterator commerceItemShippingInfoerator = pCommerceItemShippingInfos.iterator();
    while(commerceItemShippingInfoerator.hasNext()){
      CommerceItemShippingInfo cisi = (CommerceItemShippingInfo) commerceItemShippingInfoerator.next();
      // An empty group name leaves every info on its current group.
      if(!StringUtils.isEmpty(pShippingGroupName)){          
        // Look up the shipping group
        getShippingGroupMapContainer().getShippingGroup(pShippingGroupName);
        cisi.setShippingGroupName(pShippingGroupName);          
      }
    }
  }
  
  /**
   * Runs the pre and post hooks and writes a JSON object to the response whose
   * error attribute tells the page whether there were form errors.
   * @return false
   */
  public boolean handlePreserveUserInputOnServerSide(DynamoHttpServletRequest pRequest,
      DynamoHttpServletResponse pResponse) 
      throws ServletException, IOException 
  { 
	  JSONObject jsobj = new JSONObject();
	  try{
		  prePreserveUserInputOnServerSide(pRequest, pResponse);
		  if(getFormError()){
			  if(isLoggingDebug()){
				  logDebug("There are some errors.");
			  }
			  jsobj.put(JSON_ERROR_ATTRIBUTE, true);             
		  } else {
			  if (isLoggingDebug()) {
				  logDebug("No errors");
			  }
			  jsobj.put(JSON_ERROR_ATTRIBUTE, false);              
		  }        
		  // The JSON is written before the post hook runs. Errors added by
		  // postPreserveUserInputOnServerSide do not change the error flag already sent.
		  pResponse.getWriter().print(jsobj.toString());
		  postPreserveUserInputOnServerSide(pRequest, pResponse);
	  } catch (JSONException jse) {
		  // Only a JSONException is handled here. In that case the response may hold no JSON at
		  // all.
		  processException(jse, MSG_ERROR_SAVING_SHIPPING_INFO, pRequest, pResponse);
	  }
	  // Always false, so the page is not processed further after the JSON body, even when an error
	  // was recorded.
	  return false;
  }
  
  /**
   * Place holder method for Pre processing of handlePreserveUserInputOnServerSide
   **/
  public void prePreserveUserInputOnServerSide(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException {}
  
  /**
   * Place holder method for Post processing of handlePreserveUserInputOnServerSide
   **/
  public void postPreserveUserInputOnServerSide(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException {}
  
  //-------------------------------------------------------------------------
  /**
   * Applies the shipping methods: runs the pre, main and post methods, validates
   * the shipping groups if configured, saves the order and redirects.
   */
  public boolean handleApplyShippingMethods(DynamoHttpServletRequest pRequest,
                                            DynamoHttpServletResponse pResponse )
      throws ServletException, IOException
  {
    RepeatingRequestMonitor rrm = getRepeatingRequestMonitor();
    Transaction tr = null;
    // This key is separate from the checkout handler keys. An apply-methods request does not block
    // a concurrent checkout request, only a repeat of itself.
    String myHandleMethod = "ShippingGroupFormHandler.handleApplyShippingMethods";
    if (rrm != null) {
        if (!rrm.isUniqueRequestEntry(myHandleMethod))
          return false;
    }
    try {
      tr = ensureTransaction();

      // The locale is taken from the request only when none was set. A value already present is
      // kept for the repricing in applyShippingMethods.
      if (getUserLocale() == null) {
        setUserLocale(getUserLocale(pRequest, pResponse));
      }
      // check for form errors
      if (!checkFormRedirect(null, getApplyShippingMethodsErrorURL(), pRequest, pResponse)) {
        return false;
      }

      preApplyShippingMethods(pRequest, pResponse);

      // check for form errors
      if (!checkFormRedirect(null, getApplyShippingMethodsErrorURL(), pRequest, pResponse)) {
        return false;
      }

      applyShippingMethods(pRequest, pResponse);

      // There is no error check between the main and post steps. postApplyShippingMethods runs
      // even when applyShippingMethods added errors.
      postApplyShippingMethods(pRequest, pResponse);

      // check for errors
      if (getFormError()) {
          return checkFormRedirect(null, getApplyShippingMethodsErrorURL(), pRequest, pResponse);
      }
      
      // Validation and saving work on the shopping cart's current order.
      Order currentorder = getShoppingCart().getCurrent();

      try{
        // Validate the shipping groups
        if (isValidateShippingGroups()) {
          runProcessValidateShippingGroups(currentorder, getUserPricingModels(),
                                           getLocale(), getProfile(), null);
        }
        
        // any error occurs, return.
        if (getFormError()) {
          return checkFormRedirect(null, getApplyShippingMethodsErrorURL(), pRequest, pResponse);
        }

        //save the order
        getOrderManager().updateOrder(currentorder);    
      } catch (Exception exc)    {
        processException(exc, MSG_ERROR_VALIDATING_SHIPPING_INFO, pRequest, pResponse);
      } 

      // any error occurs, return
      if (getFormError()) {
        return checkFormRedirect(null, getApplyShippingMethodsErrorURL(), pRequest, pResponse);

      }

      // Null from the exchange lookup, or an empty URL, falls back to the configured success URL.
      String successURL = findShippingMethodDestinationURL();
      if(StringUtils.isEmpty(successURL)){
        successURL = getApplyShippingMethodsSuccessURL();
      }
      return checkFormRedirect(successURL, getApplyShippingMethodsErrorURL(), pRequest, pResponse);
    } finally {
        if (tr != null) {
            commitTransaction(tr);
        }
        if (rrm != null) {
            rrm.removeRequestEntry(myHandleMethod);
        }
    }
  }

  /**
   * Main process of handleApplyShippingMethods: reprices the order and
   * persists it if configured.
   *
   * @param pRequest
   * @param pResponse
   *
   */
  public void applyShippingMethods(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException {

    try {
      // reprice the order with the current order pricing parameters
      Map extraParams = createRepriceParameterMap();  
      // Unlike postApplyShippingGroups, no agent profile is passed here. The extra parameters
      // carry the current order pricing parameters added in createRepriceParameterMap.
      getCSRAgentTools().repriceOrder(getModifyOrderPricingOp(), getOrder(), getUserPricingModels(), getUserLocale(), 
                                    getProfile(), null, extraParams, this);
      
      // repriceOrder receives this form handler and can record errors on it without throwing.
      // Persisting is skipped when it did.
      if (getFormError()) {
        // error's been added already so carry on
        return;
      }

      if(isPersistOrder()){
        //save the changes related to applying shipping group
        try{
          getCSRAgentTools().persistCurrentOrder();
        } catch (CommerceException ce) {
          processException(ce, ERROR_WHILE_PERSISTING_ORDER, pRequest, pResponse);
        }
      } 

    } catch (CommerceException ce) {
      // Covers repricing failures only. Persist failures are caught above with their own message.
      processException(ce, ERROR_WHILE_REPRICING_ORDER, pRequest, pResponse);
    }
  }

  /**
   * Performs pre process of handleApplyShippingMethods
   *
   * @param pRequest
   * @param pResponse
   *
   */
  public void preApplyShippingMethods(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException {
      // check valid recipient of any in-store pickup shipping
      if(isAuthorizedRecipientForInStorePickupRequired()){
        Order order = getOrder();
        // With no order, nothing is checked and no error is added.
        if (order != null) {
          // iterate through shipping groups
          List shippingGroups = order.getShippingGroups();
          boolean shippingGroupsAreOk = true;
          for (int i = 0; i < shippingGroups.size(); i++) {
      	    ShippingGroup sg = (ShippingGroup)shippingGroups.get(i);
      	    // Null entries and other group types pass. An in-store pickup group fails if either
      	    // its first or its last name is blank.
      	    if (sg!=null 
      		    // check it is an in-store-pickup shipping group
      		    && sg instanceof InStorePickupShippingGroup 
      		    // if there is no first/last name defined, we have a problem
      		    && (StringUtils.isBlank(((InStorePickupShippingGroup)sg).getFirstName())
      			|| StringUtils.isBlank(((InStorePickupShippingGroup)sg).getLastName()))) {
      		shippingGroupsAreOk = false;
      		// Only one form exception is added, however many groups fail.
      		break;
      	    }
          }
    
          if (!shippingGroupsAreOk) {
            addFormException(new DropletFormException(formatUserMessage(
                                                        NON_AUTHORIZED_RECIPIENT_OF_INSTORE_PICKUP_SHIPPING_GROUP, pRequest, pResponse), getAbsoluteName()+".singleShippingGroupCheckout", NON_AUTHORIZED_RECIPIENT_OF_INSTORE_PICKUP_SHIPPING_GROUP));
          }
          return;
      	}
      }        
  }

  /**
   * Performs post process of handleApplyShippingMethods
   *
   * @param pRequest
   * @param pResponse
   *
   */
  public void postApplyShippingMethods(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException {
  }


  
  //----
  // Apply payments
  //-----
  //---------------------------------------

  @Override
  protected Map createRepriceParameterMap()
  {
      Map parameterMap = super.createRepriceParameterMap();
      // The CSR current order pricing parameters are layered on top of the base map. The result is
      // used by applyShippingMethods.
      parameterMap = getCSRAgentTools().addCurrentOrderPricingParameters(parameterMap);
      return parameterMap;
  }

  //------------------------------------------------------------------
   /**
    * Determines the return payment state of the exchange and the URL to go to.
    * 1. If payment is still due, return the given handler success URL
    * 2. If refund is still due, return the refund methods page URL
    * 3. If no payment is due, validate the payment groups of the replacement order
    *    and return the given handler success URL
    * 4. Otherwise, or if there is no return request, return null
    * @param pHandlerSuccessURL
    * @return URL
    */
    public String applyExchangeProcessPayments(String pHandlerSuccessURL){
      if (isLoggingDebug()) {
        logDebug("Entering applyExchangeProcessPayments()");
      }
      String successURL = null; 
      try {
          // Get the return request
          ReturnRequest rreq = ((CSROrderHolder)getShoppingCart()).getReturnRequest();
          ReturnPaymentState rpstate = null;                 
          if (rreq != null){
            try{
              // Check to see if entire payment has been given 
              rpstate = getReturnManager().determineReturnPaymentValues(rreq);
              if (rpstate != null) {
                switch (rpstate) {
                  // Every caller in this class passes null as the handler URL. Due and None
                  // therefore yield null, and the handler falls back to its configured success
                  // URL. Only Refund picks a page of its own.
                  case Due:
                    // If less than full payment amount
                    successURL = pHandlerSuccessURL;
                    break;
                  case Refund:
                    // If refund is due, send user to Refund Methods  Page
                    successURL = getRefundMethodsPageURL();
                    break;
                  case None:
                    // Payments are good, validate the payment groups
                    try {
                      // The order of these steps matters. Amounts are recalculated first, then
                      // groups left empty are removed, and only then is the replacement order
                      // validated.
                      getPaymentGroupManager().recalculatePaymentGroupAmounts(rreq.getReplacementOrder());
                      getPaymentGroupManager().removeEmptyPaymentGroups(rreq.getReplacementOrder());
                      runProcessValidatePaymentGroups(rreq.getReplacementOrder(), 
                            getCSRAgentTools().getCSREnvironmentTools().getEnvironmentTools().getUserLocale(),
                            null);

                    } catch (Exception exc) {
                      // This method has no request argument, so errors go to the current request
                      // from ServletUtil. If there is no current request, the outer catch only
                      // logs it.
                      processException(exc, MSG_ERROR_DURING_PAYMENT_GROUPS_VALIDATION, ServletUtil.getCurrentRequest(), ServletUtil.getCurrentRequest().getResponse());
                    } 
                    // Set even when validation failed. The error stays recorded on the form, so
                    // the caller's checkFormRedirect still sends the user to the error URL.
                    successURL = pHandlerSuccessURL;
                    break;
                  default:
                    break;
                }
              }
              
            }catch (ReturnException re){
              // A failure to determine payment values is recorded on the form. The URL stays null.
              processException(re, ERROR_WHILE_APPLYING_EXCG_ORDER_PMTS, ServletUtil.getCurrentRequest(), ServletUtil.getCurrentRequest().getResponse());
            } 
          }   
       }catch(Exception exception) {
        // Any other failure, including a shopping cart that is not a CSROrderHolder, is only
        // logged. The method then returns whatever URL was set, often null.
        if (isLoggingError()) {
          logError(exception);
        }
      }
// Null when there is no return request, no payment state, or a failure happened before a case was
// chosen.
return successURL;      
  }
  
  
  //---------------------------------------
  
  /**
   * Performs the run process for payment groups validation
   *
   * @param pOrder to validate
   * @param pLocale
   * @param pExtraParameters
   *
   * @exception RunProcessException if an error occurs
   */
  public void runProcessValidatePaymentGroups(Order pOrder, Locale pLocale, Map pExtraParameters)
    throws RunProcessException {
    
    PricingModelHolder pricingModelHolder = null;

    // This uses the current order pricing model holder, not getUserPricingModels().
    pricingModelHolder = getCSRAgentTools().getCSREnvironmentTools().getCurrentOrderPricingModelHolder();  

    Map parameters = getCSRAgentTools().addCurrentOrderPricingParameters(pExtraParameters);  
    
    // The chain id comes from CSRAgentTools, not from this form handler's own configuration.
    PipelineResult result = runProcess(getCSRAgentTools().getValidatePaymentGroupsChainId(), pOrder, pricingModelHolder, pLocale, getProfile(), parameters);

    // Chain errors come back in the result rather than being thrown, and are handled here.
    processPipelineErrors(result);
  }


  //---------------------------------------
  /**
   * Tells the caller whether the order has multiple non-gift hardgood items,
   * as determined by the shipping group manager.
   *
   * @return boolean
   */
  public boolean  isMultipleNonGiftHardgoodItems(){
    // The decision is left to the shipping group manager, using this handler's order.
    return getShippingGroupManager().isMultipleNonGiftHardgoodItems(getOrder());
  }
  
  //---------------------------------------
  /**
   * This method grabs shippingGroups from the shippingGroupMapContainer and compares it to the
   * Shipping Groups on the order with the same id.  If they are found on the order they replace
   * the shipping groups in the map container with the same id.
   */
  public void preApplyShippingGroups(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException{    
    
    // Get the Order
    Order order = getShoppingCart().getCurrent();
    
    // Replaces each map container entry that has the same id as a group on the order with the
    // order's own instance. Later apply steps then change the objects the order really holds.
    ShippingGroupMapContainer sgc = getShippingGroupMapContainer();   
    
    if(order != null && order.getShippingGroups() != null){
      
      for(Object entry : order.getShippingGroups()){
        
        ShippingGroup osg = (ShippingGroup)entry;
        
        if(osg != null && sgc.getShippingGroupMap() != null){
          
          for(Object mapEntry : sgc.getShippingGroupMap().entrySet()){
            
            Map.Entry sgMapEntry = (Map.Entry)mapEntry;
            
            if(sgMapEntry != null && sgMapEntry.getValue() != null){
              
              ShippingGroup msg = (ShippingGroup)sgMapEntry.getValue();
              
              // Entries are matched by id. A map group with a null id throws a
              // NullPointerException here.
              if(msg != null && msg.getId().equals(osg.getId())){
                
                // This only replaces the value of a key that already exists, which is not a
                // structural change to the map. The loop still breaks at once, so each order group
                // replaces at most one entry.
                sgc.getShippingGroupMap().put(sgMapEntry.getKey(), osg);
                
                break;
                
              }            
            }
          }  
        }
      }
    }
  }
  
  
  /**
   * Simple method to determine the destination URL for Ship To Address
   * @return URL
   */
  protected String findShippingAddressDestinationURL() {
      String destinationURL = null;
      Order order = getOrder();
      ShippingGroupManager sgm = getShippingGroupManager();
      // Any hardgood group sends the user on to choose shipping methods. Orders without one skip
      // that page and go straight to the exchange payment routing.
      if (sgm.isAnyHardgoodShippingGroups(order)) {
        destinationURL = getShippingMethodURL();  
      }else {
        // Non-Physical product
        destinationURL = applyExchangeProcessPayments(null);
      }
      return destinationURL;
  }
 
  /**
   * Simple method to determine the destination URL for Shipping Methods
   * @return URL
   */
  protected String findShippingMethodDestinationURL() {
    // For shipping methods, only the exchange payment state decides the URL. Null makes the
    // handler use its configured success URL.
    return applyExchangeProcessPayments(null);
  }



  //---------------------------------------
  /**
   *
   * Place holder method run before multipleShippingGroupCheckout.
   **/
  public void preMultipleShippingGroupCheckout(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException {}

  //---------------------------------------
  /**
   * <p>
   * This method handles the multiple shipping group checkout form submission:<br>
   *     <ol><li> The preMultipleShippingGroupCheckout method is empty but might be overriden.</li>
   *         <li> The multipleShippingGroupCheckout method applies the shipping groups.</li>
   *         <li> The postMultipleShippingGroupCheckout method is empty but might be overriden.</li>
   *     </ol>
   <p>
   * @param pRequest The servlet's request
   * @param pResponse The servlet's response
   * @return the result of the form redirect, or false for a repeated request
   * @exception ServletException if there was an error while executing the code
   * @exception IOException if there was an error with servlet io
   */
  public boolean handleMultipleShippingGroupCheckout(DynamoHttpServletRequest pRequest,
                                                   DynamoHttpServletResponse pResponse)
    throws ServletException, IOException {

    RepeatingRequestMonitor rrm = getRepeatingRequestMonitor();
    Transaction tr = null;
    String myHandleMethod = "CSRShippingGroupFormHandler.handleMultipleShippingGroupCheckout";
    if (rrm != null) {
      if (!rrm.isUniqueRequestEntry(myHandleMethod))
        return false;
    }
    // Unlike the single-group handler, errors present before the pre method are not checked. The
    // pre method always runs.
    try {
      // Ensure we have a transaction
      tr = ensureTransaction();
      
      // Call pre method
      preMultipleShippingGroupCheckout(pRequest,pResponse);
      
      // Check for errors
      if (getFormError()) {
          if (isLoggingDebug()) {
              logDebug("Redirecting due to form error in preMultipleShippingGroupCheckout.");
          }
          return checkFormRedirect(null, getMultipleShippingGroupCheckoutErrorURL(), pRequest, pResponse);
      }

      // Perform main method
      multipleShippingGroupCheckout(pRequest,pResponse);
      // Check for errors
      if (getFormError()) {
        if (isLoggingDebug()) {
          logDebug("Redirecting due to form error in multipleShippingGroupCheckout.");
        }
        return checkFormRedirect(null, getMultipleShippingGroupCheckoutErrorURL(), pRequest, pResponse);
      }
      
      // Call post method
      postMultipleShippingGroupCheckout(pRequest,pResponse);
      // Check for errors
      if (getFormError()) {
        if (isLoggingDebug()) {
          logDebug("Redirecting due to form error in multipleShippingGroupCheckout.");
        }
        return checkFormRedirect(null, getMultipleShippingGroupCheckoutErrorURL(), pRequest, pResponse);
      }
      
      // This uses the same destination rule as single-group checkout. Only the fallback URL
      // differs.
      String successURL = findShippingAddressDestinationURL();
      if (StringUtils.isEmpty(successURL)) {
        successURL = getMultipleShippingGroupCheckoutSuccessURL();
      }
      // Do the redirect
      return checkFormRedirect(successURL, getMultipleShippingGroupCheckoutErrorURL(), pRequest, pResponse);

    } finally {
      if (tr != null) {
        commitTransaction(tr);
      }
      if (rrm != null) {
        rrm.removeRequestEntry(myHandleMethod);
      }
    }
  }
  /**
   *
   * Place holder method run after multipleShippingGroupCheckout.
   **/
  public void postMultipleShippingGroupCheckout(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException {}

  /**
   * This is the main transactional method for multiple shipping group checkout.
   **/
  public void multipleShippingGroupCheckout(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException {

    // There is no ship-to check and no reassignment of infos. The groups are applied as the form
    // already mapped them.
    handleApplyShippingGroups(pRequest, pResponse);
  }
  

}
