/* Stand-in for the ATG platform's atg.core.i18n.LayeredResourceBundle: a resource bundle by name and locale. */
package atg.core.i18n;

import java.util.Locale;
import java.util.ResourceBundle;

public class LayeredResourceBundle {
  public static ResourceBundle getBundle(String pName) { return getBundle(pName, Locale.getDefault()); }
  public static ResourceBundle getBundle(String pName, Locale pLocale) {
    return ResourceBundle.getBundle(pName, pLocale == null ? Locale.getDefault() : pLocale);
  }
}
