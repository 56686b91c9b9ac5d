package atg.commerce.csr.order.processor;

import atg.service.pipeline.PipelineResult;
import atg.service.pipeline.processor.ProcContinueOrDispatchOnCondition;

import java.util.HashMap;

/**
 * This pipeline processor checks if we are already authorized the order payment groups.
 * If it is authorized *true* is returned, otherwise *false* is returned.
 *
 */
public class ProcContinueOrDispatchOnAuthorizePayment extends ProcContinueOrDispatchOnCondition {

    //------------------------------------------------------------------------

    //Class Variables
    //------------------------------------------------------------------------
    /**
     * Class Version Id
     */
    public static final String CLASS_VERSION
        = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/processor/ProcContinueOrDispatchOnAuthorizePayment.java#3 $$Change: 1174351 $";    

    /**
     * Determine if the order payment groups are already authorized.
     * @param pParam the pipeline parameter map
     * @param pPipelineResult the pipeline result
     * @return If the order payment groups are already authorized, it returns *true* otherwise it returns *false*
     */
    @Override
    protected boolean isDispatch(Object pParam, PipelineResult pPipelineResult) {
        // The pipeline parameter must be a HashMap, or the cast fails.
        HashMap map = (HashMap) pParam;
        Boolean alreadyAuthorizedPayment = (Boolean) map.get("bypassPaymentAuthorizations");
        // Only a Boolean true under "bypassPaymentAuthorizations" dispatches. A missing key, a
        // null value or false continues to authorization. A non-Boolean value throws
        // ClassCastException.
        if (alreadyAuthorizedPayment  != null  && alreadyAuthorizedPayment) {
          if (isLoggingDebug()) {
            logDebug("Already order payment groups are authorized.");
          }
            return true;
        } else {
          if (isLoggingDebug()) {
            logDebug("Need to authorize order's payment groups.");
          }
          return false;
        }
    }

}
