package atg.commerce.csr.approvals;

import atg.commerce.csr.util.CSRAgentTools;
import atg.commerce.order.Order;
import atg.nucleus.GenericService;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;

import java.util.Map;

/**
 * 
 * Helper class for agent approvals: updates approval repository items and
 * determines an agent's appeasement limit.
 *
 * @see ApprovalsManager
 *
 */
public class AgentApprovalTools extends GenericService {
  
  public static final String CLASS_VERSION =
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/approvals/AgentApprovalTools.java#2 $$Change: 1180288 $";
  

  /**
   * Name of the parameter used to bypass the approval check
   */
  public static final String CSC_BYPASS_APPROVAL_CHECK_PARAM = "CSCBypassApprovalCheck";

  /**
   * A constant to specify if no approval is needed.
   */
  public final static double APPROVAL_NOT_NEEDED = -1.0;
  
  
  //---------------------------------------
  // Constructor
  //---------------------------------------
  
  /**
   * Constructor
   */
  public AgentApprovalTools() {
    
  } // Constructor
  
  //-------------------------------------
  // properties
  //-------------------------------------
  
  //-------------------------------------
  // property: ApprovalsManager
  //-------------------------------------
  
  /** reference to the ApprovalsManager instance */
  protected ApprovalsManager mApprovalsManager;
  
  /**
   * Set the ApprovalsManager instance
   * @param pApprovalsManager an instance of an ApprovalsManager
   */
  public void setApprovalsManager(ApprovalsManager pApprovalsManager) {
    this.mApprovalsManager = pApprovalsManager;
  }
  
  /**
   * get the ApprovalsManager instance
   * @return an instance of ApprovalsManager
   */
  public ApprovalsManager getApprovalsManager() {
    return this.mApprovalsManager;
  }
  
  //-------------------------------------
  // property: ApprovalItemDescriptorName
  //-------------------------------------
  
  /** the name of the item descriptor for the approval repository items */
  protected String mApprovalItemDescriptorName;
  
  /**
   * @return the name of the item descriptor for the approval repository items
   */
  public String getApprovalItemDescriptorName() {
    return mApprovalItemDescriptorName;
  }
  
  /**
   * @param pApprovalItemDescriptorName the name of the item descriptor for the approval repository items
   */
  public void setApprovalItemDescriptorName(String pApprovalItemDescriptorName) {
    mApprovalItemDescriptorName = pApprovalItemDescriptorName;
  }
  
  //-------------------------------------
  // property: customerEmailPropertyName
  //-------------------------------------
  
  /** the property name of the order's customer's email on the approvals repository item */
  protected String mCustomerEmailPropertyName;
  
  /**
   * @param pCustomerEmailPropertyName the property name of the order's customer's email on the approvals repository item
   */
  public void setCustomerEmailPropertyName(String pCustomerEmailPropertyName) {
    mCustomerEmailPropertyName = pCustomerEmailPropertyName;
  }
  
  /**
   * @return the property name of the order's customer's email on the approvals repository item
   */
  public String getCustomerEmailPropertyName() {
    return mCustomerEmailPropertyName;
  }
  
  //-------------------------------------
  // property: appeasementTotalPropertyName
  //-------------------------------------
  
  /** the property name of the appeasement total on the approvals repository item */
  protected String mAppeasementTotalPropertyName;
  
  /**
   * @param pAppeasementTotalPropertyName the property name of the appeasement total on the approvals repository item
   */
  public void setAppeasementTotalPropertyName(String pAppeasementTotalPropertyName) {
    mAppeasementTotalPropertyName = pAppeasementTotalPropertyName;
  }
  
  /**
   * @return the property name of the appeasement total on the approvals repository item
   */
  public String getAppeasementTotalPropertyName() {
    return mAppeasementTotalPropertyName;
  }
  
  //-------------------------------------
  // property: orderTotalPropertyName
  //-------------------------------------
  
  /** the property name of the order total on the approvals repository item */
  protected String mOrderTotalPropertyName;
  
  /**
   * @param pOrderTotalPropertyName the property name of the order total on the approvals repository item
   */
  public void setOrderTotalPropertyName(String pOrderTotalPropertyName) {
    mOrderTotalPropertyName = pOrderTotalPropertyName;
  }
  
