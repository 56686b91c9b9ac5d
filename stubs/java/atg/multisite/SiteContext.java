/* Stand-in for the ATG platform's atg.multisite.SiteContext: the site that code runs for while it is pushed. */
package atg.multisite;

public class SiteContext {
  private final Site mSite;

  public SiteContext(Site pSite) { mSite = pSite; }
  public Site getSite() { return mSite; }
}
