/* Stand-in for the ATG platform's atg.servlet.DynamoHttpServletRequest: the parameters of a page's request, its
   attributes and locale. Each oparam that serviceParameter/serviceLocalParameter renders is recorded with the
   parameters set at that moment, so that a caller sees what the page would show. */
package atg.servlet;

import atg.nucleus.Nucleus;
import atg.nucleus.naming.ParameterName;
import java.util.*;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Keeps page parameters in a stack of frames: a lookup searches from the innermost frame outward,
 * and setParameter, removeParameter and pushParameters touch only the innermost frame. Rendering
 * an oparam only records its name together with a snapshot of the parameters visible at that
 * moment, and getRendering returns the latest one.
 */
public class DynamoHttpServletRequest {
  /** One rendering of an oparam: its name and the parameters it saw. */
  public static class Rendering {
    private final String mName;
    private final Map<String, Object> mParameters;
    Rendering(String pName, Map<String, Object> pParameters) { mName = pName; mParameters = pParameters; }
    public String getName() { return mName; }
    public Map<String, Object> getParameters() { return mParameters; }
    public Object getParameter(String pName) { return mParameters.get(pName); }
    public String toString() { return mName + " " + mParameters; }
  }

  private final Deque<Map<String, Object>> mFrames = new ArrayDeque<>();
  private final Map<String, Object> mAttributes = new HashMap<>();
  private final List<Rendering> mRenderings = new ArrayList<>();
  private RequestLocale mRequestLocale = new RequestLocale(Locale.getDefault());
  private String mContextPath = "";
  private String mRequestURI = "/";

  public DynamoHttpServletRequest() { mFrames.push(new LinkedHashMap<>()); }

  public Object getObjectParameter(String pName) {
    for (Map<String, Object> frame : mFrames) {
      if (frame.containsKey(pName)) return frame.get(pName);
    }
    return null;
  }
  public Object getObjectParameter(ParameterName pName) { return getObjectParameter(pName.getName()); }
  public String getParameter(String pName) {
    Object value = getObjectParameter(pName);
    return value == null ? null : value.toString();
  }
  public String getParameter(ParameterName pName) { return getParameter(pName.getName()); }
  public void setParameter(String pName, Object pValue) { mFrames.peek().put(pName, pValue); }
  public void removeParameter(String pName) { mFrames.peek().remove(pName); }
  public void pushFrame() { mFrames.push(new LinkedHashMap<>()); }
  public void popFrame() { if (mFrames.size() > 1) mFrames.pop(); }
  public void pushParameters(Map pParameters) { mFrames.peek().putAll(pParameters); }

  /** All parameters visible now, inner frames over outer. */
  public Map<String, Object> getParameters() {
    Map<String, Object> all = new LinkedHashMap<>();
    Iterator<Map<String, Object>> outerFirst = mFrames.descendingIterator();
    while (outerFirst.hasNext()) all.putAll(outerFirst.next());
    return all;
  }

  /**
   * Unlike ATG, which renders the oparam's content to the response and reports whether the
   * parameter was found, this stub writes nothing, ignores pRequest and pResponse, and always
   * returns true. It stores a Rendering holding a fresh merged copy of the parameters, so later
   * frame changes don't alter it.
   */
  public boolean serviceParameter(String pName, ServletRequest pRequest, ServletResponse pResponse) {
    mRenderings.add(new Rendering(pName, getParameters()));
    return true;
  }
  public boolean serviceParameter(ParameterName pName, ServletRequest pRequest, ServletResponse pResponse) {
    return serviceParameter(pName.getName(), pRequest, pResponse);
  }
  public boolean serviceLocalParameter(String pName, ServletRequest pRequest, ServletResponse pResponse) {
    return serviceParameter(pName, pRequest, pResponse);
  }
  public boolean serviceLocalParameter(ParameterName pName, ServletRequest pRequest, ServletResponse pResponse) {
    return serviceParameter(pName.getName(), pRequest, pResponse);
  }
  public boolean serviceParameter(String pName, DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) {
    return serviceParameter(pName, (ServletRequest) null, null);
  }
  public boolean serviceParameter(ParameterName pName, DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) {
    return serviceParameter(pName.getName(), (ServletRequest) null, null);
  }
  public boolean serviceLocalParameter(String pName, DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) {
    return serviceParameter(pName, (ServletRequest) null, null);
  }
  public boolean serviceLocalParameter(ParameterName pName, DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) {
    return serviceParameter(pName.getName(), (ServletRequest) null, null);
  }

  /** The oparams rendered so far, in order. */
  public List<Rendering> getRenderings() { return mRenderings; }
  /** The last rendering of the oparam pName, or null. */
  public Rendering getRendering(String pName) {
    for (int i = mRenderings.size() - 1; i >= 0; i--) {
      if (mRenderings.get(i).getName().equals(pName)) return mRenderings.get(i);
    }
    return null;
  }

  public Object getAttribute(String pName) { return mAttributes.get(pName); }
  public void setAttribute(String pName, Object pValue) { mAttributes.put(pName, pValue); }
  public void removeAttribute(String pName) { mAttributes.remove(pName); }
  public RequestLocale getRequestLocale() { return mRequestLocale; }
  public void setRequestLocale(RequestLocale pRequestLocale) { mRequestLocale = pRequestLocale; }
  public Locale getLocale() { return mRequestLocale == null ? Locale.getDefault() : mRequestLocale.getLocale(); }
  public String getContextPath() { return mContextPath; }
  public void setContextPath(String pContextPath) { mContextPath = pContextPath; }
  public String getRequestURI() { return mRequestURI; }
  public void setRequestURI(String pRequestURI) { mRequestURI = pRequestURI; }
  public Object resolveName(String pName) { return Nucleus.getGlobalNucleus().resolveName(pName); }
  /** As resolveName(pName); the stand-in creates a component on its first resolve whatever pCreate says. */
  public Object resolveName(String pName, boolean pCreate) { return resolveName(pName); }

  /** The response of this request (the current response of the thread). Added for the purchase process. */
  public DynamoHttpServletResponse getResponse() { return ServletUtil.getCurrentResponse(); }
}