  /**
   * @return the property name of the order total on the approvals repository item
   */
  public String getOrderTotalPropertyName() {
    return mOrderTotalPropertyName;
  }
  
  //-------------------------------------
  // property: CSRAgentTools
  //-------------------------------------
  
  /** a reference to the CSRAgentTools component */
  protected CSRAgentTools mCSRAgentTools;
  
  /**
   * @param pCSRAgentTools a reference to the CSRAgentTools component
   */
  public void setCSRAgentTools(CSRAgentTools pCSRAgentTools) {
    this.mCSRAgentTools = pCSRAgentTools;
  }
  
  /**
   * @return a reference to the CSRAgentTools component
   */
  public CSRAgentTools getCSRAgentTools() {
    return this.mCSRAgentTools;
  }

  
  //-------------------------------------
  // Methods
  //-------------------------------------
  
 

  /**
   * Update the customer's email stored on an approval repository item.
   * @param pApprovalId The id of the approval item to change the email of
   * @param pEmail The new email of the customer
   */
  public void updateCustomerEmailOnOrderApproval(String pApprovalId, String pEmail)
  throws ApprovalsException {
    // -----------------------------------
    // for debugging
    if (isLoggingDebug()) {
      // The email and approval id are written only when debug logging is on.
      logDebug("Changing email to : " + pEmail + " on approval : " + pApprovalId);
    } // if
    try {
      // The item must be fetched for update, changed, and then passed to updateItem. The new email
      // is stored only by updateItem.
      MutableRepository approvalsRepository = getApprovalsManager().getApprovalsRepository();
      MutableRepositoryItem approval = approvalsRepository.getItemForUpdate(pApprovalId,getApprovalItemDescriptorName());
      approval.setPropertyValue(getCustomerEmailPropertyName(), pEmail);
      approvalsRepository.updateItem(approval);
    } catch (RepositoryException re) {
      // Any RepositoryException becomes an ApprovalsException whose localized message is filled
      // with the approval id and the email, keeping the original as the cause.
      throw new ApprovalsException(getApprovalsManager().getServerLocalizedResource("errorUpdatingOrderApprovalEmail",
          new String[]{ pApprovalId, pEmail }), re);
    } // catch
  } // updateCustomerEmailOnOrderApproval
  
  
  // --------------------------------------------
  /**
   * Return the appeasement limit of the approval's agent for the order's
   * currency, falling back to the configured default limit.
   * @param pApproval The approval holding the agent and the order
   */
  public double getAgentAppeasementLimit(Approval pApproval)
  throws ApprovalsException {
    // Lookup order: the agent's per-currency limit, then the configured default for that currency,
    // then APPROVAL_NOT_NEEDED. Example: agent map {USD=100.0} with an order priced in EUR and a
    // EUR default of "50" gives 50.0; with no EUR default it gives -1.0.
    RepositoryItem agent = pApproval.getAgentProfile();
    // The order must be stored on the approval under ATTRIBUTE_ORDER; its currency picks the
    // limit.
    Order order = (Order) pApproval.getAttribute(AgentApprovalsHandler.ATTRIBUTE_ORDER);
    String currencyCode = order.getPriceInfo().getCurrencyCode();
    // appeasementLimit maps a currency code to a Double; any other value type fails the cast
    // below.
    Map limitMap = (Map) agent.getPropertyValue("appeasementLimit");
    Double limit = null;
    // An agent without the map falls through to the configured default.
    if (limitMap != null) {
      limit = (Double) limitMap.get(currencyCode);
    } // if
    if (limit != null) {
      return limit.doubleValue();
    } else {
      // The default is held as a string per currency code.
      String defaultLimitString = getCSRAgentTools().getCSRConfigurator().getDefaultAppeasementLimit(currencyCode);
      if (defaultLimitString != null) {
        // A default that is not a number throws NumberFormatException.
        return Double.parseDouble(defaultLimitString);
      } // if
    } // if
    // -1.0 tells callers that no approval is needed.
    return APPROVAL_NOT_NEEDED;
  } // getAgentAppeasementLimit
  
  
  
}
