package atg.commerce.csr.order;

import atg.commerce.CommerceException;
import atg.commerce.claimable.ClaimableException;
import atg.commerce.claimable.ClaimableManager;
import atg.commerce.claimable.ClaimableTools;
import atg.commerce.csr.CSRPipelineErrorHandler;
import atg.commerce.csr.environment.CSREnvironmentTools;
import atg.commerce.csr.events.CSRAgentMessagingTools;
import atg.commerce.csr.pricing.SubmittedOrderPricingModelHolder;
import atg.commerce.csr.returns.ReturnException;
import atg.commerce.csr.returns.ReturnManager;
import atg.commerce.csr.returns.ReturnRequest;
import atg.commerce.csr.util.CSRAgentTools;
import atg.commerce.order.GiftCertificate;
import atg.commerce.order.Order;
import atg.commerce.order.PaymentGroup;
import atg.commerce.order.PaymentGroupManager;
import atg.commerce.order.RelationshipTypes;
import atg.commerce.order.StoreCredit;
import atg.commerce.order.purchase.CommerceIdentifierPaymentInfo;
import atg.commerce.order.purchase.CommerceIdentifierPaymentInfoContainer;
import atg.commerce.order.purchase.CreatePaymentGroupFormHandler;
import atg.commerce.order.purchase.PaymentGroupFormHandler;
import atg.commerce.pricing.PricingModelHolder;
import atg.commerce.promotion.PromotionException;
import atg.commerce.util.RepeatingRequestMonitor;
import atg.core.util.ResourceUtils;
import atg.core.util.StringUtils;
import atg.droplet.DropletException;
import atg.json.JSONException;
import atg.json.JSONObject;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.svc.agent.environment.EnvironmentTools;
import atg.web.messaging.MessageTools;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.transaction.Transaction;

/******************************************************************************
 * Handler for the Commerce Service Representative Payment Group Droplet.
 *
 * <p>An instance of this class is used to process additional payment form
 * on the Payment Group page.
 *
 */
public class CSRPaymentGroupFormHandler extends PaymentGroupFormHandler implements CreatePaymentGroupFormHandler {

  /** The class version string. */
  public static String CLASS_VERSION =
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/" +
    "csr/order/CSRPaymentGroupFormHandler.java#4 $$Change: 1179550 $";

  protected static final String ORDERRESOURCES = "atg.commerce.csr.order.Resources";

  protected final ResourceBundle sBundle = ResourceUtils.getBundle(ORDERRESOURCES);

  protected static final String COUPON_TYPE = "coupon";
  protected static final String GIFT_CERTIFICATE_TYPE = "giftCertificate";
  protected static final String STORE_CREDIT_TYPE = "storeCredit";

  protected static final String JSON_ERROR_ATTRIBUTE = "error";

  protected static final String NO_CLAIMABLE_ITEM_FUNDS = "noFundsForClaimableItem";

  protected static final String EMPTY_CLAIMABLE_CODE = "emptyClaimCode";

  protected static final String COULD_NOT_FIND_CLAIMABLE_ITEM = "couldNotFindClaimableItem";

  protected static final String COULD_NOT_PROCESS_COUPON = "couldNotProcessCoupon";

  protected static final String ERROR_WHILE_PERSISTING_ORDER = "errorWhilePersistingOrder";

  protected static final String ERROR_WHILE_FETCHING_PRICE_LIST = "errorWhileFetchingPriceList";

  protected static final String ERROR_CLAIMING_CLAIM_CODE = "errorClaimingClaimCode";

  protected static final String MSG_ERROR_SAVING_PAYMENT_INFO = "errorSavingPaymentInfo";

  protected static final String ERROR_REPRICING_ORDER = "errorRepricingTheOrder";

  // ------------------------------------
  boolean mPersistOrder;

  SubmittedOrderPricingModelHolder mSubmittedOrderPricingModels;

  protected CSRAgentTools mCSRAgentTools;

  /**
   * @see #setReturnManager(ReturnManager)
   * @see #getReturnManager()
   */
  protected ReturnManager  mReturnManager;

  /**
   * @see #setMessageTools(atg.web.messaging.MessageTools)
   */
  protected MessageTools mMessageTools;

  CSRAgentMessagingTools mAgentMessagingTools;

  String mClaimCode;

  String mClaimItemSuccessURL;

  String mClaimItemErrorURL;

  String mGiftCertificateType;

  String mStoreCreditType;

  boolean mAllowCouponClaim;

