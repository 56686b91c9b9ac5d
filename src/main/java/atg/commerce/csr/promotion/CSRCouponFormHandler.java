/*
 * Routes coupon claims through CSRAgentTools, passing the form's claim code, a fixed ORDER_TOTAL
 * argument and no reprice parameters. A ClaimableException passes through unchanged, while
 * commerce and repository errors are wrapped in one, so claimCoupon throws only that type.
 */
package atg.commerce.csr.promotion;

import atg.commerce.CommerceException;
import atg.commerce.claimable.ClaimableException;
import atg.commerce.csr.util.CSRAgentTools;
import atg.commerce.promotion.CouponFormHandler;
import atg.repository.RepositoryException;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;

import java.util.Map;

/**
 * A CSR-specific <code>CouponFormHandler</code> that claims a coupon on behalf of an agent.
 */
public class CSRCouponFormHandler extends CouponFormHandler 
{
  public static String CLASS_VERSION =
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/promotion/CSRCouponFormHandler.java#3 $$Change: 1174351 $";

  /**
   * Must be set before claimCoupon runs, because the claim calls it without a null check.
   */
  private CSRAgentTools mCSRAgentTools;

  /**
   * No reprice parameters are passed when claiming a coupon.
   */
  protected Map createRepriceParameterMap() {
    // The null is handed to the agent tools as the claim's parameter map.
    return null;
  }

  /**
   * @param pCSRAgentTools the csrAgentTools to set
   */
  public void setCSRAgentTools(CSRAgentTools pCSRAgentTools) {
    mCSRAgentTools = pCSRAgentTools;
  }
  
  /**
   * @return the csrAgentTools
   */
  public CSRAgentTools getCSRAgentTools() {
    return mCSRAgentTools;
  }
  
  /**
   * Claims the coupon for the CSR.
   */
  protected void claimCoupon(DynamoHttpServletRequest pRequest, 
                          DynamoHttpServletResponse pResponse)
     throws ClaimableException {
     
    Exception ex = null;
    try {
      getCSRAgentTools().claimCoupon(getCouponClaimCode(),
                                               "ORDER_TOTAL",
                                               createRepriceParameterMap());
                                                
    }
    catch (ClaimableException cle) { throw cle; }
    catch (CommerceException ce)        { ex = ce; }
    catch (RepositoryException         re)        { ex = re; }
    
    // Only the two wrapping catch branches set ex, so a successful claim returns without throwing.
    if (ex != null)  
    {
      ClaimableException ce = new ClaimableException(ex);
      // Wrapped failures carry errorClaimingCoupon, which sets them apart from ClaimableExceptions
      // rethrown unchanged above.
      ce.setErrorCode("errorClaimingCoupon");
        
      throw ce;
    }  
  }  
}
