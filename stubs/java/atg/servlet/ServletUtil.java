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
  /** The profile of the user of the current request (/atg/userprofiling/Profile), or null without a request. */
  public static atg.repository.RepositoryItem getCurrentUserProfile() {
    DynamoHttpServletRequest request = getCurrentRequest();
    return request == null ? null : (atg.repository.RepositoryItem) request.resolveName("/atg/userprofiling/Profile");
  }
  /** Tells the browser not to cache the response. */
  public static void setNoCacheHeaders(DynamoHttpServletResponse pResponse) {
    pResponse.setHeader("Cache-Control", "no-cache");
    pResponse.setHeader("Pragma", "no-cache");
  }

  /** The attributes kept for the agent's browser window (window scope); the stand-in has one window a thread. */
  public static class WindowSession {
    private final java.util.Map<String, Object> mAttributes = new java.util.HashMap<>();
    public Object getAttribute(String pName) { return mAttributes.get(pName); }
    public void setAttribute(String pName, Object pValue) { mAttributes.put(pName, pValue); }
    public void removeAttribute(String pName) { mAttributes.remove(pName); }
  }
  private static final ThreadLocal<WindowSession> sWindowSession = ThreadLocal.withInitial(WindowSession::new);
  public static WindowSession getWindowSession() { return sWindowSession.get(); }
}