  protected CSREnvironmentTools mCSREnvironmentTools;

  // -------------------------------------
  /** If true, order will be persisted after tendering */
  public boolean isPersistOrder() {
    return mPersistOrder;
  }

  public void setPersistOrder(boolean pPersistOrder) {
    mPersistOrder = pPersistOrder;
  }

  //--------------------------------------------------------------------------- 

  /**
   * Returns the set of pricing models to be used in repricing the order.
   *
   * <p>If there is an order, the order's pricing model holder is retrieved
   * from the CSR environment tools; otherwise the super-class's user pricing
   * models are returned.
   *
   * @return the pricing models for use in pricing orders.
   */
  @Override
  public PricingModelHolder getUserPricingModels () {
    
    // Return the super-class's user pricing models
    PricingModelHolder pmh = super.getUserPricingModels();

    // If we have an order, then return the order's pricing models
    Order order = getOrder();
    
    // Without an order, the base class pricing models are used unchanged.
    if (order == null) {
      return pmh;
    }
    
    // Return the order's pricing models
    pmh = getCSRAgentTools().getCSREnvironmentTools().getOrderPricingModelHolder(order);
    
    return pmh;
  }

  /**
   * Set the set of pricing models to be used in obtaining orginally submitted
   * prices.
   *
   * @param pSubmittedOrderPricingModels the pricing models to be used to 
   *    reprice the order with prices as they were submitted.
   */
  public void setSubmittedOrderPricingModels (
    SubmittedOrderPricingModelHolder pSubmittedOrderPricingModels) {
    mSubmittedOrderPricingModels = pSubmittedOrderPricingModels;
  }

  /**
   * Returns the set of pricing models to be used in obtaining originally
   * submitted prices.
   */
  public SubmittedOrderPricingModelHolder getSubmittedOrderPricingModels () {
    return mSubmittedOrderPricingModels;
  }

  /**
   * Set the CSRAgentTools component
   *
   * @param pCSRAgentTools the component
   */
  public void setCSRAgentTools(CSRAgentTools pCSRAgentTools) {
    mCSRAgentTools = pCSRAgentTools;
  }

  /**
   * Returns the CSRAgentTools component
   *
   * @return the component
   */
  public CSRAgentTools getCSRAgentTools() {
    return mCSRAgentTools;
  }

  /**
   * Set the ReturnManager service component
   *
   * @param pReturnManager the component
   * @beaninfo description: The ReturnManager service component.
   */
  public void setReturnManager(ReturnManager pReturnManager) {
    mReturnManager = pReturnManager;
  }

  /**
   * @return The ReturnManager component.
   */
  public ReturnManager getReturnManager() {
    return mReturnManager;
  }


    /**
   * Returns the MessageTools.
   */
  public MessageTools getMessageTools() {
    return mMessageTools;
  }

  /**
   * Sets the MessageTools.
   */
  public void setMessageTools(MessageTools pMessageTools) {
    mMessageTools = pMessageTools;
  }

  /** 
   * Set the agent messaging tools
   * @param pAgentMessagingTools the established agent service component
   */
  public void setAgentMessagingTools (CSRAgentMessagingTools pAgentMessagingTools) {
    mAgentMessagingTools = pAgentMessagingTools;
  }

  /** 
   * Returns the agent messaging tools
   * @return the component
   */
  public CSRAgentMessagingTools getAgentMessagingTools () {
    return mAgentMessagingTools;
  }
  
  /**
   * The claim code.
   *   
   */
  public void setClaimCode(String pClaimCode) {
    mClaimCode = pClaimCode;
  }

  /**
   * @return the claim code associated with the claimable item.
   */
  public String getClaimCode() {
    return mClaimCode;
  }

  /**
   * Set the URL of the component that displays a claimed item success page.
   *   
   */
  public void setClaimItemSuccessURL(String pClaimItemSuccessURL) {
    mClaimItemSuccessURL = pClaimItemSuccessURL;
  }

  /**
   * Return the URL of the component that displays a claimed item success page.
   *   
   */
  public String getClaimItemSuccessURL() {
    return mClaimItemSuccessURL;
  }

  /**
   * Set the URL of the component that displays a claimed item error page.
   *   
   */
  public void setClaimItemErrorURL(String pClaimItemErrorURL) {
    mClaimItemErrorURL = pClaimItemErrorURL;
  }

  /**
   * @return the URL of the component that displays a claimed item error page.
   */
  public String getClaimItemErrorURL() {
    return mClaimItemErrorURL;
  }

