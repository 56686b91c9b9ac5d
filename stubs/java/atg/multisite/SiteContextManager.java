/* Stand-in for the ATG platform's atg.multisite.SiteContextManager: the sites as Site objects, and the stack of site
   contexts of this thread, whose top is the current site. */
package atg.multisite;

import atg.nucleus.GenericService;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import java.util.ArrayDeque;
import java.util.Deque;

public class SiteContextManager extends GenericService {
  private static final ThreadLocal<Deque<SiteContext>> sContexts = ThreadLocal.withInitial(ArrayDeque::new);
  private SiteManager mSiteManager;

  public SiteManager getSiteManager() { return mSiteManager; }
  public void setSiteManager(SiteManager pSiteManager) { mSiteManager = pSiteManager; }

  /** The site pSiteId, or null when there is none. */
  public Site getSite(String pSiteId) throws SiteContextException {
    try {
      RepositoryItem item = getSiteManager().getSite(pSiteId);
      return item == null ? null : new Site(item);
    } catch (RepositoryException e) {
      throw new SiteContextException(e);
    }
  }

  public SiteContext getSiteContext(String pSiteId) throws SiteContextException {
    Site site = getSite(pSiteId);
    if (site == null) throw new SiteContextException("No site " + pSiteId);
    return new SiteContext(site);
  }

  /** Makes pContext's site the current one until it is popped. */
  public boolean pushSiteContext(SiteContext pContext) throws SiteContextException {
    if (pContext == null) return false;
    sContexts.get().push(pContext);
    return true;
  }

  /** Pops pContext when it is the top of the stack. */
  public boolean popSiteContext(SiteContext pContext) {
    Deque<SiteContext> stack = sContexts.get();
    if (stack.isEmpty() || stack.peek() != pContext) return false;
    stack.pop();
    return true;
  }

  /** A context of no site: while it is pushed there is no current site. */
  public SiteContext getEmptySiteContext() { return new SiteContext(null); }

  public static SiteContext getCurrentSiteContext() { return sContexts.get().peek(); }
  public static Site getCurrentSite() {
    SiteContext context = getCurrentSiteContext();
    return context == null ? null : context.getSite();
  }
  public static String getCurrentSiteId() {
    Site site = getCurrentSite();
    return site == null ? null : site.getId();
  }
}
