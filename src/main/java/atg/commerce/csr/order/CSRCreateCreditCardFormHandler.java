package atg.commerce.csr.order;

import atg.agent.events.ItemUpdateAgentEvent;
import atg.commerce.CommerceException;
import atg.commerce.csr.events.CSRAgentMessagingTools;
import atg.commerce.csr.profile.AddressHolder;
import atg.commerce.csr.util.CSRAgentTools;
import atg.commerce.order.CreditCard;
import atg.commerce.order.HardgoodShippingGroup;
import atg.commerce.order.Order;
import atg.commerce.order.RelationshipTypes;
import atg.commerce.order.ShippingGroup;
import atg.commerce.order.purchase.CommerceIdentifierPaymentInfo;
import atg.commerce.order.purchase.CommerceIdentifierPaymentInfoContainer;
import atg.commerce.order.purchase.CreateCreditCardFormHandler;
import atg.commerce.profile.CommerceProfileTools;
import atg.commerce.profile.CommercePropertyManager;
import atg.core.util.Address;
import atg.repository.RepositoryItem;
import atg.service.dynamo.LangLicense;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.ServletUtil;
import atg.svc.agent.customer.CustomerProfileTools;
import atg.svc.agent.environment.EnvironmentTools;
import atg.ticketing.TicketingException;
import atg.ticketing.TicketingManager;
import atg.userprofiling.PropertyUpdate;
import atg.userprofiling.address.AddressTools;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.servlet.ServletException;

/**
 * This form handler extends the base CreateCreditCardFormHandler to provide
 * support for the Commerce Service Center. It includes additional agent-specific
 * functionality like copying existing contact information to a credit card, event 
 * messages, etc.
 */
public class CSRCreateCreditCardFormHandler extends CreateCreditCardFormHandler {
  
    /** Class version string */
    public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/CSRCreateCreditCardFormHandler.java#4 $$Change: 1179550 $";

    // Message keys
    /** Resource Bundle name resource **/
    public static final String MY_RESOURCE_NAME = "atg.commerce.csr.order.Resources";
    
    /** Resourcebundle for error messages **/
    static private ResourceBundle sResourceBundle = ResourceBundle.getBundle(MY_RESOURCE_NAME, LangLicense.getLicensedDefault());
    
    /** Failed to copy contact info to credit card exception */
    public final static String COULD_NOT_CLONE_CONTACT_INFO_ITEM = "couldNotCloneContactInfoItem" ;
    
    /** Failed to find payment group exception */
    public final static String COULD_NOT_FIND_PAYMENT_GROUP = "couldNotFindPaymentGroup" ;
    
    /** Couldn't find selected address exception */
    public final static String COULD_NOT_FIND_EXISTING_ADDRESS = "couldNotFindExistingAddress" ;
    
    /** Failed to copy address to billing address error */
    public final static String ERROR_WHILE_COPYING_ADDRESS = "errorWhileCopyingAddress" ;
    
    /** Error updating order on add credit card exception */
    public final static String MSG_ERROR_UPDATING_ORDER_ON_ADD_CREDIT_CARD = "errorUpdatingOrderAfterAddingCreditCard";
    
    /** Error creating payment info from original exception */
    public final static String MSG_ERROR_CREATING_PAYMENT_INFO_FROM_ORIGINAL = "errorCreatingPaymentInfoFromOriginal";

    /** Error copying contact info to credit on add credit card exception */
    public final static String MSG_ERROR_COPYING_CONTACT_INFO_TO_CREDIT_CARD = "errorCopyingContactInfoToCreditCard";

    /**
     * Get the CustomerProfileTools
     * @beaninfo description: The customer profile tools.
     */
    public CustomerProfileTools getCustomerProfileTools() {
        return mCustomerProfileTools;
    }

    /**
     * Set the CustomerProfileTools.
     * @param pCustomerProfileTools The Customer ProfileTools.
     */
    public void setCustomerProfileTools(CustomerProfileTools pCustomerProfileTools) {
        mCustomerProfileTools = pCustomerProfileTools;
    }

    protected CustomerProfileTools mCustomerProfileTools;

