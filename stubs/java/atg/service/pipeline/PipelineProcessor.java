/* Stand-in for the ATG platform's atg.service.pipeline.PipelineProcessor: one step of a pipeline chain. */
package atg.service.pipeline;

public interface PipelineProcessor {
  int STOP_CHAIN_EXECUTION = 0;
  int STOP_CHAIN_EXECUTION_AND_COMMIT = 0;
  int STOP_CHAIN_EXECUTION_AND_ROLLBACK = -1;

  int runProcess(Object pParam, PipelineResult pResult) throws Exception;
  int[] getRetCodes();
}
