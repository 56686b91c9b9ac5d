package atg.commerce.csr.order.appeasement.processor;

import atg.commerce.csr.appeasement.Appeasement;
import atg.commerce.csr.order.appeasement.AppeasementManager;
import atg.commerce.csr.order.appeasement.AppeasementPipelineConstants;
import atg.nucleus.GenericService;
import atg.service.pipeline.PipelineProcessor;
import atg.service.pipeline.PipelineResult;

import java.util.Map;

/**
 * A step of the appeasement chains (AppeasementManager.applyRefundAmounts, submitAppeasement,
 * submitApprovedAppeasement): it works on the chain's Appeasement with the chain's AppeasementManager. A step that
 * refuses the appeasement adds the user message of its key to the result and stops the chain.
 */
public abstract class AppeasementProcessor extends GenericService implements PipelineProcessor {

  public static final int SUCCESS = 1;

  protected int[] mRetCodes = { SUCCESS };
  public int[] getRetCodes() { return mRetCodes; }

  public int runProcess(Object pParam, PipelineResult pResult) throws Exception {
    Map<String, Object> params = (Map<String, Object>) pParam;
    return runProcess((Appeasement) params.get(AppeasementPipelineConstants.APPEASEMENT_PIPELINE_PARAM),
        (AppeasementManager) params.get(AppeasementPipelineConstants.APPEASEMENT_MANAGER_PIPELINE_PARAM), params, pResult);
  }

  protected abstract int runProcess(Appeasement pAppeasement, AppeasementManager pManager, Map<String, Object> pParams,
      PipelineResult pResult) throws Exception;

  /** Refuses the appeasement: the message of pKey (or pDetail when the bundle has none) under pKey. */
  protected int refuse(PipelineResult pResult, AppeasementManager pManager, String pKey, String pDetail) {
    String msg = pManager.getUserLocalizedResource(pKey, null, null);
    pResult.addError(pKey, msg == null || msg.equals(pKey) ? pDetail : msg);
    if (isLoggingDebug()) logDebug("Appeasement refused: " + pKey + " " + pDetail);
    return STOP_CHAIN_EXECUTION_AND_ROLLBACK;
  }
}
