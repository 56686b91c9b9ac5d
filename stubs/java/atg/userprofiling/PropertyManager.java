/* Stand-in for the ATG platform's atg.userprofiling.PropertyManager: the names of the profile's properties. */
package atg.userprofiling;

import atg.nucleus.GenericService;

/**
 * Holds only the name property names; the platform class also names login, password and more.
 */
public class PropertyManager extends GenericService {
  private String mFirstNamePropertyName = "firstName";
  private String mMiddleNamePropertyName = "middleName";
  private String mLastNamePropertyName = "lastName";

  public String getFirstNamePropertyName() { return mFirstNamePropertyName; }
  public void setFirstNamePropertyName(String pName) { mFirstNamePropertyName = pName; }
  public String getMiddleNamePropertyName() { return mMiddleNamePropertyName; }
  public void setMiddleNamePropertyName(String pName) { mMiddleNamePropertyName = pName; }
  public String getLastNamePropertyName() { return mLastNamePropertyName; }
  public void setLastNamePropertyName(String pName) { mLastNamePropertyName = pName; }
}
