/* Stand-in for the ATG platform's atg.svc.ui.FrameworkURLEncoder: a URL of the agent's framework pages, with the
   parameters added (encoded) and the request's window id ("_windowid") carried over. */
package atg.svc.ui;

import atg.servlet.DynamoHttpServletRequest;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class FrameworkURLEncoder {
  private final DynamoHttpServletRequest mRequest;
  private final Map<String, String> mParameters = new LinkedHashMap<>();
  private String mUrl;

  public FrameworkURLEncoder(DynamoHttpServletRequest pRequest) { mRequest = pRequest; }
  public void setUrl(String pUrl) { mUrl = pUrl; }
  public void addParameter(String pName, String pValue) { mParameters.put(pName, pValue); }

  public String getEncodedURL() {
    Map<String, String> params = new LinkedHashMap<>(mParameters);
    if (mRequest.getParameter("_windowid") != null) params.putIfAbsent("_windowid", mRequest.getParameter("_windowid"));
    StringBuilder url = new StringBuilder(mUrl == null ? "" : mUrl);
    for (Map.Entry<String, String> param : params.entrySet()) {
      if (param.getValue() == null) continue;
      url.append(url.indexOf("?") < 0 ? '?' : '&').append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8))
         .append('=').append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8));
    }
    return url.toString();
  }
}
