/* Stand-in for the ATG platform's atg.multisite.SiteContextException: a site context that cannot be had. */
package atg.multisite;

public class SiteContextException extends Exception {
  public SiteContextException(String pMessage) { super(pMessage); }
  public SiteContextException(Throwable pCause) { super(pCause); }
}
