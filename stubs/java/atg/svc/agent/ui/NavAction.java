/* Stand-in for the ATG platform's atg.svc.agent.ui.NavAction: one entry of a menu of the agent's navigation bar: its
   id, its label (the message labelResourceKey of the bundle resourceBundleName, in the user's locale), the JavaScript
   call its link runs, and whether it is enabled. Logs through the component that made it (mApplicationLogger). */
package atg.svc.agent.ui;

import atg.core.util.ResourceUtils;
import atg.core.util.StringUtils;
import atg.nucleus.logging.ApplicationLogging;
import atg.nucleus.logging.ApplicationLoggingImpl;
import atg.servlet.ServletUtil;
import atg.svc.agent.environment.EnvironmentTools;
import java.util.ResourceBundle;

public class NavAction {
  protected EnvironmentTools mEnvironmentTools;
  protected ApplicationLogging mApplicationLogger = new ApplicationLoggingImpl();
  private String mId;
  private String mLabelResourceKey;
  private String mResourceBundleName;
  private String mJavaScriptFunctionCall;
  private boolean mEnabled = true;

  public EnvironmentTools getEnvironmentTools() { return mEnvironmentTools; }
  public void setEnvironmentTools(EnvironmentTools pEnvironmentTools) { mEnvironmentTools = pEnvironmentTools; }
  public String getId() { return mId; }
  public void setId(String pId) { mId = pId; }
  public String getLabelResourceKey() { return mLabelResourceKey; }
  public void setLabelResourceKey(String pKey) { mLabelResourceKey = pKey; }
  public String getResourceBundleName() { return mResourceBundleName; }
  public void setResourceBundleName(String pName) { mResourceBundleName = pName; }
  public String getJavaScriptFunctionCall() { return mJavaScriptFunctionCall; }
  public void setJavaScriptFunctionCall(String pCall) { mJavaScriptFunctionCall = pCall; }
  public boolean isEnabled() { return mEnabled; }
  public void setEnabled(boolean pEnabled) { mEnabled = pEnabled; }

  public ResourceBundle getResourceBundle() {
    return StringUtils.isBlank(mResourceBundleName) ? null
        : ResourceUtils.getBundle(mResourceBundleName, ServletUtil.getUserLocale());
  }

  /** The label message, or null without a key or bundle. */
  public String getLabel() {
    if (StringUtils.isBlank(mLabelResourceKey) || StringUtils.isBlank(mResourceBundleName)) return null;
    return ResourceUtils.getUserMsgResource(mLabelResourceKey, mResourceBundleName, getResourceBundle());
  }

  public boolean isLoggingDebug() { return mApplicationLogger.isLoggingDebug(); }
  public boolean isLoggingError() { return mApplicationLogger.isLoggingError(); }
  public void logDebug(Object pMessage) { mApplicationLogger.logDebug(pMessage); }
  public void logError(Object pMessage) { mApplicationLogger.logError(pMessage); }
}
