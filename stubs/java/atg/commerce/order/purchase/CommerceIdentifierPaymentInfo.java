/* Stand-in for the ATG platform's atg.commerce.order.purchase.CommerceIdentifierPaymentInfo: how much of an order part
   (the order, by default) a named payment method pays, and how (relationship type: an amount or what remains). */
package atg.commerce.order.purchase;

import atg.commerce.order.CommerceIdentifier;

public class CommerceIdentifierPaymentInfo {
  private CommerceIdentifier mCommerceIdentifier;
  private String mRelationshipType = "ORDERAMOUNTREMAINING";
  private String mPaymentMethod;
  private double mAmount;
  private String mSplitPaymentMethod;
  private double mSplitAmount;

  public CommerceIdentifier getCommerceIdentifier() { return mCommerceIdentifier; }
  public void setCommerceIdentifier(CommerceIdentifier pCommerceIdentifier) { mCommerceIdentifier = pCommerceIdentifier; }
  public String getRelationshipType() { return mRelationshipType; }
  public void setRelationshipType(String pType) { mRelationshipType = pType; }
  /** The relationship type that pays a set amount of this kind of part. */
  public String getAmountType() { return "ORDERAMOUNT"; }
  /** The relationship type that pays what remains of this kind of part. */
  public String getAmountRemainingType() { return "ORDERAMOUNTREMAINING"; }
  public String getPaymentMethod() { return mPaymentMethod; }
  public void setPaymentMethod(String pPaymentMethod) { mPaymentMethod = pPaymentMethod; }
  public double getAmount() { return mAmount; }
  public void setAmount(double pAmount) { mAmount = pAmount; }
  public String getSplitPaymentMethod() { return mSplitPaymentMethod; }
  public void setSplitPaymentMethod(String pMethod) { mSplitPaymentMethod = pMethod; }
  public double getSplitAmount() { return mSplitAmount; }
  public void setSplitAmount(double pAmount) { mSplitAmount = pAmount; }
  public String toString() { return "CommerceIdentifierPaymentInfo[" + mPaymentMethod + " " + mRelationshipType + " " + mAmount + "]"; }
}
