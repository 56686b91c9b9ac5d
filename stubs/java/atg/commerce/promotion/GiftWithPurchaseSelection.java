/* Stand-in for the ATG platform's atg.commerce.promotion.GiftWithPurchaseSelection: a gift an order may take from
   a gift promotion: the promotion, the SKUs to choose from, how many gifts it gives and how many are left to
   choose. */
package atg.commerce.promotion;

import atg.repository.RepositoryItem;
import java.util.Collection;

public class GiftWithPurchaseSelection {
  private final RepositoryItem mPromotion;
  private final Collection<String> mGiftSkuIds;
  private final long mQuantity;
  private final long mQuantityAvailableForSelection;

  public GiftWithPurchaseSelection(RepositoryItem pPromotion, Collection<String> pGiftSkuIds, long pQuantity,
                                   long pQuantitySelected) {
    mPromotion = pPromotion;
    mGiftSkuIds = pGiftSkuIds;
    mQuantity = pQuantity;
    mQuantityAvailableForSelection = Math.max(0, pQuantity - pQuantitySelected);
  }

  public RepositoryItem getPromotion() { return mPromotion; }
  public Collection<String> getGiftSkuIds() { return mGiftSkuIds; }
  public long getQuantity() { return mQuantity; }
  public long getQuantityAvailableForSelection() { return mQuantityAvailableForSelection; }
}
