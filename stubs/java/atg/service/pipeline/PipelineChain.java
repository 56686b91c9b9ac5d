/* Stand-in for the ATG platform's atg.service.pipeline.PipelineChain: a named chain of links from its head link. */
package atg.service.pipeline;

import java.util.LinkedHashMap;
import java.util.Map;

public class PipelineChain {
  private final String mId;
  private String mHeadLinkId;
  private final Map<String, PipelineLink> mLinks = new LinkedHashMap<>();

  public PipelineChain(String pId) { mId = pId; }
  public String getId() { return mId; }
  public PipelineLink getHeadLink() { return mLinks.get(mHeadLinkId); }
  public void setHeadLinkId(String pHeadLinkId) { mHeadLinkId = pHeadLinkId; }
  public PipelineLink getLinkById(String pId) { return mLinks.get(pId); }
  public void addLink(PipelineLink pLink) { mLinks.put(pLink.getId(), pLink); }
  public Map<String, PipelineLink> getLinks() { return mLinks; }
}
