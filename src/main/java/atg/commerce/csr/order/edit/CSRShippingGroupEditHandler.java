package atg.commerce.csr.order.edit;

import atg.commerce.csr.events.CSRAgentMessagingTools;
import atg.commerce.csr.util.CSRAgentTools;
import atg.commerce.order.CommerceIdentifier;
import atg.commerce.order.PropertyNameConstants;
import atg.commerce.order.edit.AddItem;
import atg.commerce.order.edit.CloneEditManager;
import atg.commerce.order.edit.CloneEditState;
import atg.commerce.order.edit.DeleteItem;
import atg.commerce.order.edit.ShippingGroupEditHandler;
import atg.commerce.order.edit.UpdateItem;
import atg.repository.RepositoryItem;
import atg.userprofiling.PropertyUpdate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Reports shipping group edits on a cloned order as agent events, in the order updates, additions,
 * removals. Every event carries the original order's id.
 */
public class CSRShippingGroupEditHandler extends ShippingGroupEditHandler implements AgentEventHandler {

  public static final String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/edit/CSRShippingGroupEditHandler.java#3 $$Change: 1174351 $";

  protected CSRAgentTools mCSRAgentTools;


  //----------------------------------------
  /**
   * Sets the CSRAgentTools value
   *
   * @param pCSRAgentTools
   */
  public void setCSRAgentTools(CSRAgentTools pCSRAgentTools) {
    mCSRAgentTools = pCSRAgentTools;
  }

  /**
   * Returns the CSRAgentTools value
   */
  public CSRAgentTools getCSRAgentTools() {
    return mCSRAgentTools;
  }


  /*************************************************
   * Send the agent events.
   * Depending on what was updated in the cloned order
   * different types of agent events can be fired.
   *************************************************/
  public void sendAgentEvents(CloneEditState pCloneEditState, RepositoryItem pCustomerProfile, String pTicketId) {

    // Used only to locate the priceInfo entry among each item's property updates.
    CloneEditManager cloneEditManager = getCloneEditManager();

    // The CSRAgentTools property must be set first. Its messaging tools must be
    // CSRAgentMessagingTools or the cast fails.
    CSRAgentMessagingTools messagingTools = (CSRAgentMessagingTools)getCSRAgentTools().getAgentMessagingTools();

    Collection updateItems = getUpdateItems(pCloneEditState).values();
    Collection addItems = getAddItems(pCloneEditState).values();
    Collection deleteItems = getDeleteItems(pCloneEditState).values();


    if((updateItems != null) && (updateItems.size() > 0)) {
      Iterator updatedItemerator = updateItems.iterator();
      while(updatedItemerator.hasNext()) {

        UpdateItem updatedItem = (UpdateItem)updatedItemerator.next();

        //we only send update events if something acutally changed
        if((updatedItem.getPropertyUpdates() != null) && (updatedItem.getPropertyUpdates().size() > 0)){

          //The priceInfo property update is left out of the event
          List updatescopy = new ArrayList(updatedItem.getPropertyUpdates());

          // Removing from a copy leaves the UpdateItem's own list untouched. Only one priceInfo
          // entry is removed per item.
          PropertyUpdate update =
            cloneEditManager.findPropertyUpdate( PropertyNameConstants.PRICEINFO , updatescopy);
            if (update != null)
            updatescopy.remove(update);

          // The size check ran before priceInfo was removed. If priceInfo was the only change, an
          // event is still sent, with an empty update list.
          messagingTools.sendEditShippingGroupEvent(
          (pCustomerProfile != null) ? pCustomerProfile.getRepositoryId() : null,
          pCloneEditState.getOriginalOrder().getId(),
          ((CommerceIdentifier) updatedItem.getOriginalItem()).getId(),
          updatescopy,
          pTicketId);
        }

      }//while there are update items
    }//there are update items

    if ((addItems != null) && (addItems.size() > 0)) {
      //Add Shipping Group events
      Iterator addedItemerator = addItems.iterator();
      while (addedItemerator.hasNext()) {
        AddItem addedItem = (AddItem)addedItemerator.next();
        // Added groups are identified by the id of their original item.
        messagingTools.sendAddShippingGroupEvent(
          (pCustomerProfile != null) ? pCustomerProfile.getRepositoryId() : null,
          pCloneEditState.getOriginalOrder().getId(),
          ((CommerceIdentifier) addedItem.getOriginalItem()).getId(),
          pTicketId);

      }//while there are add items
    }//there are add items

    if ((deleteItems != null) && (deleteItems.size() > 0)) {
      //Add an event for each shipping group removed
      Iterator deletedItemerator = deleteItems.iterator();

      while (deletedItemerator.hasNext()) {
        DeleteItem deletedItem = (DeleteItem) deletedItemerator.next();
        // Removed groups are identified by the DeleteItem's own id.
        messagingTools.sendRemoveShippingGroupEvent(
          (pCustomerProfile != null) ? pCustomerProfile.getRepositoryId() : null,
          pCloneEditState.getOriginalOrder().getId(),
          deletedItem.getId(),
          pTicketId);

      }//while there are delete shipping groups
    }//there are delete shipping groups
  }//sendAgentEvents method
}//class
