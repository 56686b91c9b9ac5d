/* Stand-in for the ATG platform's atg.commerce.pricing.OrderPriceInfo: an order's price: the items' raw subtotal,
   the amount after the order's adjustments, shipping, tax and their total. */
package atg.commerce.pricing;

public class OrderPriceInfo extends AmountInfo {
  private double mRawSubtotal;
  private double mShipping;
  private double mTax;

  public double getRawSubtotal() { return mRawSubtotal; }
  public void setRawSubtotal(double pRawSubtotal) { mRawSubtotal = pRawSubtotal; }
  public double getShipping() { return mShipping; }
  public void setShipping(double pShipping) { mShipping = pShipping; }
  public double getTax() { return mTax; }
  public void setTax(double pTax) { mTax = pTax; }
  /** The amount with shipping and tax. */
  public double getTotal() { return PricingTools.round(getAmount() + mShipping + mTax); }
}
