package atg.commerce.csr.order;

import atg.agent.events.ItemUpdateAgentEvent;
import atg.commerce.csr.events.CSRAgentMessagingTools;
import atg.commerce.csr.util.CSRAgentTools;
import atg.commerce.order.Order;
import atg.commerce.order.ShippingGroup;
import atg.commerce.order.purchase.CreateHardgoodShippingGroupFormHandler;
import atg.commerce.profile.CommercePropertyManager;
import atg.repository.RepositoryItem;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.svc.agent.environment.EnvironmentTools;
import atg.ticketing.TicketingException;
import atg.ticketing.TicketingManager;
import atg.userprofiling.PropertyUpdate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.ServletException;

/**
 * This form handler extends the base CreateHardgoodShippingGroupFormHandler 
 * to support the Commerce Service Center. It adds additional agent-specific
 * properties and helper methods.
 */
public class CSRCreateHardgoodShippingGroupFormHandler extends CreateHardgoodShippingGroupFormHandler {
    public static final String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/CSRCreateHardgoodShippingGroupFormHandler.java#3 $$Change: 1174351 $";

    protected CSRAgentTools mCSRAgentTools;

    /**
     * Set the CSRAgentTools
     * @param pCSRAgentTools CSRAgentTools
     */
    public void setCSRAgentTools(CSRAgentTools pCSRAgentTools) {
        mCSRAgentTools = pCSRAgentTools;
    }
    
    /**
     * Returns the CSR Agent Tools
     * @return CSRAgentTools
     */
    public CSRAgentTools getCSRAgentTools() {
        return mCSRAgentTools;
    }
    
    /** holds the agent messaging tools */
    CSRAgentMessagingTools mAgentMessagingTools;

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

    /** The item update activity type property */
    String mItemUpdateActivityType = "ProfileUpdate";

    /**
     * Sets the Item Update Activity Type
     * @param pItemUpdateActivityType the item update activity type
     */
    public void setItemUpdateActivityType(String pItemUpdateActivityType) {
        mItemUpdateActivityType = pItemUpdateActivityType;
    }

    /**
     * Returns the Item Update Activity Type
     * @return Item Update Activity Type
     */
    public String getItemUpdateActivityType() {
        return mItemUpdateActivityType;
    }

    /**
     * Gets the Ticketing Id
     */
    public String getTicketId() {
      return getCSRAgentTools().getCSREnvironmentTools().getEnvironmentTools().getActiveTicketId();
    }    

    /**
     * Post Hardgood Shipping Group Creation.
     * Sends the add shipping group event, updates the order states, records the
     * profile update if the address was added to the profile and clears the shipping group
     * @param pRequest the servlet's request
     * @param pResponse the servlet's response
     */
    public void postCreateHardgoodShippingGroup(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) 
        throws ServletException, IOException {
      // If base creation reported an error, nothing below runs and the group stays on the handler.
      if(getFormError()){
        return;
      }
      Order order = getOrder();
      // Collects property updates shared by the profile event and the ticket activity.
      List updates = new ArrayList();
      
      ShippingGroup shippingGroup = getHardgoodShippingGroup();
      
      // Send the add shipping group event for the order
      getAgentMessagingTools().sendAddShippingGroupEvent(getProfile().getRepositoryId(), order.getId(), shippingGroup.getId(), getTicketId());
      
      // The purchase process helper must be a CSRPurchaseProcessHelper, or this cast throws.
      CSRPurchaseProcessHelper helper = (CSRPurchaseProcessHelper)getPurchaseProcessHelper();
      helper.updateStates(order);
      
      // The profile update is recorded only when updating states raised no error, the address was
      // added to the profile, and the group is still set.
      if (!getFormError() && isAddToProfile() && getHardgoodShippingGroup() != null) {
      
        CommercePropertyManager cmgr = (CommercePropertyManager)getCommerceProfileTools().getPropertyManager();
        // The profile address is looked up by the shipping group's nickname. If none is found, no
        // event or activity is recorded.
        RepositoryItem shippingAddress = getOrderManager().getOrderTools().getProfileTools().getProfileAddress(getProfile(), getHardgoodShippingGroupName());
        
        if(shippingAddress!=null){     
          // The old value is empty and the new value is the profile address's string form, under
          // the secondary address property.
          PropertyUpdate update = new PropertyUpdate(2, 
              getCommerceProfileTools().formatMultiValueUpdateString(cmgr.getSecondaryAddressPropertyName(), 
              getHardgoodShippingGroupName(), shippingAddress), "", shippingAddress.toString());
          updates.add(update);
      
          // Send the profile item update event
          ItemUpdateAgentEvent event = getAgentMessagingTools().createItemUpdateAgentEvent(getItemUpdateActivityType(), getProfile(), getProfile().getRepositoryId(), updates, getTicketId());
          // The event is sent with the profile-update JMS type before the ticket activity is
          // written.
          getAgentMessagingTools().sendItemUpdateAgentEvent(event, getAgentMessagingTools().getUpdateProfileJMSType());
          
          // Create ticket activity
          createCreateHardgoodShippingGroupTicketActivity(getTicket(), updates);
        }
      } 
        
      // Any form error keeps the group and its name on the handler, so they are not cleared.
      if(getFormError()){
        return;
      }
      
      setHardgoodShippingGroup(null);
      setHardgoodShippingGroupName(null);
    }
    
    /**
     * Create profile update activity for ticket for create hardgood shipping group
     * @param pTicket ticket item
     * @param pPropertyUpdates collection of property update objects
     */
    protected void createCreateHardgoodShippingGroupTicketActivity(RepositoryItem pTicket, Collection pPropertyUpdates) {
      // A null or empty update collection does nothing, so no empty activity is attached.
      if (pPropertyUpdates != null && pPropertyUpdates.size() > 0) {
        EnvironmentTools envtools = getCSRAgentTools().getCSREnvironmentTools().getEnvironmentTools();
        
        TicketingManager ticketingManager = envtools.getTicketingManager();
        
        try {
          RepositoryItem activityItem = ticketingManager.createProfileUpdateActivity(envtools.getAgentApplicationName(), envtools.getAgentProfile().getDataSource(), null, getProfile().getRepositoryId(), pPropertyUpdates);
          ticketingManager.addTicketActivity(pTicket, envtools.getAgentProfile().getDataSource(), activityItem);
          // A transient ticket is saved once the activity is attached. A persisted ticket is not
          // saved here.
          if(pTicket.isTransient()){
            ticketingManager.saveTicket(pTicket, envtools.getAgentProfile().getDataSource());
          }
        }
        catch (TicketingException e) {
          // Ticketing failures are only logged. No form error is set, so the shipping group
          // stands.
          if (isLoggingError()) {
            logError(e);
          }
        }
      }
    }
    
    /**
     * This allows us to initiate the form handler for clearing the shipping group information
     * 
     */
    public void setClearShippingGroup(String pClearFlag) {
        // The argument value is ignored; any value clears the group and its name.
        setHardgoodShippingGroup(null);
        setHardgoodShippingGroupName(null);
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