    /** holds the agent messaging tools */
    CSRAgentMessagingTools mAgentMessagingTools;
    /** holds the selected index for address in the list */
    int mAddressIndex = -1;
    /** holds the selected address holder for profile */
    AddressHolder mAddressHolder;

    /**
     * Get the addressIndex
     * @beaninfo description: The selected address index from the list of addresses.
     */
    public int getAddressIndex() {
        // -1 means no address is selected. copyContactInfoToCreditCard skips the copy for it, and
        // both setClearCreditCard and setAutoSelectInitialAddress can store it.
        return mAddressIndex;
    }

    /**
     * @param pAddressIndex the addressIndex to set
     */
    public void setAddressIndex(int pAddressIndex) {
        mAddressIndex = pAddressIndex;
    }

    /**
     * @return the Address Holder
     */
    public AddressHolder getAddressHolder() {
        return mAddressHolder;
    }

    /**
     * @param pAddressHolder the Address Holder
     */
    public void setAddressHolder(AddressHolder pAddressHolder) {
        mAddressHolder = pAddressHolder;
    }

    /**
     * @param pAgentMessagingTools the messageSource to set
     */
    public void setAgentMessagingTools(CSRAgentMessagingTools pAgentMessagingTools) {
        mAgentMessagingTools = pAgentMessagingTools;
    }

    /**
     * @return the AgentMessagingTools 
     */
    public CSRAgentMessagingTools getAgentMessagingTools() {
        return mAgentMessagingTools;
    }

    /**
     * Amount for the new or split payment info in postCreateCreditCard. It is rounded to the
     * currency's decimal places only on the split path.
     */
    double mAmount;
    /**
     * When null, postCreateCreditCard leaves every payment info untouched. Otherwise it is
     * converted with RelationshipTypes.stringToType and also compared as a string.
     */
    String mRelationshipType;
    
    /**
     * @param pAmount The amount
     */
    public void setAmount(double pAmount) {
        mAmount = pAmount;
    }

    /**
     * @return the amount
     */
    public double getAmount() {
        return mAmount;
    }
    
    /**
     * @param pRelationshipType the relationship type
     */
    public void setRelationshipType(String pRelationshipType) {
        mRelationshipType = pRelationshipType;
    }

    /**
     * @return the relationship type
     */
    public String getRelationshipType() {
        return mRelationshipType;
    }

    /**
     * The address copy happens only when this is true. setAutoSelectInitialAddress sets it to true
     * whenever any existing address exists.
     */
    boolean mUseExistingAddress = false;
    CSRAgentTools mCSRAgentTools;

    /**
     * Are we going to use an existing address
     * @beaninfo description: Whether an existing address should be used.
     */
    public boolean isUseExistingAddress() {
        return mUseExistingAddress;
    }
    
    /**
     * Sets whether an existing address should be used
     * @param pUseExistingAddress true to use an existing address
     */
    public void setUseExistingAddress(boolean pUseExistingAddress) {
        mUseExistingAddress = pUseExistingAddress;
    }
    
    /**
     * Get the CSRAgentTools
     * @beaninfo description: Tools to copy contact info and find matching addresses
     */
    public CSRAgentTools getCSRAgentTools() {
        return mCSRAgentTools;
    }

    /**
     * Set the CSRAgentTools
     * @param pAgentTools
     */
    public void setCSRAgentTools(CSRAgentTools pAgentTools) {
        mCSRAgentTools = pAgentTools;
    }

    /** The item update activity type property */
    String mItemUpdateActivityType = "ProfileUpdate";
    
    /**
     * Sets the Item Update Activity Type
     * @param pItemUpdateActivityType
     */
    public void setItemUpdateActivityType(String pItemUpdateActivityType) {
        mItemUpdateActivityType = pItemUpdateActivityType;
    }
    
    /**
     * Returns the Item Update Activity Type
     * @return the Item Update Activity Type
     */
    public String getItemUpdateActivityType() {
        return mItemUpdateActivityType;
    }
    
    
    /**
     * Get the Ticket Id 
     * 
     * @return the Ticket Id otherwise null
     */
    public String getTicketId() {
      // Read on every call, so events and activities use whichever ticket is active at that
      // moment.
      return getCSRAgentTools().getCSREnvironmentTools().getEnvironmentTools().getActiveTicketId();
    }
    
