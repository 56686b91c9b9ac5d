/* Stand-in for the ATG platform's atg.commerce.promotion.PromotionTools: the promotions of the promotion repository:
   whether one is usable or expired, granting one to a profile (a promotionStatus item in its activePromotions), and
   the promotions that priced an order (the adjustments of its items, the order and its shipping groups). */
package atg.commerce.promotion;

import atg.commerce.order.CommerceItem;
import atg.commerce.order.Order;
import atg.commerce.order.ShippingGroup;
import atg.commerce.pricing.AmountInfo;
import atg.commerce.pricing.PricingAdjustment;
import atg.commerce.pricing.PricingModelHolder;
import atg.nucleus.GenericService;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class PromotionTools extends GenericService {
  private Repository mPromotions;
  private MutableRepository mProfileRepository;
  private String mPricingModelHolderPath;

  /** The promotion repository. */
  public Repository getPromotions() { return mPromotions; }
  public void setPromotions(Repository pPromotions) { mPromotions = pPromotions; }
  public MutableRepository getProfileRepository() { return mProfileRepository; }
  public void setProfileRepository(MutableRepository pRepository) { mProfileRepository = pRepository; }
  /** The path of the pricing models that initializePricingModels takes again (the current customer's), resolved
      in the current request. */
  public String getPricingModelHolderPath() { return mPricingModelHolderPath; }
  public void setPricingModelHolderPath(String pPath) { mPricingModelHolderPath = pPath; }

  public String getBasePromotionItemType() { return "promotion"; }
  public String getProfileItemType() { return "user"; }
  public String getActivePromotionsProperty() { return "activePromotions"; }
  public String getUsesProperty() { return "uses"; }
  public String getPromoStatusDescriptorName() { return "promotionStatus"; }
  public String getPromoStatusPromoProperty() { return "promotion"; }

  /** Whether the promotion's end date is before pDate. */
  public boolean checkPromotionExpiration(RepositoryItem pPromotion, Date pDate) {
    Date end = (Date) pPromotion.getPropertyValue("endUsable");
    return end != null && end.before(pDate);
  }

  /** Enabled, begun and not expired. */
  public boolean isUsable(RepositoryItem pPromotion) {
    Date now = new Date();
    Date begin = (Date) pPromotion.getPropertyValue("beginUsable");
    return Boolean.TRUE.equals(pPromotion.getPropertyValue("enabled")) && (begin == null || !begin.after(now))
        && !checkPromotionExpiration(pPromotion, now);
  }

  /** Whether the profile may be granted the promotion: false when one of pProfileProperties holds it already;
      an unknown, disabled or expired promotion is a PromotionException. */
  public boolean checkPromotionGrant(RepositoryItem pProfile, RepositoryItem pPromotion, String[] pProfileProperties)
      throws PromotionException {
    if (pPromotion == null) throw new PromotionException("invalidPromotion", "No such promotion");
    if (!Boolean.TRUE.equals(pPromotion.getPropertyValue("enabled"))) {
      throw new PromotionException("promotionDisabled", "Promotion " + pPromotion.getRepositoryId() + " is disabled");
    }
    if (checkPromotionExpiration(pPromotion, new Date())) {
      throw new PromotionException("promotionExpired", "Promotion " + pPromotion.getRepositoryId() + " has expired");
    }
    for (String property : pProfileProperties == null ? new String[0] : pProfileProperties) {
      if (property != null && holds(pProfile, property, pPromotion)) return false;
    }
    return true;
  }

  private boolean holds(RepositoryItem pProfile, String pProperty, RepositoryItem pPromotion) {
    Collection held = (Collection) pProfile.getPropertyValue(pProperty);
    if (held != null) {
      for (Object item : held) {
        RepositoryItem promotion = promotionOf((RepositoryItem) item);
        if (promotion != null && promotion.getRepositoryId().equals(pPromotion.getRepositoryId())) return true;
      }
    }
    return false;
  }

  /** The promotion of a promotionStatus item, or the item itself when it is a promotion. */
  public RepositoryItem promotionOf(RepositoryItem pItem) {
    try {
      return pItem.getItemDescriptor().getItemDescriptorName().equals(getPromoStatusDescriptorName())
          ? (RepositoryItem) pItem.getPropertyValue(getPromoStatusPromoProperty()) : pItem;
    } catch (RepositoryException e) {
      return pItem;
    }
  }

  /** A new transient promotionStatus of the promotion with pUses uses left. */
  public RepositoryItem createTransientPromotionStatus(RepositoryItem pProfile, RepositoryItem pPromotion, Integer pUses)
      throws RepositoryException {
    MutableRepositoryItem status = getProfileRepository().createItem(getPromoStatusDescriptorName());
    status.setPropertyValue(getPromoStatusPromoProperty(), pPromotion);
    status.setPropertyValue("numUses", pUses == null ? -1 : pUses);
    return status;
  }

  /** Grants the promotion to the profile (a stored promotionStatus in its activePromotions) unless it holds it
      already; pCoupon, when given, is the coupon it came from. A disabled or expired promotion is refused. */
  public void grantPromotion(MutableRepositoryItem pProfile, RepositoryItem pPromotion, String pLocationId,
                             String pSiteId, RepositoryItem pCoupon) throws PromotionException {
    if (!checkPromotionGrant(pProfile, pPromotion, new String[] {getActivePromotionsProperty()})) return;
    try {
      MutableRepositoryItem status = (MutableRepositoryItem) createTransientPromotionStatus(pProfile, pPromotion,
          (Integer) pPromotion.getPropertyValue(getUsesProperty()));
      status.setPropertyValue("coupon", pCoupon);
      if (!pProfile.isTransient()) getProfileRepository().addItem(status);
      List active = new ArrayList((Collection) pProfile.getPropertyValue(getActivePromotionsProperty()));
      active.add(status);
      pProfile.setPropertyValue(getActivePromotionsProperty(), active);
    } catch (RepositoryException e) {
      throw new PromotionException(e);
    }
  }

  /** Takes the customer's pricing models again, so that a granted promotion prices the next orders. */
  public void initializePricingModels() {
    atg.servlet.DynamoHttpServletRequest request = atg.servlet.ServletUtil.getCurrentRequest();
    Object holder = request == null || getPricingModelHolderPath() == null ? null
        : request.resolveName(getPricingModelHolderPath());
    if (holder != null) ((PricingModelHolder) holder).initializePricingModels();
  }

  /** Fills the collections with what priced the order: with pAdjustments the promotions' PricingAdjustments, else
      the promotions (once each). Tax is priced without promotions here, so pTaxPromotions gets none. */
  public void getOrderPromotions(Order pOrder, Collection pOrderPromotions, Collection pTaxPromotions,
                                 Collection pItemPromotions, Collection pShippingPromotions, boolean pAdjustments) {
    add(pOrder.getPriceInfo(), pOrderPromotions, pAdjustments);
    for (Object item : pOrder.getCommerceItems()) add(((CommerceItem) item).getPriceInfo(), pItemPromotions, pAdjustments);
    for (Object group : pOrder.getShippingGroups()) {
      add(((ShippingGroup) group).getPriceInfo(), pShippingPromotions, pAdjustments);
    }
  }

  private static void add(AmountInfo pInfo, Collection pTarget, boolean pAdjustments) {
    if (pInfo == null) return;
    for (Object a : pInfo.getAdjustments()) {
      PricingAdjustment adjustment = (PricingAdjustment) a;
      if (adjustment.getPricingModel() == null) continue;
      if (pAdjustments) pTarget.add(adjustment);
      else if (!pTarget.contains(adjustment.getPricingModel())) pTarget.add(adjustment.getPricingModel());
    }
  }
}
