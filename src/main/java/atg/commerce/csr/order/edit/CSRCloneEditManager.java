package atg.commerce.csr.order.edit;

import atg.commerce.CommerceException;
import atg.commerce.csr.util.CSRAgentTools;
import atg.commerce.order.Order;
import atg.commerce.order.edit.CloneEditHandler;
import atg.commerce.order.edit.CloneEditManager;
import atg.commerce.order.edit.CloneEditState;
import atg.commerce.states.StateDefinitions;
import atg.repository.RepositoryItem;
import atg.service.pipeline.PipelineResult;
import atg.svc.agent.environment.EnvironmentTools;

import java.util.HashMap;
import java.util.Map;

  /**
   * This class extends CloneEditManager with agent event sending,
   * consumable promotion tracking and submitted order chain lookup.
   * 
   */
public class CSRCloneEditManager
  extends CloneEditManager
{
  //---------------------------------------------------------------------------
  // constants
  //---------------------------------------------------------------------------
  public static final String CLASS_VERSION =
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/edit/CSRCloneEditManager.java#3 $" +
    "$Change: 1174351 $";

  /**
   * State data key under which the edit keeps its map of promotion repository id to
   * ConsumablePromotion.
   */
  public static final String CONSUMED_PROMOTIONS_EXTRA_DATA_KEY = "csr_consumed_promotions";

  /**
   * Parameter key for the active ticket id passed to the reconcile chain.
   */
  public static final String TICKETID = "ticketId";

  //---------------------------------------------------------------------------
  // property: csrAgentTools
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
   * This method sends a compound event to the Agent Tracking Service
   * It does this by asking each handler to send the individual events
   * that are important for their type.
   * 
   * @param pCloneEditState The current clone edit state.
   * @param pCustomerProfile The customer profile
   * @param pTicketId The active ticket id
   */
  public void sendAgentEvents(CloneEditState pCloneEditState, RepositoryItem pCustomerProfile, String pTicketId) {
    if (isLoggingDebug()) 
      logDebug("sendAgentEvents: started");
    CloneEditHandler[] cloneEditHandlers = getCloneEditHandlers();
    if (cloneEditHandlers != null) {
      // Handlers are asked in the configured array order, so their events go out in that order. A
      // null array sends nothing, and handlers without AgentEventHandler are skipped.
      for (CloneEditHandler ceh : cloneEditHandlers) {
        // only send events for CSR edit handlers
        if (ceh instanceof AgentEventHandler) {
          AgentEventHandler csrceh = (AgentEventHandler)ceh;
          csrceh.sendAgentEvents(pCloneEditState, pCustomerProfile, pTicketId);
        }
      }
    }
    if (isLoggingDebug()) 
      logDebug("sendAgentEvents: ended");
  }

  /**
   * Never returns null. The map is created on first use and stored in the state, so every later
   * call in the same edit sees the same map.
   */
  protected Map getConsumablePromotions(CloneEditState pCloneEditState) {
    Map consumablePromotions = (Map) pCloneEditState.getStateData(CONSUMED_PROMOTIONS_EXTRA_DATA_KEY);
    if (consumablePromotions == null) {
      consumablePromotions = new HashMap();
      pCloneEditState.addStateData(CONSUMED_PROMOTIONS_EXTRA_DATA_KEY, consumablePromotions);
    }
    return consumablePromotions;
  }
  
  public ConsumablePromotion getConsumablePromotion(CloneEditState pCloneEditState, String pPromotionId) {
    return (ConsumablePromotion) getConsumablePromotions(pCloneEditState).get(pPromotionId);
  }

  public void addConsumablePromotion(CloneEditState pCloneEditState, RepositoryItem pPromotion, int pOrderCountWhenClaimed) {
    Map consumablePromotions = getConsumablePromotions(pCloneEditState);
    // Entries are keyed by promotion repository id. Claiming the same promotion again replaces the
    // earlier entry, and with it the recorded claim count.
    consumablePromotions.put(pPromotion.getRepositoryId(), createConsumablePromotion(pPromotion, pOrderCountWhenClaimed));
  }

  public ConsumablePromotion createConsumablePromotion(RepositoryItem pPromotion, int pOrderCountWhenClaimed) {
    ConsumablePromotion cp = new ConsumablePromotion();
    cp.setPromotion(pPromotion);
    cp.setOrderCountWhenClaimed(pOrderCountWhenClaimed);    
    return cp;
  }
  
  /**
   * This method finds the correct order chain to reconcile with using the 
   * order state as the key.  This is overridden to provide a Submitted order
   * state.
   * @param pOrder The order
   * @return the chain id for the order
   */
  public String getReconcileOrderChainId(Order pOrder) {
    String chainId = super.getReconcileOrderChainId(pOrder);
    // The submitted-state chain is only a fallback. It applies when the base lookup finds no chain
    // for the order's own state and the agent tools report the order as submitted.
    if (chainId == null && getCSRAgentTools().isOrderSubmitted(pOrder)) {
      // The name goes through its state value and back, so the map key is spelled the way the
      // state definitions spell it.
      int state = StateDefinitions.ORDERSTATES.getStateValue("submitted");
      chainId = (String)getReconcileOrderChains().get(StateDefinitions.ORDERSTATES.getStateString(state));
    }
    return chainId;
  }

  /**
   * This method finds the correct chain to initialize the order edit with
   * using the order state as the key.  This is overridden to provide a
   * Submitted order state.
   * @param pOrder The order
   * @return the chain id for the order
   */
  public String getInitializeOrderEditChainId(Order pOrder) {
    String chainId = super.getInitializeOrderEditChainId(pOrder);
    // Same fallback as the reconcile chain lookup, applied to the initialize-edit chains.
    if (chainId == null && getCSRAgentTools().isOrderSubmitted(pOrder)) {
      int state = StateDefinitions.ORDERSTATES.getStateValue("submitted");
      chainId = (String)getInitializeEditChains().get(StateDefinitions.ORDERSTATES.getStateString(state));
    }
    return chainId;
  }
  
  /**
   * This method performs the reconcile chain. In this implementation, it
   * also sets the active ticketId in the params to use for the agent events
   * unless one is already given.
   * 
   * @param pCloneEditState
   *            The current clone edit state.
   * @param pExtraParameters
   *            extra parameters to pass to the chain
   * @throws CommerceException if there is a chain problem executing.
   * @return the result from the pipeline chain execution.
   */
  public PipelineResult reconcileOrder(CloneEditState pCloneEditState, Map pExtraParameters)
      throws CommerceException {
    EnvironmentTools envtools = getCSRAgentTools().getCSREnvironmentTools().getEnvironmentTools(); 
    Map params = null;
    // A caller's map is changed in place and keeps the added ticketId afterwards. Only a null
    // argument gets a new map.
    if (pExtraParameters == null) {
      params = new HashMap(5); 
    } else {
    	params = pExtraParameters;
    }
    // A ticketId key already present is kept, even when its value is null.
    if(!params.containsKey(CSRCloneEditManager.TICKETID)) {
    	params.put(CSRCloneEditManager.TICKETID, envtools.getActiveTicketId());
    }
    return super.reconcileOrder(pCloneEditState, params);
  }

  /**
   * Consumes the consumable promotions of the edit (those claimed during it) that the clone is now priced with
   * more often than when they were claimed: each is marked used and kept, by promotion id, in the state data
   * "consumedPromotions" that the promotion used messages are sent for.
   * @param pCloneEditState The current clone edit state.
   * @param pCustomerProfile The customer profile
   * @param pTicketId The active ticket id
   */
  public void consumePromotions(CloneEditState pCloneEditState, RepositoryItem pCustomerProfile, String pTicketId) {
    // A fresh map replaces "consumedPromotions" on every call. Only promotions that pass the check
    // now are listed, even if they were listed on an earlier call.
    Map consumed = new HashMap();
    for (Object o : getConsumablePromotions(pCloneEditState).values()) {
      ConsumablePromotion cp = (ConsumablePromotion) o;
      // Consumed only when the clone now has more adjustments for the promotion than the count
      // recorded at claim time. Claimed at 1 with 2 adjustments now means consumed; still 1 means
      // not.
      if (getCSRAgentTools().countPromotionAdjustments(pCloneEditState.getCloneOrder(), cp.getPromotion())
          > cp.getOrderCountWhenClaimed()) {
        cp.setPromotionUsed(true);
        consumed.put(cp.getPromotion().getRepositoryId(), cp);
      }
    }
    pCloneEditState.addStateData("consumedPromotions", consumed);
  }
}
