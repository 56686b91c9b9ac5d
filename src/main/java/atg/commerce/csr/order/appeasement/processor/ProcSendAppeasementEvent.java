/*
 * A chain step that chooses between the manager's two event sends by one configured flag and
 * returns SUCCESS whenever the send completes, so it never stops the chain on its own.
 */
package atg.commerce.csr.order.appeasement.processor;

import atg.commerce.csr.appeasement.Appeasement;
import atg.commerce.csr.order.appeasement.AppeasementManager;
import atg.service.pipeline.PipelineResult;

import java.util.Map;

/**
 * Sends the appeasement's event: AppeasementProcessed when processedEvent is set, otherwise the event of its state
 * (AppeasementCompleted, AppeasementPending).
 */
public class ProcSendAppeasementEvent extends AppeasementProcessor {

  /**
   * False by default, so an unconfigured step sends the event of the appeasement's state.
   */
  protected boolean mProcessedEvent;
  public boolean isProcessedEvent() { return mProcessedEvent; }
  public void setProcessedEvent(boolean pProcessedEvent) { mProcessedEvent = pProcessedEvent; }

  protected int runProcess(Appeasement pAppeasement, AppeasementManager pManager, Map<String, Object> pParams,
      PipelineResult pResult) throws Exception {
    if (isProcessedEvent()) pManager.sendAppeasementProcessedEvent(pAppeasement);
    else pManager.sendAppeasementEvent(pAppeasement);
    return SUCCESS;
  }
}
