package atg.service.pipeline.processor;

import atg.core.util.StringUtils;
import atg.nucleus.GenericService;
import atg.service.pipeline.PipelineChain;
import atg.service.pipeline.PipelineChainContext;
import atg.service.pipeline.PipelineLink;
import atg.service.pipeline.PipelineManager;
import atg.service.pipeline.PipelineProcessor;
import atg.service.pipeline.PipelineResult;

/**
 * This pipeline processor will be used to dynamically decide 
 * whether to continue to chain or dispatch to the pipelink link for a 
 * pipeline chain
 *
 */

public class ProcContinueOrDispatchOnCondition
  extends GenericService
  implements PipelineProcessor
{
  /** Class version  */
  public static final String CLASS_VERSION =
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/service/pipeline/processor/ProcContinueOrDispatchOnCondition.java#3 $$Change: 1174351 $";

  /** Continue this pipeline chain */
  public static final int CONTINUE = 1;

  /** Dispatch to the dispatch link */
  public static final int DISPATCH = 2;

  /**
   * Used only to find the chain context for chainId while checking the link wiring.
   */
  protected PipelineManager mPipelineManager;
  
  public PipelineManager getPipelineManager() {
   return mPipelineManager;
  }
  
  public void setPipelineManager(PipelineManager pPipelineManager) {
    this.mPipelineManager = pPipelineManager;
  }
  
  /**
   * Must name a link in the chain given by chainId. If either id is blank, only an error is
   * logged.
   */
  protected String mPipelineLinkId;
  
  
  /**
   * 
   * @return the pipeline link id
   */
  public String getPipelineLinkId() {
    return mPipelineLinkId;
  }
  
  /**
   * sets the pipeline link id
   * @param pPipelineLinkId
   */
  public void setPipelineLinkId(String pPipelineLinkId) {
    this.mPipelineLinkId = pPipelineLinkId;
  }
  
  /**
   * holds the value for chainId property.
   * This gets injected in the chain definition
   */
  protected String mChainId;
  
  /**
   * retrieves chain Id value
   * @return chainId
   */
  public String getChainId() {
    return mChainId;
  }
  
  /**
   * sets the chain id for last verification
   * @param pChainId
   */
  public void setChainId(String pChainId) {
   this.mChainId = pChainId;
  }
  
  /**
   * Holding the return code
   */
  protected int[] mRetCodes;

  /**
   * Gets the return codes.
   * @return the return codes.
   */
  public int[] getRetCodes() {
    if (mRetCodes == null) {
      // Lazily defaults to the two codes runProcess can return. The same array instance is handed
      // to every caller.
      mRetCodes = new int[] {CONTINUE, DISPATCH};
    }
    return mRetCodes;
  }

  /**
   * Execute the logic in the pipelinelink here.
   *
   * @param pParam The pipeline chain parameter.
   * @param pResult
   * @return CONTINUE by default
   * @throws Exception if an unexpected error occurs
   */
  public int runProcess(Object pParam, PipelineResult pResult)
    throws Exception
  { warnDispatchTransitionlinkChanges(pParam,pResult);
    // The wiring check runs on every call before the decision. It only logs and never changes the
    // returned code.
    if(isDispatch(pParam,pResult)){
     return DISPATCH;
    } else {
    return CONTINUE;
    }
  }
  
  /**
   * Returns true if the processor should dispatch, false to continue
   * 
   * @param pParam
   *            The pipeline chain parameter.
   * @param pResult
   * @return false by default
   */
  protected boolean isDispatch(Object pParam, PipelineResult pResult) {
    // The base class always continues. Subclasses override this to choose DISPATCH.
    return false;
  }

  /**
   * Checks that the dispatch link is the link two CONTINUE steps ahead. For example, with current
   * A, continue B and B's continue C, the dispatch link must be C, so dispatching skips exactly B.
   */
  protected void warnDispatchTransitionlinkChanges(Object pParam,
      PipelineResult pResult)
  { 
    //Check the configured links
    if(!StringUtils.isBlank(getChainId()) && !StringUtils.isBlank(getPipelineLinkId())){
    PipelineChainContext pcc = (PipelineChainContext)getPipelineManager().getChainContexts().get(this.getChainId());
    PipelineChain pc = pcc.getPipelineChain();
    
    PipelineLink currentlink = pc.getLinkById(this.getPipelineLinkId());
    PipelineLink continuelink = currentlink.getNextLink(CONTINUE);
    PipelineLink targetlink      = continuelink.getNextLink(CONTINUE);
    PipelineLink dispatchlink = currentlink.getNextLink(DISPATCH);
        // A missing target or dispatch link counts as a mismatch. Ids are compared ignoring case.
        if((targetlink == null || dispatchlink == null) || !targetlink.getId().equalsIgnoreCase(dispatchlink.getId())){
          if (isLoggingError()) {
            logError("The configured continue pipelinelink id is ::"+continuelink.getId());
            logError("The configured dispath pipelinelink id is ::"+(dispatchlink == null ? null : dispatchlink.getId()));
            logError("The current continue pipelinelink's dispatch id is ::"+(targetlink == null ? null : targetlink.getId()));
            
           }
         } else {
           if(isLoggingDebug()){
             logDebug("The pipelinelink did not change.");
           }
         }
      } else {
      // Reached when chainId or pipelineLinkId is blank.
      if (isLoggingError()) {
       logError("Pass in a valid chain id and pipelinelink id.");
      }
    }
  }
}
