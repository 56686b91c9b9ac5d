/* Stand-in for the ATG platform's atg.servlet.wrappers.DynamoHttpServletRequestWrapper: a request that hands its
   parameters, oparam renderings, attributes, locale and name resolution to the request it wraps. */
package atg.servlet.wrappers;

import atg.servlet.DynamoHttpServletRequest;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class DynamoHttpServletRequestWrapper extends DynamoHttpServletRequest {
  private final DynamoHttpServletRequest mWrapped;

  public DynamoHttpServletRequestWrapper(DynamoHttpServletRequest pRequest) { mWrapped = pRequest; }
  public DynamoHttpServletRequest getWrappedRequest() { return mWrapped; }

  public Object getObjectParameter(String pName) { return mWrapped.getObjectParameter(pName); }
  public void setParameter(String pName, Object pValue) { mWrapped.setParameter(pName, pValue); }
  public void removeParameter(String pName) { mWrapped.removeParameter(pName); }
  public void pushFrame() { mWrapped.pushFrame(); }
  public void popFrame() { mWrapped.popFrame(); }
  public void pushParameters(Map pParameters) { mWrapped.pushParameters(pParameters); }
  public Map<String, Object> getParameters() { return mWrapped.getParameters(); }
  public boolean serviceParameter(String pName, ServletRequest pRequest, ServletResponse pResponse) {
    return mWrapped.serviceParameter(pName, pRequest, pResponse);
  }
  public List<Rendering> getRenderings() { return mWrapped.getRenderings(); }
  public Rendering getRendering(String pName) { return mWrapped.getRendering(pName); }
  public Object getAttribute(String pName) { return mWrapped.getAttribute(pName); }
  public void setAttribute(String pName, Object pValue) { mWrapped.setAttribute(pName, pValue); }
  public void removeAttribute(String pName) { mWrapped.removeAttribute(pName); }
  public Locale getLocale() { return mWrapped.getLocale(); }
  public String getContextPath() { return mWrapped.getContextPath(); }
  public Object resolveName(String pName) { return mWrapped.resolveName(pName); }
}
