/* Stand-in for the ATG platform's atg.commerce.order.StoreCredit: payment by the customer's store credit. */
package atg.commerce.order;

public class StoreCredit extends PaymentGroupImpl {
  private String mStoreCreditNumber;
  public String getStoreCreditNumber() { return mStoreCreditNumber; }
  public void setStoreCreditNumber(String pNumber) { mStoreCreditNumber = pNumber; }
  private String mProfileId;
  public String getProfileId() { return mProfileId; }
  public void setProfileId(String pProfileId) { mProfileId = pProfileId; }
}
