/* Stand-in for the ATG platform's atg.service.dynamo.LangLicense: the locale the server's messages use. */
package atg.service.dynamo;

import java.util.Locale;

public class LangLicense {
  public static Locale getLicensedDefault() { return Locale.getDefault(); }
}
