/* Stand-in for the ATG platform's atg.svc.agent.environment.CallState: the agent's current call with a customer
   (active or not) and the data kept for the length of the call. */
package atg.svc.agent.environment;

import atg.nucleus.GenericService;
import java.util.HashMap;
import java.util.Map;

public class CallState extends GenericService {
  private boolean mCallActive;
  private final Map<String, Object> mStateData = new HashMap<>();

  public boolean isCallActive() { return mCallActive; }
  public void setCallActive(boolean pCallActive) { mCallActive = pCallActive; }
  public Object getStateData(String pKey) { return mStateData.get(pKey); }
  public void addStateData(String pKey, Object pValue) { mStateData.put(pKey, pValue); }
  public void removeStateData(String pKey) { mStateData.remove(pKey); }

}
