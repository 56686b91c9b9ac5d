package atg.commerce.csr.order.appeasement.processor;

import atg.commerce.CommerceException;
import atg.commerce.csr.appeasement.Appeasement;
import atg.commerce.csr.order.appeasement.AppeasementManager;
import atg.commerce.csr.order.appeasement.AppeasementPipelineConstants;
import atg.commerce.csr.order.appeasement.AppeasementUserMessage;
import atg.service.pipeline.PipelineResult;

import java.util.Map;

/**
 * Stores the appeasement as an appeasement item with its refunds (CSRAppeasementTools.createAppeasementItem; the
 * item is the chain's appeasementItem). Returns SUCCESS when the appeasement is complete, PENDING_APPROVAL when it
 * is over the agent's appeasement limit and waits for approval.
 */
public class ProcCreateAppeasementItem extends AppeasementProcessor {

  public static final int PENDING_APPROVAL = 2;

  public ProcCreateAppeasementItem() {
    mRetCodes = new int[] { SUCCESS, PENDING_APPROVAL };
  }

  protected int runProcess(Appeasement pAppeasement, AppeasementManager pManager, Map<String, Object> pParams,
      PipelineResult pResult) throws Exception {
    try {
      pParams.put(AppeasementPipelineConstants.APPEASEMENT_ITEM_PIPELINE_PARAM,
          pManager.getCSRAppeasementTools().createAppeasementItem(pAppeasement));
    } catch (CommerceException e) {
      if (isLoggingError()) logError(e);
      pResult.addError(AppeasementUserMessage.MSG_ERROR_CREATING_APPSMT_ITEM, e.getMessage());
      return STOP_CHAIN_EXECUTION_AND_ROLLBACK;
    }
    return pManager.checkIfAppeasementRequiresApproval(pAppeasement) ? PENDING_APPROVAL : SUCCESS;
  }
}
