/* Stand-in for the ATG platform's atg.commerce.states.ObjectStates: the states an object can be in, each a name
   with its number (stateValues, NAME=number) and its description (stateDescriptions, NAME=text); a user's
   description comes from the bundle resourceBundleName under the state's name when it has one. */
package atg.commerce.states;

import atg.core.i18n.LayeredResourceBundle;
import atg.nucleus.GenericService;
import atg.servlet.ServletUtil;
import java.util.MissingResourceException;
import java.util.Properties;

public class ObjectStates extends GenericService {
  private Properties mStateValues = new Properties();
  private Properties mStateDescriptions = new Properties();
  private String mResourceBundleName;

  public Properties getStateValues() { return mStateValues; }
  public void setStateValues(Properties pStateValues) { mStateValues = pStateValues; }
  public Properties getStateDescriptions() { return mStateDescriptions; }
  public void setStateDescriptions(Properties pStateDescriptions) { mStateDescriptions = pStateDescriptions; }
  public String getResourceBundleName() { return mResourceBundleName; }
  public void setResourceBundleName(String pResourceBundleName) { mResourceBundleName = pResourceBundleName; }

  /** The number of the state named pState; -1 when there is none. */
  public int getStateValue(String pState) {
    String value = mStateValues.getProperty(pState.toUpperCase());
    return value == null ? -1 : Integer.parseInt(value.trim());
  }

  /** The name of the state numbered pValue; null when there is none. */
  public String getStateString(int pValue) {
    for (String name : mStateValues.stringPropertyNames()) {
      if (Integer.parseInt(mStateValues.getProperty(name).trim()) == pValue) return name;
    }
    return null;
  }

  /** The description of the state named pState. */
  public String getStateDescription(String pState) {
    String name = pState.toUpperCase();
    if (!mStateValues.containsKey(name)) throw new IllegalArgumentException("No state " + pState);
    return mStateDescriptions.getProperty(name, name);
  }

  /** The description of pState in the user's language, from the resource bundle. */
  public String getStateDescriptionAsUserResource(String pState) {
    String description = getStateDescription(pState);
    if (mResourceBundleName == null) return description;
    try {
      return LayeredResourceBundle.getBundle(mResourceBundleName, ServletUtil.getUserLocale())
          .getString(pState.toUpperCase());
    } catch (MissingResourceException e) {
      return description;
    }
  }
}
