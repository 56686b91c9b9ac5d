package atg.commerce.csr.approvals.order;

import atg.commerce.CommerceException;
import atg.commerce.csr.approvals.AgentApprovalsHandler;
import atg.commerce.csr.approvals.Approval;
import atg.commerce.csr.approvals.ApprovalsException;
import atg.commerce.csr.events.ApprovalEvent;
import atg.commerce.order.Order;
import atg.commerce.order.PaymentGroup;
import atg.commerce.payment.PaymentManager;
import atg.commerce.states.OrderStates;
import atg.commerce.states.StateDefinitions;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryItem;
import atg.service.pipeline.PipelineResult;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Order Specific Approvals Handling.
 * In this implementation we save the order , the order total and the appeasements
 * total on the approval.
 * When we load the approval, that stored information is transferred back
 * to the approval using the attribute keys ATTRIBUTE_ORDER,
 * "TOTAL_APPEASEMENTS" and "ORDER_TOTAL".
 * 
 */
public class OrderApprovalsHandler extends AgentApprovalsHandler {

  public static final String CLASS_VERSION =
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/approvals/order/OrderApprovalsHandler.java#4 $$Change: 1179550 $";

  // approval attribute constants

  public static final double APPROVAL_NOT_REQUIRED = -1.0d;

  public static final String ATTRIBUTE_ORDER = "ORDER_TO_APPROVE";

  // member variables
  protected OrderApprovalTools mOrderApprovalTools;

  /**
   * Save approval  in repository
   * Saves order total and total appeasement amount.
   * 
   * If the order is transient uses the OrderManager's addOrder method to 
   * save/add the order to the repository before processing, otherwise 
   * uses the OrderManager to update the order before processing.
   * Then sets the Order Id,Appeasement Total and Order Total on the 
   * approval.
   * 
   * @param pApproval approval       
   * @param pItem Mutable RepositoryItem.          
   * @see atg.commerce.order.OrderManager.
   */
  @Override
  public void saveApproval(Approval pApproval, MutableRepositoryItem pItem)
      throws ApprovalsException {
    // The order must already be on the approval under ATTRIBUTE_ORDER. It is changed below (state
    // and authorizations) before it is persisted.
    Order order = (Order) pApproval.getAttribute(ATTRIBUTE_ORDER);

    // changes the order's state to be "pending approval"
    setOrderStateToPendingApproval(order, pApproval);
    
    // any PaymentGroup that hasn't been authorized is authorized at this point
    // this saves changing authorization scripts for approvals
    doPaymentGroupAuthorizations(order, pApproval, pItem);

    // using OrderManager add save/add order to repository
    try {
      // A transient order has no repository record yet, so it is added; otherwise it is updated.
      // This runs after the state change and the authorizations, so the stored order carries the
      // pending state and any new authorization statuses.
      if (order.isTransient()) {
        getOrderManager().addOrder(order);
      } else {
        getOrderManager().updateOrder(order);
      }
    } catch (CommerceException e) {
      if (isLoggingError()) {
        logError(e);
      }
      // wrap in ApprovalsException and rethrow
      throw new ApprovalsException(e);
    }

    // record order id in approval
    pItem.setPropertyValue(getOrderApprovalTools().getOrderIdPropertyName(),
                           order.getId());

    // save additional approval properties so we don't have to load the order 
    // to get this information
    Double orderTotal = (Double) pApproval.getAttribute("ORDER_TOTAL");
    // Both totals must be Double or null. A null is stored as is, and loadApproval reads a stored
    // null back as 0.0.
    Double total = (Double) pApproval.getAttribute("TOTAL_APPEASEMENTS");

    // save appeasement total and order total in approval
    pItem.
      setPropertyValue(getOrderApprovalTools().getAppeasementTotalPropertyName(),
                       total);
    pItem.setPropertyValue(getOrderApprovalTools().getOrderTotalPropertyName(),
                           orderTotal);
    
    // The customer's email is copied from the profile onto the approval item. loadApproval exposes
    // it as the CUSTOMER_EMAIL attribute.
    RepositoryItem profile = getCSRAgentTools().
            getCustomerProfile(pApproval.getCustomerProfileId());
    
    String email = (String) profile.getPropertyValue("email");
    pItem.setPropertyValue(getOrderApprovalTools().getCustomerEmailPropertyName(), email);

  }

