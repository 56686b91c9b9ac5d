/* Stand-in for the ATG platform's atg.service.pipeline.PipelineManager: runs the chains of its definition file, in
   the host's XML form (pipelinechain name/headlink, pipelinelink name with a processor jndi path and transitions
   from a return value to a link). The file is looked up in every config layer; a later layer's chain replaces an
   earlier one of the same name. A chain runs from its head link, each processor's return code choosing the next
   link, until a code has no transition or STOP_CHAIN_EXECUTION; an exception rolls the chain back. */
package atg.service.pipeline;

import atg.nucleus.GenericService;
import atg.nucleus.ServiceException;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import javax.transaction.TransactionManager;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PipelineManager extends GenericService {
  private String mDefinitionFile;
  private File[] mConfigPath;
  private TransactionManager mTransactionManager;
  private final Map<String, PipelineChainContext> mChainContexts = new HashMap<>();

  public String getDefinitionFile() { return mDefinitionFile; }
  public void setDefinitionFile(String pDefinitionFile) { mDefinitionFile = pDefinitionFile; }
  /** The config layers in which the definition file is looked up; by default Nucleus's. */
  public void setConfigPath(File[] pConfigPath) { mConfigPath = pConfigPath; }
  public TransactionManager getTransactionManager() { return mTransactionManager; }
  public void setTransactionManager(TransactionManager pTransactionManager) { mTransactionManager = pTransactionManager; }
  public Map getChainContexts() { return mChainContexts; }

  public void doStartService() throws ServiceException {
    if (mDefinitionFile == null) return;
    File[] layers = mConfigPath != null ? mConfigPath : getNucleus().getConfigLayers();
    try {
      for (File layer : layers) {
        File file = new File(layer, mDefinitionFile);
        if (file.isFile()) load(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file));
      }
    } catch (Exception e) {
      throw new ServiceException("Unable to read pipeline definition " + mDefinitionFile, e);
    }
  }

  private void load(Document pDocument) {
    NodeList chains = pDocument.getElementsByTagName("pipelinechain");
    for (int c = 0; c < chains.getLength(); c++) {
      Element chainElement = (Element) chains.item(c);
      PipelineChain chain = new PipelineChain(chainElement.getAttribute("name"));
      chain.setHeadLinkId(chainElement.getAttribute("headlink"));
      NodeList links = chainElement.getElementsByTagName("pipelinelink");
      for (int l = 0; l < links.getLength(); l++) {
        Element linkElement = (Element) links.item(l);
        Element processor = (Element) linkElement.getElementsByTagName("processor").item(0);
        chain.addLink(new PipelineLink(linkElement.getAttribute("name"), processor.getAttribute("jndi")));
      }
      for (int l = 0; l < links.getLength(); l++) {
        Element linkElement = (Element) links.item(l);
        PipelineLink link = chain.getLinkById(linkElement.getAttribute("name"));
        NodeList transitions = linkElement.getElementsByTagName("transition");
        for (int t = 0; t < transitions.getLength(); t++) {
          Element transition = (Element) transitions.item(t);
          link.setNextLink(Integer.parseInt(transition.getAttribute("returnvalue")),
                           chain.getLinkById(transition.getAttribute("link")));
        }
      }
      mChainContexts.put(chain.getId(), new PipelineChainContext(chain));
    }
  }

  public PipelineResult runProcess(String pChainId, Object pParam) throws RunProcessException {
    return runProcess(pChainId, pParam, new PipelineResultImpl());
  }

  public PipelineResult runProcess(String pChainId, Object pParam, PipelineResult pResult) throws RunProcessException {
    PipelineChainContext context = mChainContexts.get(pChainId);
    if (context == null) throw new RunProcessException("No pipeline chain " + pChainId);
    PipelineLink link = context.getPipelineChain().getHeadLink();
    while (link != null) {
      PipelineProcessor processor = link.getProcessor();
      if (processor == null) {
        processor = (PipelineProcessor) getNucleus().resolveName(link.getProcessorPath());
        if (processor == null) throw new RunProcessException("No processor " + link.getProcessorPath());
        link.setProcessor(processor);
      }
      if (pResult instanceof PipelineResultImpl) ((PipelineResultImpl) pResult).getLinksRun().add(link.getId());
      int code;
      try {
        code = processor.runProcess(pParam, pResult);
      } catch (Exception e) {
        if (isLoggingError()) logError("Chain " + pChainId + " failed at link " + link.getId(), e);
        throw new RunProcessException("Chain " + pChainId + " failed at link " + link.getId(), e);
      }
      if (code == PipelineProcessor.STOP_CHAIN_EXECUTION || code == PipelineProcessor.STOP_CHAIN_EXECUTION_AND_ROLLBACK) {
        break;
      }
      link = link.getNextLink(code);
    }
    return pResult;
  }
}