  /**
   * Set the GiftCertificate type.
   *   
   */
  public void setGiftCertificateType(String pGiftCertificateType) {
    mGiftCertificateType = pGiftCertificateType;
  }

  /**
   * @return the GiftCertificate type.
   */
  public String getGiftCertificateType() {
    return mGiftCertificateType;
  }

  /**
   * Set the StoreCredit type.
   *   
   */
  public void setStoreCreditType(String pStoreCreditType) {
    mStoreCreditType = pStoreCreditType;
  }

  /**
   * @return the StoreCredit type.
   */
  public String getStoreCreditType() {
    return mStoreCreditType;
  }
  
  /**
   * @return whether coupon claiming will be enabled
   */
  public boolean isAllowCouponClaim() {
    return mAllowCouponClaim;
  }

  /**
   * Set whether coupon claiming will be enabled
   *   
   */
  public void setAllowCouponClaim(boolean pAllowCouponClaim) {
    mAllowCouponClaim = pAllowCouponClaim;
  }

  /** Set the CSR Environment Tools component
   *
   * @param pCSREnvironmentTools the established component
   */
  public void setCSREnvironmentTools (CSREnvironmentTools pCSREnvironmentTools) {
    mCSREnvironmentTools = pCSREnvironmentTools;
  }

  /**
   * Returns the CSR Environment Tools component
   *
   * @return the envinronment component
   */
  public CSREnvironmentTools getCSREnvironmentTools () {
    return mCSREnvironmentTools;
  }

  /**
   * @return the active ticket id
   */
  public String getTicketId() {
    // The ticket id comes from the shared environment tools instance rather than from a property
    // of this handler.
    return EnvironmentTools.getInstance().getActiveTicketId();
  }

  /**
   * Handle a claim item request.
   * 
   * @param pRequest - the servlet's request
   * @param pResponse - the servlet's response
   * @exception ServletException if there was an error while executing the code
   * @exception IOException if there was an error with servlet io
   */
  public boolean handleClaimItem(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) 
      throws ServletException, IOException {

    // If another request already holds this handler's entry, the method returns false without
    // touching the order. The finally block removes the entry only on the path that passed this
    // check.
    RepeatingRequestMonitor rrm = getRepeatingRequestMonitor();
    
    String myHandleMethod = "CSRPaymentGroupFormHandler.handleClaimItem";
    if ((rrm != null) && (!rrm.isUniqueRequestEntry(myHandleMethod))) {
      return false;
    }
    
    Transaction tr = null;
    
    try {
      // The transaction is committed in the finally block on every exit from the try, including
      // error redirects and thrown exceptions.
      tr = ensureTransaction();

      // The locale is set before any stage runs, because formatUserMessage relies on it for the
      // error texts.
      if (getUserLocale() == null) {
        setUserLocale(getUserLocale(pRequest, pResponse));
      }
      
      // Before each stage, processing stops if form errors are already recorded. A null success
      // URL means no redirect happens on success at this point. Only the final call redirects to
      // the success URL.
      if (!checkFormRedirect(null, getClaimItemErrorURL(), pRequest, pResponse)) {
        return false;
      }

      preClaimItem(pRequest, pResponse);

      if (!checkFormRedirect(null, getClaimItemErrorURL(), pRequest, pResponse)) {
        return false;
      }
      
      claimItem(pRequest, pResponse);
  
      if (!checkFormRedirect(null, getClaimItemErrorURL(), pRequest, pResponse)) {
        return false;
      }
      
      postClaimItem(pRequest, pResponse);
  
      return checkFormRedirect(getClaimItemSuccessURL(), getClaimItemErrorURL(), pRequest, pResponse);
    } finally {
      if (tr != null) {
        commitTransaction(tr);
      }
      if (rrm != null) {
        rrm.removeRequestEntry(myHandleMethod);
      }
    }
  } // end of handleClaimItem

  /**
   * This method is a hook for subclasses to over ride
   * that is invoked before a claim item happens
   */
  public void preClaimItem (DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) 
      throws ServletException, IOException {}

  /**
   * This method is a hook for subclasses to over ride
   * that is invoked after a claim item happens
   */
  public void postClaimItem (DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) 
      throws ServletException, IOException {}

