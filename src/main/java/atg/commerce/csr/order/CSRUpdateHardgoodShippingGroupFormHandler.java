package atg.commerce.csr.order;

import atg.agent.events.ItemUpdateAgentEvent;
import atg.commerce.csr.events.CSRAgentMessagingTools;
import atg.commerce.csr.util.CSRAgentTools;
import atg.commerce.order.Order;
import atg.commerce.order.purchase.UpdateHardgoodShippingGroupFormHandler;
import atg.commerce.profile.CommercePropertyManager;
import atg.core.util.Address;
import atg.repository.RepositoryItem;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.svc.agent.environment.EnvironmentTools;
import atg.ticketing.TicketingException;
import atg.ticketing.TicketingManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.ServletException;

/**
 * <p>This class controls what will happen when an agent updates a hardgood shipping group.
 * Throws events for updating a user's shipping addresses that aren't primary.
 * 
 * @see UpdateHardgoodShippingGroupFormHandler
 */
public class CSRUpdateHardgoodShippingGroupFormHandler
  extends UpdateHardgoodShippingGroupFormHandler 
{

  public static String CLASS_VERSION =
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/CSRUpdateHardgoodShippingGroupFormHandler.java#3 $$Change: 1174351 $";

  /**
   * This collection stores what properties were changed in a shipping
   * address to send to ticketing agents about what was changed in the
   * shipping address.  
   */
  List mPropertyUpdates;
  
  /**
   * Utility methods used for finding property changes and ticket activities.
   */
  protected CSRAgentTools mCSRAgentTools;
  
  /**
   * Set to true if this shipping address exists in the user's profile.
   */
  boolean mShippingAddressExistsInProfile;

  /**
   * Helper class used to send events.
   */
  CSRAgentMessagingTools mAgentMessagingTools;

  //---------------------------------------
  /**
   * The activity type for event update activity.
   */
  String mItemUpdateActivityType = "ProfileUpdate";

  // -------------------------------------
  // Property: CSRAgentTools
  // -------------------------------------

  /**
   * Sets the CSR agent tools.
   */
  public void setCSRAgentTools(CSRAgentTools pCSRAgentTools) {
    mCSRAgentTools = pCSRAgentTools;
  }

  /**
   * Gets the CSR agent tools.
   */
  public CSRAgentTools getCSRAgentTools() {
    return mCSRAgentTools;
  }

  // -------------------------------------
  // Property: ShippingAddressExistsInProfile
  // -------------------------------------

  /**
   * @see CSRUpdateCreditCardFormHandler#mCreditCardExistsInProfile
   */
  public boolean isShippingAddressExistsInProfile() {
    return mShippingAddressExistsInProfile;
  }

  /**
   * @see CSRUpdateCreditCardFormHandler#setCreditCardExistsInProfile
   */
  public void setShippingAddressExistsInProfile(boolean
                                                pShippingAddressExistsInProfile) {
    mShippingAddressExistsInProfile = pShippingAddressExistsInProfile;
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
  // -------------------------------------
  // Property: PropertyUpdates
  // -------------------------------------
  /**
   * @see CSRUpdateCreditCardFormHandler#getPropertyUpdates()
   */
  public List getPropertyUpdates() {
    return mPropertyUpdates;
  }

  /**
   * @see CSRUpdateCreditCardFormHandler#setPropertyUpdates(List)
   */
  public void setPropertyUpdates(List pPropertyUpdates) {
    mPropertyUpdates = pPropertyUpdates;
  }

  
  // --------------------------------------
  /**
   * Stores the differences between a proposed shipping group and the
   * working shipping group.
   * 
   * @param pRequest - request
   * @param pResponse - response
   * @exception ServletException servlet exception
   * @exception IOException IO exception
   * @see atg.commerce.csr.order.CSRUpdateCreditCardFormHandler#preUpdateCreditCard
   */
  public void preUpdateHardgoodShippingGroup(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException 
  {

    // The list is never null. If either shipping group or either address is missing, it stays
    // empty, and postUpdateHardgoodShippingGroup then sends nothing.
    List updates = new ArrayList();
    if ((getWorkingHardgoodShippingGroup() != null) &&
        (getWorkingHardgoodShippingGroup().getShippingAddress() != null) &&
        (getHardgoodShippingGroup() != null) && 
        (getHardgoodShippingGroup().getShippingAddress() != null)) {
        
        Address newAddress = getWorkingHardgoodShippingGroup().getShippingAddress();
        Address oldAddress = getHardgoodShippingGroup().getShippingAddress();
        // Only the configured shipping address properties are compared, working group against
        // original.
        getCSRAgentTools().findPropertyChanges(newAddress,
                                               oldAddress,
                                               ((CommercePropertyManager) getCommercePropertyManager()).getShippingAddressProperties(),
                                               updates);
    }
    setPropertyUpdates(updates);
  }

  // --------------------------------------
  /**
   * If this is an order-level event, send an edit shipping group event and
   * update the order and ticket states.  Also, send an update
   * profile event after an update happens to a shipping address belonging to a user.
   * 
   * @param pRequest - request
   * @param pResponse - response
   * @exception ServletException servlet exception
   * @exception IOException IO exception
   * @see atg.commerce.csr.order.CSRUpdateCreditCardFormHandler#postUpdateCreditCard
   */
  public void postUpdateHardgoodShippingGroup(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException 
  {
    if (isLoggingDebug()) {
      logDebug("Entering postUpdateHardgoodShippingGroup()");
    }
    
    // Events are sent only when the form has no errors and at least one address property changed.
    if (!getFormError() && (getPropertyUpdates() != null) && (getPropertyUpdates().size() > 0)) {
      /**
       * If it is an order-level event.
       */
      
      Order order = getOrder();
      // The order-level event is sent only when updateOrder is set and the group belongs to this
      // order. It gets the same list that is later prefixed for the profile event, and it is sent
      // before that prefixing.
      if (getHardgoodShippingGroup() != null && isUpdateOrder() && getOrder() != null && getShippingGroupManager().isShippingGroupInOrder(getOrder(), getHardgoodShippingGroup().getId())) {

        // Send an edit shipping group event if there were any updates and the event
        // is an order-level edit.
        getAgentMessagingTools().sendEditShippingGroupEvent(getProfile().getRepositoryId(), order.getId(), getHardgoodShippingGroup().getId(), getPropertyUpdates(), getTicketId());
  
        // Update the order and ticket states.
        CSRPurchaseProcessHelper helper = (CSRPurchaseProcessHelper) getPurchaseProcessHelper();
        // The configured purchase process helper must be a CSRPurchaseProcessHelper, or this cast
        // throws ClassCastException.
        helper.updateStates(order);
      }
                              
      // Change the shared profile with the hardgood shipping group
      // information.
      if (getHardgoodShippingGroup() != null && getProfile() != null && isUpdateProfile()) {
      
        // This branch does not require an order. The flag is set only by
        // setShippingGroupByNickname and defaults to false, so a group chosen any other way never
        // updates the profile.
        if (isShippingAddressExistsInProfile()) {
          CommercePropertyManager cmgr = (CommercePropertyManager) getCommerceProfileTools().getPropertyManager();
    
          // Now load the profile's hardgood shipping address.
          
          RepositoryItem shippingAddress = (RepositoryItem) getOrderManager().getOrderTools().getProfileTools().getProfileAddress(getProfile(), getHardgoodShippingGroupName());
          // The profile address is looked up again by the shipping group name. If none is found,
          // no profile event or ticket activity is created.
          if (shippingAddress != null) {

            // Set all of the matching shipping address updates entered by the CSR.  
            Collection propertyUpdates = (Collection) getPropertyUpdates();
            if (propertyUpdates != null) {
              // The update names are prefixed with the secondary address property and this
              // nickname, so the profile event targets that one address.
              String multivalueprop = getCommerceProfileTools().formatMultiValueUpdateString(cmgr.getSecondaryAddressPropertyName(), getHardgoodShippingGroupName(), shippingAddress);
              getCommerceProfileTools().prefixPropertyNames(propertyUpdates, multivalueprop);                        
              ItemUpdateAgentEvent event = getAgentMessagingTools().createItemUpdateAgentEvent(getItemUpdateActivityType(), getProfile(), getProfile().getRepositoryId(), propertyUpdates, getTicketId());
              getAgentMessagingTools().sendItemUpdateAgentEvent(event, getAgentMessagingTools().getUpdateProfileJMSType());
              
              /**
               * Create a ticket activity to reflect that this property update to this shipping
               * address was made.
               */
              createUpdateHardgoodShippingGroupTicketActivity(getTicket(), propertyUpdates);

            }
          }
        }
      }          
    }
  }

   /**
   * <p>This method creates an update-shipping-address profile activity, adds it
   * to the given ticket and saves the ticket if it is transient.
   *
   * @param pTicket - A ticket that an activity links itself to and then appears under the 
   *                  ticket's list of activities when viewing the ticket.
   * @param pPropertyUpdates The list of updates written into the profile update 
   *                          activity.
   * @see atg.ticketing.TicketingManager
   */
  protected void createUpdateHardgoodShippingGroupTicketActivity(RepositoryItem pTicket, Collection pPropertyUpdates) {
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
        // Ticketing failures are only logged and do not undo the events already sent.
        if (isLoggingError()) {
          logError(e);
        }
      }
    }
  }

  
  
  /**
   * <p>Sets the shipping group by its nickname and, if no form error occurred,
   * records whether a profile address with that nickname exists.
   */
  public void setShippingGroupByNickname(String pShippingGroupNickname) {
    super.setShippingGroupByNickname(pShippingGroupNickname);
    // After a form error from the superclass, the flag keeps its previous value, which is false
    // unless it was set earlier.
    if (!getFormError()) {
      /**
       * Look up the shipping address within the profile.
       */
      RepositoryItem shippingAddress = (RepositoryItem) getOrderManager().getOrderTools().getProfileTools().getProfileAddress(getProfile(), pShippingGroupNickname);
      if (shippingAddress == null) {
        setShippingAddressExistsInProfile(false);
      } else {
        setShippingAddressExistsInProfile(true);
      }
    }
  }

  public String getTicketId() {
    return getCSRAgentTools().getCSREnvironmentTools().getEnvironmentTools().getActiveTicketId();
  }
  
  public RepositoryItem getTicket() {
    return getCSRAgentTools().getCSREnvironmentTools().getEnvironmentTools().getActiveTicket();
  }

}
