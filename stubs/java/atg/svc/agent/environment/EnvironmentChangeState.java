/* Stand-in for the ATG platform's atg.svc.agent.environment.EnvironmentChangeState: one change of the agent's
   environment being prepared and applied: its key and input parameters, the change details (one per environment
   object; a second, different detail for the same object is a conflict), the monitors' state data and warnings. */
package atg.svc.agent.environment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EnvironmentChangeState {
  public static final String ACTIVE_CUSTOMER = "envActiveCustomer";
  private final String mApplicationName;
  private final String mEnvironmentChangeKey;
  private final Map mInputParameters;
  private final TicketDispositionOptions mTicketDispositionOptions;
  private final Map<String, EnvironmentChangeDetail> mDetails = new LinkedHashMap<>();
  private final Map<String, Object> mStateData = new HashMap<>();
  private final List mWarnings = new ArrayList();

  public EnvironmentChangeState(String pApplicationName, String pEnvironmentChangeKey, Map pInputParameters,
                                TicketDispositionOptions pTicketDispositionOptions) {
    mApplicationName = pApplicationName;
    mEnvironmentChangeKey = pEnvironmentChangeKey;
    mInputParameters = pInputParameters == null ? new HashMap() : pInputParameters;
    mTicketDispositionOptions = pTicketDispositionOptions;
  }

  public String getApplicationName() { return mApplicationName; }
  public String getEnvironmentChangeKey() { return mEnvironmentChangeKey; }
  public Map getInputParameters() { return mInputParameters; }
  public Object getInputParameter(String pName) { return mInputParameters.get(pName); }
  public TicketDispositionOptions getTicketDispositionOptions() { return mTicketDispositionOptions; }

  /** Adds pDetail; the same change twice is kept once, a different change of the same object is a conflict. */
  public void addChangeDetail(EnvironmentChangeDetail pDetail) throws EnvironmentChangeDetailConflict {
    EnvironmentChangeDetail existing = mDetails.get(pDetail.getObjectName());
    if (existing != null) {
      if (existing.isSameChange(pDetail)) return;
      throw new EnvironmentChangeDetailConflict(existing, pDetail);
    }
    mDetails.put(pDetail.getObjectName(), pDetail);
  }
  public List<EnvironmentChangeDetail> getEnvironmentChangeDetails() { return new ArrayList<>(mDetails.values()); }
  public EnvironmentChangeDetail getEnvironmentChangeDetail(String pObjectName) { return mDetails.get(pObjectName); }
  public boolean isChangeDetail(String pObjectName) { return mDetails.containsKey(pObjectName); }
  public boolean isNewObjectEnvironmentChangeDetail(String pObjectName) {
    EnvironmentChangeDetail detail = mDetails.get(pObjectName);
    return detail != null && detail.isCreateNewObject();
  }
  public String getEnvironmentChangeDetailNewId(String pObjectName) {
    EnvironmentChangeDetail detail = mDetails.get(pObjectName);
    return detail == null ? null : detail.getNewObjectId();
  }
  public EnvironmentChangeDetail getActiveCustomerDetail() { return mDetails.get(ACTIVE_CUSTOMER); }

  public void addStateData(String pKey, Object pValue) { mStateData.put(pKey, pValue); }
  public Object getStateData(String pKey) { return mStateData.get(pKey); }
  public void addWarnings(Collection pWarnings) { mWarnings.addAll(pWarnings); }
  public List getWarnings() { return mWarnings; }
}
