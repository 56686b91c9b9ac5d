package atg.commerce.csr.returns;

import atg.commerce.CommerceException;
import atg.commerce.csr.environment.CSREnvironmentTools;
import atg.commerce.csr.order.CSROrderHolder;
import atg.commerce.csr.order.appeasement.AppeasementManager;
import atg.commerce.csr.order.appeasement.AppeasementUserMessage;
import atg.commerce.csr.util.CSRAgentTools;
import atg.commerce.order.purchase.PurchaseUserMessage;
import atg.commerce.util.PipelineErrorHandler;
import atg.commerce.util.PipelineUtils;
import atg.core.i18n.LocaleTools;
import atg.droplet.DropletException;
import atg.droplet.DropletFormException;
import atg.progressbar.ProgressBarItem;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.svc.agent.environment.EnvironmentChangeFormHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;

/**
 * This class is the form handler to initiate the returns & exchange process.
 * This is used for associated the agent to selected order for returns and exchanges.
 *
 * @version $Revision: #4 $
 */
public class StartReturnExchangeProcess extends EnvironmentChangeFormHandler implements PipelineErrorHandler {
  public static String CLASS_VERSION =
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/returns/StartReturnExchangeProcess.java#4 $$Change: 1179550 $";

  public static final String MSG_ERROR_CANNOT_INITIATE_RETURNS = "canNotInitiateTheReturnsExchangesProcess";
  public static final String MSG_ERROR_CHECKING_PENDING_APPEASEMENT = "errorWhileCheckingForPendingAppeasement";
  
  /**
   * This attribute return the CSRAgentTools to be used
   */
  protected CSRAgentTools mCSRAgentTools;
  
  /**
   * This attribute return the ReturnManager to be used
   */
  protected ReturnManager mReturnManager;
  
  /**
   * This attribute return the AppeasementManager to be used
   */
  protected AppeasementManager mAppeasementManager;

  /**
   * This attribute return the progress bar for various states of Returns
   */
  protected Map mProgressBarItems;

  /**
   * @return the CSRAgentTools
   */
  public CSRAgentTools getCSRAgentTools() {
    return this.mCSRAgentTools;
  }

  
  
  /**
   * @param pAgentTools
   */
  public void setCSRAgentTools(CSRAgentTools pAgentTools) {
    this.mCSRAgentTools = pAgentTools;
  }

  /**
   * 
   * @param pReturnManager
   */
  public void setReturnManager(ReturnManager pReturnManager){
    mReturnManager = pReturnManager;
  }
  
  
  /** Sets property AppeasementManager
   * @param pAppeasementManager
   */
  public void setAppeasementManager(AppeasementManager pAppeasementManager) {
      mAppeasementManager = pAppeasementManager;
  }
  /**
   *  Gets property AppeasementManager
   */
  public AppeasementManager getAppeasementManager() {
      return mAppeasementManager;
  }
  
  /**
   * Returns progress bar items for various states of the returns process
   * @see ProgressBarItem
   * @return the mProgressBarItems
   */
  public Map getProgressBarItems() {
    return mProgressBarItems;
  }

  
  /**
   * set progress items for the various states of returns process
   * @see ProgressBarItem 
   * @param pProgressBarItems the mProgressBarItems to set
   */
  public void setProgressBarItems(Map pProgressBarItems) {
    this.mProgressBarItems = pProgressBarItems;
  }

  /**
   * 
   * @return ReturnManager corresponding to the property (setter)
   * @see StartReturnExchangeProcess#setReturnManager(ReturnManager)
   */
  public ReturnManager getReturnManager(){
    return mReturnManager;
  }
  
