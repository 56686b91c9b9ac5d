/* Stand-in for the ATG platform's atg.servlet.DynamoHttpServletResponse: keeps what a page would write and the
   redirect that was sent. */
package atg.servlet;

import java.io.PrintWriter;
import java.io.StringWriter;

public class DynamoHttpServletResponse {
  private final StringWriter mOutput = new StringWriter();
  private final PrintWriter mWriter = new PrintWriter(mOutput, true);
  private String mRedirectURL;

  public PrintWriter getWriter() { return mWriter; }
  public String getOutput() { mWriter.flush(); return mOutput.toString(); }
  public void sendLocalRedirect(String pURL, DynamoHttpServletRequest pRequest) { mRedirectURL = pURL; }
  /**
   * Only records the URL; the servlet API also sets Location.
   */
  public void sendRedirect(String pURL) { mRedirectURL = pURL; }
  /** The URL of the last redirect, or null. */
  public String getRedirectURL() { return mRedirectURL; }
  private final java.util.Map<String, String> mHeaders = new java.util.LinkedHashMap<>();
  public void setHeader(String pName, String pValue) { mHeaders.put(pName, pValue); }
  public String getHeader(String pName) { return mHeaders.get(pName); }
}
