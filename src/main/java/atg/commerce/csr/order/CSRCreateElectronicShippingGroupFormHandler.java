package atg.commerce.csr.order;

import atg.commerce.csr.events.CSRAgentMessagingTools;
import atg.commerce.order.Order;
import atg.commerce.order.ShippingGroup;
import atg.commerce.order.purchase.CreateElectronicShippingGroupFormHandler;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.svc.agent.environment.EnvironmentTools;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * This form handler extends the base CreateElectronicShippingGroupFormHandler to 
 * support the Commerce Service Center. It provides additional agent-specific
 * properties and helper methods.
 */
public class CSRCreateElectronicShippingGroupFormHandler extends CreateElectronicShippingGroupFormHandler {
    public static final String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/CSRCreateElectronicShippingGroupFormHandler.java#3 $$Change: 1174351 $";
    
    private static final String MSG_NO_CONFIRM_EMAIL = "noConfirmEmailAddress";
    private static final String MSG_EMAIL_NO_MATCH = "emailNoMatch";

    // holds the agent messaging tools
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
        
    /**
     * Gets the Ticket Id
     * 
     * @return the Ticket Id or null
     */
    public String getTicketId() {
      // The environment comes from EnvironmentTools.getInstance(), not from injected tools.
      return EnvironmentTools.getInstance().getActiveTicketId();
    }    
    
    /**
     * Post Electronic Shipping Group Creation.
     * Sends the add shipping group event, updates the order states and
     * clears the shipping group from the form handler
     * @param pRequest the servlet's request
     * @param pResponse the servlet's response
     */
    public void postCreateElectronicShippingGroup(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) 
        throws ServletException, IOException {
      // If base creation reported an error, no event is sent and no states are updated.
      if(getFormError()){
        return;
      }
      Order order = getOrder();
      ShippingGroup shippingGroup = getElectronicShippingGroup();
      
      // Send the add shipping group event for the order
      getAgentMessagingTools().sendAddShippingGroupEvent(getProfile().getRepositoryId(), order.getId(), shippingGroup.getId(), getTicketId());
      
      // The purchase process helper must be a CSRPurchaseProcessHelper, or this cast throws.
      CSRPurchaseProcessHelper helper = (CSRPurchaseProcessHelper)getPurchaseProcessHelper();
      helper.updateStates(order);

      // An error raised while updating states keeps the group and its name on the handler.
      if(getFormError()){
        return;
      }
      
      // Cleared only on success, so the next create starts with no group.
      setElectronicShippingGroup(null);
      setElectronicShippingGroupName(null);
    }
}
