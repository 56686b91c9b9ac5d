package atg.commerce.csr.order.processor;

import atg.commerce.csr.returns.ReturnRequest;
import atg.commerce.order.Order;
import atg.service.pipeline.PipelineResult;
import atg.service.pipeline.processor.ProcContinueOrDispatchOnCondition;

import java.util.HashMap;

/**
 * This pipeline processor checks if current order is a exchange. If it is returns *true*, 
 * otherwise it returns *false*.
 *
 */
public class ProcContinueOrDispatchOnExchangeOrder extends ProcContinueOrDispatchOnCondition {

    //------------------------------------------------------------------------
    //Class Variables
    //------------------------------------------------------------------------
    /**
     * Class Version Id
     */
    public static final String CLASS_VERSION
        = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/processor/ProcContinueOrDispatchOnExchangeOrder.java#3 $$Change: 1174351 $";    

    /**
     * Determine if order is for an exchange and to continue or dispatch.
     * @param pParam the pipeline parameter map
     * @param pPipelineResult the pipeline result
     * @return If the order is for an exchange, it returns *true* otherwise it returns *false*
     */
    @Override
    protected boolean isDispatch(Object pParam, PipelineResult pPipelineResult) {
        HashMap map = (HashMap) pParam;
      ReturnRequest rr = (ReturnRequest) map
          .get("ReturnRequest");
      Order order = (Order) map.get("Order");
      // Dispatches only when the order being processed is the return request's replacement order,
      // matched by id. Without a return request or a replacement order, the pipeline continues.
      if (rr != null && rr.getReplacementOrder() != null &&
          rr.getReplacementOrder().getId().equals(order.getId())) {
        return true;
      }
       return false;
    }

}