  // -------------------------------------
  /**
   * Apply a Claimable Item to an Order
   *
   * <p>
   * This method is intended to be used exclusively by
   * the Customer Support Representative application.
   *
   * @param pRequest the servlet's request
   * @param pResponse the servlet's response
   * @beaninfo description: Apply a Claimable Item to the Order
   */
  public void claimItem(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) {
    String claimCode = getClaimCode();
    
    try {
      if (StringUtils.isEmpty(claimCode)) {
        addFormException(new DropletException(formatUserMessage(EMPTY_CLAIMABLE_CODE, pRequest, pResponse), null, EMPTY_CLAIMABLE_CODE));
        return;
      }
      try {
        ClaimableManager claimableManager = getClaimableManager();
        ClaimableTools claimableTools = claimableManager.getClaimableTools();

        RepositoryItem claimableItem = claimableManager.claimItem(claimCode);
        // Make sure we've found a valid claeable item
        if ( claimableItem == null && !isAllowCouponClaim()) {
          addFormException(new DropletException(formatUserMessage(COULD_NOT_FIND_CLAIMABLE_ITEM, pRequest, pResponse), null, COULD_NOT_FIND_CLAIMABLE_ITEM));
          return;
        }

        String claimableType = null;

        if (claimableItem != null) {
          if (claimableItem.getItemDescriptor().getItemDescriptorName().
              equals(claimableTools.getGiftCertificateItemDescriptorName())) {
            claimableType = GIFT_CERTIFICATE_TYPE;
          } else if (claimableItem.getItemDescriptor().getItemDescriptorName().
              equals(claimableTools.getStoreCreditItemDescriptorName())) {
            claimableType = STORE_CREDIT_TYPE;
          }
        }

        if (isLoggingDebug()) {
          logDebug("claimableType = " + claimableType);
        }

        // With coupon claiming off, a found item must be either a gift certificate or store
        // credit, or the claim is rejected. With coupon claiming on, an item of any other type
        // falls through to the coupon branch below.
        if (claimableItem != null && !isAllowCouponClaim() && !(
           !StringUtils.isEmpty(claimableType) && (GIFT_CERTIFICATE_TYPE.equals(claimableType) || STORE_CREDIT_TYPE.equals(claimableType)))) {
          // claimable code is valid but the type could'nt be detected.
          addFormException(new DropletException(formatUserMessage(COULD_NOT_PROCESS_COUPON, pRequest, pResponse), null, COULD_NOT_PROCESS_COUPON));
          return;
        }

        // Neither a gift certificate nor store credit: treat the code as a coupon
        if (claimableType == null || 
            (!GIFT_CERTIFICATE_TYPE.equals(claimableType) && !STORE_CREDIT_TYPE.equals(claimableType))) {
          if (isAllowCouponClaim()) {
            String profileId = getProfile().getRepositoryId();
            claimCoupon(getOrder(), getProfile(), claimCode);
            getAgentMessagingTools().sendClaimItemEvent(profileId, claimCode, getOrder().getId(), 0.0, claimableType, getTicketId());
          }
          return;
        }

        if (isLoggingDebug()) {
          logDebug("Claimed gift certificate or store credit, going to add paymentGroup");
        }

        PaymentGroupManager paymentGroupManager = getPaymentGroupManager();
        PaymentGroup paymentGroup = null;
        // Now that we have a claimable item we create the right payment group and add the payment group to the payment manager
        String profileId = getProfile().getRepositoryId();
        if ( GIFT_CERTIFICATE_TYPE.equals(claimableType) )  {
          // The configured gift certificate type must create a GiftCertificate, or this cast
          // throws ClassCastException. The same rule holds for the store credit type below.
          GiftCertificate giftCertificate = (GiftCertificate) paymentGroupManager.createPaymentGroup(getGiftCertificateType());
          paymentGroupManager.initializeGiftCertificate(giftCertificate, profileId, claimCode);
          paymentGroup = (PaymentGroup) giftCertificate;
        }
        else {
          StoreCredit storeCredit = (StoreCredit) paymentGroupManager.createPaymentGroup(getStoreCreditType());
          if (isLoggingDebug()) {
            logDebug("storeCredit = " + storeCredit);
          }

          paymentGroupManager.initializeStoreCredit(storeCredit, profileId, claimCode);
          paymentGroup = (PaymentGroup) storeCredit;
        }

        // Query claimable item in order to work out the remaining amount in the claimable item.
        double amountRemaining = claimableManager.getClaimableTools().getRemainingAmount(claimableItem);

        // Zero or negative remaining funds reject the claim with NO_CLAIMABLE_ITEM_FUNDS. The new
        // payment group is never registered and the order is not updated.
        if (!(amountRemaining <= 0)) {
          // The payment group is keyed by the claim code. The same code is used below as the split
          // and payment method, which ties the payment info to this group.
          getPaymentGroupMapContainer().addPaymentGroup(claimCode, paymentGroup);
          
          CommerceIdentifierPaymentInfoContainer container = getCommerceIdentifierPaymentInfoContainer();
          List commerceIdentifierPaymentInfos = 
                container.getAllCommerceIdentifierPaymentInfos();
          
          // Only the first payment info in the container is used, so the container must hold at
          // least one entry. On an empty list, List.get(0) throws IndexOutOfBoundsException, and
          // none of the catches below handle that.
          CommerceIdentifierPaymentInfo cipi = (CommerceIdentifierPaymentInfo) commerceIdentifierPaymentInfos.get(0);
          double currentAmount = cipi.getAmount();
          
          // Relationship types that cover a remaining amount
          int type = RelationshipTypes.stringToType(cipi.getRelationshipType());
          boolean remainingType = false;
          if (type == 203 || 
              type == 302   || 
              type == 404   ||
              type == 405) {
            remainingType = true;
          }

          //One cipi with order amount remaining
          //Need to do a split and set the new cipi's amount to the remaining amount
          cipi.setSplitPaymentMethod(claimCode);
          // The amount charged to the claim code is the item's remaining funds, capped at the
          // first info's amount when that info is split. For example, an info of 80.00 and a
          // certificate holding 50.00 split at 50.00, so 50.00 is used. An info of 30.00 and the
          // same certificate split at 30.00, so 30.00 is used.
          double amountUsed = amountRemaining;
          // For the relationship types listed above, the original info is not split. A second info
          // for the claim code is added beside it, carrying the full remaining amount and using
          // the original's amount type as its relationship type.
          if (remainingType) {
            CommerceIdentifierPaymentInfo newCipi = 
                        createSpecificPaymentInfo(cipi);
            newCipi.setCommerceIdentifier(cipi.getCommerceIdentifier());
            newCipi.setRelationshipType(cipi.getAmountType());
            newCipi.setPaymentMethod(claimCode);
            newCipi.setAmount(amountRemaining);
            container.addCommerceIdentifierPaymentInfo(cipi.getCommerceIdentifier().getId(), newCipi);
          }
          else if (currentAmount > amountRemaining) {
            if (isLoggingDebug()) {
              logDebug("splitting by amountRemaining = " + amountRemaining);
            }
            splitCommerceIdentifierPaymentInfoByAmount(cipi, amountRemaining);
          }
          else {
            if (isLoggingDebug()) {
              logDebug("splitting by currentAmount = " + currentAmount);
            }
            amountUsed = currentAmount;
            splitCommerceIdentifierPaymentInfoByAmount(cipi, currentAmount);
          } 

          // Steps run in this order: payment groups are applied, the order is saved, the claim
          // event reports amountUsed, and then the order's states are updated from the saved
          // payment infos.
          applyPaymentGroups(pRequest, pResponse);  
          Order order = getOrder();
          getOrderManager().updateOrder(order);
          getAgentMessagingTools().sendClaimItemEvent(profileId, claimCode, order.getId(), amountUsed, claimableType, getTicketId());

          // Now we have updated the order's payment infos and tendered them, we need to update the states.
          CSRPurchaseProcessHelper helper = (CSRPurchaseProcessHelper) getPurchaseProcessHelper();
          helper.updateStates(order);
        } else {
          addFormException(new DropletException(formatUserMessage(NO_CLAIMABLE_ITEM_FUNDS, pRequest, pResponse), null, NO_CLAIMABLE_ITEM_FUNDS));
          return;
        }
        
      } catch (ClaimableException ce) {
        addFormException(new DropletException(formatUserMessage(ERROR_CLAIMING_CLAIM_CODE, pRequest, pResponse), ce, ERROR_CLAIMING_CLAIM_CODE));
        return;
      } catch (PromotionException pe) {
        addFormException(new DropletException(formatUserMessage(ERROR_CLAIMING_CLAIM_CODE, pRequest, pResponse), pe, ERROR_CLAIMING_CLAIM_CODE));
        return;
      } catch (RepositoryException re) {
        processException (re, ERROR_CLAIMING_CLAIM_CODE, pRequest, pResponse);
 
        return;
      } catch (CommerceException ce) {
        processException (ce, ERROR_CLAIMING_CLAIM_CODE, pRequest, pResponse);
        return;
      }
    } 
    catch (IOException exception) {
      if(isLoggingError()){
        logError(exception);
      }
      return;
     }
    catch (ServletException exception) {      
      if(isLoggingError()){
        logError(exception);
      }
      return;
     }
  } // end of claimItem 


