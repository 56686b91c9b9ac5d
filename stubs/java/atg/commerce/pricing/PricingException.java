/* Stand-in for the ATG platform's atg.commerce.pricing.PricingException: a price that cannot be computed. */
package atg.commerce.pricing;

import atg.commerce.CommerceException;

public class PricingException extends CommerceException {
  public PricingException(String pMessage) { super(pMessage); }
  public PricingException(String pMessage, Throwable pCause) { super(pMessage, pCause); }
}
