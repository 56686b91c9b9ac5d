/* Stand-in for the ATG platform's atg.svc.agent.ui.NavActionFactory: makes the entries of a menu of the agent's
   navigation bar; this one lists the NavActions its config names (navActions). */
package atg.svc.agent.ui;

import atg.nucleus.GenericService;
import atg.svc.agent.environment.EnvironmentTools;
import java.util.ArrayList;
import java.util.List;

public class NavActionFactory extends GenericService {
  private EnvironmentTools mEnvironmentTools;
  private List<NavAction> mNavActions = new ArrayList<>();

  public EnvironmentTools getEnvironmentTools() { return mEnvironmentTools; }
  public void setEnvironmentTools(EnvironmentTools pEnvironmentTools) { mEnvironmentTools = pEnvironmentTools; }
  public List<NavAction> getNavActions() { return mNavActions; }
  public void setNavActions(List<NavAction> pNavActions) { mNavActions = pNavActions; }

  public List<NavAction> getAllNavActions() { return new ArrayList<>(mNavActions); }
}
