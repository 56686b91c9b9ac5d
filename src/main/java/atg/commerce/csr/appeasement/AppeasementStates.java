package atg.commerce.csr.appeasement;

import atg.nucleus.GenericService;

import java.util.Properties;

/**
 * The states an appeasement moves through (pending_approval, approved, complete, failed): each state's name mapped
 * to the value stored in the appeasement item's state property (stateValueMap, name=VALUE).
 */
public class AppeasementStates extends GenericService {

  protected Properties mStateValueMap = new Properties();
  /** The states by name (lower case), each with its stored value. */
  public Properties getStateValueMap() { return mStateValueMap; }
  public void setStateValueMap(Properties pStateValueMap) { mStateValueMap = pStateValueMap; }

  /** The stored value of the state named pStateName (any case); null when there is no such state. */
  public String getStateValue(String pStateName) {
    return pStateName == null ? null : mStateValueMap.getProperty(pStateName.toLowerCase());
  }
}
