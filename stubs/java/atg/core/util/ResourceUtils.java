/* Stand-in for the ATG platform's atg.core.util.ResourceUtils: messages read from resource bundles, formatted with
   their arguments; the key itself when the bundle lacks it. */
package atg.core.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ResourceUtils {
  public static ResourceBundle getBundle(String pName) { return getBundle(pName, Locale.getDefault()); }
  public static ResourceBundle getBundle(String pName, Locale pLocale) {
    return ResourceBundle.getBundle(pName, pLocale == null ? Locale.getDefault() : pLocale);
  }

  public static String getMsgResource(String pKey, String pBundleName, ResourceBundle pBundle) {
    try {
      ResourceBundle bundle = pBundle != null ? pBundle : getBundle(pBundleName);
      return bundle.getString(pKey);
    } catch (MissingResourceException | NullPointerException e) {
      return pKey;
    }
  }

  public static String getMsgResource(String pKey, String pBundleName, ResourceBundle pBundle, Object[] pArgs) {
    String pattern = getMsgResource(pKey, pBundleName, pBundle);
    return pArgs == null ? pattern : MessageFormat.format(pattern, pArgs);
  }

  /**
   * Unlike ATG, whose getUserMsgResource reads the bundle in the current user's locale, this stub
   * ignores the user and uses pBundle or the default locale.
   */
  public static String getUserMsgResource(String pKey, String pBundleName, ResourceBundle pBundle) {
    return getMsgResource(pKey, pBundleName, pBundle);
  }

  public static String getUserMsgResource(String pKey, String pBundleName, ResourceBundle pBundle, Object[] pArgs) {
    return getMsgResource(pKey, pBundleName, pBundle, pArgs);
  }
}