    /**
     * Pre Credit Card Creation 
     * Copies the selected existing address to the credit card
     * @param pRequest the servlet's request
     * @param pResponse the servlet's response
     */
    public void preCreateCreditCard(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) 
           throws ServletException, IOException {
      // copy the exisiting address to credit card
      copyContactInfoToCreditCard();
    }
    
    /**
     * Post Credit Card Creation 
     * Assigns the credit card to the payment infos, sends events, updates the order
     * and records the profile update if the card was copied to the profile
     * @param pRequest the servlet's request
     * @param pResponse the servlet's response
     */
    public void postCreateCreditCard(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) 
        throws ServletException, IOException {
      // The base handler must have created the card by now, because cc.getId() is dereferenced
      // when the add payment group event is sent.
      CreditCard cc = getCreditCard();
      
      // Set the payment info
      if (getRelationshipType() != null) {
        int type = RelationshipTypes.stringToType(getRelationshipType());
        CommerceIdentifierPaymentInfoContainer container = getCommerceIdentifierPaymentInfoContainer();
        List commerceIdentifierPaymentInfos = container.getAllCommerceIdentifierPaymentInfos();
        
        // For this one type code, every payment info with the same relationship string gets the
        // card name. Any other code works only on the first info in the container's list.
        if (type==404) {
          // Go through each commerce identifier payment info
          // setting those of the same relationship type with the credit card name
          Iterator cipiIter = commerceIdentifierPaymentInfos.iterator();
          while (cipiIter.hasNext()) {
            CommerceIdentifierPaymentInfo cipi = (CommerceIdentifierPaymentInfo) cipiIter.next();
            // Matched by string against the form's relationship type, not by code. Each info in
            // the container must have a non-null relationship type.
            if (cipi.getRelationshipType().equals(getRelationshipType())) {
              // Set the payment method for all of this relationship type
              cipi.setPaymentMethod(getCreditCardName());
            }
          }
        } else {
          // Since we got from a single select, find out the existing relationship type
          // and either split out or reassign based on that
          CommerceIdentifierPaymentInfo cipi = (CommerceIdentifierPaymentInfo)commerceIdentifierPaymentInfos.get(0);
          // The existing type of the first info decides whether a new info is added or the first
          // info is split.
          int existingType = RelationshipTypes.stringToType(cipi.getRelationshipType());
          boolean remainingType = false;
          
          // These four codes get a new info of the same class added beside the original. Every
          // other type is split by amount.
          if (existingType==203 || existingType==302 || existingType==404 || 
              existingType==405) {
            // These types need to be cloned and have payment info of specific type properly associated
            remainingType = true;
          }
          
          // The new info takes its relationship type from the original's amount type. Its amount
          // is getAmount() unrounded, unlike the split path.
          if (remainingType) {
            // We need to create new payment info for this authorize partially paid case
            // ...  This should have the right type info
            CommerceIdentifierPaymentInfo newCipi = createSpecificPaymentInfo(cipi);
            
            // Commerce identifier
            newCipi.setCommerceIdentifier(cipi.getCommerceIdentifier());
            
            // Relationship type
            newCipi.setRelationshipType(cipi.getAmountType());
            
            // Payment method
            newCipi.setPaymentMethod(getCreditCardName());
            
            // amount
            newCipi.setAmount(getAmount());

            // Add to container to ensure its linked properly
            container.addCommerceIdentifierPaymentInfo(cipi.getCommerceIdentifier().getId(), newCipi);
            
          } else {
            // Our specific subcase here is the multiple credit card case
            // ... where we're splitting an amount with another card
            // ... we're only interested in the payment method in this case
            cipi.setSplitPaymentMethod(getCreditCardName());
            
            // Split this cipi by the split amount, rounded to the
            // ... precision of the order currency
            splitCommerceIdentifierPaymentInfoByAmount(cipi, getAmount());
          }
        }
      }
      
      Order order = getOrder();
      
      // Send the add payment group event for the order
      getAgentMessagingTools().sendAddPaymentGroupEvent(getProfile().getRepositoryId(), 
                                                        order.getId(), cc.getId(), getTicketId());

      // The purchase process helper must be a CSRPurchaseProcessHelper, or this cast throws
      // ClassCastException.
      CSRPurchaseProcessHelper helper = (CSRPurchaseProcessHelper)getPurchaseProcessHelper();
      // States are updated before updateOrder, so the order passed to it already carries them.
      helper.updateStates(order);
      
      try {
        // A failure is reported through processException and does not stop the profile update
        // recording below.
        getOrderManager().updateOrder(order);
      } catch (CommerceException ce) {
        processException(ce, MSG_ERROR_UPDATING_ORDER_ON_ADD_CREDIT_CARD, pRequest, pResponse);   
      }
      
      List updates = new ArrayList();

      // The profile is recorded only when the card was also copied to the profile.
      if (getCreditCard() != null && getProfile()!=null && isCopyToProfile()) {
        CommercePropertyManager cmgr = (CommercePropertyManager)getCommerceProfileTools().getPropertyManager();
        // The profile card is looked up by its nickname, which is the credit card name. If none is
        // found, no event is sent and no ticket activity is created.
        RepositoryItem profilecc = getOrderManager().getOrderTools().getProfileTools().getCreditCardByNickname(getCreditCardName(), getProfile());
        if(profilecc!=null){
          // The old value is empty and the new value is the profile card's string form. The same
          // update list feeds both the event and the ticket activity.
          PropertyUpdate update = new PropertyUpdate(2, 
              getCommerceProfileTools().formatMultiValueUpdateString(cmgr.getCreditCardPropertyName(), 
              getCreditCardName(), profilecc), "", profilecc.toString());
          updates.add(update);
      
          // Send the profile item update event
          ItemUpdateAgentEvent event = getAgentMessagingTools().createItemUpdateAgentEvent(getItemUpdateActivityType(), getProfile(), getProfile().getRepositoryId(), updates, getTicketId());
          // The event is sent with the profile-update JMS type before the ticket activity is
          // written.
          getAgentMessagingTools().sendItemUpdateAgentEvent(event, getAgentMessagingTools().getUpdateProfileJMSType());
          
          // Create ticket activity
          createCreateCreditCardTicketActivity(getTicket(), updates);
        }
      }
    }
    
