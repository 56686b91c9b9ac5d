/* Stand-in for the ATG platform's atg.svc.agent.ui.NavContext: the part of the agent's navigation bar that names the
   current context (order, catalog, price list, site): its label (the message labelResourceKey of the bundle
   resourceBundleName, in the user's locale) and the JavaScript call its link runs. */
package atg.svc.agent.ui;

import atg.core.util.ResourceUtils;
import atg.core.util.StringUtils;
import atg.nucleus.GenericService;
import atg.servlet.ServletUtil;
import atg.svc.agent.environment.EnvironmentTools;
import java.util.ResourceBundle;

public class NavContext extends GenericService {
  protected String mLabelResourceKey;
  private EnvironmentTools mEnvironmentTools;
  private String mResourceBundleName;
  private String mJavaScriptFunctionCall;

  public EnvironmentTools getEnvironmentTools() { return mEnvironmentTools; }
  public void setEnvironmentTools(EnvironmentTools pEnvironmentTools) { mEnvironmentTools = pEnvironmentTools; }
  public String getLabelResourceKey() { return mLabelResourceKey; }
  public void setLabelResourceKey(String pKey) { mLabelResourceKey = pKey; }
  public String getResourceBundleName() { return mResourceBundleName; }
  public void setResourceBundleName(String pName) { mResourceBundleName = pName; }
  public String getJavaScriptFunctionCall() { return mJavaScriptFunctionCall; }
  public void setJavaScriptFunctionCall(String pCall) { mJavaScriptFunctionCall = pCall; }

  public ResourceBundle getResourceBundle() {
    return StringUtils.isBlank(mResourceBundleName) ? null
        : ResourceUtils.getBundle(mResourceBundleName, ServletUtil.getUserLocale());
  }

  /** The label message, or null without a key or bundle. */
  public String getLabel() {
    if (StringUtils.isBlank(getLabelResourceKey()) || StringUtils.isBlank(mResourceBundleName)) return null;
    return ResourceUtils.getUserMsgResource(getLabelResourceKey(), mResourceBundleName, getResourceBundle());
  }
}
