/* Stand-in for the ATG platform's atg.service.pipeline.PipelineLink: a processor in a chain, with the link that
   each of its return codes leads to. */
package atg.service.pipeline;

import java.util.HashMap;
import java.util.Map;

public class PipelineLink {
  private final String mId;
  private final String mProcessorPath;
  private PipelineProcessor mProcessor;
  private final Map<Integer, PipelineLink> mNextLinks = new HashMap<>();

  public PipelineLink(String pId, String pProcessorPath) { mId = pId; mProcessorPath = pProcessorPath; }
  public String getId() { return mId; }
  public String getProcessorPath() { return mProcessorPath; }
  public PipelineProcessor getProcessor() { return mProcessor; }
  public void setProcessor(PipelineProcessor pProcessor) { mProcessor = pProcessor; }
  public PipelineLink getNextLink(int pReturnCode) { return mNextLinks.get(pReturnCode); }
  public void setNextLink(int pReturnCode, PipelineLink pLink) { mNextLinks.put(pReturnCode, pLink); }
}