  /**
   * @param pOrder The order that is being claimed.
   * This method claims a coupon using the reprice parameter map.
   */
  protected void claimCoupon(Order pOrder, RepositoryItem pProfile, String pClaimCode)
      throws ClaimableException, RepositoryException, PromotionException, CommerceException {

    // The order context reaches the coupon claim only through the reprice parameter map, which
    // carries the current order's pricing parameters.
    getCSRAgentTools().claimCoupon(pClaimCode, "ORDER_TOTAL", createRepriceParameterMap());
  }

  //-------------------------------------------------------------
  // Method for allowing the user input to be stored server side
  //-------------------------------------------------------------

  /**
   * Subclasses must implement this method to provide pre-processing logic before handlePreserveUserInputOnServerSide method
   * @beaninfo description: el hook for a subclass to override.
   * @param pRequest The request object.
   * @param pResponse The response object.
   * @throws ServletException If there was an error while executing the code
   * @throws IOException If there was an I/O error executing the code
   */
  public void prePreserveUserInputOnServerSide (DynamoHttpServletRequest pRequest,
                            DynamoHttpServletResponse pResponse) 
  throws ServletException, IOException {}
  
  /**
   * Subclasses must implement this method to provide post-processing logic after handlePreserveUserInputOnServerSide method
   * @beaninfo description: el hook for a subclass to override.
   * @param pRequest The request object.
   * @param pResponse The response object.
   * @throws ServletException If there was an error while executing the code
   * @throws IOException If there was an I/O error executing the code
   */  
  public void postPreserveUserInputOnServerSide (DynamoHttpServletRequest pRequest,
                            DynamoHttpServletResponse pResponse) 
  throws ServletException, IOException {}
  
