/* Stand-in for the ATG platform's atg.web.PageFragment: a JSP fragment of a web application (its servlet context
   and URL) that a page includes. */
package atg.web;

public class PageFragment {
  private String mServletContext;
  private String mURL;

  public String getServletContext() { return mServletContext; }
  public void setServletContext(String pServletContext) { mServletContext = pServletContext; }
  public String getURL() { return mURL; }
  public void setURL(String pURL) { mURL = pURL; }
}
