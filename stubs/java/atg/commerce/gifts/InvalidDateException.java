/* Stand-in for the ATG platform's atg.commerce.gifts.InvalidDateException: a gift list's event date is not a date. */
package atg.commerce.gifts;

public class InvalidDateException extends Exception {
  public InvalidDateException(String pMessage) { super(pMessage); }
}
