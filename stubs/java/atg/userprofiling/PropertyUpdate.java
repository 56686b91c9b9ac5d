/* Stand-in for the ATG platform's atg.userprofiling.PropertyUpdate: one change to a profile's property (its type -
   0 set, 1 remove, 2 add -, the property's name and its old and new values), as agent events and ticket activities
   carry it. */
package atg.userprofiling;

import java.io.Serializable;

public class PropertyUpdate implements Serializable {
  private static final long serialVersionUID = 1L;
  private final int mUpdateType;
  private String mPropertyName;
  private final Object mOldValue;
  private final Object mNewValue;

  public PropertyUpdate(int pUpdateType, String pPropertyName, Object pOldValue, Object pNewValue) {
    mUpdateType = pUpdateType;
    mPropertyName = pPropertyName;
    mOldValue = pOldValue;
    mNewValue = pNewValue;
  }

  public int getUpdateType() { return mUpdateType; }
  public String getPropertyName() { return mPropertyName; }
  public void setPropertyName(String pPropertyName) { mPropertyName = pPropertyName; }
  public Object getOldValue() { return mOldValue; }
  public Object getNewValue() { return mNewValue; }
  public String toString() { return "PropertyUpdate[" + mUpdateType + " " + mPropertyName + ": " + mOldValue + " -> " + mNewValue + "]"; }
}
