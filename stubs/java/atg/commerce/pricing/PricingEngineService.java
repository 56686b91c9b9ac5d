/* Stand-in for the ATG platform's atg.commerce.pricing.PricingEngineService: a pricing engine's promotions: those
   a profile holds (its promotionsPropertyName property), how one is added to a list, and their order (priority). */
package atg.commerce.pricing;

import atg.nucleus.GenericService;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public class PricingEngineService extends GenericService {
  private String mPromotionsPropertyName = "activePromotions";
  private String mPriorityPropertyName = "priority";

  public String getPromotionsPropertyName() { return mPromotionsPropertyName; }
  public void setPromotionsPropertyName(String pName) { mPromotionsPropertyName = pName; }
  public String getPriorityPropertyName() { return mPriorityPropertyName; }
  public void setPriorityPropertyName(String pName) { mPriorityPropertyName = pName; }

  /** The profile's promotions of the engine's kind (a promotionStatus counts as its promotion) and the engine's
      global promotions, in priority order. */
  public List getPricingModels(RepositoryItem pProfile) {
    List models = new ArrayList();
    try {
      if (pProfile != null && pProfile.getItemDescriptor().hasProperty(getPromotionsPropertyName())) {
        Collection held = (Collection) pProfile.getPropertyValue(getPromotionsPropertyName());
        if (held != null) {
          for (Object held1 : held) {
            RepositoryItem promotion = promotionOf((RepositoryItem) held1);
            if (isEngineKind(promotion)) addPromotionToList(promotion, models, pProfile);
          }
        }
      }
      for (RepositoryItem global : getGlobalPromotions()) addPromotionToList(global, models, pProfile);
    } catch (RepositoryException e) {
      if (isLoggingError()) logError(e);
    }
    models.sort(getPricingModelComparator());
    return models;
  }

  /** Adds the promotion to pList unless it is there already. */
  public void addPromotionToList(RepositoryItem pPromotion, List pList, RepositoryItem pProfile) {
    if (pPromotion != null && !pList.contains(pPromotion)) pList.add(pPromotion);
  }

  private atg.commerce.promotion.PromotionTools mPromotionTools;
  private String mPromotionItemDescriptorName;
  /** The promotion tools (the promotion repository) of the engine's global promotions. */
  public atg.commerce.promotion.PromotionTools getPromotionTools() { return mPromotionTools; }
  public void setPromotionTools(atg.commerce.promotion.PromotionTools pTools) { mPromotionTools = pTools; }
  /** The kind of promotion this engine applies ("Item Discount", ...). */
  public String getPromotionItemDescriptorName() { return mPromotionItemDescriptorName; }
  public void setPromotionItemDescriptorName(String pName) { mPromotionItemDescriptorName = pName; }

  /** The engine's kind of promotions marked global (every customer has them); none when not configured. */
  public List<RepositoryItem> getGlobalPromotions() {
    List<RepositoryItem> globals = new ArrayList<>();
    if (getPromotionTools() == null || getPromotionItemDescriptorName() == null) return globals;
    try {
      atg.repository.RepositoryView view = getPromotionTools().getPromotions().getView(getPromotionItemDescriptorName());
      atg.repository.QueryBuilder qb = view.getQueryBuilder();
      RepositoryItem[] items = view.executeQuery(qb.createComparisonQuery(qb.createPropertyQueryExpression("global"),
          qb.createConstantQueryExpression(Boolean.TRUE), atg.repository.QueryBuilder.EQUALS));
      if (items != null) globals.addAll(java.util.Arrays.asList(items));
    } catch (RepositoryException e) {
      if (isLoggingError()) logError(e);
    }
    return globals;
  }

  private boolean isEngineKind(RepositoryItem pPromotion) throws RepositoryException {
    return getPromotionItemDescriptorName() == null || getPromotionTools() == null
        || getPromotionTools().getPromotions().getItemDescriptor(getPromotionItemDescriptorName()).isInstance(pPromotion);
  }

  private RepositoryItem promotionOf(RepositoryItem pHeld) {
    return getPromotionTools() == null ? pHeld : getPromotionTools().promotionOf(pHeld);
  }

  /** Orders promotions by their priority (lowest first; none counts as 0), then by id. */
  public Comparator getPricingModelComparator() {
    return Comparator.comparingInt((Object p) -> {
      RepositoryItem promotion = (RepositoryItem) p;
      Object priority = null;
      try {
        if (promotion.getItemDescriptor().hasProperty(getPriorityPropertyName())) {
          priority = promotion.getPropertyValue(getPriorityPropertyName());
        }
      } catch (RepositoryException e) {
        if (isLoggingError()) logError(e);
      }
      return priority == null ? 0 : ((Number) priority).intValue();
    }).thenComparing(p -> ((RepositoryItem) p).getRepositoryId());
  }
}
