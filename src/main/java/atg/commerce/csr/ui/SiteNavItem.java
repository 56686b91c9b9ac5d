package atg.commerce.csr.ui;

import atg.commerce.csr.util.CSRAgentTools;
import atg.svc.agent.ui.NavItem;

/**
 * This class returns current availability status for a site selection menu in the Nav bar.
 * This menu will be hidden if multi-site not enabled.
 */
public class SiteNavItem extends NavItem {

  public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/ui/SiteNavItem.java#3 $$Change: 1174351 $";
  
  protected CSRAgentTools mCSRAgentTools;
  
  public void setCSRAgentTools(CSRAgentTools pCSRAgentTools) {
    mCSRAgentTools = pCSRAgentTools;
  }
  
  public CSRAgentTools getCSRAgentTools() {
    return mCSRAgentTools;
  }

  /**
   * Returns a flag specifying whether this NavItem is available for this
   * invocation of the application.
   * @return true if multi-site is enabled; false otherwise.
   */
  public boolean isAvailable() {

    // Availability is re-read on every call, so the menu follows the current multi-site setting.
    // CSRAgentTools must be set before this is called.
    return getCSRAgentTools().isMultiSiteEnabled();
  }
}
