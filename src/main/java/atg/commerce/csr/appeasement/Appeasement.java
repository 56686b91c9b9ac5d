package atg.commerce.csr.appeasement;

import atg.commerce.order.Order;
import atg.commerce.order.Refund;
import atg.commerce.order.StoreCreditRefund;
import atg.repository.RepositoryItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An appeasement that an agent grants a customer on an order: an amount of a type ("items" for the order,
 * "shipping" for its shipping) with a reason, distributed over refund methods (the order's credit cards, then a
 * store credit). The CSC order holder keeps it while the agent builds it; once created it is stored as an
 * appeasement item of the order repository (appeasementId) and moves through the AppeasementStates.
 */
public class Appeasement implements Serializable {
  private static final long serialVersionUID = 1L;


  protected String mAppeasementId;
  /** The id of the appeasement item, once the appeasement is stored. */
  public String getAppeasementId() { return mAppeasementId; }
  public void setAppeasementId(String pAppeasementId) { mAppeasementId = pAppeasementId; }

  protected Order mOriginatingOrder;
  /** The order that the appeasement is granted on. */
  public Order getOriginatingOrder() { return mOriginatingOrder; }
  public void setOriginatingOrder(Order pOriginatingOrder) { mOriginatingOrder = pOriginatingOrder; }

  protected String mOrderId;
  public String getOrderId() { return mOrderId; }
  public void setOrderId(String pOrderId) { mOrderId = pOrderId; }

  protected String mOriginOfAppeasement;
  /** Where the appeasement was made, such as "contactCenter". */
  public String getOriginOfAppeasement() { return mOriginOfAppeasement; }
  public void setOriginOfAppeasement(String pOriginOfAppeasement) { mOriginOfAppeasement = pOriginOfAppeasement; }

  protected RepositoryItem mProfile;
  /** The customer who owns the order and receives the refund. */
  public RepositoryItem getProfile() { return mProfile; }
  public void setProfile(RepositoryItem pProfile) { mProfile = pProfile; }

  protected String mAgentId;
  /** The agent who made the appeasement. */
  public String getAgentId() { return mAgentId; }
  public void setAgentId(String pAgentId) { mAgentId = pAgentId; }

  protected String mAppeasementType;
  /** What the appeasement reduces: "items" (the order) or "shipping". */
  public String getAppeasementType() { return mAppeasementType; }
  public void setAppeasementType(String pAppeasementType) { mAppeasementType = pAppeasementType; }

  protected double mAppeasementAmount;
  public double getAppeasementAmount() { return mAppeasementAmount; }
  public void setAppeasementAmount(double pAppeasementAmount) { mAppeasementAmount = pAppeasementAmount; }

  protected String mReasonCode;
  public String getReasonCode() { return mReasonCode; }
  public void setReasonCode(String pReasonCode) { mReasonCode = pReasonCode; }

  protected String mAppeasementNotes;
  /** The agent's comments. */
  public String getAppeasementNotes() { return mAppeasementNotes; }
  public void setAppeasementNotes(String pAppeasementNotes) { mAppeasementNotes = pAppeasementNotes; }

  protected String mState;
  /** The state's stored value, one of AppeasementStates' values (as AppeasementStates.getStateValue gives it). */
  public void setState(String pState) { mState = pState; }
  public String getAppeasementState() { return mState; }

  protected List<Refund> mRefundList = new ArrayList<Refund>();
  /** The refund methods that the amount is distributed over. */
  public List<Refund> getRefundList() { return mRefundList; }
  public void setRefundList(List<Refund> pRefundList) { mRefundList = pRefundList; }

  protected StoreCreditRefund mStoreCreditRefund;
  /** The refund method that takes what the credit cards cannot: a store credit without upper limit. */
  public StoreCreditRefund getStoreCreditRefund() { return mStoreCreditRefund; }
  public void setStoreCreditRefund(StoreCreditRefund pStoreCreditRefund) { mStoreCreditRefund = pStoreCreditRefund; }

  protected boolean mProcessed;
  /** True once the refunds have been settled. */
  public boolean isProcessed() { return mProcessed; }
  public void setProcessed(boolean pProcessed) { mProcessed = pProcessed; }

  public String toString() {
    return "Appeasement[" + mAppeasementId + " order " + mOrderId + " " + mAppeasementType + " " + mAppeasementAmount
        + " " + mState + "]";
  }
}
