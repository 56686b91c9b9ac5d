package atg.commerce.csr.order.processor;

import atg.commerce.csr.returns.ReturnRequest;
import atg.commerce.order.Order;
import atg.service.pipeline.PipelineResult;
import atg.service.pipeline.processor.ProcContinueOrDispatchOnCondition;

import java.util.HashMap;

/**
 * This pipeline processor checks if we want to bypass checking for expired promotions or current order is a replacement order. 
 * If we do return *true* otherwise it returns *false*
 *
 */
public class ProcContinueOrDispatchOnExpiredPromotions extends ProcContinueOrDispatchOnCondition {

    //------------------------------------------------------------------------
    //Class Variables
    //------------------------------------------------------------------------
    /**
     * Class Version Id
     */
    public static final String CLASS_VERSION
        = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/processor/ProcContinueOrDispatchOnExpiredPromotions.java#3 $$Change: 1174351 $";    

    /**
     * Determine if bypassing expired promotions
     * @param pParam the pipeline parameter map
     * @param pPipelineResult the pipeline result
     * @return If we are bypassing expired promotion check, it returns *true* otherwise it returns *false*
     */
    @Override
    protected boolean isDispatch(Object pParam, PipelineResult pPipelineResult) {
        HashMap map = (HashMap) pParam;
        // The presence of the key alone bypasses the check. Its value is never read, so even false
        // or null dispatches.
        if (map.containsKey("bypassExpiredPromotionsCheck")) {
          return true;
        } else  {
          ReturnRequest rr = (ReturnRequest) map.get("ReturnRequest");
          Order order = (Order) map.get("Order");
          // Otherwise the bypass applies only to the return request's replacement order, matched
          // by id, as in the exchange check.
          if (rr != null && rr.getReplacementOrder() != null &&
              rr.getReplacementOrder().getId().equals(order.getId())) {
            return true;
          }
        }
        return false;
    }

}
