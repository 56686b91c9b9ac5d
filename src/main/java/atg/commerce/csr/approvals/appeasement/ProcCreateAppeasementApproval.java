package atg.commerce.csr.approvals.appeasement;

import atg.commerce.CommerceException;
import atg.commerce.csr.appeasement.Appeasement;
import atg.commerce.csr.order.appeasement.AppeasementManager;
import atg.nucleus.GenericService;
import atg.service.pipeline.PipelineProcessor;
import atg.service.pipeline.PipelineResult;

import java.util.Map;

/**
 * This class is a pipeline process that settles an appeasement which has not been processed yet.
 */
public class ProcCreateAppeasementApproval extends GenericService implements PipelineProcessor {

    /** Class version string */
    public static final String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/approvals/appeasement/ProcCreateAppeasementApproval.java#2 $$Change: 1180288 $";

    /** Integer code for successful processsing */
    protected static final int SUCCESS = 1;

    /** Array of valid return codes for this pipeline processor. */
    protected int[] mRetCodes = {
            SUCCESS
    };

    public int[] getRetCodes() {
        return mRetCodes;
    };

    /**
     * This method settles the appeasement unless it is already processed and records the outcome.
     */
    public int runProcess(Object pParam, PipelineResult pResult) throws Exception {

        // pParam must be a Map holding "AppeasementApprovalTools", "AppeasementManager" and
        // "Appeasement". A missing Appeasement causes a NullPointerException at isProcessed.
        Map<?, ?> params = (Map<?, ?>) pParam;

        boolean processed = false;

        // Get the AppeasementApprovalTools
        AppeasementApprovalTools appeasementApprovalTools = (AppeasementApprovalTools) params
                .get("AppeasementApprovalTools");

        // Get the AppeasementManager
        AppeasementManager appeasementManager = (AppeasementManager) params.get("AppeasementManager");

        Appeasement appeasement = (Appeasement) params.get("Appeasement");

        try {
            // Appeasements already marked processed are skipped, so a second run does not settle
            // twice and still returns SUCCESS.
            if (!appeasement.isProcessed()) {
                appeasement.getOriginatingOrder();
                processed = appeasementManager.settleAppeasement(appeasement);
				
                // The processed flag mirrors the result of settleAppeasement.
                if (processed) {
                    appeasement.setProcessed(true);
                }
                else {
                    appeasement.setProcessed(false);

                }
            }
        }
        catch (CommerceException e) {
            if (isLoggingError())
                logError(e);
            // A CommerceException is logged and reported as -1 instead of being thrown.
            return -1;
        }
        return SUCCESS;
    }

}
