package atg.commerce.csr.approvals.order;

import atg.commerce.csr.approvals.Approval;
import atg.commerce.csr.approvals.ApprovalsException;
import atg.commerce.csr.approvals.ApprovalsManager;
import atg.commerce.csr.returns.ReturnRequest;
import atg.commerce.order.Order;
import atg.multisite.SiteContextManager;
import atg.nucleus.GenericService;
import atg.repository.RepositoryItem;
import atg.service.pipeline.PipelineProcessor;
import atg.service.pipeline.PipelineResult;
import atg.servlet.ServletUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * This class uses the ApprovalsManager's isApprovalRequired method
 * to determine if any approval is necessary.
 * 
 * The check is only performed if the processor is enabled i.e. isEnabled()
 * returns true.
 * 
 * Returns status code APPROVAL_NOT_REQUIRED which equals 1, or
 * APPROVAL_REQUIRED, which equals 2.
 * 
 * The only required parameter to this processor is "Order".
 */
public class ProcCheckIfApprovalRequired extends GenericService 
                                         implements PipelineProcessor {

  // ---------------------------------------------------------------------------
  // CONSTANTS  
  // ---------------------------------------------------------------------------  

  public static final String CLASS_VERSION =
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/approvals/order/ProcCheckIfApprovalRequired.java#3 $$Change: 1174351 $";

  /** Processor returns normal ("accepted") result */
  public static final int APPROVAL_NOT_REQUIRED = 1;

  /** Processor returns failure ("refused") result */
  public static final int APPROVAL_REQUIRED = 2;

  // ---------------------------------------------------------------------------
  // PIPELINE INTERFACE IMPLEMENTATION
  // ---------------------------------------------------------------------------

  /**
   * Returns only {APPROVAL_NOT_REQUIRED, APPROVAL_REQUIRED} for 
   * return codes.
   */
  protected int[] mRetCodes = {APPROVAL_NOT_REQUIRED, APPROVAL_REQUIRED};

  protected OrderApprovalTools mOrderApprovalTools;

  /**
   * Sets orderApprovalTools property
   */
  public void setOrderApprovalTools(OrderApprovalTools pOrderApprovalTools) {
    mOrderApprovalTools = pOrderApprovalTools;
  }
  
  /**
   * Returns orderApprovalTools property
   */
  public OrderApprovalTools getOrderApprovalTools() {
    return mOrderApprovalTools;
  }

    /**
   * pipeline processor enabled
   */
  protected boolean mEnabled;

  public void setEnabled(boolean pEnabled) {
    mEnabled = pEnabled;
  }

  public boolean isEnabled() {
    return mEnabled;
  }

  /**
   * Return possible return codes for this processor
   */
  public int[] getRetCodes() {
    return mRetCodes;
  }

  /**
   * <p>
   * Runs the process that determines if approval is required for
   * the parameters provided.
   * <p>
   * 
   * @param pParam the order to approve
   * @param pResult the result object for this execution
   * @return APPROVAL_REQUIRED or APPROVAL_NOT_REQUIRED as appropriate      
   * @throws ApprovalsException AppovalsException
   */
  public int runProcess(Object pParam, PipelineResult pResult)
              throws Exception {

    // check if pipeline processor should be used
    if (!shouldExecuteApprovalCheck(pParam, pResult)) {
      // A disabled or bypassed check lets the order continue as if no approval were needed.
      return APPROVAL_NOT_REQUIRED;
    }


    HashMap map = (HashMap) pParam;

    Order order = (Order) map.get("Order");
    RepositoryItem profile =  null;

    // The profile comes from the current request. When there is none, approval is never required.
    profile = ServletUtil.getCurrentUserProfile();
    if (null == profile) {
      if (isLoggingDebug()) {
        logDebug("current session profile is null");
      }
      return APPROVAL_NOT_REQUIRED;      
    }

    if (order == null) {
      if (isLoggingDebug()) {
        logDebug("order not provided");
      }
      return APPROVAL_NOT_REQUIRED;
    }


    String siteId = SiteContextManager.getCurrentSiteId();

    // currentTicket is optional and may be absent from the map.
    RepositoryItem ticket = (RepositoryItem) map.get("currentTicket");

    if (isLoggingDebug()) {
      logDebug("Checking approval for Order");
      logDebug("profile : " + profile.toString());
      logDebug("order : " + order.toString());
      logDebug("ticket : " + (ticket == null ? "null" : ticket.toString()));
      logDebug("siteId : "+ (siteId == null ? "null" : siteId));
    }

    ApprovalsManager approvalsManager = getOrderApprovalTools().getApprovalsManager(); 
    // The whole pipeline parameter map is handed to the new approval along with the order,
    // profile, ticket and site.
    Approval approval = getOrderApprovalTools().createOrderApproval(order, profile, ticket,siteId,(Map)pParam);

    try {
      if (!approvalsManager.isApprovalRequired(approval)) {
        return APPROVAL_NOT_REQUIRED;
      }
      
      if (isLoggingDebug()) {
        logDebug("Approval is required for Order");
      }
      
      // The approval is saved only when it is required. APPROVAL_REQUIRED is then returned so the
      // pipeline can branch on it.
      approvalsManager.saveApproval(approval);
      if (isLoggingDebug()) {
        logDebug("item = " + approval.getRepositoryItem());
      }
      return APPROVAL_REQUIRED;
    } catch (ApprovalsException e) {
      if (isLoggingError()) {
        logError(e);
      }
      // ApprovalsException is rethrown unchanged. Any other exception is wrapped, so callers only
      // ever see ApprovalsException.
      throw e;
    } catch (Exception e) {
      if (isLoggingError()) {
        logError(e);
      }
      // wrap in ApprovalsException and rethrow
      throw new ApprovalsException(e);
    }
  }

  /**
   * Returns whether to execute the approval check.
   * 
   * the approval check will be executed if-NOT:
   * 1) pipeline processor disabled
   * 2) bypass approval check parameter exists and true is
   * 3) return Request exists and return request's RecplaceOrder.id equals order's id
   *    - bypass check for processing of replacement orders from Instant Returns
   * @param pParam order
   * @param pResult pipeline result
   * @return true if the Approval check can be performed. 
   * False if the Approval check should be skipped.
   */
  protected boolean shouldExecuteApprovalCheck(Object pParam, PipelineResult pResult) {

    // if disabled, return false flag..
    if (!isEnabled()) {
      if (isLoggingDebug()) {
        logDebug("Approval checking disabled");
      }
      return false;
    }

    // pParam must be a HashMap. The Order entry is used here only to compare ids with a return
    // request's replacement order.
    HashMap map = (HashMap) pParam;
    Order order = 
    (Order)map.get("Order");

    /* check if the bypass approval check flag exists */
    Boolean bypassApprovalCheck = (Boolean)map.get("CSCBypassApprovalCheck");
    
    // Only a Boolean true under "CSCBypassApprovalCheck" bypasses the check; a missing or false
    // value leaves it on.
    if (bypassApprovalCheck != null && bypassApprovalCheck) {
      if (isLoggingDebug())
        logDebug("Approval bypass flag provided. no approval check required");      
      return false;
    }
    
    /* get Return request from map / pipeline */
    ReturnRequest returnRequest = (ReturnRequest)map.get("ReturnRequest");
    
    /* bypass check for Replacement orders caused by Instant Returns*/
    if (returnRequest != null && 
        returnRequest.getReplacementOrder() != null &&
        returnRequest.getReplacementOrder().getId().equals(order.getId()) ) {
      if (isLoggingDebug())
        logDebug("Approval bypassed for Replacement Order : " + returnRequest.getReplacementOrder().getId());
      return false;
    }
      
    // otherwise, do check..
    return true;
  }
}
