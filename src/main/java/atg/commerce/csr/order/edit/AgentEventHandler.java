package atg.commerce.csr.order.edit;

import atg.commerce.order.edit.CloneEditState;
import atg.repository.RepositoryItem;

/**
 * Only clone edit handlers that implement this are asked for agent events by CSRCloneEditManager.
 * Each implementation alone decides which events to send and how many, including none.
 */
public interface AgentEventHandler {

  public static final String CLASS_VERSION =
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/edit/AgentEventHandler.java#3 $" +
    "$Change: 1174351 $";
  
  //------------------------------------------------------------------------------
  //method: sendAgentEvents
  //------------------------------------------------------------------------------
  /**
   * This method sends a compound event to the agent tracking service
   * The exact number of events that it sends and their content is determined
   * by the edit handler.
   * 
   * @param pCloneEditState The current clone edit state.
   * @param pCustomerProfile The customer profile
   * @param pTicketId The active ticket id
   */
  public void sendAgentEvents(CloneEditState pCloneEditState, RepositoryItem pCustomerProfile, String pTicketId);

}
