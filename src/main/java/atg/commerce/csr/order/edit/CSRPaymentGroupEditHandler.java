package atg.commerce.csr.order.edit;

import atg.commerce.csr.events.CSRAgentMessagingTools;
import atg.commerce.csr.util.CSRAgentTools;
import atg.commerce.order.CommerceIdentifier;
import atg.commerce.order.edit.AddItem;
import atg.commerce.order.edit.CloneEditState;
import atg.commerce.order.edit.DeleteItem;
import atg.commerce.order.edit.PaymentGroupEditHandler;
import atg.commerce.order.edit.UpdateItem;
import atg.repository.RepositoryItem;

import java.util.Collection;
import java.util.Iterator;

/**
 * Reports payment group edits on a cloned order as agent events. Updates are sent first, then
 * additions, then removals, and every event carries the original order's id.
 */
public class CSRPaymentGroupEditHandler extends PaymentGroupEditHandler implements AgentEventHandler {
  public static final String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/edit/CSRPaymentGroupEditHandler.java#3 $$Change: 1174351 $";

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

    // The CSRAgentTools property must be set before this runs. Its messaging tools must be
    // CSRAgentMessagingTools or the cast fails.
    CSRAgentMessagingTools messagingTools = (CSRAgentMessagingTools)getCSRAgentTools().getAgentMessagingTools();

    // The null checks below guard only the values collections; the maps themselves are
    // dereferenced here.
    Collection updateItems = getUpdateItems(pCloneEditState).values();
    Collection addItems = getAddItems(pCloneEditState).values();
    Collection deleteItems = getDeleteItems(pCloneEditState).values();

    if((updateItems != null) && (updateItems.size() > 0)) {
      Iterator updatedItemerator = updateItems.iterator();
      while(updatedItemerator.hasNext()) {

        UpdateItem updatedItem = (UpdateItem)updatedItemerator.next();

        //we only send update events if something acutally changed
        if((updatedItem.getPropertyUpdates() != null) && (updatedItem.getPropertyUpdates().size() > 0)){
          // The full property update list goes into the event, unlike shipping groups, which leave
          // out priceInfo. A null profile sends a null profile id rather than skipping the event.
          messagingTools.sendEditPaymentGroupEvent(
          (pCustomerProfile != null) ? pCustomerProfile.getRepositoryId() : null,
          pCloneEditState.getOriginalOrder().getId(),
          ((CommerceIdentifier) updatedItem.getOriginalItem()).getId(),
          updatedItem.getPropertyUpdates(),
          pTicketId);
        }
      }//while there are update items
    }//there are update items

    if ((addItems != null) && (addItems.size() > 0)) {
      //Add Paygroup events
      Iterator addedItemerator = addItems.iterator();
      while (addedItemerator.hasNext()) {
        AddItem addedItem = (AddItem)addedItemerator.next();
        // Added groups are identified by the id of their original item.
        messagingTools.sendAddPaymentGroupEvent(
          (pCustomerProfile != null) ? pCustomerProfile.getRepositoryId() : null,
          pCloneEditState.getOriginalOrder().getId(),
          ((CommerceIdentifier) addedItem.getOriginalItem()).getId(),
          pTicketId);

      }//while there are add items
    }//there are add items

    if ((deleteItems != null) && (deleteItems.size() > 0)) {
      //Add an event for each payment group removed
      Iterator deletedItemerator = deleteItems.iterator();

      while (deletedItemerator.hasNext()) {
        DeleteItem deletedItem = (DeleteItem) deletedItemerator.next();
        // Removed groups are identified by the DeleteItem's own id rather than by an original
        // item.
        messagingTools.sendRemovePaymentGroupEvent(
          (pCustomerProfile != null) ? pCustomerProfile.getRepositoryId() : null,
          pCloneEditState.getOriginalOrder().getId(),
          deletedItem.getId(),
          pTicketId);

      }//while there are delete payment groups
    }//there are delete payment groups
  }//sendAgentEvents method
}//class
