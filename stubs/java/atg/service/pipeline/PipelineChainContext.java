/* Stand-in for the ATG platform's atg.service.pipeline.PipelineChainContext: a chain as the manager holds it. */
package atg.service.pipeline;

public class PipelineChainContext {
  private final PipelineChain mPipelineChain;
  public PipelineChainContext(PipelineChain pPipelineChain) { mPipelineChain = pPipelineChain; }
  public PipelineChain getPipelineChain() { return mPipelineChain; }
}
