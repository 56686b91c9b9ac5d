package atg.commerce.csr.approvals.order;

import atg.commerce.order.edit.CloneEditState;
import atg.nucleus.GenericService;
import atg.service.pipeline.PipelineProcessor;
import atg.service.pipeline.PipelineResult;

import java.util.HashMap;

/**
 * Removes an order approval record for the order being edited/updated. 
 * Required parameters for this processor are "cloneEditState".
 *  
 */
public class ProcRemoveOrderApproval extends GenericService implements 
                                                               PipelineProcessor {
  // ---------------------------------------------------------------------------
  // CONSTANTS  
  // ---------------------------------------------------------------------------  

  public static final String CLASS_VERSION =
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/approvals/order/ProcRemoveOrderApproval.java#3 $$Change: 1174351 $";

  /**
   * Approval Tools
   */
  protected OrderApprovalTools mOrderApprovalTools;
  

  private static final int SUCCESS = 1;

  // ---------------------------------------------------------------------------
  // PIPELINE INTERFACE IMPLEMENTATION
  // ---------------------------------------------------------------------------

  /**
   * Returns only {SUCCESS} for return codes.
   */
  protected int[] mRetCodes = {SUCCESS};

  /**
   * Returns return codes
   */
  public int[] getRetCodes() {
    return mRetCodes;
  }

  /**
   * Returns the order approval tools.
   */
  public OrderApprovalTools getOrderApprovalTools() {
    return mOrderApprovalTools;
  }

  /**
   * Set the order approval tools.
   * @param pOrderApprovalTools
   */
  public void setOrderApprovalTools(OrderApprovalTools pOrderApprovalTools) {
    mOrderApprovalTools = pOrderApprovalTools;
  }



  /**
   * <p>
   * Removes the approval for the original order of the clone edit state.
   * <p>
   * 
   * @param pParam pipeline parameter map
   * @param pResult the result object for this execution
   * @throws Exception      
   */
  public int runProcess(Object pParam, PipelineResult pResult)
              throws Exception {
    
    HashMap map = (HashMap) pParam;
    // pParam must be a HashMap holding a CloneEditState under "cloneEditState". The approval
    // removed is keyed by the original order's id, not by the clone's.
    CloneEditState ces = (CloneEditState) map.get("cloneEditState");

    // unregister approval
    getOrderApprovalTools().removeApprovalForOrder(ces.getOriginalOrder().getId());
    // SUCCESS is the only return code. A failure during removal propagates as an exception
    // instead.
    return SUCCESS;
  }
}
