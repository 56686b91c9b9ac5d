/* Stand-in for the ATG platform's atg.servlet.ServletUtil: the request and response being serviced on this thread. */
package atg.servlet;

import java.util.Locale;

public class ServletUtil {
  private static final ThreadLocal<DynamoHttpServletRequest> sRequest = new ThreadLocal<>();
  private static final ThreadLocal<DynamoHttpServletResponse> sResponse = new ThreadLocal<>();

  public static DynamoHttpServletRequest getCurrentRequest() { return sRequest.get(); }
  public static void setCurrentRequest(DynamoHttpServletRequest pRequest) { sRequest.set(pRequest); }
  public static DynamoHttpServletResponse getCurrentResponse() { return sResponse.get(); }
  public static void setCurrentResponse(DynamoHttpServletResponse pResponse) { sResponse.set(pResponse); }
  /** The locale of the current request, or the default one. */
  public static Locale getUserLocale() {
    DynamoHttpServletRequest request = getCurrentRequest();
    return request == null ? Locale.getDefault() : request.getLocale();
  }
}
