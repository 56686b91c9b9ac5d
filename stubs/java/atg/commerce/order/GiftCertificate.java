/* Stand-in for the ATG platform's atg.commerce.order.GiftCertificate: payment by a claimed gift certificate. */
package atg.commerce.order;

public class GiftCertificate extends PaymentGroupImpl {
  private String mGiftCertificateNumber;
  public String getGiftCertificateNumber() { return mGiftCertificateNumber; }
  public void setGiftCertificateNumber(String pNumber) { mGiftCertificateNumber = pNumber; }
  // Added for the purchase process (purchase): the profile that claimed it.
  private String mProfileId;
  public String getProfileId() { return mProfileId; }
  public void setProfileId(String pProfileId) { mProfileId = pProfileId; }
}