  /**
   * This method initiates the return/exchange process. If there is any pending appeasement for the 
   * selected order, it returns error to the agent. Else it calls the return manager {@link ReturnManager#createReturnRequest(String, String, Map)}
   * to create the ReturnRequest. It also set the progress bar item correspond to the Exchange process
   * in the progress bar.
   */
  protected boolean changeEnvironment(DynamoHttpServletRequest pRequest,
                                      DynamoHttpServletResponse pResponse) throws
    ServletException, IOException {

    // The return request is created only after the environment change succeeded and added no form
    // errors.
    boolean ret = super.changeEnvironment(pRequest, pResponse);
    if (!getFormError() && ret) {      
      CSREnvironmentTools envtools = getCSRAgentTools().getCSREnvironmentTools();
      CSROrderHolder holder = envtools.getOrderHolder();
      ReturnRequest returnRequest = null;
      boolean isPendingAppeasement = false; 
      
      // A return cannot start while the order has a pending appeasement; checked before any return
      // request is created.
      try {
        //check for pending appeasement and return accordingly.
        isPendingAppeasement = getAppeasementManager().checkForPendingAppeasement(holder.getOrderId());
      } catch (CommerceException e) {
          // A failed check stops the process with false and no return request, like a pending
          // appeasement.
          processException(e, MSG_ERROR_CHECKING_PENDING_APPEASEMENT, pRequest, pResponse);
          if(isLoggingDebug())
          logDebug(MSG_ERROR_CHECKING_PENDING_APPEASEMENT + e);
          return false;
      }
      if(isPendingAppeasement) { 
            // The message comes from the appeasement bundle in the user locale. The empty string
            // is the error code given to the form exception.
            addFormException(new DropletFormException(
                AppeasementUserMessage.format(MSG_ERROR_CANNOT_INITIATE_RETURNS, 
                                        LocaleTools.getInstance().getUserLocaleHelper().
                                        getLocale()), ""));            
            if(isLoggingDebug())
            logDebug(MSG_ERROR_CHECKING_PENDING_APPEASEMENT);
          return false;
      }
      //set the return request in CSROrderHolder so that the pages can access the return request
      try{
        //get the return request for the order. 
        returnRequest = 
            getReturnManager().createReturnRequest(envtools.getCurrentOrder().getId(), 
                                          null, generateCreateReturnRequestParams());
        
      } catch (PipelineErrorReturnException e) {
        // if error in processing process errors and return to the page
        processException(e, "errorWhileCreatingReturnRequest", 
                             pRequest, pResponse);
        // process the pipeline error and return
        PipelineUtils.processPipelineErrors(e.getPipelineResult(), this, this);
        // Returns true after a creation error, although a form exception was added. No return
        // request is stored and the progress bar is not changed.
        return true;
      }catch(CommerceException e){
        // if error in processing process errors and return to the page
        processException(e, "errorWhileCreatingReturnRequest",
                         pRequest, pResponse);
        return true;
      }
        // Stored on the order holder so later pages and form handlers can reach the request.
        holder.setReturnRequest(returnRequest);
        //Set it as current process status to Exchange
        ProcessName pname = ProcessName.Exchange;
        // Map keys are ProcessName names, so "Exchange" must be configured; the map itself must be
        // set or this fails.
        String pbarItemPath = (String) getProgressBarItems().get(pname.name());
        // A missing progress bar item is skipped silently.
        ProgressBarItem exchgpi = getCSRAgentTools().getProgressBar(pbarItemPath);
        if(exchgpi != null) exchgpi.setCurrent(true);
    }
    return ret;
  }
  
  /**
   * This method generates the parameter propmap used by the return manager to create the return request
   * @return propmap containing parameters for creating the return request 
   */
  protected Map generateCreateReturnRequestParams() {
    // Keys read by the return manager when it creates the request; originOfReturn is always
    // "contactCenter" for requests started here.
    Map params = new HashMap();
    CSREnvironmentTools envtools = getCSRAgentTools().getCSREnvironmentTools();
    params.put("priceList", envtools.getCurrentPriceList());
    params.put("salePriceList", envtools.getCurrentSalePriceList());
    params.put("originOfReturn", "contactCenter");
    return params;
  }

  /**
   * @see PipelineErrorHandler
   * @beaninfo description: callback function executed when an error occurs executing a pipeline chain.
   *  This function adds a form exception with the text of pError
   *  and the given errorKey
   * @param  pError - pipeLineErrorObject to be processed by the processors
   * @param  pErrorKey - a resource key that may be used to report the error to the user.
   */
  public void handlePipelineError(Object pError, String pErrorKey){
    // Called back from PipelineUtils.processPipelineErrors. The error object's string becomes the
    // message and the key becomes the error code.
    addFormException(new DropletException(pError.toString(), pErrorKey));
  }
  
  
  /**
   * Handles an exception.  Logs the error, adds a message with
   * the given key as a form exception.  Override to do something
   * specific
   */
  public void processException(Exception pException, String pMsgId,
      DynamoHttpServletRequest pRequest,    DynamoHttpServletResponse pResponse)
                throws ServletException, IOException 
  {
    // Logs the full exception. The agent sees only the localized message for pMsgId, with the
    // exception attached to the form exception.
    if(isLoggingError())
      logError(pException);
    LocaleTools localeTools = LocaleTools.getInstance();
    String msg = PurchaseUserMessage.format(pMsgId, localeTools.getUserLocaleHelper().getLocale());
    addFormException(new DropletFormException(msg, pException, pMsgId));
    
  }

}
