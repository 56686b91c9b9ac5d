/* Stand-in for the ATG platform's atg.svc.agent.environment.EnvironmentChangeDetail: one environment object's change
   (its name, the old object and id, the new id and object, or the creation of a new object). */
package atg.svc.agent.environment;

import java.util.Objects;

public class EnvironmentChangeDetail {
  private final String mObjectName;
  private final Object mOldObject;
  private final String mOldObjectId;
  private final String mNewObjectId;
  private final Object mNewObject;
  private final boolean mCreateNewObject;

  public EnvironmentChangeDetail(String pObjectName, Object pOldObject, String pOldObjectId, String pNewObjectId,
                                 Object pNewObject, boolean pCreateNewObject) {
    mObjectName = pObjectName;
    mOldObject = pOldObject;
    mOldObjectId = pOldObjectId;
    mNewObjectId = pNewObjectId;
    mNewObject = pNewObject;
    mCreateNewObject = pCreateNewObject;
  }
  public String getObjectName() { return mObjectName; }
  public Object getOldObject() { return mOldObject; }
  public String getOldObjectId() { return mOldObjectId; }
  public String getNewObjectId() { return mNewObjectId; }
  public Object getNewObject() { return mNewObject; }
  public boolean isCreateNewObject() { return mCreateNewObject; }

  /** True when pOther changes the same object to the same thing. */
  public boolean isSameChange(EnvironmentChangeDetail pOther) {
    return mObjectName.equals(pOther.mObjectName) && mCreateNewObject == pOther.mCreateNewObject
        && (mCreateNewObject || Objects.equals(mNewObjectId, pOther.mNewObjectId));
  }
  public String toString() {
    return mObjectName + ": " + mOldObjectId + " -> " + (mCreateNewObject ? "(new)" : mNewObjectId);
  }
}
