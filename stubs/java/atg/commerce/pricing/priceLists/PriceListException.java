/* Stand-in for the ATG platform's atg.commerce.pricing.priceLists.PriceListException: a price list that cannot be
   found or read. */
package atg.commerce.pricing.priceLists;

import atg.commerce.CommerceException;

public class PriceListException extends CommerceException {
  public PriceListException(String pMessage) { super(pMessage); }
  public PriceListException(Throwable pCause) { super(pCause); }
}