  // --------------------------------------------------------

  /**
   * Set the order state to pending approval.
   * 
   * @param pOrder  Order
   * @param pApproval Approval
   * @throws ApprovalsException ApprovalsException
   * @see atg.commerce.states
   */
  protected void setOrderStateToPendingApproval(Order pOrder,
      Approval pApproval) throws ApprovalsException {
    OrderStates orderStates = StateDefinitions.ORDERSTATES;
    // The state name must match a state defined in StateDefinitions.ORDERSTATES.
    pOrder.setState(orderStates.getStateValue("pending_agent_approval"));
  }


  // --------------------------------------------------------
  
  /**
   * Set the order state to rejected.
   * 
   * @param pOrder  Order
   * @param pApproval Approval
   * @throws ApprovalsException ApprovalsException
   * @see atg.commerce.states
   */
  protected void setOrderStateToRejected(Order pOrder, Approval pApproval) 
    throws ApprovalsException{
    OrderStates orderStates = StateDefinitions.ORDERSTATES;
    // The state name must match a state defined in StateDefinitions.ORDERSTATES.
    pOrder.setState(orderStates.getStateValue("agent_rejected"));
  }

  
  // --------------------------------------------------------  

  /**
   * Do authorization of Payment Groups not yet authorized.
   * 
   * @param pOrder  Order
   * @param pApproval Approval
   * @param pItem Mutable Repository Item 
   * @throws ApprovalsException ApprovalsException
   */
  @Override
  protected void doPaymentGroupAuthorizations (Order pOrder, Approval pApproval, MutableRepositoryItem pItem) 
         throws ApprovalsException {
    
    try{
      List pgs = pOrder.getPaymentGroups();
      
      PaymentManager pm = getPaymentManager();
      
      for (Iterator pgerators = pgs.iterator(); pgerators.hasNext();) {
        PaymentGroup pg = (PaymentGroup) pgerators.next();
        // Only groups whose authorization status is null or empty are authorized. Groups that
        // already have any status entry are left untouched.
        if(pg.getAuthorizationStatus() == null || pg.getAuthorizationStatus().size() == 0){
          if(isLoggingDebug())
            logDebug("authing pg: " + pg);
          // A failure on any group stops the loop. Authorizations already made for earlier groups
          // are not reversed here, and the failure surfaces as ApprovalsException.
          pm.authorize(pOrder, pg);
        }
      } 
    }
    catch(CommerceException e){
      if (isLoggingError()) {
        logError(e);
      }
       throw new ApprovalsException(e);
    }   
  }

  // --------------------------------------------------------

