/* Stand-in for the ATG platform's atg.core.net.URLUtils: reads a URL's query string and undoes URL escapes. */
package atg.core.net;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

public class URLUtils {
  /** The name=value pairs of pQueryString, each decoded; a name given twice keeps its last value. */
  public static Hashtable parseQueryString(String pQueryString) {
    Hashtable<String, String> params = new Hashtable<>();
    for (String pair : pQueryString.split("&")) {
      if (pair.isEmpty()) continue;
      int eq = pair.indexOf('=');
      String name = unescapeUrlString(eq < 0 ? pair : pair.substring(0, eq));
      params.put(name, eq < 0 ? "" : unescapeUrlString(pair.substring(eq + 1)));
    }
    return params;
  }

  /** pValue with its %xx escapes and '+' decoded. */
  public static String unescapeUrlString(String pValue) {
    return pValue == null ? null : URLDecoder.decode(pValue, StandardCharsets.UTF_8);
  }
}
