package atg.commerce.csr.ui;

import atg.beans.DynamicBeans;
import atg.beans.PropertyNotFoundException;
import atg.multisite.Site;
import atg.multisite.SiteGroupManager;
import atg.svc.agent.environment.EnvironmentException;
import atg.svc.agent.environment.EnvironmentTools;
import atg.svc.agent.ui.NavAction;
import atg.svc.agent.ui.NavActionFactory;

import java.text.MessageFormat;

/**
 * This class contains methods to get the data for displaying and selecting a
 * site in the Nav bar.
 */
public class SiteNavAction extends NavAction {

  public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/ui/SiteNavAction.java#3 $$Change: 1174351 $";

  /**
   * Instantiates a new instance of SiteNavAction.
   * 
   * @param pNavActionFactory
   *          the navActionFactory to use when generating messages for logging
   * @param pSite
   *          the site with which the NavAction is associated
   * @param pEnvironmentTools
   *          an instance of EnvironmentTools to use for accessing
   *          environment objects
   * @param pSiteGroupManager
   *          the SiteGroupManager used to look up the site name property
   */
  public SiteNavAction(NavActionFactory pNavActionFactory, Site pSite,
      EnvironmentTools pEnvironmentTools, SiteGroupManager pSiteGroupManager) {

    mSite = pSite;
    mEnvironmentTools = pEnvironmentTools;
    mSiteGroupManager = pSiteGroupManager;

    // The factory serves as this action's logger, so isLoggingError and logError follow the
    // factory's logging settings.
    mApplicationLogger = pNavActionFactory;
  }

  /**
   * This property stores the JavaScript template for getting
   * the JavaScript function call for selecting a site.
   * DEFAULT: atg.commerce.csr.common.setSite(''{0}'',''{1}'');
   */
  protected String mChangeSiteJavaScriptTemplate = "atg.commerce.csr.common.setSite(''{0}'',''{1}'');";

  /**
   * Returns the Change Site JS Template.
   * 
   * @return the Change Site JS Template
   * @see #mChangeSiteJavaScriptTemplate
   */
  public String getChangeSiteJavaScriptTemplate() {

    return mChangeSiteJavaScriptTemplate;
  }

  /**
   * Sets the Change Site JS Template.
   * 
   * @param pChangeSiteJavaScriptTemplate
   *          The Change Site JS Template
   * @see #mChangeSiteJavaScriptTemplate
   */
  public void setChangeSiteJavaScriptTemplate(
      String pChangeSiteJavaScriptTemplate) {

    mChangeSiteJavaScriptTemplate = pChangeSiteJavaScriptTemplate;
  }

  // attributes

  /**
   * The site group manager used to look up the site name property.
   */
  protected SiteGroupManager mSiteGroupManager = null;

  /** The cached site name. */
  protected String mSiteName;

  /** The site associated with this NavAction. */
  protected Site mSite;

  // properties

  /**
   * Sets the site group manager.
   * 
   * @param pSiteGroupManager
   *          The site group manager to be set.
   */
  public void setSiteGroupManager(SiteGroupManager pSiteGroupManager) {

    mSiteGroupManager = pSiteGroupManager;
  }

  /**
   * Returns the site group manager.
   * 
   * @return The site group manager.
   */
  public SiteGroupManager getSiteGroupManager() {

    return mSiteGroupManager;
  }

  /**
   * Returns the name of the site derived from the Site associated with this
   * NavAction. Returns null if the name cannot be retrieved.
   * 
   * @return the name of the site derived from the Site associated with this
   *         NavAction
   */
  public String getSiteName() {

    // The name is looked up lazily and cached. If the lookup fails, mSiteName stays null and the
    // lookup is retried on the next call. Once cached, the name is not refreshed by a later
    // setSite.
    if (mSiteName == null) {

      try {

        // The name property is read under the name the site manager is configured with, not a
        // fixed property name. The value must be a String.
        mSiteName = (String) DynamicBeans.getPropertyValue(getSite(),
            getSiteGroupManager().getSiteManager().getNamePropertyName());
      }
      catch (PropertyNotFoundException exc) {

        if (isLoggingError()) {

          logError(exc);
        }
      }
    }

    return mSiteName;
  }

  /**
   * Returns the Site instance used to generate this NavAction instance.
   * 
   * @return the Site instance used to generate this NavAction instance
   * @see #setSite
   */
  public Site getSite() {

    return mSite;
  }

  /**
   * Sets the Site instance associated with this NavAction. This is used to
   * generate the label and JavaScript for this NavAction.
   * 
   * @param pSite
   *          The Site instance associated with this NavAction
   * @see #getSite
   */
  public void setSite(Site pSite) {

    mSite = pSite;
  }

  /**
   * Returns the label to associate with this NavAction. This method returns the
   * site name derived from the Site associated with this NavAction.
   * 
   * @return the site name derived from the Site associated with this NavAction.
   * @see #getSiteName
   */
  public String getLabel() {

    // The label may be null when the site name cannot be read.
    return getSiteName();
  }

  /**
   * Returns a JavaScript function call for use as the value of an HTML
   * anchor <code>href</code>.
   * 
   * <p>
   * This implementation uses the {@link #getChangeSiteJavaScriptTemplate template}
   * to generate the JavaScript fragment. When the
   * {@link #getChangeSiteJavaScriptTemplate template} is replaced, it must be
   * replaced with a MessageFormat string that takes two parameters in the
   * following order:
   * <ol>
   * <li>The site id to be used once the selected site becomes active.</li>
   * <li>The site id for the site that is currently active.</li>
   * </ol>
   * 
   * @return the JavaScript function call to flip this site into active status
   *         or null if a JavaScript function call cannot be generated
   * 
   * @see #getChangeSiteJavaScriptTemplate
   */
  public String getJavaScriptFunctionCall() {

    String js = null;

    try {

      // In the template, {0} is this action's site id and {1} is the currently active site's id. A
      // replacement template must keep this order. The default template writes quotes as doubled
      // single quotes because MessageFormat treats a lone quote as the start of literal text,
      // which would stop {0} and {1} from being substituted. For example, ids "s1" and "s2" give
      // atg.commerce.csr.common.setSite('s1','s2');
      Site currentSite = getEnvironmentTools().getCurrentSite();

      // call change site javascript.

      js = MessageFormat.format(getChangeSiteJavaScriptTemplate(),
          new Object[] { getSite().getId(), currentSite.getId() });
    }
    catch (EnvironmentException exc) {

      // An environment failure is logged and not rethrown, so callers receive null.
      if (isLoggingError()) {

        logError(exc);
      }
    }

    return js;
  }
}
