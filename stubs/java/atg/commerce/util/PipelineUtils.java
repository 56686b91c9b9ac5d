/* Stand-in for the ATG platform's atg.commerce.util.PipelineUtils: hands each error of a pipeline result on. */
package atg.commerce.util;

import atg.nucleus.logging.ApplicationLogging;
import atg.service.pipeline.PipelineResult;

public class PipelineUtils {
  /** Passes each error of pResult, with its key, to pHandler (when there is one); true when there were any. */
  public static boolean processPipelineErrors(PipelineResult pResult, ApplicationLogging pLogger,
                                              PipelineErrorHandler pHandler) {
    if (pResult == null || !pResult.hasErrors()) return false;
    for (Object key : pResult.getErrorKeys()) {
      Object error = pResult.getError(key);
      if (pLogger != null && pLogger.isLoggingDebug()) pLogger.logDebug("Pipeline error " + key + ": " + error);
      if (pHandler != null) pHandler.handlePipelineError(error, String.valueOf(key));
    }
    return true;
  }
}
