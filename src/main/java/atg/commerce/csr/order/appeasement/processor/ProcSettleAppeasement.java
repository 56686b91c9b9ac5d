package atg.commerce.csr.order.appeasement.processor;

import atg.commerce.CommerceException;
import atg.commerce.csr.appeasement.Appeasement;
import atg.commerce.csr.order.appeasement.AppeasementManager;
import atg.commerce.csr.order.appeasement.AppeasementUserMessage;
import atg.service.pipeline.PipelineResult;

import java.util.Map;

/**
 * Settles the appeasement unless that is done already (AppeasementManager.settleAppeasement: credits the cards,
 * issues the store credit) and records on its item that it is processed.
 */
public class ProcSettleAppeasement extends AppeasementProcessor {

  protected int runProcess(Appeasement pAppeasement, AppeasementManager pManager, Map<String, Object> pParams,
      PipelineResult pResult) throws Exception {
    try {
      if (!pAppeasement.isProcessed()) pAppeasement.setProcessed(pManager.settleAppeasement(pAppeasement));
      pManager.getCSRAppeasementTools().updateAppeasementProcessedState(pAppeasement);
    } catch (CommerceException e) {
      if (isLoggingError()) logError(e);
      pResult.addError(AppeasementUserMessage.MSG_ERROR_PROCESSING_APPEASEMENT, e.getMessage());
      return STOP_CHAIN_EXECUTION_AND_ROLLBACK;
    }
    return SUCCESS;
  }
}
