package atg.commerce.csr.order.edit;

import atg.commerce.csr.events.CSRAgentMessagingTools;
import atg.commerce.csr.util.CSRAgentTools;
import atg.commerce.order.CommerceIdentifier;
import atg.commerce.order.CommerceItem;
import atg.commerce.order.CommerceItemNotFoundException;
import atg.commerce.order.InvalidParameterException;
import atg.commerce.order.PropertyNameConstants;
import atg.commerce.order.edit.AddItem;
import atg.commerce.order.edit.CloneEditManager;
import atg.commerce.order.edit.CloneEditState;
import atg.commerce.order.edit.CommerceItemEditHandler;
import atg.commerce.order.edit.DeleteItem;
import atg.commerce.order.edit.UpdateItem;
import atg.commerce.pricing.AmountInfo;
import atg.repository.RepositoryItem;
import atg.userprofiling.PropertyUpdate;

import java.util.Collection;
import java.util.Iterator;

/**
 * Commerce item edit handler that turns the edit's update, add and delete records into agent
 * tracking events.
 */
public class CSRCommerceItemEditHandler
  extends CommerceItemEditHandler
  implements AgentEventHandler
{
  //---------------------------------------------------------------------------
  // constants
  //---------------------------------------------------------------------------
  public static final String CLASS_VERSION =
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/edit/CSRCommerceItemEditHandler.java#3 $" +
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
   * This method sends the add item to order, item removed from order,
   * quantity changed and price override agent tracking events
   * @param pUpdateItems a collection of update events
   * @param pCloneEditState The current clone edit state.
   * @param pCustomerProfile The customer profile
   * @param pTicketId The active ticket id
   */
  public void sendUpdateItemAgentEvents(Collection pUpdateItems, CloneEditState pCloneEditState, RepositoryItem pCustomerProfile, String pTicketId) {
    // A lookup failure on the original order is logged and stops the remaining updates. Events
    // already sent for earlier updates stay sent.
    try {
      // A null or empty collection sends nothing.
      if (pUpdateItems != null && pUpdateItems.size() > 0) {
        CSRAgentMessagingTools messagingTools = (CSRAgentMessagingTools) getCSRAgentTools().getAgentMessagingTools();
        long oldquantity;
        CloneEditManager cem = getCloneEditManager();
        Iterator updatedItemerator = pUpdateItems.iterator();
        while (updatedItemerator.hasNext()) {
          UpdateItem updatedItem = (UpdateItem) updatedItemerator.next();
          Collection propertyUpdates = updatedItem.getPropertyUpdates();
          PropertyUpdate propertyUpdate = cem.findPropertyUpdate(PropertyNameConstants.CATALOGREFID, propertyUpdates);
          // A catalogRefId change is reported as an add plus a remove rather than an update.
          // Quantity-changed and price checks are skipped for that item.
          if (propertyUpdate != null) {
            // if the item had a catalog ref id change, then we now have an add not an update
            // the add to order event
            messagingTools.sendItemAddedToOrderEvent(pCustomerProfile != null ? pCustomerProfile.getRepositoryId() : null,
                pCloneEditState.getOriginalOrder().getId(), ((CommerceIdentifier)updatedItem.getOriginalItem()).getId(), 
                pCloneEditState.getOriginalOrder().getCommerceItem(((CommerceIdentifier)updatedItem.getOriginalItem()).getId()).getQuantity(),
                pTicketId);
            // no need to check for price overrides
            // check for a quantity change to get the removed quantity
            propertyUpdate = cem.findPropertyUpdate(PropertyNameConstants.QUANTITY, propertyUpdates);
            // The removed quantity is the old value of a quantity change made at the same time;
            // otherwise it is the original order item's quantity. Example: SKU changed and
            // quantity changed from 3 to 5 reports 3 removed.
            if (propertyUpdate == null)
              oldquantity = pCloneEditState.getOriginalOrder().getCommerceItem(((CommerceIdentifier)updatedItem.getOriginalItem()).getId()).getQuantity();
            else
              oldquantity = (Long)propertyUpdate.getOldValue();
            messagingTools.sendItemRemovedFromOrderEvent(pCustomerProfile != null ? pCustomerProfile.getRepositoryId() : null,
                pCloneEditState.getOriginalOrder().getId(),
                ((CommerceIdentifier)updatedItem.getOriginalItem()).getId(), oldquantity, pTicketId);
            // we are done
            continue;
          } else {
            propertyUpdate = cem.findPropertyUpdate(PropertyNameConstants.QUANTITY, propertyUpdates);
            // A quantity change sends only the quantity event. An amount change on the same item
            // is then not reported.
            if (propertyUpdate != null) {
              messagingTools.sendItemQuantityChangedEvent(pCustomerProfile != null ? pCustomerProfile.getRepositoryId() : null,
                  pCloneEditState.getOriginalOrder().getId(),
                  ((CommerceIdentifier)updatedItem.getOriginalItem()).getId(), 
                  (Long)propertyUpdate.getOldValue(),
                  (Long)propertyUpdate.getNewValue(), pTicketId);
              // we are done
              continue;
            }
            // now examine the new amount
            // if the item had a price override and they are different, then send 
            // a price override event
            AmountInfo priceInfo = ((CommerceItem)updatedItem.getOriginalItem()).getPriceInfo();
            PropertyUpdate amountPropertyUpdate = cem.findPropertyUpdate(PropertyNameConstants.PRICEINFO + ".amount", propertyUpdates);
            // An override is reported only when the original item's price is flagged final and the
            // amount itself changed. The old and new values are cast to Double.
            if (priceInfo != null && priceInfo.isAmountIsFinal() && amountPropertyUpdate != null) {
              messagingTools.sendPriceOverrideEvent(pCustomerProfile != null ? pCustomerProfile.getRepositoryId() : null,
                  pCloneEditState.getOriginalOrder().getId(),
                  ((CommerceIdentifier)updatedItem.getOriginalItem()).getId(),
                  "CommerceItem", (Double)amountPropertyUpdate.getOldValue(), (Double)amountPropertyUpdate.getNewValue(), pTicketId);
            }
          }
        }
      }
    } catch (CommerceItemNotFoundException e) {
      if (isLoggingError()) 
        logError(e);
    } catch (InvalidParameterException e) {
      if (isLoggingError()) 
        logError(e);
    }
  }
  
  /**
   * This method sends the add item to order, price override
   * agent tracking events
   * @param pAddItems a collection of add events
   * @param pCloneEditState The current clone edit state.
   * @param pCustomerProfile The customer profile
   * @param pTicketId The active ticket id
   */
  public void sendAddItemAgentEvents(Collection pAddItems, CloneEditState pCloneEditState, RepositoryItem pCustomerProfile, String pTicketId) {
    if (pAddItems != null && pAddItems.size() > 0) {
      CSRAgentMessagingTools messagingTools = (CSRAgentMessagingTools) getCSRAgentTools().getAgentMessagingTools();
      Iterator addedItemerator = pAddItems.iterator();
      while (addedItemerator.hasNext()) {
        AddItem addItem = (AddItem) addedItemerator.next();
        messagingTools.sendItemAddedToOrderEvent(pCustomerProfile != null ? pCustomerProfile.getRepositoryId() : null,
            pCloneEditState.getOriginalOrder().getId(),
            ((CommerceIdentifier)addItem.getOriginalItem()).getId(), 
            ((CommerceItem)addItem.getOriginalItem()).getQuantity(), pTicketId);         
        AmountInfo priceInfo = ((CommerceItem)addItem.getOriginalItem()).getPriceInfo();
        // A final price on a newly added item counts as an override from 0.0. For example, a final
        // amount of 19.99 is sent as 0.0 to 19.99.
        if (priceInfo != null && priceInfo.isAmountIsFinal()) {
          messagingTools.sendPriceOverrideEvent(pCustomerProfile != null ? pCustomerProfile.getRepositoryId() : null,
              pCloneEditState.getOriginalOrder().getId(),
              ((CommerceIdentifier)addItem.getOriginalItem()).getId(),
              "CommerceItem",0.0, priceInfo.getAmount(), pTicketId);
        }          
      }
    }
    
  }

  /**
   * This method sends the delete item from order
   * agent tracking event
   * @param pDeleteItems a collection of delete events
   * @param pCloneEditState The current clone edit state.
   * @param pCustomerProfile The customer profile
   * @param pTicketId The active ticket id
   */
  public void sendDeleteItemAgentEvents(Collection pDeleteItems, CloneEditState pCloneEditState, RepositoryItem pCustomerProfile, String pTicketId) {
    if (pDeleteItems != null && pDeleteItems.size() > 0) {
      Iterator deletedItemerator = pDeleteItems.iterator();
      while (deletedItemerator.hasNext()) {
        CSRAgentMessagingTools messagingTools = (CSRAgentMessagingTools) getCSRAgentTools().getAgentMessagingTools();
        DeleteItem deleteItem = (DeleteItem) deletedItemerator.next();
        
        // The id and the quantity of a deleted item both come from the DeleteItem's recorded
        // values. The quantity is cast to Long, and a null quantity is passed on as null.
        messagingTools.sendItemRemovedFromOrderEvent(pCustomerProfile != null ? pCustomerProfile.getRepositoryId() : null,
            pCloneEditState.getOriginalOrder().getId(),
            deleteItem.getId(), 
            (Long)deleteItem.getOriginalPropertyValues().get(PropertyNameConstants.QUANTITY),
            pTicketId);         
      }
    }
    
  }

  /**
   * This method sends the add item to order, price override and item removed
   * from order agent tracking events
   * @param pCloneEditState The current clone edit state.
   * @param pCustomerProfile The customer profile
   * @param pTicketId The active ticket id
   */
  public void sendAgentEvents(CloneEditState pCloneEditState, RepositoryItem pCustomerProfile, String pTicketId) {
    Collection updateItems = getUpdateItems(pCloneEditState).values();
    Collection addItems = getAddItems(pCloneEditState).values();
    Collection deleteItems = getDeleteItems(pCloneEditState).values();

    // Update events go out before add events, and add events before delete events. The helpers
    // skip empty collections.
    sendUpdateItemAgentEvents(updateItems, pCloneEditState, pCustomerProfile, pTicketId);
    sendAddItemAgentEvents(addItems, pCloneEditState, pCustomerProfile, pTicketId);
    sendDeleteItemAgentEvents(deleteItems, pCloneEditState, pCustomerProfile, pTicketId);
  }


}
