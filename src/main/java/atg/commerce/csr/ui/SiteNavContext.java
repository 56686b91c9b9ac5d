package atg.commerce.csr.ui;

import atg.beans.DynamicBeans;
import atg.beans.PropertyNotFoundException;
import atg.multisite.Site;
import atg.svc.agent.ui.NavContext;

/**
 * This class contains methods to get the data for displaying the current site
 * context label in the Nav bar.
 */
public class SiteNavContext extends NavContext {

  public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/ui/SiteNavContext.java#3 $$Change: 1174351 $";

  /**
   * Return the label for the SiteNavContext.
   * 
   * @return the label for the SiteNavContext and null if this NavContext context object cannot be retrieved
   */
  public String getLabel() {

    String name = null;

    Site site;

    try {
      // This returns null when there is no current site or when the name property cannot be read.
      site = (Site) getEnvironmentTools().getEnvironmentObject("currentSite");

      if (site == null)

        return null;

      // The property name comes from the site manager's configuration. The value must be a String.
      name = (String) DynamicBeans.getPropertyValue(site,
          getEnvironmentTools().getSiteContextManager().getSiteManager().getNamePropertyName());

    }
    catch (PropertyNotFoundException exc) {

      if (isLoggingError()) {

        logError(exc);
      }
    }

    return name;
  }

}