  /**
   * Load Approval from repository
   * Loads order approval.
   * 
   * Loads the order, using the OrderManager, then sets the attribute
   * ATTRIBUTE_ORDER on the approval with the loaded order. If the order loaded
   * is null, it will thrown an  exception.
   * 
   * Also loads the attributes, CUSTOMER_EMAIL, TOTAL_APPEASEMENTS and ORDER_TOTAL,
   * then sets the values form the repositoy item on the approval.
   * 
   * @param pApproval approval
   * 
   * @throws ApprovalsException if the order was null or failed to load.
   * 
   * @see atg.commerce.order.OrderManager#loadOrder.
   */
  @Override
  public void loadApproval(Approval pApproval) throws ApprovalsException {

    // get order id from approval item
    String orderId = (String) pApproval.getRepositoryItem().
      getPropertyValue(getOrderApprovalTools().getOrderIdPropertyName());

    if (isLoggingDebug()) {
      logDebug("Loading Order for approval :" + pApproval.getId() +
               " order:" + orderId);
    }

    // load the order
    Order order = null;
    try {
      order = getOrderManager().loadOrder(orderId);
    } catch (CommerceException ce) {
      throw new ApprovalsException(getOrderApprovalTools().getApprovalsManager().
                                   getServerLocalizedResource("unableToLoadOrder", 
                                                              new String[] {orderId}), ce);
    }

    // A null order is reported with the same "unableToLoadOrder" message as a load failure, but
    // without a cause.
    if (order == null) {
      throw new ApprovalsException(getOrderApprovalTools().getApprovalsManager().
                                   getServerLocalizedResource("unableToLoadOrder", 
                                                 new String[] {orderId}));
    }

    // save order as an attribute
    pApproval.setAttribute(ATTRIBUTE_ORDER, order);
    
    String email = (String) pApproval.getRepositoryItem().
            getPropertyValue(getOrderApprovalTools().getCustomerEmailPropertyName());
    
    // retrieving appeasement amount from RepositoryItem 
    Double total =
      (Double) pApproval.getRepositoryItem().
      getPropertyValue(getOrderApprovalTools().getAppeasementTotalPropertyName());

    // prevent null pointer exceptions by returning a 0 double if its null
    if (total == null) {
      // The totals default to 0.0, so TOTAL_APPEASEMENTS and ORDER_TOTAL are never null after
      // loading. CUSTOMER_EMAIL has no default and may be null.
      total = 0.0d;
    }

    // retrieving the order total from RepositoryItem 
    Double orderTotal =
      (Double) pApproval.getRepositoryItem().
      getPropertyValue(getOrderApprovalTools().getOrderTotalPropertyName());

    // prevent null pointer exceptions by returning a 0 double if its null
    if (orderTotal == null) {
      orderTotal = 0.0d;
    }

    // store the email, appeasement and order totals as approval attributes
    pApproval.setAttribute("CUSTOMER_EMAIL", email);
    pApproval.setAttribute("TOTAL_APPEASEMENTS", total);
    pApproval.setAttribute("ORDER_TOTAL", orderTotal);

  }

  // --------------------------------------------------------
  
  /**
   * Generate the order approval parameters
   * 
   * @param pApproval approval
   * @return map of order approval parameters
   * @throws ApprovalsException ApprovalsException
   */
  protected Map generateOrderApprovalParameters(Approval pApproval)
      throws ApprovalsException {
    
    Locale locale = (Locale)pApproval.getAttribute("approverLocale");
    Map params = null;
        
      try {
      // If building the map fails, the error is only logged and params stays null. That null is
      // then passed as is to the bypass helpers below.
      params = getOrderManager().getProcessOrderMap(locale, /*Map extraParameters*/null);
      } catch (CommerceException e) {
      if (isLoggingError()) {
        logError(e);
      }
    }

    // These flags let the checkout pipeline skip payment group authorization (already done in
    // saveApproval), the order approval check and the expired-promotions check when an approved
    // order is processed.
    params = getOrderManager().getOrderTools().addBypassPaymentGroupAuthorizationParameter(params);
    params = getOrderApprovalTools().addBypassOrderApprovalCheckParameter(params);
    params = getOrderManager().getOrderTools().addBypassExpiredPromotionsCheckParameter(params); 

    return params;
  }

  // --------------------------------------------------------

