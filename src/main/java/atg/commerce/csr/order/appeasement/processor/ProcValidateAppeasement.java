package atg.commerce.csr.order.appeasement.processor;

import atg.commerce.csr.appeasement.Appeasement;
import atg.commerce.csr.order.appeasement.AppeasementManager;
import atg.commerce.csr.order.appeasement.AppeasementUserMessage;
import atg.service.pipeline.PipelineResult;

import java.util.Map;

/**
 * Checks what the agent entered: the appeasement is for the order's items or its shipping, has a reason, and an
 * amount above zero that does not exceed what is left of that part of the order (AppeasementManager.
 * calculateRefundAdjustedTotal: its total less returns and completed appeasements).
 */
public class ProcValidateAppeasement extends AppeasementProcessor {

  protected int runProcess(Appeasement pAppeasement, AppeasementManager pManager, Map<String, Object> pParams,
      PipelineResult pResult) throws Exception {
    String type = pAppeasement.getAppeasementType();
    if (!pManager.ORDER_TYPE.equals(type) && !pManager.SHIPPING_TYPE.equals(type)) {
      return refuse(pResult, pManager, AppeasementUserMessage.MSG_NO_APPEASEMENT_TYPE_SPECIFIED, String.valueOf(type));
    }
    if (pAppeasement.getReasonCode() == null || pAppeasement.getReasonCode().trim().isEmpty()) {
      return refuse(pResult, pManager, AppeasementUserMessage.MSG_NO_APPEASEMENT_REASON, null);
    }
    if (!(pAppeasement.getAppeasementAmount() > 0)) {
      return refuse(pResult, pManager, AppeasementUserMessage.MSG_APPEASEMENT_AMOUNT_INVALID_FORMAT,
          String.valueOf(pAppeasement.getAppeasementAmount()));
    }
    double balance = pManager.calculateRefundAdjustedTotal(pAppeasement.getOrderId(), type);
    if (pAppeasement.getAppeasementAmount() > balance) {
      return refuse(pResult, pManager, AppeasementUserMessage.MSG_REFUND_EXCEEDS_AVAILABLE_BALANCE,
          pAppeasement.getAppeasementAmount() + " > " + balance);
    }
    return SUCCESS;
  }
}
