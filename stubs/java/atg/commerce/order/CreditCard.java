/* Stand-in for the ATG platform's atg.commerce.order.CreditCard: payment by a credit card. */
package atg.commerce.order;

public class CreditCard extends PaymentGroupImpl {
  private String mCreditCardNumber;
  private String mCreditCardType;
  public String getCreditCardNumber() { return mCreditCardNumber; }
  public void setCreditCardNumber(String pNumber) { mCreditCardNumber = pNumber; }
  public String getCreditCardType() { return mCreditCardType; }
  public void setCreditCardType(String pType) { mCreditCardType = pType; }
}