  /**
   * Writes a JSON object with the form error flag to the response so that the user input can be stored server side.
   * @beaninfo description: An AJAX method to preserveUserInput on the server side
   * @param pRequest The request object.
   * @param pResponse The response object.
   * @throws ServletException If there was an error while executing the code
   * @throws IOException If there was an I/O error executing the code
   */
  public boolean handlePreserveUserInputOnServerSide (DynamoHttpServletRequest pRequest,
                            DynamoHttpServletResponse pResponse) 
  throws ServletException, IOException
  {
    
    // The JSON "error" attribute carries the value of getFormError() after the pre hook has run.
    JSONObject jsobj = new JSONObject();
    
    try {
      prePreserveUserInputOnServerSide( pRequest, pResponse );
      
      if( getFormError() ){
        if(isLoggingDebug()){
          logDebug( "No errors" );
        }
        jsobj.put( JSON_ERROR_ATTRIBUTE, true );
      }else{
        if(isLoggingDebug()){
          logDebug( "There are some errors." );
        }
        jsobj.put( JSON_ERROR_ATTRIBUTE, false );
      }
      
      // The response is written before the post hook, so the post hook cannot change the JSON that
      // is sent.
      pResponse.getWriter().print( jsobj.toString() );

      postPreserveUserInputOnServerSide( pRequest, pResponse );
      
    } 
    catch ( JSONException jse ) {
      processException( jse, MSG_ERROR_SAVING_PAYMENT_INFO, pRequest, pResponse );
    }
    
    // Always returns false, because the response body has already been written here.
    return false;
  }