    /**
     * Create profile update activity for ticket for create credit card
     * @param pTicket ticket item
     * @param pPropertyUpdates collection of property update objects
     */
    protected void createCreateCreditCardTicketActivity(RepositoryItem pTicket, Collection pPropertyUpdates) {
      // A null or empty update collection does nothing, so no empty activity is attached to the
      // ticket.
      if (pPropertyUpdates != null && pPropertyUpdates.size() > 0) {
        EnvironmentTools envtools = getCSRAgentTools().getCSREnvironmentTools().getEnvironmentTools();
        
        TicketingManager ticketingManager = envtools.getTicketingManager();
        
        try {
          RepositoryItem activityItem = ticketingManager.createProfileUpdateActivity(envtools.getAgentApplicationName(), envtools.getAgentProfile().getDataSource(), null, getProfile().getRepositoryId(), pPropertyUpdates);
          ticketingManager.addTicketActivity(pTicket, envtools.getAgentProfile().getDataSource(), activityItem);
          // A ticket that is still transient is saved once the activity is attached. An already
          // persisted ticket is not saved here.
          if(pTicket.isTransient()){
            ticketingManager.saveTicket(pTicket, envtools.getAgentProfile().getDataSource());
          }
        }
        catch (TicketingException e) {
          // Ticketing failures are only logged. No form error is set, so the created card and the
          // order changes stand.
          if (isLoggingError()) {
            logError(e);
          }
        }
      }
    }
    
