/*
 * Claims a coupon for a customer profile inside a single transaction. The profile item is fetched
 * for update and the coupon is claimed by its code. Then the per-profile coupon limit is checked,
 * one use is consumed when the coupon has a use cap, and each of the coupon's promotions is
 * granted to the profile for the current site. Unapplied promotion states are then recorded
 * through the passed wallet tools, and pricing models are reinitialized. Any exception marks the
 * transaction rollback-only, and the finally block always ends the demarcation.
 */
package atg.commerce.csr.claimable;

import atg.beans.DynamicBeans;
import atg.commerce.claimable.ClaimableException;
import atg.commerce.claimable.ClaimableManager;
import atg.commerce.csr.promotion.CurrentPromotionStates;
import atg.commerce.csr.promotion.PromotionWalletTools;
import atg.commerce.order.Order;
import atg.commerce.pricing.PricingModelHolder;
import atg.commerce.promotion.PromotionException;
import atg.commerce.promotion.PromotionTools;
import atg.core.util.ResourceUtils;
import atg.dtm.TransactionDemarcation;
import atg.dtm.TransactionDemarcationException;
import atg.multisite.SiteContextManager;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryItem;
import atg.userprofiling.Profile;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.transaction.SystemException;

public class CSRClaimableManager extends ClaimableManager
{
  public static String CLASS_VERSION =
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/claimable/CSRClaimableManager.java#3 $$Change: 1174351 $";

  /**
   * Bundle name used to look up the localized text for each message key that claimCoupon throws.
   */
  static final String PROMOTION_RESOURCE_NAME = "atg.commerce.promotion.PromotionResources";

