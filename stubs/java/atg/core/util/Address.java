/* Stand-in for the ATG platform's atg.core.util.Address: a postal address and the name on it. */
package atg.core.util;

public class Address {
  private String mFirstName;
  private String mLastName;

  public String getFirstName() { return mFirstName; }
  public void setFirstName(String pFirstName) { mFirstName = pFirstName; }
  public String getLastName() { return mLastName; }
  public void setLastName(String pLastName) { mLastName = pLastName; }
}
