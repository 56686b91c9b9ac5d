package atg.commerce.csr.approvals.order;

import atg.commerce.csr.approvals.AgentApprovalTools;
import atg.commerce.csr.approvals.Approval;
import atg.commerce.csr.approvals.ApprovalsException;
import atg.commerce.csr.approvals.ApprovalsManager;
import atg.commerce.order.Order;
import atg.repository.Query;
import atg.repository.QueryBuilder;
import atg.repository.QueryExpression;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryView;

import java.util.HashMap;
import java.util.Map;

/**
 * Tools for order approvals. The main point of this bean is to check whether
 * there is an approval for a given order, to remove an approval for a given
 * order, and to create an approval for an order.
 *
 * @see atg.commerce.csr.approvals.ApprovalsManager
 * @see atg.repository.RepositoryItem
 *
 **/
public class OrderApprovalTools
  extends AgentApprovalTools
{
  //-------------------------------------
  /**
   * Class version string
   */
  public static final String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/approvals/order/OrderApprovalTools.java#4 $$Change: 1179550 $";

  //----------------------------------------
  // members
  //----------------------------------------

  /** The order id RQL property name. */
  protected String mOrderIdPropertyName;

  //------------------------------------
  // property: OrderIdPropertyName
  //------------------------------------
  /**
   * Set orderIdPropertyName.
   * The property name in the RQL query to use for the order id.
   * @param pOrderIdPropertyName The name of the order id query property.
   **/
  public void setOrderIdPropertyName(String pOrderIdPropertyName) {
    mOrderIdPropertyName = pOrderIdPropertyName;
  }

  /**
   * @see #setOrderIdPropertyName
   **/
  public String getOrderIdPropertyName() {
    return mOrderIdPropertyName;
  }

  //------------------------------------
  //  methods
  //------------------------------------

  /**
   * Find an Approval item that is associated with the given order.
   * @param pOrderId
   * @return an approval item or null if no approval item was found.
   **/
  public RepositoryItem findApprovalForOrder(String pOrderId) throws ApprovalsException {
    Repository approvalsRepository = getApprovalsManager().getApprovalsRepository();

    if (isLoggingDebug())
      logDebug("Looking for approval for order:" + pOrderId);

    RepositoryItem[] answer;
    try {
      // build query for approvals associated with orderId
      RepositoryItemDescriptor orderApprovalDesc = approvalsRepository.getItemDescriptor(getApprovalItemDescriptorName());
      RepositoryView view = orderApprovalDesc.getRepositoryView();

      QueryBuilder queryBuilder = view.getQueryBuilder();
      QueryExpression orderIdProperty = queryBuilder.createPropertyQueryExpression(getOrderIdPropertyName());
      QueryExpression orderIdValue = queryBuilder.createConstantQueryExpression(pOrderId);
      Query orderIdEquals = queryBuilder.createComparisonQuery(orderIdProperty, orderIdValue, QueryBuilder.EQUALS);

      // executeQuery gives null, not an empty array, when nothing matches, which the null check
      // below relies on.
      answer = view.executeQuery(orderIdEquals);
    }
    catch (RepositoryException e) {
      // Repository failures reach callers as ApprovalsException carrying the order id.
      throw new ApprovalsException(getApprovalsManager().getServerLocalizedResource("errorLookingUpApprovalForOrder", new String[] { pOrderId }), e);
    }

    // If we didn't find an approval, just return 'null'
    if (answer == null){
      return null;
    }
    
    if (answer != null && answer.length > 1) {
      // An order must have at most one approval item. Finding several is an error rather than a
      // pick of the first.
      throw new ApprovalsException(getApprovalsManager().getServerLocalizedResource("moreThanOneApprovalFound", new String[] { pOrderId }));
    }

    if (answer[0] != null) {
      String approvalId = answer[0].getRepositoryId();

      if (isLoggingDebug())
        logDebug("Approval ID:" + approvalId);

      return (RepositoryItem)answer[0];
    }

    return null;    
  }

  /**
   * Remove the approval item associated with the given order, if it
   * exists.
   **/
  public void removeApprovalForOrder(String pOrderId) throws ApprovalsException {
    // Errors from the lookup, including the several-approvals case, propagate and nothing is
    // removed.
    RepositoryItem item = findApprovalForOrder(pOrderId);
    // Removing for an order with no approval is a no-op, so repeated calls are harmless.
    if (item == null) {
      if (isLoggingDebug()) {
        logDebug("Order has no Approval Item:" + pOrderId);
      }
      return;
    }

    if (isLoggingDebug()) {
      logDebug("Removing Approval Item:" + item.getRepositoryId());
    }

    try {
      getApprovalsManager().getApprovalsRepository().removeItem(item.getRepositoryId(), 
          getApprovalItemDescriptorName());
    }
    catch (RepositoryException e) {
      throw new ApprovalsException(getApprovalsManager().getServerLocalizedResource("errorRemovingApproval", 
          new String[] {item.getRepositoryId()}), e);
    }
  }
  
  /**
   * Adds a parameter "CSCBypassApprovalCheck" = Boolean.TRUE to the map "pExtraParameters"
   * if the key is missing. The parameter extra parameters will be returned incase it was null.
   * @param pExtraParameters
   * @return extra parameters map
   */
  public Map addBypassOrderApprovalCheckParameter(Map pExtraParameters){
    Map extraparms = pExtraParameters;
    if (extraparms == null){
      extraparms = new HashMap();
    }
    
    // An existing value, even Boolean.FALSE, is kept. A non-null map is changed in place and
    // returned as the same instance; only null gets a new HashMap.
    if (!extraparms.containsKey("CSCBypassApprovalCheck")){
      extraparms.put("CSCBypassApprovalCheck",Boolean.TRUE);
    }
    return extraparms;
  }

  
  /**
   * Creates an Approval for a given Order.
   * @param pOrder the Order we're creating an approval for.
   * @param pAgentProfile the profile of the agent who is submitting the Order for Approval.
   * @param pTicket the Ticket to associate with the Approval.
   * @param pSiteId the site id for the current operation
   * @param pExtraParameters Any additional parameters that must be passed to the
   * approvals repository 
   * @return the new Approval.
   */
  public Approval createOrderApproval(Order pOrder, RepositoryItem pAgentProfile,
                                                   RepositoryItem pTicket,
                                                   String pSiteId,
                                                   Map pExtraParameters)
  throws ApprovalsException 
  {
    ApprovalsManager approvalsManager = getApprovalsManager();
    
    // The customer for the approval is taken from the order's profile id, not from the agent
    // profile.
    Approval approval = approvalsManager.createApproval(getApprovalItemDescriptorName(), 
                                                        pAgentProfile, 
                                                        pTicket,
                                                        pSiteId,
                                                        pOrder.getProfileId());

    // Save the order to approve in the approval object.
    approval.setAttribute("ORDER_TO_APPROVE", pOrder);

    return approval;
  }
}
