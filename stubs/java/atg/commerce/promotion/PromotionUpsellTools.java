/* Stand-in for the ATG platform's atg.commerce.promotion.PromotionUpsellTools: the closeness qualifiers an order
   meets: its subtotal has reached the qualifier's minimumSubtotal but not yet that of the qualifier's promotion. */
package atg.commerce.promotion;

import atg.commerce.order.Order;
import atg.nucleus.GenericService;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;
import java.util.ArrayList;
import java.util.List;

public class PromotionUpsellTools extends GenericService {
  private Repository mPromotions;
  public Repository getPromotions() { return mPromotions; }
  public void setPromotions(Repository pPromotions) { mPromotions = pPromotions; }

  public List<RepositoryItem> compileAllClosenessQualifiers(Order pOrder) {
    List<RepositoryItem> close = new ArrayList<>();
    if (pOrder.getPriceInfo() == null) return close;
    double subtotal = pOrder.getPriceInfo().getRawSubtotal();
    try {
      RepositoryView view = getPromotions().getView("closenessQualifier");
      RepositoryItem[] qualifiers = view.executeQuery(view.getQueryBuilder().createUnconstrainedQuery());
      for (RepositoryItem qualifier : qualifiers == null ? new RepositoryItem[0] : qualifiers) {
        RepositoryItem promotion = (RepositoryItem) qualifier.getPropertyValue("promotion");
        // Only this minimumSubtotal property is compared with the raw subtotal; ATG evaluates each
        // qualifier's PMDL condition against the whole order.
        double from = ((Number) qualifier.getPropertyValue("minimumSubtotal")).doubleValue();
        if (subtotal >= from && (promotion == null
            || subtotal < ((Number) promotion.getPropertyValue("minimumSubtotal")).doubleValue())) {
          close.add(qualifier);
        }
      }
    } catch (RepositoryException e) {
      if (isLoggingError()) logError(e);
    }
    return close;
  }
}