  //------------------------------------------------------------------------- 
  // Override of PaymentGroupFormHandler method
  @Override
  public void postApplyPaymentGroups (DynamoHttpServletRequest pRequest,
                                      DynamoHttpServletResponse pResponse)
    throws ServletException, IOException {
    
    // Every later step returns as soon as a form error exists. Repricing, anonymous profile
    // population, state updates and persistence therefore run only while the form is clean, and
    // always in that order.
    super.postApplyPaymentGroups(pRequest, pResponse);
    
    if (getFormError()) {
      return;
    }

    // Reprice the order only when no return request is in progress.
    try {
      ReturnRequest returnRequest = getCSRAgentTools().getCurrentReturnRequest();

      // While a return request is in progress, the order is not repriced here.
      if (returnRequest == null) {
        repriceOrder ();
      }
    } catch (CommerceException ce) {
      if (isLoggingError()) {
        logError(ce);
      }
      processException(ce, ERROR_REPRICING_ORDER, pRequest, pResponse);
    }
    
    if (getFormError()) {
      return;
    }

    // Ensure that anonymous profiles become persistent at 
    // time of tendering the order 
    CSRAgentTools csrAgentTools = getCSRAgentTools();

    try {
      // A transient profile is filled from the order when tendering, so an anonymous customer's
      // details are kept.
      if (getProfile().isTransient()) {
        csrAgentTools.populateAnonymousCustomerProfileFromOrder(getProfile(), getOrder());
      }
    } catch (RepositoryException e) {
      if(isLoggingError()){
        logError(e);
      }
      processException(e, "errorSaveAnonymousProfileInfo", pRequest, pResponse);
    }

    if (getFormError()) {
      return;
    }
  
    // Part of the payment was completed, calls the purchase process helper
    // in order to handle the update of the state objects
    CSRPurchaseProcessHelper helper = (CSRPurchaseProcessHelper) getPurchaseProcessHelper();
    helper.updateStates(getOrder());

    // Persistence is optional. A failure becomes a form error instead of being thrown.
    if (isPersistOrder()) {
      try {
        getCSRAgentTools().persistCurrentOrder();
      }
      catch (CommerceException ce) {
        processException (ce, ERROR_WHILE_PERSISTING_ORDER, pRequest, pResponse);
      }
    }
  } // end of postApplyPaymentGroup
  // -------------------------------------

  /**
   * Creates and initializes parameter map for repricing.
   * @return the parameter map with the current order pricing parameters added
   *
   */
  @Override
  protected Map createRepriceParameterMap() {
    // The base map is extended with the current order's pricing parameters. The coupon claim above
    // reprices through this same map.
    Map parameterMap = super.createRepriceParameterMap();

    // Populate the currently processed order parameter into the pipeline parameter map, so it can be used throughout the pricing pipeline, since it is global to the repricing calls.
    parameterMap = getCSRAgentTools().addCurrentOrderPricingParameters(parameterMap);
    return parameterMap;
  } // end of createRepriceParameterMap method

  //-------------------------------------------------------------------------

