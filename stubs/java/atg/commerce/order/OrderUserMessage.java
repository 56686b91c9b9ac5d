/* Stand-in for the ATG platform's atg.commerce.order.OrderUserMessage: the order layer's messages to the user, from
   the bundle atg.commerce.order.UserMessages in the user's language. */
package atg.commerce.order;

import atg.core.i18n.LayeredResourceBundle;
import java.util.Locale;
import java.util.MissingResourceException;

public class OrderUserMessage {
  static final String RESOURCE_NAME = "atg.commerce.order.UserMessages";

  /** The message under pKey; the key itself when the bundle has none. */
  public static String format(String pKey, Locale pLocale) {
    try {
      return LayeredResourceBundle.getBundle(RESOURCE_NAME, pLocale).getString(pKey);
    } catch (MissingResourceException e) {
      return pKey;
    }
  }

}
