/* Stand-in for the ATG platform's atg.core.i18n.LocaleTools: the locale of the user being served. */
package atg.core.i18n;

import atg.servlet.ServletUtil;
import java.util.Locale;

public class LocaleTools {
  private static final LocaleTools sInstance = new LocaleTools();

  /** Finds the locale of the user being served: the current request's, else the default. */
  public static class UserLocaleHelper {
    public Locale getLocale() { return ServletUtil.getUserLocale(); }
  }

  private final UserLocaleHelper mUserLocaleHelper = new UserLocaleHelper();
  public static LocaleTools getInstance() { return sInstance; }
  public UserLocaleHelper getUserLocaleHelper() { return mUserLocaleHelper; }
}
