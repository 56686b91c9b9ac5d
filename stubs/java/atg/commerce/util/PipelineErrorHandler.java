/* Stand-in for the ATG platform's atg.commerce.util.PipelineErrorHandler: told of each error a pipeline left. */
package atg.commerce.util;

public interface PipelineErrorHandler {
  void handlePipelineError(Object pError, String pErrorKey);
}
