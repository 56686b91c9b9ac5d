/* Stand-in for the ATG platform's atg.commerce.order.GiftCertificate: payment by a claimed gift certificate. */
package atg.commerce.order;

public class GiftCertificate extends PaymentGroupImpl {
  private String mGiftCertificateNumber;
  public String getGiftCertificateNumber() { return mGiftCertificateNumber; }
  public void setGiftCertificateNumber(String pNumber) { mGiftCertificateNumber = pNumber; }
}
