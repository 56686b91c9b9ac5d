/* Stand-in for the ATG platform's atg.commerce.pricing.AmountInfo: a computed price: its amount, currency and the
   adjustments (PricingAdjustment) that made it. */
package atg.commerce.pricing;

import java.util.ArrayList;
import java.util.List;

public class AmountInfo {
  private double mAmount;
  private String mCurrencyCode;
  private boolean mDiscounted;
  private final List mAdjustments = new ArrayList();

  public double getAmount() { return mAmount; }
  public void setAmount(double pAmount) { mAmount = pAmount; }
  public String getCurrencyCode() { return mCurrencyCode; }
  public void setCurrencyCode(String pCurrencyCode) { mCurrencyCode = pCurrencyCode; }
  /** True when an adjustment lowered the amount. */
  public boolean isDiscounted() { return mDiscounted; }
  public void setDiscounted(boolean pDiscounted) { mDiscounted = pDiscounted; }
  public List getAdjustments() { return mAdjustments; }
  // Added for the order edits (promotions).
  private boolean mAmountIsFinal;
  /** Whether the agent set the amount (a price override) so that pricing keeps it. */
  public boolean isAmountIsFinal() { return mAmountIsFinal; }
  public void setAmountIsFinal(boolean pFinal) { mAmountIsFinal = pFinal; }
}
