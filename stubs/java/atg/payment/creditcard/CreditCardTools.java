/* Stand-in for the ATG platform's atg.payment.creditcard.CreditCardTools: checks a credit card's number (digits, length,
   Luhn check digit) and expiry (a month 1-12 of this year or later, not past). */
package atg.payment.creditcard;

import java.time.YearMonth;

public class CreditCardTools {
  public static final int SUCCESS = 0;
  public static final int CARD_NUMBER_HAS_INVALID_CHARS = 3;
  public static final int CARD_LENGTH_NOT_VALID = 5;
  public static final int CARD_NUMBER_NOT_VALID = 6;
  public static final int CARD_EXPIRED = 1;
  public static final int CARD_EXP_DATE_NOT_VALID = 8;

  /** SUCCESS, or the code of the first check the card fails. */
  public static int verifyCreditCard(CreditCardInfo pCard) {
    String number = pCard.getCreditCardNumber() == null ? "" : pCard.getCreditCardNumber().replace(" ", "");
    if (!number.matches("[0-9]*")) return CARD_NUMBER_HAS_INVALID_CHARS;
    if (number.length() < 13 || number.length() > 19) return CARD_LENGTH_NOT_VALID;
    int sum = 0;
    for (int i = 0; i < number.length(); i++) {
      int d = number.charAt(number.length() - 1 - i) - '0';
      if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
      sum += d;
    }
    if (sum % 10 != 0) return CARD_NUMBER_NOT_VALID;
    try {
      int month = Integer.parseInt(pCard.getExpirationMonth().trim());
      int year = Integer.parseInt(pCard.getExpirationYear().trim());
      if (month < 1 || month > 12) return CARD_EXP_DATE_NOT_VALID;
      if (YearMonth.of(year, month).isBefore(YearMonth.now())) return CARD_EXPIRED;
    } catch (RuntimeException e) {
      return CARD_EXP_DATE_NOT_VALID;
    }
    return SUCCESS;
  }
}
