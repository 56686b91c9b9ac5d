/* Stand-in for the ATG platform's atg.commerce.pricing.ShippingPriceInfo: a shipping group's shipping price. */
package atg.commerce.pricing;

public class ShippingPriceInfo extends AmountInfo {
  private double mRawShipping;
  public double getRawShipping() { return mRawShipping; }
  public void setRawShipping(double pRawShipping) { mRawShipping = pRawShipping; }
}
