/* Stand-in for the ATG platform's atg.svc.agent.environment.EnvironmentMonitor: a part of the agent's environment
   (an application's objects) that EnvironmentTools asks, for each change, to add its change details, add the
   details that depend on each detail, warn, apply, revert and finish; and to give its environment objects. */
package atg.svc.agent.environment;

import atg.nucleus.GenericService;

public class EnvironmentMonitor extends GenericService {
  private EnvironmentTools mEnvironmentTools;

  public EnvironmentTools getEnvironmentTools() { return mEnvironmentTools; }
  public void setEnvironmentTools(EnvironmentTools pEnvironmentTools) { mEnvironmentTools = pEnvironmentTools; }

  // The hooks below are what a monitor overrides; a monitor that does not take part in a step leaves it as is.
  protected void generateChangeDetailsForChangeKey(String pChangeKey, EnvironmentChangeState pState)
      throws EnvironmentChangeDetailConflict, EnvironmentException {}
  protected void generateDependentChangeDetails(EnvironmentChangeDetail pDetail, EnvironmentChangeState pState)
      throws EnvironmentChangeDetailConflict, EnvironmentException {}
  public void createWarningsForEnvironmentChange(EnvironmentChangeState pState) throws EnvironmentException {}
  public void applyChanges(EnvironmentChangeState pState) throws EnvironmentException {}
  public void revertChanges(EnvironmentChangeState pState) {}
  public void postApplyChanges(EnvironmentChangeState pState) throws EnvironmentException {}
  /** The monitor's environment object pName, or null when it has none of that name. */
  public Object getEnvironmentObject(String pName) throws EnvironmentException { return null; }
  /** Sets the monitor's defaults on a new customer profile. */
  public void initializeDefaultsForProfile(atg.repository.MutableRepositoryItem pProfile) throws EnvironmentException {}
}
