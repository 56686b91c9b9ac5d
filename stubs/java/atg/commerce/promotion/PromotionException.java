/* Stand-in for the ATG platform's atg.commerce.promotion.PromotionException: a promotion could not be granted or
   used; its error code names the reason. */
package atg.commerce.promotion;

import atg.commerce.CommerceException;

public class PromotionException extends CommerceException {
  private String mErrorCode;
  public PromotionException(String pMessage) { super(pMessage); }
  public PromotionException(Throwable pCause) { super(pCause); }
  public PromotionException(String pErrorCode, String pMessage) { super(pMessage); mErrorCode = pErrorCode; }
  public String getErrorCode() { return mErrorCode; }
}
