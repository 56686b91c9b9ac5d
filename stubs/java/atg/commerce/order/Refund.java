/* Stand-in for the ATG platform's atg.commerce.order.Refund: a way money goes back to a customer (its type, the
   amount given, the most it may take, -1 for no limit, and the payment group it goes to), saved to and loaded
   from a refund item of the order repository. */
package atg.commerce.order;

import atg.commerce.CommerceException;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryItem;

public class Refund {
  public static final String REFUND_TYPE = "refundType";
  public static final String AMOUNT = "amount";
  public static final String PAYMENT_GROUP_ID = "paymentGroupId";

  private String mRefundType;
  private double mAmount;
  private double mMaximumRefundAmount = -1;
  private String mPaymentGroupId;

  protected Refund(String pRefundType) { mRefundType = pRefundType; }

  public String getRefundType() { return mRefundType; }
  public double getAmount() { return mAmount; }
  public void setAmount(double pAmount) { mAmount = pAmount; }
  public double getMaximumRefundAmount() { return mMaximumRefundAmount; }
  public void setMaximumRefundAmount(double pAmount) { mMaximumRefundAmount = pAmount; }
  public String getPaymentGroupId() { return mPaymentGroupId; }
  public void setPaymentGroupId(String pPaymentGroupId) { mPaymentGroupId = pPaymentGroupId; }

  /** Writes the refund into pItem. */
  public void saveRefund(MutableRepositoryItem pItem) {
    pItem.setPropertyValue(REFUND_TYPE, mRefundType);
    pItem.setPropertyValue(AMOUNT, mAmount);
    pItem.setPropertyValue(PAYMENT_GROUP_ID, mPaymentGroupId);
  }

  /** Reads the refund from pItem; pOrder holds the payment group it went to. */
  public void loadRefund(RepositoryItem pItem, Order pOrder) throws CommerceException {
    Double amount = (Double) pItem.getPropertyValue(AMOUNT);
    mAmount = amount == null ? 0.0 : amount;
    mPaymentGroupId = (String) pItem.getPropertyValue(PAYMENT_GROUP_ID);
  }

  public String toString() { return getClass().getSimpleName() + "[" + mPaymentGroupId + " " + mAmount + "]"; }
}