  /**
   * <p>
   * Approves the order and asks the OrderManager to process it. Exceptions are
   * thrown if the order fails to process successfully.
   * <p>
   * 
   * @param pApproval Approval
   * @throws ApprovalsException ApprovalsException
   */
  @Override
  public void approve(Approval pApproval) throws ApprovalsException {

    Order order = (Order) pApproval.getAttribute(ATTRIBUTE_ORDER);

    // log that we are processing the order
    if (isLoggingDebug()) {
      logDebug("processing order :" + order);
    }

    PipelineResult result = null;
    try {
      // Processing holds the order's monitor; reject() locks the same object. The cast requires
      // the parameter map to be a HashMap.
      synchronized (order) {
        result = getOrderManager().processOrder(order,
                                                (HashMap)generateOrderApprovalParameters(pApproval));
      }

      // A null result counts as success. On errors, each one is logged and the CommerceException
      // thrown here is caught just below. Callers then see "errorProcessingOrder" with
      // "orderSubmissionFailed" as its cause.
      if (result != null && result.hasErrors()) {
        if (isLoggingError()) {
          Object[] errorKeys = result.getErrorKeys();
          for (int i = 0; i < errorKeys.length; i++) {
            Object error = result.getError(errorKeys[i]);
            logError(error.toString());
          }

        }
        throw new CommerceException(getOrderApprovalTools().getApprovalsManager().
                                    getServerLocalizedResource("orderSubmissionFailed", 
                                                   new String[] {order.getId()}));
      }
    }
    // wrap in ApprovalsException and rethrow
    catch (CommerceException ce) {
      throw new ApprovalsException(getOrderApprovalTools().getApprovalsManager().
                                   getServerLocalizedResource("errorProcessingOrder", 
                                                              new String[] {order.getId()}), ce);
    }
  }

  // --------------------------------------------------------

  /**
   * Rejects the order: sets its state to rejected, decreases the
   * authorized amount of its payment groups and updates the order.
   * 
   * @param pApproval Approval
   */
  @Override
  public void reject(Approval pApproval) throws ApprovalsException {
    Order order = (Order) pApproval.getAttribute(ATTRIBUTE_ORDER);
    try {
      synchronized(order) {
        // The state change, the authorization decreases and the update all run under the order's
        // lock. A failure part way skips updateOrder and leaves earlier decreases in place.
        setOrderStateToRejected(order,pApproval);
        
        // remove payment group authorization
        List<PaymentGroup> paymentGroups = order.getPaymentGroups();
  
        for (Iterator it = paymentGroups.iterator(); it.hasNext(); ) {
          PaymentGroup paymentGroup = (PaymentGroup)it.next();
          // Only groups with a positive authorized amount are touched, and each is decreased by
          // its full authorized amount.
          if (paymentGroup.getAmountAuthorized() > 0)
            getPaymentManager().decreaseAuthorization(order, paymentGroup, paymentGroup.getAmountAuthorized());
        }
        
        getOrderManager().updateOrder(order);
       }
    } catch (CommerceException e) {
      if (isLoggingError()) {
        logError(e);
      }
      throw new ApprovalsException(e);
    }
  }
  
  // --------------------------------------------------------

  /**
   * Create and populate a order approval accepted email messaging event.
   * 
   * @param pApproval approval
   * @return approval event
   */
  @Override
  public ApprovalEvent getApprovalAcceptedEvent(Approval pApproval) {
    return getCSRAgentMessagingTools().
      createAndPopulateOrderApprovalAcceptedEvent(pApproval);
  }

  @Override
  public OrderApprovalTools getOrderApprovalTools() {
    return mOrderApprovalTools;
  }

  @Override
  public void setOrderApprovalTools(OrderApprovalTools pOrderApprovalTools) {
    mOrderApprovalTools = pOrderApprovalTools;
  }
  
  /**
   * Create an order approval created email event
   * and populate it for this approval object.
   * 
   * @param pApproval approval approval
   *
   * @return approval event
   */
  @Override
  public ApprovalEvent getApprovalCreatedEvent(Approval pApproval) {
    return getCSRAgentMessagingTools().createAndPopulateOrderApprovalCreateEvent(pApproval);
  }

  /**
   * Create an order approval rejected email event
   * and populate it for this approval object.
   * 
   * @param pApproval approval
   * 
   * @return approval event
   */
  @Override
  public ApprovalEvent getApprovalRejectedEvent(Approval pApproval) {
    return getCSRAgentMessagingTools().createAndPopulateOrderApprovalRejectedEvent(pApproval);
  }

  
}
