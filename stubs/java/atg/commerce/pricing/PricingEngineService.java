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

  /** The profile's promotions, in priority order; none when there is no profile or it keeps no promotions. */
  public List getPricingModels(RepositoryItem pProfile) {
    List models = new ArrayList();
    try {
      if (pProfile != null && pProfile.getItemDescriptor().hasProperty(getPromotionsPropertyName())) {
        Collection held = (Collection) pProfile.getPropertyValue(getPromotionsPropertyName());
        if (held != null) for (Object promotion : held) addPromotionToList((RepositoryItem) promotion, models, pProfile);
      }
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
