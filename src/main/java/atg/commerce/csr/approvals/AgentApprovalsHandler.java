package atg.commerce.csr.approvals;

import atg.commerce.CommerceException;
import atg.commerce.csr.approvals.order.OrderApprovalTools;
import atg.commerce.csr.events.AppeasementApprovalEvent;
import atg.commerce.csr.events.ApprovalEvent;
import atg.commerce.csr.util.CSRAgentTools;
import atg.commerce.order.Order;
import atg.commerce.order.OrderManager;
import atg.commerce.order.PaymentGroup;
import atg.commerce.payment.PaymentManager;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryItem;
import atg.security.AccessRight;
import atg.security.GenericAccessRight;
import atg.security.GenericSecurityDomain;
import atg.security.InvalidPersonaException;
import atg.security.Persona;
import atg.security.QueryUserAuthority;
import atg.security.User;
import atg.security.UserAuthority;

import java.util.Iterator;
import java.util.List;

import javax.transaction.TransactionManager;

/**
 * 
 * This implementation of the approvals handler is used to handle approvals 
 * for CSR.
 *
 * @see GenericApprovalsHandler
 * @see ApprovalsManager
 *
 */
public class AgentApprovalsHandler 
  extends GenericApprovalsHandler {
  
  public static final String CLASS_VERSION =
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/approvals/AgentApprovalsHandler.java#2 $$Change: 1180288 $";



  /**
   * A constant to specify if no approval is needed.
   */
  public static final double APPROVAL_NOT_REQUIRED = -1.0;
  
  /** the name of the key for the order for this approval */
  public static final String ATTRIBUTE_ORDER = "ORDER_TO_APPROVE";
  
  /** the name of the key for the appeasement for this approval */
  public static final String ATTRIBUTE_APPEASEMENT = "APPEASEMENT";
  
  /** the name of the key for this approval to retrieve the total order appeasements */
  public static final String ATTRIBUTE_TOTAL_APPEASEMENTS = "TOTAL_APPEASEMENTS";
  
  /** the name of the key for the customer's email for this approval */
  public static final String ATTRIBUTE_CUSTOMER_EMAIL = "CUSTOMER_EMAIL";
  
  /** the name of the key for the order's total for this approval */
  public static final String ATTRIBUTE_ORDER_TOTAL = "ORDER_TOTAL";
  
  /** the name of the key for the approver's CSR locale */
  public static final String ATTRIBUTE_APPROVER_LOCALE = "approverLocale";
  
  
  //---------------------------------------
  // Constructor
  //---------------------------------------
  
  /**
   * Constructor
   */
  public AgentApprovalsHandler() {
    
  } // constructor
  
  //-------------------------------------
  // properties
  //-------------------------------------
  
  //-------------------------------------
  // property: SecurityDomain
  //-------------------------------------
  
  /** the security domain to use to check for agent approvals */
  protected GenericSecurityDomain mSecurityDomain;
  
  /**
   * @return the security domain to use to check for agent approvals
   */
  public GenericSecurityDomain getSecurityDomain() {
    return mSecurityDomain;
  }
  
  /**
   * @param pSecurityDomain the security domain to use to check for agent approvals
   */
  public void setSecurityDomain(GenericSecurityDomain pSecurityDomain) {
    mSecurityDomain = pSecurityDomain;
  }
  //-------------------------------------
  // property: OrderApproverAccessRight
  //-------------------------------------
  
  /** the name of the access right for agents to approve orders */
  protected String mOrderApproverAccessRight;
  
  /**
   * @return the name of the access right for agents to approve orders
   */
  public String getOrderApproverAccessRight() {
    return mOrderApproverAccessRight;
  }
  
  /**
   * @param pOrderApproverAccessRight the name of the access right for agents to approve orders
   */
  public void setOrderApproverAccessRight(String pOrderApproverAccessRight) {
    mOrderApproverAccessRight = pOrderApproverAccessRight;
  }
  //-------------------------------------
  // property: Authority
  //-------------------------------------
  
  /** reference to the UserAuthority instance */
  protected UserAuthority mAuthority;
  
  /**
   * get the UserAuthority instance
   * @return an instance of UserAuthority
   */
  public UserAuthority getUserAuthority() {
    return this.mAuthority;
  }
  
  /**
   * Set the UserAuthority instance
   * @param pAuthority an instance of a UserAuthority
   */
  public void setUserAuthority(UserAuthority pAuthority) {
    this.mAuthority = pAuthority;
  }

  //-------------------------------------
  // property: OrderApprovalTools
  //-------------------------------------
  
  /** global helper class for order approval */
  protected OrderApprovalTools mOrderApprovalTools;
  
  /**
   * Set the global helper class for order approval
   * @param pOrderApprovalTools the global helper class for order approval
   */
  public void setOrderApprovalTools(OrderApprovalTools pOrderApprovalTools) {
    this.mOrderApprovalTools = pOrderApprovalTools;
  }
  
  /**
   * Get the global helper class for order approval
   * @return the global helper class for order approval
   */
  public OrderApprovalTools getOrderApprovalTools() {
    return this.mOrderApprovalTools;
  }
  
  //-------------------------------------
  // property: PaymentManager
  //-------------------------------------
  /** reference to the PaymentManager instance */
  protected PaymentManager mPaymentManager;

  /**
   * @return a reference to the PaymentManager instance
   */
  public PaymentManager getPaymentManager() {
    return mPaymentManager;
  }

  /**
   * @param pPaymentManager a reference to the PaymentManager instance
   */
  public void setPaymentManager(PaymentManager pPaymentManager) {
    this.mPaymentManager = pPaymentManager;
  }
  
  //-------------------------------------
  // property: OrderManager
  //-------------------------------------
  /** reference to the OrderManager instance */
  protected OrderManager mOrderManager;
  
  /**
   * @return a reference to the OrderManager instance
   */
  public OrderManager getOrderManager() {
    return mOrderManager;
  }

  /**
   * @param pOrderManager a reference to the OrderManager instance
   */
  public void setOrderManager(OrderManager pOrderManager) {
    this.mOrderManager = pOrderManager;
  }
  
  //-------------------------------------
  // property: CSRAgentTools
  //-------------------------------------
  
  /** a reference to the CSRAgentTools component */
  protected CSRAgentTools mCSRAgentTools;
  
  /**
   * Set a reference to the CSRAgentTools component
   * @param pCSRAgentTools a reference to the CSRAgentTools component
   */
  public void setCSRAgentTools(CSRAgentTools pCSRAgentTools) {
    this.mCSRAgentTools = pCSRAgentTools;
  }
  
  /**
   * Get a reference to the CSRAgentTools component
   * @return a reference to the CSRAgentTools component
   */
  public CSRAgentTools getCSRAgentTools() {
    return this.mCSRAgentTools;
  }
  
  //-------------------------------------
  // property: TransactionManager
  //-------------------------------------
  
  /** reference to the TransactionManager instance */
  protected TransactionManager mTransactionManager;
  
  /**
   * Get the TransactionManager instance
   * @return an instance of TransactionManager
   */
  public TransactionManager getTransactionManager() {
    return this.mTransactionManager;
  }
  
  /**
   * Set the TransactionManager instance
   * @param pTransactionManager an instance of a TransactionManager
   */
  public void setTransactionManager(TransactionManager pTransactionManager) {
    this.mTransactionManager = pTransactionManager;
  }
  
  //-------------------------------------
  // property: ApprovalCreatedEventType
  //-------------------------------------
  
  /** the event type used to schedule an approval created event */
  public String mApprovalCreatedEventType;
  
  /**
   * @return the event type used to schedule an approval created event
   */
  public String getApprovalCreatedEventType() {
    return mApprovalCreatedEventType;
  }
  
  /**
   * @param pApprovalCreatedEventType the event type used to schedule an approval created event
   */
  public void setApprovalCreatedEventType(String pApprovalCreatedEventType) {
    mApprovalCreatedEventType = pApprovalCreatedEventType;
  }
  //-------------------------------------
  // property: ApprovalAcceptedEventType
  //-------------------------------------
  
  /** the event type used to schedule an approval accepted event */
  public String mApprovalAcceptedEventType;
  
  /**
   * @return the event type used to schedule an approval accepted event
   */
  public String getApprovalAcceptedEventType() {
    return mApprovalAcceptedEventType;
  }
  
  /**
   * @param pApprovalAcceptedEventType the event type used to schedule an approval accepted event
   */
  public void setApprovalAcceptedEventType(String pApprovalAcceptedEventType) {
    mApprovalAcceptedEventType = pApprovalAcceptedEventType;
  }
  
  // --------------------------------------------
  //-------------------------------------
  // property: ApprovalRejectedEventType
  //-------------------------------------
  
  /** the event type used to schedule an approval rejected event */
  public String mApprovalRejectedEventType;
  
  /**
   * @return the event type used to schedule an approval rejected event
   */
  public String getApprovalRejectedEventType() {
    return mApprovalRejectedEventType;
  }
  
  /**
   * @param pApprovalRejectedEventType the event type used to schedule an approval rejected event
   */
  public void setApprovalRejectedEventType(String pApprovalRejectedEventType) {
    mApprovalRejectedEventType = pApprovalRejectedEventType;
  }
  
  // --------------------------------------------
  
  
  //-------------------------------------
  // Methods
  //-------------------------------------
  
  
  /**
   * Check if an approval needs to be created.
   * @param pApproval The approval to potentially create.
   */
  public boolean isApprovalRequired(Approval pApproval)
  throws ApprovalsException {
    // The checks stop at the first false. The limit check must come before the exceed check: it
    // turns a failed limit lookup into false, while the exceed check would let the same
    // ApprovalsException propagate.
    if (!doesAgentRequireApproval(pApproval)) {
      return false;
    } // if
    if (!doesAgentHaveAppeasmentLimit(pApproval)) {
      return false;
    } // if
    if (!doesAppeasementsExceedLimit(pApproval)) {
      return false;
    } // if
    return true;
  } // isApprovalRequired
  
  
  /**
   * This version of the method does nothing.
   * 
   * @param pApproval - approval object containing data
   * @param pItem - the MutableRepositoryItem from the approval rep
   **/
  public void saveApproval(Approval pApproval, MutableRepositoryItem pItem)
    throws ApprovalsException {
    // nothing to do here
  } // saveApproval
  
  
  /**
   * Authorize the payment groups of the order that have no authorization status yet.
   * 
   * @param pOrder the order whose payment groups are authorized
   * @param pApproval the approval for the order
   * @param pItem the approval repository item
   * @throws ApprovalsException if an authorization fails
   */
  protected void doPaymentGroupAuthorizations(Order pOrder, Approval pApproval, 
      MutableRepositoryItem pItem) throws ApprovalsException {
    try {
      // Only payment groups whose authorization status is null or empty are authorized. Groups
      // that already have a status are skipped.
      List pgs = pOrder.getPaymentGroups();
      PaymentManager pm = getPaymentManager();
      Iterator pgerators = pgs.iterator();
      while(pgerators.hasNext()) {
        PaymentGroup pg = (PaymentGroup) pgerators.next();
        if(pg.getAuthorizationStatus() == null || pg.getAuthorizationStatus().size() == 0) {
          if(isLoggingDebug()) {
            logDebug("authing pg: " + pg);
          }
          pm.authorize(pOrder, pg);
        }
      }
    } catch (CommerceException e) {
      // The first failing group stops the loop. The failure is logged and rethrown wrapped in an
      // ApprovalsException.
      if(isLoggingError()) {
        logError(e);
      }
      throw new ApprovalsException(e);
    }
  }


  /**
   * Does the agent whose profile is on the approval need to request approval for
   * appeasements on an order?
   * @param pApproval - the approval object to check whether approval is needed for
   */
  protected boolean doesAgentRequireApproval(Approval pApproval) throws ApprovalsException {
    // The approval must carry an agent profile; its repository id is used for the persona lookup.
    RepositoryItem agent = pApproval.getAgentProfile();
    String repositoryId = agent.getRepositoryId();
    UserAuthority authority = getUserAuthority();
    Persona persona;
    // A QueryUserAuthority looks the persona up by primary key. Any other authority uses
    // getPersona. Both use the agent's repository id.
    if (authority instanceof QueryUserAuthority) {
      persona = ((QueryUserAuthority) authority).getUserPersonaByPrimaryKey(repositoryId);
    } else {
      persona = authority.getPersona(repositoryId);
    } 
    // This User holds only the agent's persona, so the access check reflects that agent alone.
    User agentuser = new User();
    try {
      agentuser.setPersonae(authority, new Persona[] { persona });
      AccessRight accessRight = new GenericAccessRight(getOrderApproverAccessRight());
      // Agents holding the order approver access right never need approval.
      if (getSecurityDomain().hasAccessRight(agentuser,accessRight)) {
        return false;
      } // if
    } catch (InvalidPersonaException e) {
      // An invalid persona is logged and falls through, so the agent is treated as needing
      // approval.
      if (isLoggingError()) {
        logError(e);
      } // if
    } // catch
    // Reached when the right is missing or the persona was invalid.
    return true;
  } // doesAgentRequireApproval
  
 
  /**
   * Is this an agent that has an appeasement limit?
   * @param pApproval - approval object to look for agent limit for
   */
  protected boolean doesAgentHaveAppeasmentLimit(Approval pApproval) throws ApprovalsException {
    double limit;
    try {
      // A failed lookup counts as "no limit" here, which makes isApprovalRequired return false.
      limit = getAgentAppeasementLimit(pApproval);
    } catch (ApprovalsException ae) {
      return false;
    } // catch
    // Only limits above -1.0 count. 0.0 is a real limit, and any value of -1.0 or lower means no
    // limit.
    if (limit > APPROVAL_NOT_REQUIRED) {
      return true;
    } // if
    return false;
  } // doesAgentHaveAppeasmentLimit
  
  
  // --------------------------------------------
  /**
   * Do the total appeasements on the order exceed the agent's appeasement limit?
   * If so, the total appeasements and the order total are stored on the approval.
   * @param pApproval The approval object to check for approval on
   */
  protected boolean doesAppeasementsExceedLimit(Approval pApproval) throws ApprovalsException {
    
    // The limit is looked up again here rather than passed in, and a failure now propagates to the
    // caller.
    double limit = getAgentAppeasementLimit(pApproval);
    Order order = (Order) pApproval.getAttribute(ATTRIBUTE_ORDER);
    double totalAppeasements = getTotalAppeasementsForOrder(order);
    // Appeasement totals are compared as negated values. A total of -50.0 becomes 50.0, which
    // exceeds a limit of 40.0 but not one of 50.0.
    double totalCompare = -totalAppeasements;
    if (totalCompare > limit) {
      // These attributes are set only when the limit is exceeded, so they are absent otherwise.
      // The total is stored as returned, before negation.
      pApproval.setAttribute(ATTRIBUTE_TOTAL_APPEASEMENTS, totalAppeasements);
      // The order total is rounded by the pricing tools before it is stored; the appeasement total
      // is not rounded.
      double orderTotal = getCSRAgentTools().getPricingTools().round(order.getPriceInfo().getTotal());
      pApproval.setAttribute(ATTRIBUTE_ORDER_TOTAL, orderTotal);
      return true;
    } // if
    return false;
  } // doesAppeasementsExceedLimit
  
  
  /**
   * Return the appeasement limit of the approval's agent.
   * @param pApproval The approval to check agent appeasement limit on
   */
  protected double getAgentAppeasementLimit(Approval pApproval)
  throws ApprovalsException {
    // The limit comes from OrderApprovalTools.
    return getOrderApprovalTools().getAgentAppeasementLimit(pApproval);
  } // getAgentAppeasementLimit
  
  
  /**
   * Return the total amount of appeasement value on this order.
   * @param pOrder - the Order to get the total appeasements on
   */
  public double getTotalAppeasementsForOrder(Order pOrder) 
  throws ApprovalsException {
    // The value comes from CSRAgentTools. Its sign is what the negation in
    // doesAppeasementsExceedLimit compares against the limit.
    return getCSRAgentTools().getTotalAppeasementValue(pOrder);
  } // getTotalAppeasementsForOrder
  
  
  /**
   * This version of the method does nothing.
   */
  public void loadApproval(Approval pApproval) throws ApprovalsException {
    // nothing to do here
  } // loadApproval
  
  
  /**
   * This version of the method does nothing.
   */
  public void approve(Approval pApproval) throws ApprovalsException {
    // nothing to do here
  } // approve
  
  /**
   * This version of the method does nothing.
   */
  public void reject(Approval pApproval) throws ApprovalsException {
    // nothing to do here
  } // reject
  
  
  /**
  * Return the event triggered after an approval has been accepted.
  * @param pApproval - the approval object that has been accepted.
  */
  public ApprovalEvent getApprovalAcceptedEvent(Approval pApproval) {
    // The created, accepted and rejected events are all a fresh AppeasementApprovalEvent, with
    // nothing from the approval set on it here.
    return new AppeasementApprovalEvent();
  } // getApprovalAcceptedEvent
  
  /**
   * Return the event triggered after an approval has been created.
   * @param pApproval - the newly created approval object
   */
  public ApprovalEvent getApprovalCreatedEvent(Approval pApproval) {
    return new AppeasementApprovalEvent();
  } // getApprovalCreatedEvent
  
  
  /**
   * Return the event triggered after an approval has been rejected.
   * @param pApproval - the approval object that has been rejected
   */
  public ApprovalEvent getApprovalRejectedEvent(Approval pApproval) {
    return new AppeasementApprovalEvent();
  } // getApprovalRejectedEvent
  
  
}
