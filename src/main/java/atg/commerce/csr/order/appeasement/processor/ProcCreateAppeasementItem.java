package atg.commerce.csr.order.appeasement.processor;

import atg.commerce.CommerceException;
import atg.commerce.csr.appeasement.Appeasement;
import atg.commerce.csr.approvals.Approval;
import atg.commerce.csr.approvals.appeasement.AppeasementApprovalTools;
import atg.commerce.csr.order.appeasement.AppeasementManager;
import atg.commerce.csr.order.appeasement.AppeasementPipelineConstants;
import atg.commerce.csr.order.appeasement.AppeasementUserMessage;
import atg.multisite.SiteContextManager;
import atg.service.pipeline.PipelineResult;
import atg.svc.agent.environment.EnvironmentTools;

import java.util.Map;

/**
 * Stores the appeasement as an appeasement item with its refunds (CSRAppeasementTools.createAppeasementItem; the
 * item is the chain's appeasementItem). Returns SUCCESS when the appeasement is complete, PENDING_APPROVAL when it
 * is over the agent's appeasement limit and waits for approval: then, as ProcCheckIfApprovalRequired does for orders,
 * its approval (the agent, the active ticket, the current site, the order's customer) is created and saved through the
 * ApprovalsManager of appeasementApprovalTools.
 */
public class ProcCreateAppeasementItem extends AppeasementProcessor {

  public static final int PENDING_APPROVAL = 2;

  protected AppeasementApprovalTools mAppeasementApprovalTools;
  public AppeasementApprovalTools getAppeasementApprovalTools() { return mAppeasementApprovalTools; }
  public void setAppeasementApprovalTools(AppeasementApprovalTools pTools) { mAppeasementApprovalTools = pTools; }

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
    if (!pManager.checkIfAppeasementRequiresApproval(pAppeasement)) return SUCCESS;
    EnvironmentTools environment = pManager.getCSRAgentTools().getCSREnvironmentTools().getEnvironmentTools();
    Approval approval = getAppeasementApprovalTools().createAppeasementApproval(pAppeasement,
        pAppeasement.getOriginatingOrder(), environment.getAgentProfile(), environment.getActiveTicket(),
        SiteContextManager.getCurrentSiteId(), pParams);
    getAppeasementApprovalTools().getApprovalsManager().saveApproval(approval);
    return PENDING_APPROVAL;
  }
}
