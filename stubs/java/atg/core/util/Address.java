/* Stand-in for the ATG platform's atg.core.util.Address: a postal address and the name on it. */
package atg.core.util;

public class Address {
  private String mFirstName;
  private String mLastName;

  public String getFirstName() { return mFirstName; }
  public void setFirstName(String pFirstName) { mFirstName = pFirstName; }
  public String getLastName() { return mLastName; }
  public void setLastName(String pLastName) { mLastName = pLastName; }

  // Added for the purchase process (purchase): the rest of the address.
  private String mMiddleName;
  /**
   * Only these lines are kept; ATG's Address also has address3 and county, which this stub lacks.
   */
  private String mAddress1;
  private String mAddress2;
  private String mCity;
  private String mState;
  private String mPostalCode;
  private String mCountry;
  public String getMiddleName() { return mMiddleName; }
  public void setMiddleName(String pMiddleName) { mMiddleName = pMiddleName; }
  public String getAddress1() { return mAddress1; }
  public void setAddress1(String pAddress1) { mAddress1 = pAddress1; }
  public String getAddress2() { return mAddress2; }
  public void setAddress2(String pAddress2) { mAddress2 = pAddress2; }
  public String getCity() { return mCity; }
  public void setCity(String pCity) { mCity = pCity; }
  public String getState() { return mState; }
  public void setState(String pState) { mState = pState; }
  public String getPostalCode() { return mPostalCode; }
  public void setPostalCode(String pPostalCode) { mPostalCode = pPostalCode; }
  public String getCountry() { return mCountry; }
  public void setCountry(String pCountry) { mCountry = pCountry; }
}