  /**
   * Claims a coupon to the given profile.
   * 
   * @param pProfile the profile to grant the coupon's promotions to
   * @param pCouponClaimCode the claim code of the coupon
   * @param pOrder the order
   * @param pWallet the pricing model holder
   * @param pCurrentPromotionStates the current promotion states
   * @param pWalletTools the promotion wallet tools
   * @throws ClaimableException if an error occurred claiming the coupon
   */
  public void claimCoupon(Profile pProfile, String pCouponClaimCode, Order pOrder, PricingModelHolder pWallet, 
      CurrentPromotionStates pCurrentPromotionStates, PromotionWalletTools pWalletTools) 
    throws ClaimableException {

    String pProfileId = pProfile.getRepositoryId();

    TransactionDemarcation td = new TransactionDemarcation();
    try {
      // REQUIRED joins a caller's transaction if one is active, so the rollback-only marking below
      // can also undo work the caller did in that transaction.
      td.begin(getTransactionManager(), TransactionDemarcation.REQUIRED);

      vlogDebug("Profile Id:{0}.", pProfileId);

      // A mutable item fetched for update is needed because grantPromotion writes onto this
      // profile item.
      MutableRepositoryItem profile = (MutableRepositoryItem) getPromotionTools().getProfileRepository().
          getItemForUpdate(pProfileId, getPromotionTools().getProfileItemType());

      if(profile == null) 
        throw new ClaimableException("nullProfile", ResourceUtils.getMsgResource("nullProfile",
          PROMOTION_RESOURCE_NAME, sPromotionResourceBundle));

      // The coupon is claimed before the per-profile limit is checked.
      RepositoryItem coupon = findAndClaimCoupon(pCouponClaimCode);

      // The same empty map is passed to checkMaxCouponLimit and then to
      // handleMaxCouponLimitReached, so both calls work on one shared map.
      Map couponPromos = new HashMap();
      // When the limit is not reported as reached but maxCouponsPerProfile is 0, claiming is
      // refused outright.
      if(checkMaxCouponLimit(couponPromos, profile))
        handleMaxCouponLimitReached(couponPromos, profile);
      else if (getMaxCouponsPerProfile() == 0)
        throw new ClaimableException("claimingCouponNotAllowed", ResourceUtils.getMsgResource(
          "claimingCouponNotAllowed", PROMOTION_RESOURCE_NAME, sPromotionResourceBundle));

      try {
        int uses = 0;
        Integer value = (Integer) coupon.getPropertyValue(getClaimableTools().getUsesPropertyName());
        // A missing uses value counts as 0, and a missing maxUses value becomes -1, meaning no
        // cap.
        uses = (value != null) ? value.intValue() : 0;

        int maxUses = -1;
        value = (Integer) coupon.getPropertyValue(getClaimableTools().getMaxUsesPropertyName());
        maxUses = (value != null) ? value.intValue() : -1;

        // Coupons without a cap are never updated, so their uses count is left as it is. For
        // example, with maxUses 3 and uses 3 the claim fails; with uses 2 the stored value becomes
        // 3.
        if(maxUses > -1) {
          if(uses >= maxUses) {
            Object[] args = {pCouponClaimCode};
            ClaimableException e = new ClaimableException("noCouponUses", ResourceUtils.getMsgResource(
                "noCouponUses", PROMOTION_RESOURCE_NAME, sPromotionResourceBundle, args));
            // The claim code is also attached as message arguments so callers can rebuild the
            // message.
            e.setMessageArguments(args);
            throw (e);
          }
          DynamicBeans.setPropertyValue(coupon, getClaimableTools().getUsesPropertyName(), uses + 1);
          ((MutableRepository) getClaimableTools().getClaimableRepository()).updateItem(
              (MutableRepositoryItem) coupon);
        }

        String promotionsName = getClaimableTools().getPromotionsPropertyName();

        vlogDebug("Promotion property name:{0}.", promotionsName);

        PromotionTools promotionTools = getPromotionTools();

        Set promotions = (Set) coupon.getPropertyValue(promotionsName);
        if(promotions != null) {
          vlogDebug("Multiple promotions for this coupon.");
          int grantPromotionExceptionCount = 0;
          for(Iterator promoIterator = promotions.iterator(); promoIterator.hasNext();) {
            try {
              RepositoryItem promotion = (RepositoryItem) promoIterator.next();
              vlogDebug("Promotion descriptor name:{0}.", promotion.getItemDescriptor());
              vlogDebug("Promotion to be granted:", promotion.getRepositoryId());
              String currentSiteId = SiteContextManager.getCurrentSiteId();
              promotionTools.grantPromotion(profile, promotion, null, currentSiteId, coupon);
            }
            catch (PromotionException pe) {
              grantPromotionExceptionCount++;
              if(grantPromotionExceptionCount == promotions.size())
                throw pe;
            }
          }
        }

        // A coupon with no promotions set, or an empty one, is rejected, and the
        // ClaimableException leads to rollback-only marking below.
        if(promotions == null || promotions.size() == 0)
          throw new ClaimableException("noCouponPromotions", ResourceUtils.getMsgResource(
              "noCouponPromotions", PROMOTION_RESOURCE_NAME, sPromotionResourceBundle));

        // States are created from the whole promotion set taken from the coupon.
        pWalletTools.createUnappliedPromotionStates(promotions, pProfile, pOrder, pWallet, pCurrentPromotionStates);

        promotionTools.initializePricingModels();
      }
      catch (PromotionException pe) {
        throw new ClaimableException(pe);
      }
    }
    catch (ClaimableException ce) {
      try {
        // Marks whichever transaction the demarcation began or joined, so td.end in finally will
        // not commit it.
        getTransactionManager().getTransaction().setRollbackOnly();
      }
      catch (SystemException se) {
        if(isLoggingError())
          logError(se);
      }
      // Rethrown unchanged so callers keep the original message key.
      throw ce;
    }
    catch (Exception exc) {
      // Other exceptions are logged, marked for rollback and wrapped in a ClaimableException.
      if(isLoggingError())
        logError(exc);
      try {
        getTransactionManager().getTransaction().setRollbackOnly();
      }
      catch (SystemException se) {
        if(isLoggingError())
          logError(se);
      }
      throw new ClaimableException(exc);
    }
    finally {
      try {
        // Errors from ending the demarcation are logged but not thrown to the caller.
        td.end();
      }
      catch (TransactionDemarcationException tde) {
        if(isLoggingError())
          logError(tde);
      }
    }
  }

}
