/* Stand-in for the ATG platform's atg.svc.agent.environment.EnvironmentChangeDetailConflict: thrown when a change
   asks for one environment object (e.g. currentOrder) to become two different things. */
package atg.svc.agent.environment;

public class EnvironmentChangeDetailConflict extends EnvironmentException {
  private final EnvironmentChangeDetail mExistingDetail;
  private final EnvironmentChangeDetail mConflictingDetail;

  public EnvironmentChangeDetailConflict(EnvironmentChangeDetail pExisting, EnvironmentChangeDetail pConflicting) {
    super("Conflicting changes of " + pExisting.getObjectName() + ": " + pExisting.getNewObjectId() + " and "
          + pConflicting.getNewObjectId());
    mExistingDetail = pExisting;
    mConflictingDetail = pConflicting;
  }
  public EnvironmentChangeDetail getExistingDetail() { return mExistingDetail; }
  public EnvironmentChangeDetail getConflictingDetail() { return mConflictingDetail; }
}
