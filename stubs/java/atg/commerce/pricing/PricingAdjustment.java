/* Stand-in for the ATG platform's atg.commerce.pricing.PricingAdjustment: one step of a price: what changed it (a
   description, and the promotion when one did), by how much, on what quantity. */
package atg.commerce.pricing;

import atg.repository.RepositoryItem;

public class PricingAdjustment {
  private final String mAdjustmentDescription;
  private final RepositoryItem mPricingModel;
  private final double mTotalAdjustment;
  private final long mQuantityAdjusted;

  public PricingAdjustment(String pDescription, RepositoryItem pPricingModel, double pTotalAdjustment,
                           long pQuantityAdjusted) {
    mAdjustmentDescription = pDescription;
    mPricingModel = pPricingModel;
    mTotalAdjustment = pTotalAdjustment;
    mQuantityAdjusted = pQuantityAdjusted;
  }

  public String getAdjustmentDescription() { return mAdjustmentDescription; }
  public RepositoryItem getPricingModel() { return mPricingModel; }
  public double getTotalAdjustment() { return mTotalAdjustment; }
  public long getQuantityAdjusted() { return mQuantityAdjusted; }
}
