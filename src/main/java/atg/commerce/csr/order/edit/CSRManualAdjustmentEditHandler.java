/*
 * Sends agent tracking events for manual adjustments added to or removed from an order during a
 * clone edit. sendAgentEvents reads this handler's add items and delete items from the clone edit
 * state and sends one add event per added adjustment, then one remove event per deleted one. Each
 * event carries the customer profile's repository id (null when there is no profile), the original
 * order's id and the ticket id. The agent tools must be set before the call, since the messaging
 * tools come from them.
 */
package atg.commerce.csr.order.edit;

import atg.beans.DynamicBeans;
import atg.commerce.csr.events.CSRAgentMessagingTools;
import atg.commerce.csr.util.CSRAgentTools;
import atg.commerce.order.PropertyNameConstants;
import atg.commerce.order.edit.AddItem;
import atg.commerce.order.edit.CloneEditState;
import atg.commerce.order.edit.DeleteItem;
import atg.commerce.order.edit.ManualAdjustmentEditHandler;
import atg.repository.RepositoryItem;

import java.util.Collection;
import java.util.Iterator;

/**
 * Implementing AgentEventHandler is what makes CSRCloneEditManager.sendAgentEvents call this
 * handler when it loops over its edit handlers.
 */
public class CSRManualAdjustmentEditHandler
extends ManualAdjustmentEditHandler
implements
AgentEventHandler
{
  //---------------------------------------------------------------------------
  // constants
  //---------------------------------------------------------------------------
  public static final String CLASS_VERSION =
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/edit/CSRManualAdjustmentEditHandler.java#3 $" +
    "$Change: 1174351 $";

  //---------------------------------------------------------------------------
  // property: CSRAgentTools
  //---------------------------------------------------------------------------
  protected CSRAgentTools mCSRAgentTools;
  
  /**
   * Sets the CSR agent tools.
   * @param pCSRAgentTools Agent tools component
   */
  public void setCSRAgentTools(CSRAgentTools pCSRAgentTools) {
    mCSRAgentTools = pCSRAgentTools;
  }
  
  /** 
   * Returns the CSR agent tools.
   * @return CSR Agent tools component
   */
  public CSRAgentTools getCSRAgentTools() {
    return mCSRAgentTools;
  }
  
  
  /**
   * This method sends the add manual adjustment to order & remove manual 
   * adjustment from order
   * agent tracking events
   * @param pCloneEditState The current clone edit state.
   * @param pCustomerProfile The customer profile
   * @param pTicketId The active ticket id
   */

  public void sendAgentEvents(CloneEditState pCloneEditState, RepositoryItem pCustomerProfile, String pTicketId) {
    // Fetched before checking for any changes, so the agent tools are needed even when no
    // adjustment was added or deleted.
    CSRAgentMessagingTools messagingTools = (CSRAgentMessagingTools) getCSRAgentTools().getAgentMessagingTools();
    Collection addItems = getAddItems(pCloneEditState).values();
    // Only delete events use this id; add events take the repository id of the added item instead.
    String id;
    Double amount;
    String reasonCode;
    String adjustmentType;
    if (addItems != null && addItems.size() > 0) {
     // list of add manual adjustment to order events
      
        Iterator addedItemerator = addItems.iterator();
        // The try wraps the whole loop, so an exception on one added item, such as a null amount
        // failing to unbox, is logged and skips the remaining adds.
        try {
          while (addedItemerator.hasNext()) {
            
            AddItem addItem = (AddItem) addedItemerator.next();
            
            // Read by dynamic bean property name from the original item, so the item needs amount,
            // reason code and adjustment type properties.
            amount = (Double)DynamicBeans.getPropertyValue(addItem.getOriginalItem(), PropertyNameConstants.AMOUNT);
            reasonCode = (String)DynamicBeans.getPropertyValue(addItem.getOriginalItem(), PropertyNameConstants.REASONCODE);
            adjustmentType = (String)DynamicBeans.getPropertyValue(addItem.getOriginalItem(), PropertyNameConstants.ADJUSTMENTTYPE);

           
            messagingTools.sendAddOrderFixedAmountManualAdjustmentEvent (pCustomerProfile != null ? pCustomerProfile.getRepositoryId() : null,
                pCloneEditState.getOriginalOrder().getId(),
                ((RepositoryItem)addItem.getOriginalItem()).getRepositoryId(), 
                amount.doubleValue(),
                reasonCode,
                adjustmentType,
                pTicketId);
          }
        } catch (Exception e) {
          if (isLoggingError()) 
            logError(e);
        } 
     }
      // Delete events are sent whether or not there were adds and even if an add event failed,
      // since the add loop's catch returns control here.
      Collection deleteItems = getDeleteItems(pCloneEditState).values();
      if (deleteItems != null && deleteItems.size() > 0) {
        // list of remove manual adjustment from order events
         Iterator deleteItemerator = deleteItems.iterator(); 
         // As with adds, the first failing deleted item ends the loop and the rest are not
         // reported.
         try { 
           while (deleteItemerator.hasNext()) {
             DeleteItem deleteItem = (DeleteItem) deleteItemerator.next();
             // Deleted adjustments are read from the original property values map by property name
             // rather than from an item.
             amount = (Double)deleteItem.getOriginalPropertyValues().get(PropertyNameConstants.AMOUNT);
             reasonCode =(String)deleteItem.getOriginalPropertyValues().get(PropertyNameConstants.REASONCODE);
             // The id comes from the literal "id" key of that map, not from a repository item.
             id = (String)deleteItem.getOriginalPropertyValues().get("id");
             adjustmentType =(String)deleteItem.getOriginalPropertyValues().get(PropertyNameConstants.ADJUSTMENTTYPE);
             
           
             messagingTools.sendRemoveOrderFixedAmountManualAdjustmentEvent(pCustomerProfile != null ? pCustomerProfile.getRepositoryId() : null,
                pCloneEditState.getOriginalOrder().getId(),
                id, 
                amount.doubleValue(),
                reasonCode,
                adjustmentType,
                  pTicketId);
           }
        } catch (Exception e) {
          if (isLoggingError()) 
            logError(e);
        } 
       }  
  }

}
