/* Stand-in for the ATG platform's atg.multisite.access.SiteAccessException: the sites an agent may use cannot be
   found out. */
package atg.multisite.access;

public class SiteAccessException extends Exception {
  public SiteAccessException(String pMessage) { super(pMessage); }
  public SiteAccessException(Throwable pCause) { super(pCause); }
}
