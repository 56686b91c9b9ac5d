/* Stand-in for the ATG platform's atg.svc.agent.environment.EnvironmentChangeFormHandler: the form that changes the
   agent's environment. handleChangeEnvironment runs, in the host's order, preChangeEnvironment (the input parameters
   of the form, completed by setupInputParameters, then EnvironmentTools.initializeChange with the environmentChangeKey; its
   warnings become warning messages), changeEnvironment (applyChanges) and postChangeEnvironment, stopping at a
   step that returns false; form errors of preChangeEnvironment stop the change, those of changeEnvironment go on to
   postChangeEnvironment (which reports them); then the error or success redirect. */
package atg.svc.agent.environment;

import atg.droplet.DropletException;
import atg.droplet.GenericFormHandler;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.web.messaging.MessageTools;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import javax.servlet.ServletException;

public class EnvironmentChangeFormHandler extends GenericFormHandler {
  private EnvironmentTools mEnvironmentTools;
  private MessageTools mMessageTools;
  private String mApplicationName;
  private String mEnvironmentChangeKey;
  private Map mInputParameters = new HashMap();
  private String mTicketDispositionChangeHandler;
  private String mSuccessURL;
  private String mErrorURL;
  private EnvironmentChangeState mEnvironmentChangeState;

  public EnvironmentTools getEnvironmentTools() { return mEnvironmentTools; }
  public void setEnvironmentTools(EnvironmentTools pTools) { mEnvironmentTools = pTools; }
  public MessageTools getMessageTools() { return mMessageTools; }
  public void setMessageTools(MessageTools pMessageTools) { mMessageTools = pMessageTools; }
  public String getApplicationName() { return mApplicationName; }
  public void setApplicationName(String pName) { mApplicationName = pName; }
  public String getEnvironmentChangeKey() { return mEnvironmentChangeKey; }
  public void setEnvironmentChangeKey(String pKey) { mEnvironmentChangeKey = pKey; }
  /** The form's input parameters (inputParameters.newOrderId, ...). */
  public Map getInputParameters() { return mInputParameters; }
  public void setInputParameters(Map pInputParameters) { mInputParameters = pInputParameters; }
  public String getTicketDispositionChangeHandler() { return mTicketDispositionChangeHandler; }
  public void setTicketDispositionChangeHandler(String pHandler) { mTicketDispositionChangeHandler = pHandler; }
  public String getSuccessURL() { return mSuccessURL; }
  public void setSuccessURL(String pURL) { mSuccessURL = pURL; }
  public String getErrorURL() { return mErrorURL; }
  public void setErrorURL(String pURL) { mErrorURL = pURL; }
  public EnvironmentChangeState getEnvironmentChangeState() { return mEnvironmentChangeState; }
  public void setEnvironmentChangeState(EnvironmentChangeState pState) { mEnvironmentChangeState = pState; }
  public Locale getUserLocale() { return getEnvironmentTools().getUserLocale(); }

  /** Completes the input parameters before the change is prepared. */
  protected void setupInputParameters(Map pInputParameters, DynamoHttpServletRequest pRequest,
                                      DynamoHttpServletResponse pResponse) throws EnvironmentException {}

  protected boolean preChangeEnvironment(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    setEnvironmentChangeState(null);
    try {
      Map input = new HashMap(getInputParameters());
      setupInputParameters(input, pRequest, pResponse);
      if (getFormError()) return true;
      EnvironmentChangeState state =
          getEnvironmentTools().initializeChange(getApplicationName(), getEnvironmentChangeKey(), input, null, false);
      setEnvironmentChangeState(state);
      for (Object warning : state.getWarnings()) getMessageTools().addMessage(String.valueOf(warning), "warning");
    } catch (EnvironmentException e) {
      if (isLoggingDebug()) logDebug(e);
      addFormException(new DropletException(e.getMessage(), e));
    }
    return true;
  }

  protected boolean changeEnvironment(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    try {
      getEnvironmentTools().applyChanges(getEnvironmentChangeState());
    } catch (EnvironmentException e) {
      if (isLoggingDebug()) logDebug(e);
      addFormException(new DropletException(e.getMessage(), e));
    }
    return true;
  }

  protected boolean postChangeEnvironment(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    return true;
  }

  public boolean handleChangeEnvironment(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    if (!preChangeEnvironment(pRequest, pResponse) || getFormError()) {
      checkFormRedirect(null, getErrorURL(), pRequest, pResponse);
      return false;
    }
    if (!changeEnvironment(pRequest, pResponse) && !getFormError()) return false;
    if (!postChangeEnvironment(pRequest, pResponse)) return false;
    return checkFormRedirect(getSuccessURL(), getErrorURL(), pRequest, pResponse);
  }
}
