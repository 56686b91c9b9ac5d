/* Stand-in for the ATG platform's atg.svc.agent.ui.NavItem: a menu of the agent's navigation bar, shown when it is
   available (always, unless a subclass decides). */
package atg.svc.agent.ui;

import atg.nucleus.GenericService;

public class NavItem extends GenericService {
  public boolean isAvailable() { return true; }
}