    /**
     * Splits a commerce identifier payment info by amount, moving the split amount
     * into another CIPI of the same type and leaving the remainder in the current one.
     * @param pCommerceIdentifierPaymentInfo The currently processed payment info
     * @param pSplitAmount Amount to split from the current amount
     */
    protected void splitCommerceIdentifierPaymentInfoByAmount(CommerceIdentifierPaymentInfo pCommerceIdentifierPaymentInfo, double pSplitAmount) {
      CommerceIdentifierPaymentInfo currentInfo = pCommerceIdentifierPaymentInfo;
      CommerceIdentifierPaymentInfo newInfo = createSpecificPaymentInfo(pCommerceIdentifierPaymentInfo);
      
      // The currency's decimal places set the rounding scale for both amounts below.
      String currencyCode = getOrder().getPriceInfo().getCurrencyCode();
      int currencyDecimalPlaces = getCSRAgentTools().getPricingTools().getNumberDecimalPlacesForCurrency(currencyCode);
      // Both amounts are rounded half up to the currency scale from their exact binary double
      // value. Example with 2 places: current 50.0 and split 10.125 give the new info 10.13, and
      // the current info keeps 39.87.
      BigDecimal amountBD = new BigDecimal(currentInfo.getAmount()).setScale(currencyDecimalPlaces, BigDecimal.ROUND_HALF_UP);
      BigDecimal splitAmountBD = new BigDecimal(pSplitAmount).setScale(currencyDecimalPlaces, BigDecimal.ROUND_HALF_UP);      
      // currentAmount holds the rounded split amount, which goes to the new info, not to the
      // current one.
      double currentAmount = splitAmountBD.doubleValue();      
      BigDecimal newCurrentAmountBD = amountBD.subtract(splitAmountBD);
      double newCurrentAmount = newCurrentAmountBD.doubleValue();
      
      newInfo.setCommerceIdentifier(currentInfo.getCommerceIdentifier());
      // The relationship type comes from the fresh instance's own amount type, not from the
      // original.
      newInfo.setRelationshipType(newInfo.getAmountType());
      // The caller must set the split payment method before calling; postCreateCreditCard does
      // this just before.
      newInfo.setPaymentMethod(currentInfo.getSplitPaymentMethod());
      newInfo.setAmount(currentAmount);      
      currentInfo.setAmount(newCurrentAmount);
      // The split method and split amount are cleared on the original once the new info carries
      // them.
      currentInfo.setSplitPaymentMethod(null);
      currentInfo.setSplitAmount(0);
      if(isLoggingDebug()){
        logDebug("splitCommerceIdentifierPaymentInfoByAmount adjusted amount in cipi " + currentInfo);
      }
      String id = currentInfo.getCommerceIdentifier().getId();
      CommerceIdentifierPaymentInfoContainer container = getCommerceIdentifierPaymentInfoContainer();
      // The new info is filed under the same commerce identifier id as the original.
      container.addCommerceIdentifierPaymentInfo(id, newInfo);
      if(isLoggingDebug()){
        logDebug("splitCommerceIdentifierPaymentInfoByAmount added cipi " + newInfo);
      }
    }
    
    /**
     * Create a new payment info of the same class as the
     * passed in original.
     * @param pCommerceIdentifierPaymentInfo currently processed payment info
     * @return a CommerceIdentifierPaymentInfo of the same type with no values
     */
    protected CommerceIdentifierPaymentInfo createSpecificPaymentInfo(CommerceIdentifierPaymentInfo pCommerceIdentifierPaymentInfo) {
      try {
        try {
          // The subclass is instantiated through its no-argument constructor, so it needs an
          // accessible one.
          String cipiClassName = pCommerceIdentifierPaymentInfo.getClass().getName();
          Class cipiClass = Class.forName(cipiClassName);
          return (CommerceIdentifierPaymentInfo) cipiClass.newInstance();
        } catch (Exception e) {
          // Reflection failures are reported on the current request. The method then falls through
          // to the base-class fallback.
          processException(e, MSG_ERROR_CREATING_PAYMENT_INFO_FROM_ORIGINAL, ServletUtil.getCurrentRequest(), ServletUtil.getCurrentResponse());
        }
      } catch (Exception exception) {
        if (isLoggingError()) {
          logError(exception);
        }
      }
      // The caller always gets a non-null info, but on failure it is the base class rather than
      // the original's subclass.
      return new CommerceIdentifierPaymentInfo();
    }
    
