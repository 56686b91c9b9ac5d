package atg.commerce.csr.order;

import atg.agent.events.ItemUpdateAgentEvent;
import atg.commerce.CommerceException;
import atg.commerce.csr.events.CSRAgentMessagingTools;
import atg.commerce.csr.profile.AddressHolder;
import atg.commerce.csr.returns.ReturnRequest;
import atg.commerce.csr.util.CSRAgentTools;
import atg.commerce.order.CreditCard;
import atg.commerce.order.Order;
import atg.commerce.order.OrderHolder;
import atg.commerce.order.purchase.UpdateCreditCardFormHandler;
import atg.commerce.profile.CommercePropertyManager;
import atg.core.util.Address;
import atg.core.util.StringUtils;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.service.dynamo.LangLicense;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.ServletUtil;
import atg.svc.agent.environment.EnvironmentTools;
import atg.ticketing.TicketingException;
import atg.ticketing.TicketingManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;

import javax.servlet.ServletException;

/**
 * This class extends the UpdateCreditCardFormHandler from the Commerce
 * suite of modules.  All methods from the superclass are inherited.<p>
 * 
 * This class is overriden solely to extend capabilities of the base class.  
 *
 * 
 * 
 * @see atg.commerce.order.purchase.UpdateCreditCardFormHandler
 * @see atg.commerce.csr.util.CSRAgentTools
 */

