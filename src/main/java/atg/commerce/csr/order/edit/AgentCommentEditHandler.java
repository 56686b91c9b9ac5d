package atg.commerce.csr.order.edit;

import atg.beans.DynamicBeans;
import atg.beans.PropertyNotFoundException;
import atg.commerce.CommerceException;
import atg.commerce.csr.events.CSRAgentMessagingTools;
import atg.commerce.csr.util.CSRAgentTools;
import atg.commerce.order.Order;
import atg.commerce.order.OrderImpl;
import atg.commerce.order.edit.AddItem;
import atg.commerce.order.edit.CloneEditState;
import atg.commerce.order.edit.CollectionEditHandler;
import atg.repository.RepositoryItem;

import java.util.Collection;
import java.util.Iterator;

/**
 * Edit handler for an order's agent comments. Besides the base collection editing, it reports each
 * comment added during the edit to agent tracking.
 */
public class AgentCommentEditHandler
  extends CollectionEditHandler
  implements AgentEventHandler
{
  //---------------------------------------------------------------------------
  // constants
  //---------------------------------------------------------------------------
  public static final String CLASS_VERSION =
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/edit/AgentCommentEditHandler.java#3 $" +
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
   * This method overrides the base method to get the current collection for
   * order agent comments. This method gets the underlying
   * repositoryItem from the order and passes that into the base method
   * so the agent comment property is retrieved correctly.
   * Returns null if the container is not an OrderImpl.
   */
  @SuppressWarnings("rawtypes")
  protected Collection getCollection (Object pCollectionContainer) throws PropertyNotFoundException {
    RepositoryItem orderitem = null;
    // Any container other than an OrderImpl yields null. Only OrderImpl supplies the repository
    // item that the comment property is read from.
    if (!(pCollectionContainer instanceof OrderImpl)) {
      return null;
    } else {
      orderitem = ((OrderImpl)pCollectionContainer).getRepositoryItem();
      return super.getCollection(orderitem);
    }
  }
  
  /**
   * This method overrides the base method to set the owner property
   * of the item being added to the id of the original order before
   * passing it on to the super.addItem() method.
   */
  protected void addItem (CloneEditState pCloneEditState, AddItem pAddItem) throws CommerceException {
    try {
      // set the item owner
      Object item = pAddItem.getOriginalItem();
      // The original container is cast to Order without a check. A different container type fails
      // with a ClassCastException, which the catch below does not convert.
      Order pOriginalOrder = (Order)pAddItem.getOriginalContainer();
      // The owner is the original order's id, not the clone's, so the comment stays tied to the
      // order being edited.
      DynamicBeans.setPropertyValue(item, "owner", pOriginalOrder.getId());
      super.addItem(pCloneEditState, pAddItem);
    } catch (PropertyNotFoundException e) {      
      if (isLoggingDebug()) 
        logDebug("addItem: "+e);
      // A comment type without an "owner" property surfaces as a CommerceException, so callers
      // handle one failure type.
      throw new CommerceException(e);
    }
  }
  
  /**
   * This method sends the add order comment agent tracking event
   * @param pCloneEditState The current clone edit state.
   * @param pCustomerProfile The customer profile
   * @param pTicketId The active ticket id
   */
  public void sendAgentEvents(CloneEditState pCloneEditState, RepositoryItem pCustomerProfile, String pTicketId) {
    CSRAgentMessagingTools messagingTools = (CSRAgentMessagingTools) getCSRAgentTools().getAgentMessagingTools();
    Collection addItems = getAddItems(pCloneEditState).values();
    // Only added comments produce events; updated or deleted comments send nothing. A null profile
    // is sent as a null customer id.
    if (addItems != null && addItems.size() > 0) {
      Iterator addedItemerator = addItems.iterator();
      while (addedItemerator.hasNext()) {
        AddItem addItem = (AddItem) addedItemerator.next();          
        messagingTools.sendCreateOrderCommentEvent(pCustomerProfile != null ? pCustomerProfile.getRepositoryId() : null,
            ((Order)addItem.getOriginalContainer()).getId(),
            ((RepositoryItem)addItem.getOriginalItem()).getRepositoryId(),
            pTicketId);
      }
    }
    
  }

}