    /**
     * Copy the selected address to the credit card
     */
    public void copyContactInfoToCreditCard() {
        if (isLoggingDebug()) {
            logDebug("Entering copyContactInfoToCreditCard()");
        }
        try {
            try {
                // All four conditions must hold to copy. An index past the end of the list throws,
                // and only the outer catch logs it.
                if (isUseExistingAddress() && getAddressIndex() != -1 && 
                        getAddressHolder().getAddresses() != null && getAddressHolder().getAddresses().size() > 0) {
                    getCSRAgentTools().copyContactInfoToCreditCard((Address) getAddressHolder().getAddresses().get(getAddressIndex()), getCreditCard());
                }
            } catch (CommerceException ce) {
                // CommerceException becomes a form error. Any other exception, including one
                // thrown here, is only logged.
                processException(ce, MSG_ERROR_COPYING_CONTACT_INFO_TO_CREDIT_CARD, ServletUtil.getCurrentRequest(), ServletUtil.getCurrentResponse());            
            }
        } catch (Exception exception) {
            if (isLoggingError()) {
                logError(exception);
            }
        }
    }

  
    /**
     * @return List of existing addresses
     */
    public List getExistingAddresses() {

        // A non-empty list is reused. A null or empty list is rebuilt on every call.
        if (getAddressHolder().getAddresses() != null 
                && getAddressHolder().getAddresses().size() > 0) {
            return getAddressHolder().getAddresses();
        }
    
        // Unique addresses are gathered from the shipping group map, the payment group map and the
        // order, then cached on the holder.
        getAddressHolder().setAddresses(getCSRAgentTools().collectUniqueExistingAddresses(
                    getShippingGroupMapContainer(), getPaymentGroupMapContainer(),
                    getOrder()));
        
        return getAddressHolder().getAddresses();
    }

  
    /**
     * This allows us to initiate the form handler for clearing the credit card
     */
    public void setClearCreditCard(String pClearFlag) {
        // The argument value is ignored; any value clears the card, its name and the selected
        // index.
        setCreditCard(null);
        setCreditCardName(null);
        setAddressIndex(-1);
    }
      
    /**
     * Set the initial selected address for the new credit card.  
     * First checks for the default billing address for the user and if not found,
     * then checks for a match on the shipping groups.
     */
    public void setAutoSelectInitialAddress(boolean pFlag) {
        
        // try default billing address
        CommerceProfileTools ptools = getOrderManager().getOrderTools().getProfileTools();
        // The default billing address is tried first, and shipping addresses only when it finds no
        // match. The flag argument is ignored.
        RepositoryItem defaultBillingAddr = ptools.getDefaultBillingAddress(getProfile());
        int index = -1;
        // An empty default billing address is not matched, so the shipping groups are tried
        // instead.
        if (defaultBillingAddr != null && !ptools.isAddressEmpty(defaultBillingAddr)) {
          index = getCSRAgentTools().findMatchingAddress(defaultBillingAddr, getExistingAddresses());
        }
        
        // try shipping addresses
        if (index == -1) {
          // The first hardgood group whose address matches wins, and later groups are not checked.
          List shippingAddresses = getOrder().getShippingGroups();
          if (shippingAddresses != null) {
            Iterator saIterator = shippingAddresses.iterator();
            while (saIterator.hasNext()) {
              ShippingGroup sg = (ShippingGroup) saIterator.next();
              // Only hardgood groups are checked, since only they carry a shipping address here.
              if (sg != null && sg instanceof HardgoodShippingGroup) {
                Address sAddress = ((HardgoodShippingGroup)sg).getShippingAddress();
                if (sAddress != null && !AddressTools.isNullAddress(sAddress)) {
                  index = getCSRAgentTools().findMatchingAddress(sAddress, getExistingAddresses());
                  if (index != -1) break;
                }
              }
            }
          }
        }
        
        // Stores -1 when nothing matched.
        setAddressIndex(index);
        // useExistingAddress becomes true whenever addresses exist, even with index -1. The copy
        // is still skipped until an index is chosen.
        if(getExistingAddresses()!=null && getExistingAddresses().size()>0){
          setUseExistingAddress(true);
        }
    }

 
    /**
     * Get the ticket repository item
     * 
     * @return the ticket repository item
     */
    public RepositoryItem getTicket() {
      return getCSRAgentTools().getCSREnvironmentTools().getEnvironmentTools().getActiveTicket();
    }

}