public class CSRUpdateCreditCardFormHandler
  extends UpdateCreditCardFormHandler
{

  public static String CLASS_VERSION =
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/CSRUpdateCreditCardFormHandler.java#3 $$Change: 1174351 $";


  /**
   * Message keys passed to processException when creating a new address, loading the working order
   * or copying an address into the card fails.
   */
  public static final String MSG_ERROR_CREATE_NEW_ADDRESS = "unableToCreateNewAddress";

  public static final String MSG_ERROR_LOAD_ORDER = "errorLoadOrder";

  public static final String MSG_ERROR_COPY_ADDRESS = "errorCopyAddress";
  
  public static final String MY_RESOURCE_NAME = "atg.commerce.csr.order.Resources";

  /**
   * Loaded once when the class is initialised, using the licensed default locale rather than the
   * request locale; a missing bundle makes getBundle throw MissingResourceException, and the class
   * then fails to load.
   */
  static ResourceBundle sResources =
    ResourceBundle.getBundle(MY_RESOURCE_NAME, LangLicense.getLicensedDefault());
  

  //  -----------------  
  /**
   * Stores value from the ExistingAddresses form element.
   */
  int mAddressIndex = -1;

  /**
   * This collection stores what properties were changed in a credit card
   * to send to ticketing agents about what was changed in the credit
   * card.  
   */
  List mPropertyUpdates;

   /**
   * Declare an order ID for a particular order property that the form handler 
   * will eventually work on.
   */
  String mWorkingOrderId;

  /**
   * Helper class used to send events.
   */
  CSRAgentMessagingTools mAgentMessagingTools;

  /**
   * Flag to show the user has decided to use an existing address.
   */
  boolean mUseExistingAddress;

  /**
   * The activity type for event update activity.
   */
  String mItemUpdateActivityType = "ProfileUpdate";

  
  // -------------------------------------
  // Property: WorkingOrderId
  // -------------------------------------
  
  /**
   * Returns the ID of the order that this form handler works on.
   */
  public String getWorkingOrderId() {
    return mWorkingOrderId;
  }

  /** Sets the property mWorkingOrderId.
   */
  public void setWorkingOrderId(String pWorkingOrderId) {
    mWorkingOrderId = pWorkingOrderId;
  }

  // -------------------------------------
  // Property: PropertyUpdates
  // -------------------------------------
  /**
   * Returns the List of properties updated.
   */
  public List getPropertyUpdates() {
    return mPropertyUpdates;
  }

  /** Sets property mPropertyUpdates
   */
  public void setPropertyUpdates(List pPropertyUpdates) {
    mPropertyUpdates = pPropertyUpdates;
  }

  
  // -------------------------------------
  // Property: AddressIndex
  // -------------------------------------
 
  /**
   * Returns the array index of the address from the set of existing address that the
   * CSR selected as the billing address.
   */
  public int getAddressIndex() {
    return mAddressIndex;
  }

  /**Sets array index of the existing address
   */
  public void setAddressIndex(int pAddressIndex) {
    mAddressIndex = pAddressIndex;
  }


  //---------------------------------------------
  // Property CSRAgentTools
  //---------------------------------------------

  /**
   * Set to true if this credit card exists by the nickname passed in
   * within the user's profile.
   */
  boolean mCreditCardExistsInProfile;

  /**
   * Stores a handle to the repository item used for handling address. 
   */
  RepositoryItem mNewAddress;

  /**
   * The value used for the first year in the credit card expiration year drop-down list
   */
  int mCreditCardExpDateStartYear;

  /**
   * The value used for the end year in the credit card expiration year drop-down list
   */
  int mCreditCardExpDateEndYear;

  /**
   * Contains a reference to all configured admin-extension-related utility methods.
   */
  CSRAgentTools mCSRAgentTools;

  //---------------------------------------------
  // Property MaskCreditCard
  //---------------------------------------------

  /**
   * This string will be a masked credit card number.
   */
  String mMaskedCreditCardNumber;

  /**
   * This string will show how a masked credit card
   * number should be masked.
   */
  String mDesiredMaskString;

  /**
   * Stores an AddressHolder for this form handler that can be used
   * to base what addresses should be shown in the expand/collapsed
   * drop-down.
   */
  AddressHolder mAddressHolder;

  // -------------------------------------
  // Property: AddressHolder
  // -------------------------------------

  /**
   * Returns an AddressHolder for the shipping groups and for
   * the payments groups in the order.
   */
  public AddressHolder getAddressHolder() {
    return mAddressHolder;
  }

  /**
   * Set to an AddressHolder for the shipping groups and for
   * the payments groups in the order.
   */
  public void setAddressHolder(AddressHolder pAddressHolder) {
    mAddressHolder = pAddressHolder;
  }

  // -------------------------------------
  // Property: MaskCreditCard
  // -------------------------------------

  /**
   * Returns the credit card number kept for this credit card, used
   * in place of a masked number entered in the form.
   */
  public String getMaskedCreditCardNumber() {
    return mMaskedCreditCardNumber;
  }

  /**
   * Sets the MaskedCreditCardNumber property.
   */
  public void setMaskedCreditCardNumber(String pMaskedCreditCardNumber) {
    mMaskedCreditCardNumber = pMaskedCreditCardNumber;
  }

  // -------------------------------------
  // Property: DesiredMaskString
  // -------------------------------------

  /**
   * Returns a string for what values this credit card mask
   * can have.
   */
  public String getDesiredMaskString() {
    return mDesiredMaskString;
  }

  /**
   * Sets the DesiredMaskString property.
   */
  public void setDesiredMaskString(String pDesiredMaskString) {
    mDesiredMaskString = pDesiredMaskString;
  }


  // -------------------------------------
  // Property: CreditCardExistsInProfile
  // -------------------------------------

  /**
   * Was true if this credit card exists in the user's profile.
   */
  public boolean isCreditCardExistsInProfile() {
    return mCreditCardExistsInProfile;
  }

  /**
   * Tells whether or not this credit card is in the user's profile.
   */
  public void setCreditCardExistsInProfile(boolean pCreditCardExistsInProfile) {
    mCreditCardExistsInProfile = pCreditCardExistsInProfile;
  }

  // -------------------------------------
  // Property: CSRAgentTools
  // -------------------------------------
  /**
   * Gets the CSRAgentTools used for auxiliary configured methods.
   */
  public CSRAgentTools getCSRAgentTools() {
    return mCSRAgentTools;
  }

  /**
   * Sets the CSRAgentTools.
   */
  public void setCSRAgentTools(CSRAgentTools pAgentTools) {
    mCSRAgentTools = pAgentTools;
  }



  // -------------------------------------
  // Property: CreditCardExpDateEndYear
  // -------------------------------------

  /**
   * Returns the ending year that the CSR can pick from in the 
   * expiration year drop down list when creating a new credit card.
   */
  public int getCreditCardExpDateEndYear() {
    return mCreditCardExpDateEndYear;
  }

  /**
   * Sets the ending year that the CSR will pick from in the 
   * expiration year dropdown list when creating a new credit card.
   */
  public void setCreditCardExpDateEndYear(int pCreditCardExpDateEndYear) {
    mCreditCardExpDateEndYear = pCreditCardExpDateEndYear;
  }

  // -------------------------------------
  // Property: CreditCardExpDateStartYear
  // -------------------------------------

  /**
   * Returns the start year that the CSR can pick from in the 
   * expiration year drop down list when creating a new credit card.
   */
  public int getCreditCardExpDateStartYear() {
    return mCreditCardExpDateStartYear;
  }

  /**
   * Sets the start year that the CSR can pick from in the 
   * expiration year dropdown when creating a new credit card.
   */
  public void setCreditCardExpDateStartYear(int pCreditCardExpDateStartYear) {
    mCreditCardExpDateStartYear = pCreditCardExpDateStartYear;
  }

  // ----------------------------------------
  // Property: NewAddress
  // ----------------------------------------

  /**
   * Returns a repository item that represents an address for this
   * credit card.  Creates a new address if a null one is found.
   */
  public RepositoryItem getNewAddress()
  {
    try {
      // The address item is created lazily, once per form handler instance, and the same item is
      // returned on later calls. It is only created here and never added to the repository.
      if (mNewAddress == null) {
        /**
         * Create a new address.
         */
        CommercePropertyManager cpmgr =
          (CommercePropertyManager)getOrderManager().getOrderTools().getProfileTools().getPropertyManager();
        String contactInfoItemType = cpmgr.getContactInfoItemDescriptorName();
        // A repository failure is reported to the form through processException on the current
        // request. If reporting fails too, for example when there is no current request, the
        // failure is only logged.
        try {
          MutableRepository mutRep = getCommerceProfileTools().getProfileRepository();
          MutableRepositoryItem mutItem = mutRep.createItem(contactInfoItemType);
          mNewAddress = mutItem;
        }
        catch (RepositoryException e) {

          try {
            this.processException(e, MSG_ERROR_CREATE_NEW_ADDRESS,
                                  ServletUtil.getCurrentRequest(),
                                  ServletUtil.getCurrentRequest().getResponse());
          } catch (Exception f) {
            if (this.isLoggingError()) {
              logError(f);
            }
          }
        }
      }


    } catch (Exception exception) {
      // This catches failures before the item is created, such as the property manager not being a
      // CommercePropertyManager. These are only logged.
      if (this.isLoggingError()) {
        logError(exception);
      }
    }
    // Null if creation failed. The field then stays null, so the next call tries to create the
    // item again.
    return mNewAddress;
  }


  /**
   * Sets the address item returned by the getNewAddress property.
   */
  public void setNewAddress(RepositoryItem pNewAddress)
  {
    mNewAddress = pNewAddress;
  }
  // ----------------------------
  // Property: AgentMessagingTools
  // ----------------------------------------

  /**
   * Sets the agent messaging tools.
   */
  public void setAgentMessagingTools(CSRAgentMessagingTools pAgentMessagingTools){
    mAgentMessagingTools = pAgentMessagingTools;
  }

  /**
   * Returns the agent messaging tools.
   */
  public CSRAgentMessagingTools getAgentMessagingTools(){
    return mAgentMessagingTools;
  }

   // ----------------------------
  // Property: UseExistingAddress
  // ----------------------------------------

  /**
   * Show that the user has decided he/she wants to use an existing address.
   */
  public boolean isUseExistingAddress(){
    return mUseExistingAddress;
  }

  /**
   * Set to true when the user has decided he/she wants to use an 
   * existing address.
   */
  public void setUseExistingAddress(boolean pUseExistingAddress){
    mUseExistingAddress = pUseExistingAddress;
  }
  
  /**
   * Set the ItemUpdateActivityType
   */
  public void setItemUpdateActivityType(String pItemUpdateActivityType){
    mItemUpdateActivityType = pItemUpdateActivityType;
  }

  /**
   * Returns the updateItemActivityType
   */
  public String getItemUpdateActivityType(){
    return mItemUpdateActivityType;
  }

  // ------------------------------------
  
  /**
   * Restores a masked credit card number, copies the contact information
   * to the working credit card and records the changed properties.
   *  
   * @param pRequest 
   * @param pResponse 
   * @exception ServletException if any
   * @exception IOException if any
   */
  public void preUpdateCreditCard(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException
  {
    if (isLoggingDebug()) {
      logDebug("Entering preUpdateCreditCard()");
    }
    
    if (isLoggingDebug()) {
      logDebug("Reading the payment group from the container " +
               "and setting up for future references.");
    }


    // If the form posted back the masked number that was displayed, the real number kept by
    // preloadCSCData is put back, so the mask is never stored on the card. This must run before
    // the property comparison below, or an untouched masked number would be recorded as a change.
    if (isMaskedCreditCard(getWorkingCreditCard().getCreditCardNumber())) {
      getWorkingCreditCard().setCreditCardNumber(getMaskedCreditCardNumber());
    }

    // Make sure that any contact information is copied to the credit card
    copyContactInfoToCreditCard();

    // The comparison runs after the number is restored and the contact information is copied, so
    // the recorded updates describe what will be saved.
    CreditCard newCreditCard = (CreditCard) getWorkingCreditCard();
    CreditCard originalCreditCard = (CreditCard) getCreditCard();
    // The list is never null. It stays empty when either card is null, and an empty list makes
    // postUpdateCreditCard send nothing.
    List updates = new ArrayList();
    if ((newCreditCard != null) && (originalCreditCard != null)) {
      // Only the shallow credit card properties are compared here. The billing address is compared
      // separately below, and only when both cards have one.
      getCSRAgentTools().findPropertyChanges(newCreditCard, 
                                             originalCreditCard,
                                             ((CommercePropertyManager) getCommercePropertyManager()).getShallowCreditCardPropertyNames(),
                                             updates);
      if ((newCreditCard.getBillingAddress() != null) && 
          (originalCreditCard.getBillingAddress() != null)) {
        Address billingAddress = (Address) newCreditCard.getBillingAddress();
        getCSRAgentTools().findPropertyChanges(billingAddress,
                                               originalCreditCard.getBillingAddress(),
                                               ((CommercePropertyManager) getCommercePropertyManager()).getBilllingAddressProperties(),
                                               updates);
      }
    }

    // Replaces any list recorded by an earlier request on this handler.
    setPropertyUpdates(updates);
  }

  // ------------------------------------

  /**
   * The CSR should have all of the fields set except for the ID of the
   * credit card.  This handler method will just intercept the
   * post handler event for a credit card and send a profile update
   * event to the profile queue if this is a profile event, and send
   * an edit paymentGroup event to the order queue if this is an
   * order-level event as well.  Also, calls the purchase process helper
   * and updates the states of the ticket and order if needed.
   *  
   * @param pRequest 
   * @param pResponse 
   * @exception ServletException if any
   * @exception IOException if any
   * @see atg.commerce.profile.CommercePropertyManager
   * @see atg.agent.events.ItemUpdateAgentEvent 
   * 
   */
  public void postUpdateCreditCard(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException
  {
    if (isLoggingDebug()) {
      logDebug("Entering postUpdateCreditCard()");
    }
    
    Order order = getOrder();
    // Events are sent only when the form has no errors and at least one property changed.
    if (!getFormError() && (getPropertyUpdates() != null) && (getPropertyUpdates().size() > 0)) {
      // Find out what properties were changed and send an event
      // to the paymentGroup.
    
      if ((getCreditCard() != null) && (isUpdateOrder()) && 
          (getOrder() != null) && (getPaymentGroupManager().isPaymentGroupInOrder((Order) getOrder(), getCreditCard().getId()))) {
        // The order-level event is sent only when updateOrder is set and the card is a payment
        // group of this order. It gets the same list object that is later prefixed for the profile
        // event, and it is sent before that prefixing.
        getAgentMessagingTools().sendEditPaymentGroupEvent(getProfile().getRepositoryId(), order.getId(), getCreditCard().getId(), 
                                                           getPropertyUpdates(), getTicketId());
        
        // The configured purchase process helper must be a CSRPurchaseProcessHelper, or this cast
        // throws ClassCastException. States are updated after the event is sent.
        CSRPurchaseProcessHelper helper = (CSRPurchaseProcessHelper) getPurchaseProcessHelper();
        helper.updateStates(order);
      }

      
      // Change the shared profile with the credit card
      // information.
      if ((getCreditCard() != null) && (getProfile() != null) && (isUpdateProfile()) && (getOrder() != null)) {
        // The profile branch is checked independently of the order branch, so one submit can send
        // both events. The flag comes from preloadCSCData. It defaults to false, so a card that
        // was never preloaded never updates the profile.
        if (isCreditCardExistsInProfile()) {
          CommercePropertyManager cmgr = (CommercePropertyManager) getCommerceProfileTools().getPropertyManager();
    
          // Now load the profile's credit card.
          RepositoryItem profilecc = (RepositoryItem) getOrderManager().getOrderTools().getProfileTools().getCreditCardByNickname(getCreditCardName(), getProfile());
          // The profile card is looked up again by nickname. If no card with that nickname is
          // found, no profile event or ticket activity is created.
          if (profilecc != null) {
            Collection propertyUpdates = (Collection) getPropertyUpdates();
            if (propertyUpdates != null) {
              String multivalueprop = getCommerceProfileTools().formatMultiValueUpdateString(((CommercePropertyManager) cmgr).getCreditCardPropertyName(), getCreditCardName(), profilecc);
              // The update names are prefixed with the multi-valued credit card property and the
              // nickname, so the profile event addresses this one card within the profile.
              getCommerceProfileTools().prefixPropertyNames(propertyUpdates, multivalueprop);
              ItemUpdateAgentEvent event = 
                getAgentMessagingTools().createItemUpdateAgentEvent(getItemUpdateActivityType(), getProfile(),
                                                                    getProfile().getRepositoryId(), 
                                                                    propertyUpdates,
                                                                    getTicketId());
              getAgentMessagingTools().sendItemUpdateAgentEvent(event, getAgentMessagingTools().getUpdateProfileJMSType());
              // The ticket activity is created after the profile event is sent. A ticketing
              // failure does not undo the event.
              createUpdateCreditCardTicketActivity(getTicket(), propertyUpdates);
            }
          }
        }
      }
    }
  }
  
  /**
   * This method creates an update-credit-card profile activity, adds it
   * to the given ticket and saves the ticket if it is transient.
   *
   * @param pTicket - A ticket that an activity links itself to and then appears under the 
   *                  ticket's list of activities when viewing the ticket.
   * @param pPropertyUpdates The list of updates written into the profile update 
   *                          activity.
   * @see atg.ticketing.TicketingManager
   */
  protected void createUpdateCreditCardTicketActivity(RepositoryItem pTicket, Collection pPropertyUpdates) {
    // A null or empty collection creates no activity and leaves the ticket untouched.
    if (pPropertyUpdates != null && pPropertyUpdates.size() > 0) {
      EnvironmentTools envtools = getCSRAgentTools().getCSREnvironmentTools().getEnvironmentTools();
      TicketingManager ticketingManager = envtools.getTicketingManager();
      try {
        RepositoryItem activityItem = ticketingManager.createProfileUpdateActivity(envtools.getAgentApplicationName(), envtools.getAgentProfile().getDataSource(), null, getProfile().getRepositoryId(), 
                                                                                   pPropertyUpdates);
        ticketingManager.addTicketActivity(pTicket, envtools.getAgentProfile().getDataSource(), activityItem);
        // Only a transient ticket is saved here. A ticket that is already persistent just has the
        // activity added to it.
        if (pTicket.isTransient()) {
          ticketingManager.saveTicket(pTicket, envtools.getAgentProfile().getDataSource());
        }
      } catch (TicketingException e) {
        if (isLoggingError()) {
          logError(e);
        }
      }
    }
  }

  
  public String getTicketId() {
    return getCSRAgentTools().getCSREnvironmentTools().getEnvironmentTools().getActiveTicketId();
  }

  
  /**
   * Returns the list of existing addresses associated with the order
   * or the current user.  This list will consist of unique list
   * of shipping addresses and billing addresses.
   *
   * @see CSRAgentTools#collectUniqueExistingAddresses
   */
  public List getExistingAddresses() {
    // The collected list is cached in the address holder. An empty list counts as not collected,
    // so it is collected again on every call while there are no addresses.
    if ((getAddressHolder().getAddresses() != null) &&
        (getAddressHolder().getAddresses().size() > 0)) {

      // User has already collected the addresses in the holder.
      return getAddressHolder().getAddresses();
    } else {
      // Collects unique addresses from the shipping group container, the payment group container
      // and the order. The same list is later indexed by addressIndex in
      // copyContactInfoToCreditCard.
      getAddressHolder().setAddresses(getCSRAgentTools().collectUniqueExistingAddresses(getShippingGroupMapContainer(),
                                                                                        getPaymentGroupMapContainer(),
                                                                                        getOrder()));
    }
    return getAddressHolder().getAddresses();
  }

  public void setCreditCardByNickname(String pNickname){
    // The superclass sets the card first, so preloadCSCData sees the card chosen by this nickname.
    super.setCreditCardByNickname(pNickname);
    preloadCSCData();

  }

  /**
   * The working order is resolved first so that the superclass call runs against it. The search
   * order is the current cart order, then the original order of an active return request, then a
   * load by id. Ids are compared ignoring case.
   */
  public void setCreditCardByPaymentGroupId(String pPaymentGroupId)
  {
    OrderHolder sc = getShoppingCart();

    boolean orderFound = false;
    try {
      // With an empty working order id, the order already set on the handler is used unchanged.
      if (!StringUtils.isEmpty(getWorkingOrderId())) {
        // If we could have loaded the order, set it in the order holder
        // for future use.
        try {
          // The order id could be the current order.
          Order currentOrder = sc.getCurrent();
          if ((currentOrder != null) &&
              (currentOrder.getId().equalsIgnoreCase(getWorkingOrderId()))) {
            setOrder((Order) currentOrder);
            orderFound = true;

          }
          // The order id could be the original order that has been submitted
          // if a return request is being processed.
          else if (sc instanceof CSROrderHolder) {
            ReturnRequest rr = ((CSROrderHolder)getShoppingCart()).getReturnRequest();
            if (rr != null) {
              Order originalOrder = rr.getOrder();
              if (originalOrder != null && originalOrder.getId().equalsIgnoreCase(getWorkingOrderId())) {
                setOrder(originalOrder);
                orderFound = true;
              }
            }
          }
          if (!orderFound){
            // Loaded from the order manager only when neither the cart nor the return request
            // holds the order.
            setOrder(getOrderManager().loadOrder(getWorkingOrderId()));
          }
        } catch (CommerceException ce) {
          // A load failure is reported to the form, but the superclass call below still runs with
          // whatever order was set before.
          try {
            this.processException(ce, MSG_ERROR_LOAD_ORDER,
                                  ServletUtil.getCurrentRequest(),
                                  ServletUtil.getCurrentRequest().getResponse());
          } catch (Exception e) {
            if (this.isLoggingError()) {
              logError(e);
            }
          }
        }
      }
      super.setCreditCardByPaymentGroupId(pPaymentGroupId);

      preloadCSCData();
    } catch (Exception exception) {
      if (this.isLoggingError()) {
        logError(exception);
      }
    }

  }


  // ----------------------------------------

  /**
   * Loads the initial CSR's form input fields needed to associate
   * this credit card.
   *
   * @see atg.commerce.csr.util.CSRAgentTools#findMatchingAddress
   */
  public void preloadCSCData(){

    // Nothing to preload without a working credit card.
    if (getWorkingCreditCard() == null) {
      if (isLoggingDebug()) {
        logDebug("The credit card is null");
      }
      return;
    }
    
    /**
     * Keep the credit card number to restore it when a masked number is submitted.
     */
    if (getCreditCard() != null) {
      // Keeps the stored number of the original card so that preUpdateCreditCard can put it back
      // if the masked value is submitted.
      setMaskedCreditCardNumber(getCreditCard().getCreditCardNumber());
    }
    
    // The profile flag is recomputed on every preload. postUpdateCreditCard uses it to decide
    // whether to send a profile event.
    RepositoryItem profilecc = (RepositoryItem) getOrderManager().getOrderTools().getProfileTools().getCreditCardByNickname(getCreditCardName(), getProfile());
    if (profilecc == null) {
      setCreditCardExistsInProfile(false);
    } else {
      setCreditCardExistsInProfile(true);
    }
             


    // Set if the user has an existing address and therefore set the index appropriately
    /**
     * Determine if the credit card address already exists in the user's profile or
     * for order addresses.  If these uniquely exist and it is an address that wasn't
     * selected from the existing set, this will preselect that user is setting an
     * existing address and select the right address instead.
     */
    if ((getCreditCard() != null) && getCreditCard().getBillingAddress() != null) {
      // The index refers to the list returned by getExistingAddresses, which is the same list
      // copyContactInfoToCreditCard reads from the address holder. A value of -1 means no match.
      // Without a billing address, both flags keep their previous values.
      int index = getCSRAgentTools().findMatchingAddress(getCreditCard().getBillingAddress(), getExistingAddresses());
      if (index == -1) {
        setUseExistingAddress(false);
      } else {
        setUseExistingAddress(true);
        setAddressIndex(index);
      }
    }
  }


  // ------------------------------------

  /**
   * This method uses the CSRAgentTools to copy contact information
   * into the working credit card from either the selected existing
   * address or the new address.
   *
   * @see CSRAgentTools#copyContactInfoToCreditCard(atg.repository.RepositoryItem, CreditCard)
   */
  public void copyContactInfoToCreditCard() 
  {
    if (isLoggingDebug()) {
      logDebug("Entering copyContactInfoToCreditCard()");
    }

    // If the user does not use an existing address, the new address
    // is copied instead.
    try {
      // An existing address is copied only when it is selected, the index is not -1 and the
      // holder's list is non-empty. If useExistingAddress is true but either of the other checks
      // fails, nothing is copied at all.
      if ((isUseExistingAddress()) && (getAddressIndex() != -1) &&
          (getAddressHolder().getAddresses() != null) &&
          (getAddressHolder().getAddresses().size() > 0)) {
        getCSRAgentTools().copyContactInfoToCreditCard((Address) getAddressHolder().getAddresses().get(getAddressIndex()),
                                                       (CreditCard) getWorkingCreditCard());       
        
      } else if (!isUseExistingAddress()) {
        // Copy the new address into the credit card.
        RepositoryItem addressToCopy = getNewAddress();
        // The new address may be null if getNewAddress could not create an item.
        getCSRAgentTools().copyContactInfoToCreditCard(addressToCopy, 
                                                       (CreditCard) getWorkingCreditCard());
      }
    } catch (CommerceException ce) {
      // A CommerceException from the copy becomes a form error through processException. Any other
      // failure is only logged, so the update goes on without the copied address.
      try {
        this.processException(ce, MSG_ERROR_COPY_ADDRESS,
                              ServletUtil.getCurrentRequest(),
                              ServletUtil.getCurrentRequest().getResponse());
      } catch (Exception e) {
        if (isLoggingError()) {
          logError(e);
        }
      }
    } catch (Exception exception) {
      if (this.isLoggingError()) {
        logError(exception);
      }
    }
  }


  // ------------------------------------

  /**
   * Returns if the credit card number is masked.
   */
  public boolean isMaskedCreditCard(String pCreditCardNumber){
    boolean masked = false;

    // A number counts as masked if it contains the mask string anywhere. For example, with a mask
    // of "****", the number "************1111" is masked. A null or empty number is never treated
    // as masked.
    if (!StringUtils.isEmpty(pCreditCardNumber) && 
        pCreditCardNumber.contains(getDesiredMaskString())) {
      if (isLoggingDebug()) {
        logDebug("The credit card contains masked strings.");
      }
      return true;
    }
    if (isLoggingDebug()) {
      logDebug("The credit card does not contain masked strings.");
    }

    return masked;
  }

  public RepositoryItem getTicket() {
    return getCSRAgentTools().getCSREnvironmentTools().getEnvironmentTools().getActiveTicket();
  }

}
