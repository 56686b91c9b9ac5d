/* Stand-in for the ATG platform's atg.commerce.order.PaymentGroupImpl: a payment group held in memory. */
package atg.commerce.order;

public class PaymentGroupImpl implements PaymentGroup {
  private String mId;
  private String mPaymentGroupClassType;
  private String mPaymentMethod;
  private double mAmount;
  private int mState;

  public String getId() { return mId; }
  public void setId(String pId) { mId = pId; }
  public String getPaymentGroupClassType() { return mPaymentGroupClassType; }
  public void setPaymentGroupClassType(String pType) { mPaymentGroupClassType = pType; }
  public String getPaymentMethod() { return mPaymentMethod; }
  public void setPaymentMethod(String pPaymentMethod) { mPaymentMethod = pPaymentMethod; }
  public double getAmount() { return mAmount; }
  /**
   * This stub only stores the amount, while the platform's PaymentGroupImpl also records each
   * property change so that updating the order saves it.
   */
  public void setAmount(double pAmount) { mAmount = pAmount; }
  public int getState() { return mState; }
  public void setState(int pState) { mState = pState; }
  private final java.util.List mAuthorizationStatus = new java.util.ArrayList();
  private double mAmountAuthorized;
  public java.util.List getAuthorizationStatus() { return mAuthorizationStatus; }
  public double getAmountAuthorized() { return mAmountAuthorized; }
  public void setAmountAuthorized(double pAmount) { mAmountAuthorized = pAmount; }
  private double mAmountDebited;
  private double mAmountCredited;
  public double getAmountDebited() { return mAmountDebited; }
  public void setAmountDebited(double pAmount) { mAmountDebited = pAmount; }
  public double getAmountCredited() { return mAmountCredited; }
  public void setAmountCredited(double pAmount) { mAmountCredited = pAmount; }

  public String toString() { return getClass().getSimpleName() + "[" + mId + " " + mAmount + "]"; }
}