  /**
   * A hook for subclass to override that is invoked before applying payment groups
   * <p>
   * This method is intended to be used exclusively by
   * the Customer Support Representative application.
   *
   * @param pRequest the servlet's request
   * @param pResponse the servlet's response
   */
  public void preApplyPaymentGroups (DynamoHttpServletRequest pRequest,
                                     DynamoHttpServletResponse pResponse)
     throws ServletException, IOException {

    CSRAgentTools csrAgentTools = getCSRAgentTools ();

    double appeasementTotal = 0.0;
    double returnsTotal = 0.0;
    String currencyCode = getCSRAgentTools().getActiveCustomerCurrencyCode();
    
    // The exchange refund checks run only during a return or exchange. Each failing check adds a
    // single form exception and returns, so at most one of these messages appears.
    if (csrAgentTools.getCSREnvironmentTools().isReturnExchange()) {
      // Before processing, make sure that the inputed exchange values
      // are valid, must be negative i.e. a refund.
      ReturnRequest returnRequest = csrAgentTools.getCurrentReturnRequest();

      // The currency is obtained from the return request if the Customer Currency is null
      if (null == currencyCode) {
        // The active customer currency takes precedence. The return request's order currency is
        // used only when no customer currency is set.
        currencyCode = returnRequest.getOrder().getPriceInfo().getCurrencyCode();
      }
      
      if (!getReturnManager().isValidExchangeRefundValue(returnRequest)) {
        // Add a form exception and pass the error to the JSP page
        addFormException(new DropletException(formatUserMessage("errorRefundCannotBeADebit", pRequest, pResponse), null, "errorRefundCannotBeADebit"));
        return;
      } 

      if (!getReturnManager().isValidShippingRefundValue(returnRequest, getReturnManager().isIncludeAppeasementsInValidation())){
        // amount allocated for shipping exceeds the maximum refundable shipping amount.
        // Add a form exception and pass the error to the JSP page.
        addFormException(new DropletException(formatUserMessage("shippingAmountAllocationExceedsMax", pRequest, pResponse), null, "shippingAmountAllocationExceedsMax"));
        return;
      }

      // For the amount allocation check, we needs the total refund from existing return requests
      try {
        // The existing refund and appeasement totals must both load before the allocation check
        // runs. If either load fails, the method stops with its own message.
        returnsTotal = getReturnManager().getReturnTools().getReturnRequestRefundTotalForOrder(returnRequest.getOrder().getId());
      } catch (ReturnException e) {
        if (isLoggingError()) {
          logError("Failed to load return requests for order : " + returnRequest.getOrder().getId(), e);
        }

        addFormException(new DropletException(formatUserMessage("errorLoadingReturnRequests", pRequest, pResponse), null, "errorLoadingReturnRequests"));
        return;
      }

      try {
        appeasementTotal = getReturnManager().getReturnTools().getAppeasementRefundTotalForOrder(returnRequest.getOrder().getId());
      } catch (ReturnException e) { 
        if (isLoggingError()) {
          logError("Failed to load appeasements for order : " + returnRequest.getOrder().getId(), e);
        }

        addFormException(new DropletException(formatUserMessage("errorLoadingAppeasements", pRequest, pResponse), null, "errorLoadingAppeasements"));
        return;
      }

      // When appeasements are included, the request's total refund is compared with the amount
      // still refundable for the order. Exceeding it adds a form exception but does not return, so
      // the remaining-type step below still runs.
      if (getReturnManager().isIncludeAppeasementsInValidation()) {
         // For amount allocation validation, consider appeasement refunds that may exist for this order
        double availableRefundAmount = getReturnManager().getReturnTools().getAvailableRefundAmountForOrder(returnRequest.getOrder(), appeasementTotal, returnsTotal);

        if (returnRequest.getTotalRefundAmount() > availableRefundAmount) {
          // The message variant depends on whether the appeasement total is exactly 0.0. Only the
          // variant with appeasements includes the formatted appeasement amount.
          if (0.0 == appeasementTotal) {
            addFormException(new DropletException(formatUserMessage("amountAllocationExceedsMax", pRequest, pResponse), null, "amountAllocationExceedsMax"));
          }
          else {
            addFormException(new DropletException(
              formatUserMessage("amountAllocationExceedsMaxWithAppeasements", getCSRAgentTools().formatAmount(appeasementTotal, currencyCode), pRequest, pResponse), 
              null, "amountAllocationExceedsMaxWithAppeasements"));
          }
        }
      } else {
        // For amount allocation validation, we don't consider appeasement refunds.  However, we still add a message indicating the amount of appeasements
        String msg = formatUserMessage("appeasementsRefundsInfo", getCSRAgentTools().formatAmount(appeasementTotal, currencyCode), pRequest, pResponse);
        // When appeasements are excluded from validation, their total is still shown, but as an
        // information message rather than a form error.
        getReturnManager().getPricingTools().getMessageTools().addMessage(msg, "information");
      }
    } // end of Return and Exchange check
    

    // Ensure the order amount remaining relationship type on the payment infos
    csrAgentTools.ensureOrderAmountRemainingType(getCommerceIdentifierPaymentInfoContainer(), getPaymentGroupMapContainer());
    
  } // end of preApplyPaymentGroups method
 
  //-------------------------------------------------------------------------

  /**
   * Part of order repricing scheme.
   *
   * This method reprices the order with the current order pricing models,
   * logs any pipeline errors and updates the order.
   */
   protected void repriceOrder () throws CommerceException {

     try {
       Order order = getOrder();
       
       // With no order, nothing is repriced or updated and no error is raised.
       if (order != null) {
         
         // Pipeline errors are collected in a fresh handler on each call. They are only logged,
         // never turned into form errors, and the order is saved either way.
         CSRPipelineErrorHandler pipelineErrorHandler = new CSRPipelineErrorHandler();
         
         getCSREnvironmentTools().getCSRAgentTools().repriceOrder (
             "ORDER_TOTAL", 
             order , 
             getCSREnvironmentTools().getCurrentOrderPricingModelHolder(), 
             getCSREnvironmentTools ().getEnvironmentTools().getUserLocale(), 
             getProfile(), 
             getCSREnvironmentTools ().getEnvironmentTools ().getAgentProfile(), null, pipelineErrorHandler);
   
         // The collected pipeline errors are read only when error logging is enabled.
         if(pipelineErrorHandler.hasErrors()&&isLoggingError()) {
           Iterator iterator = pipelineErrorHandler.getErrors().values().iterator();
           while(iterator.hasNext()){
             logError(iterator.next().toString());
           }
         }
         

         getCSREnvironmentTools().getCSRAgentTools().getOrderManager().updateOrder(order);
       }
       
     } catch (CommerceException e) { 
     
       if(isLoggingError()) {
         logError(e);
       }
  
       // The exception is rethrown after logging, so the caller decides how it is reported on the
       // form.
       throw e;
     }
   }
}
