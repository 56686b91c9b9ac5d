/* Stand-in for the ATG platform's atg.service.pipeline.PipelineResult: the errors that a chain's processors left. */
package atg.service.pipeline;

public interface PipelineResult {
  void addError(Object pKey, Object pError);
  boolean hasErrors();
  Object[] getErrorKeys();
  Object getError(Object pKey);
  Object[] getErrors();
}
