/* Stand-in for the ATG platform's atg.commerce.order.CreditCard: payment by a credit card. */
package atg.commerce.order;

public class CreditCard extends PaymentGroupImpl implements atg.payment.creditcard.CreditCardInfo {
  private String mCreditCardNumber;
  private String mCreditCardType;
  public String getCreditCardNumber() { return mCreditCardNumber; }
  public void setCreditCardNumber(String pNumber) { mCreditCardNumber = pNumber; }
  public String getCreditCardType() { return mCreditCardType; }
  public void setCreditCardType(String pType) { mCreditCardType = pType; }
  // Added for the purchase process (purchase): expiry and billing address.
  private String mExpirationMonth;
  private String mExpirationYear;
  private atg.core.util.Address mBillingAddress = new atg.core.util.Address();
  public String getExpirationMonth() { return mExpirationMonth; }
  public void setExpirationMonth(String pMonth) { mExpirationMonth = pMonth; }
  public String getExpirationYear() { return mExpirationYear; }
  public void setExpirationYear(String pYear) { mExpirationYear = pYear; }
  public atg.core.util.Address getBillingAddress() { return mBillingAddress; }
  public void setBillingAddress(atg.core.util.Address pAddress) { mBillingAddress = pAddress; }
}
