/* Stand-in for the ATG platform's atg.commerce.claimable.ClaimableManager: claims a claim code (a gift certificate,
   store credit or coupon of the claimable repository) and creates store credits. */
package atg.commerce.claimable;

import atg.commerce.pricing.PricingTools;
import atg.nucleus.GenericService;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import java.util.Date;

public class ClaimableManager extends GenericService {
  private ClaimableTools mClaimableTools;
  private PricingTools mPricingTools;

  public ClaimableTools getClaimableTools() { return mClaimableTools; }
  public void setClaimableTools(ClaimableTools pTools) { mClaimableTools = pTools; }
  public PricingTools getPricingTools() { return mPricingTools; }
  public void setPricingTools(PricingTools pPricingTools) { mPricingTools = pPricingTools; }

  /** The claimable of the claim code; null when there is none. */
  public RepositoryItem claimItem(String pClaimCode) throws ClaimableException {
    try {
      return getClaimableTools().getClaimableItem(pClaimCode);
    } catch (RepositoryException e) {
      throw new ClaimableException(e);
    }
  }

  /** A new transient store credit item. */
  public RepositoryItem createTransientClaimableStoreCredit() throws ClaimableException {
    try {
      return repository().createItem(getClaimableTools().getStoreCreditItemDescriptorName());
    } catch (RepositoryException e) {
      throw new ClaimableException(e);
    }
  }

  /** A new store credit item, stored. */
  public RepositoryItem createClaimableStoreCredit() throws ClaimableException {
    try {
      return repository().addItem((MutableRepositoryItem) createTransientClaimableStoreCredit());
    } catch (RepositoryException e) {
      throw new ClaimableException(e);
    }
  }

  /** Sets a store credit's amounts, owner, issue and expiration dates (and stores it, when it is stored already). */
  public void initializeClaimableStoreCredit(RepositoryItem pItem, double pAmount, double pAmountRemaining,
                                             String pOwnerId, Date pExpiration) throws ClaimableException {
    MutableRepositoryItem item = (MutableRepositoryItem) pItem;
    item.setPropertyValue("amount", pAmount);
    item.setPropertyValue(getClaimableTools().getAmountRemainingPropertyName(), pAmountRemaining);
    item.setPropertyValue(getClaimableTools().getStoreCreditOwnerIdPropertyName(), pOwnerId);
    item.setPropertyValue("issueDate", new Date());
    item.setPropertyValue("expirationDate", pExpiration);
    try {
      if (!item.isTransient()) repository().updateItem(item);
    } catch (RepositoryException e) {
      throw new ClaimableException(e);
    }
  }

  private MutableRepository repository() { return (MutableRepository) getClaimableTools().getClaimableRepository(); }

  /** The store credits owned by the profile pProfileId (an empty list when it has none). */
  public java.util.List getStoreCreditsForProfile(String pProfileId) throws atg.commerce.CommerceException {
    try {
      atg.repository.RepositoryView view = repository().getView(getClaimableTools().getStoreCreditItemDescriptorName());
      atg.repository.QueryBuilder qb = view.getQueryBuilder();
      RepositoryItem[] items = view.executeQuery(qb.createComparisonQuery(
          qb.createPropertyQueryExpression(getClaimableTools().getStoreCreditOwnerIdPropertyName()),
          qb.createConstantQueryExpression(pProfileId), atg.repository.QueryBuilder.EQUALS));
      return items == null ? new java.util.ArrayList() : new java.util.ArrayList(java.util.Arrays.asList(items));
    } catch (RepositoryException e) {
      throw new ClaimableException(e);
    }
  }

  /** The host's promotion messages (atg.commerce.promotion.PromotionResources). */
  protected static java.util.ResourceBundle sPromotionResourceBundle =
      java.util.ResourceBundle.getBundle("atg.commerce.promotion.PromotionResources");
  private atg.commerce.promotion.PromotionTools mPromotionTools;
  private javax.transaction.TransactionManager mTransactionManager;
  private int mMaxCouponsPerProfile = -1;
  public atg.commerce.promotion.PromotionTools getPromotionTools() { return mPromotionTools; }
  public void setPromotionTools(atg.commerce.promotion.PromotionTools pTools) { mPromotionTools = pTools; }
  public javax.transaction.TransactionManager getTransactionManager() { return mTransactionManager; }
  public void setTransactionManager(javax.transaction.TransactionManager pManager) { mTransactionManager = pManager; }
  /** How many coupons' promotions a profile may hold at once: -1 no limit, 0 none. */
  public int getMaxCouponsPerProfile() { return mMaxCouponsPerProfile; }
  public void setMaxCouponsPerProfile(int pMax) { mMaxCouponsPerProfile = pMax; }

  /** The coupon of the claim code, for update; an unknown code is a ClaimableException (noSuchCoupon). */
  public RepositoryItem findAndClaimCoupon(String pClaimCode) throws ClaimableException {
    try {
      RepositoryItem coupon = pClaimCode == null ? null : repository().getItemForUpdate(pClaimCode, "coupon");
      if (coupon == null) {
        throw new ClaimableException("noSuchCoupon", java.text.MessageFormat.format(
            sPromotionResourceBundle.getString("noSuchCoupon"), pClaimCode));
      }
      return coupon;
    } catch (RepositoryException e) {
      throw new ClaimableException(e);
    }
  }

  /** Puts into pCouponPromotions each coupon whose promotions the profile holds (coupon -> its promotionStatus items);
      true when the profile holds maxCouponsPerProfile coupons already. */
  public boolean checkMaxCouponLimit(java.util.Map pCouponPromotions, MutableRepositoryItem pProfile) {
    for (Object s : (java.util.Collection) pProfile.getPropertyValue(getPromotionTools().getActivePromotionsProperty())) {
      RepositoryItem status = (RepositoryItem) s;
      Object coupon = status.getPropertyValue("coupon");
      if (coupon != null) {
        ((java.util.List) pCouponPromotions.computeIfAbsent(coupon, c -> new java.util.ArrayList())).add(status);
      }
    }
    return getMaxCouponsPerProfile() > 0 && pCouponPromotions.size() >= getMaxCouponsPerProfile();
  }

  /** The profile may claim no more coupons: a ClaimableException (maxCouponsPerProfile). */
  public void handleMaxCouponLimitReached(java.util.Map pCouponPromotions, MutableRepositoryItem pProfile)
      throws ClaimableException {
    throw new ClaimableException("maxCouponsPerProfile", java.text.MessageFormat.format(
        sPromotionResourceBundle.getString("maxCouponsPerProfile"), getMaxCouponsPerProfile()));
  }
}
