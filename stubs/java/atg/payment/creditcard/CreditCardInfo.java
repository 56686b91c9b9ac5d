/* Stand-in for the ATG platform's atg.payment.creditcard.CreditCardInfo: what a credit card check reads of a card. */
package atg.payment.creditcard;

public interface CreditCardInfo {
  String getCreditCardNumber();
  String getCreditCardType();
  String getExpirationMonth();
  String getExpirationYear();
}
