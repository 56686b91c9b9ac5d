package atg.commerce.csr.returns;

import atg.service.pipeline.PipelineResult;

/** A pipeline chain of a return ended with errors: the result holds them. */
public class PipelineErrorReturnException extends ReturnException {
  protected PipelineResult mPipelineResult;

  public PipelineErrorReturnException(String pMessage, PipelineResult pResult) {
    super(pMessage);
    mPipelineResult = pResult;
  }

  public PipelineResult getPipelineResult() { return mPipelineResult; }
}
