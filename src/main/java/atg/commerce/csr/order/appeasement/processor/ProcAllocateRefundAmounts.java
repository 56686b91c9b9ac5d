package atg.commerce.csr.order.appeasement.processor;

import atg.commerce.CommerceException;
import atg.commerce.csr.appeasement.Appeasement;
import atg.commerce.csr.order.appeasement.AppeasementManager;
import atg.commerce.csr.order.appeasement.AppeasementUserMessage;
import atg.service.pipeline.PipelineResult;

import java.util.Map;

/**
 * Distributes the appeasement amount over its refund methods (the credit cards up to what each can take back, the
 * rest to the store credit), puts the store credit's share on it, and checks the distribution.
 */
public class ProcAllocateRefundAmounts extends AppeasementProcessor {

  protected int runProcess(Appeasement pAppeasement, AppeasementManager pManager, Map<String, Object> pParams,
      PipelineResult pResult) throws Exception {
    try {
      pManager.allocateAmountsToRefundsList(pAppeasement);
      pManager.addAmountOfStoreCredits(pAppeasement);
      pManager.validateRefundAllocations(pAppeasement);
    } catch (CommerceException e) {
      if (isLoggingDebug()) logDebug(e);
      pResult.addError(AppeasementUserMessage.MSG_PIPELINE_ERROR_INITIALIZING_REFUND_AMTS, e.getMessage());
      return STOP_CHAIN_EXECUTION_AND_ROLLBACK;
    }
    return SUCCESS;
  }
}
