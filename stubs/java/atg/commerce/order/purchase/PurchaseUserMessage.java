/* Stand-in for the ATG platform's atg.commerce.order.purchase.PurchaseUserMessage: the purchase process's user
   messages, from its resource bundle in the user's locale (the key itself when the bundle has none). */
package atg.commerce.order.purchase;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class PurchaseUserMessage {
  public static String format(String pKey, Locale pLocale) {
    try {
      return ResourceBundle.getBundle(PurchaseProcessFormHandler.HOST_RESOURCES, pLocale).getString(pKey);
    } catch (MissingResourceException e) {
      return pKey;
    }
  }
}
