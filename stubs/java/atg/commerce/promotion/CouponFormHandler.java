/* Stand-in for the ATG platform's atg.commerce.promotion.CouponFormHandler: handleClaimCoupon claims the coupon of
   couponClaimCode through the claimCoupon hook (the site's own), a ClaimableException becoming a form error with its
   message, then redirects to the success or error URL. */
package atg.commerce.promotion;

import atg.commerce.claimable.ClaimableException;
import atg.droplet.DropletException;
import atg.droplet.GenericFormHandler;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import java.io.IOException;
import javax.servlet.ServletException;

public abstract class CouponFormHandler extends GenericFormHandler {
  private String mCouponClaimCode;
  private String mClaimCouponSuccessURL;
  private String mClaimCouponErrorURL;

  public String getCouponClaimCode() { return mCouponClaimCode; }
  public void setCouponClaimCode(String pCode) { mCouponClaimCode = pCode; }
  public String getClaimCouponSuccessURL() { return mClaimCouponSuccessURL; }
  public void setClaimCouponSuccessURL(String pURL) { mClaimCouponSuccessURL = pURL; }
  public String getClaimCouponErrorURL() { return mClaimCouponErrorURL; }
  public void setClaimCouponErrorURL(String pURL) { mClaimCouponErrorURL = pURL; }

  /** Claims the coupon of couponClaimCode for the user. */
  protected abstract void claimCoupon(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ClaimableException;

  public boolean handleClaimCoupon(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    if (getCouponClaimCode() == null || getCouponClaimCode().trim().isEmpty()) {
      addFormException(new DropletException("Enter a coupon code", "missingCouponCode"));
    } else {
      setCouponClaimCode(getCouponClaimCode().trim());
      try {
        claimCoupon(pRequest, pResponse);
      } catch (ClaimableException e) {
        addFormException(new DropletException(e.getMessage(), e, e.getErrorCode()));
      }
    }
    return checkFormRedirect(getClaimCouponSuccessURL(), getClaimCouponErrorURL(), pRequest, pResponse);
  }
}
