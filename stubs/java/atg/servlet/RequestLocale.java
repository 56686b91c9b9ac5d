/* Stand-in for the ATG platform's atg.servlet.RequestLocale: the locale of a request. */
package atg.servlet;

import java.util.Locale;

public class RequestLocale {
  private final Locale mLocale;
  public RequestLocale(Locale pLocale) { mLocale = pLocale; }
  public Locale getLocale() { return mLocale; }
  /** The locale named by pName (en_US or en-US). */
  public static Locale getCachedLocale(String pName) {
    return Locale.forLanguageTag(pName.trim().replace('_', '-'));
  }
}
