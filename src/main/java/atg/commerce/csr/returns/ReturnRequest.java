package atg.commerce.csr.returns;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import atg.commerce.order.Order;
import atg.commerce.order.PaymentGroup;
import atg.commerce.order.Refund;
import atg.repository.RepositoryItem;

/**
 * A return or exchange that an agent is working on: the order that items come back from, its shipped groups and
 * items (shippingGroupList), the items selected (returnItemList, returnItemMap by id), the process (return or
 * exchange) and, for an exchange, the replacement order. The refund (positive: given back to the customer) is the
 * items' refunds, the tax on them, the shipping and any other refund; the refund methods share it out.
 */
public class ReturnRequest {
  protected String mRequestId;
  protected Order mOrder;
  protected Order mReplacementOrder;
  protected ProcessName mCurrentProcessName;
  protected String mState;
  protected String mAgentId;
  protected String mOriginOfReturn;
  protected List mShippingGroupList = new ArrayList();
  protected List mReturnItemList = new ArrayList();
  protected Map mReturnItemMap = new LinkedHashMap();
  protected List mRefundMethodList = new ArrayList();
  protected PaymentGroup mGeneratedStoreCredit;
  protected ReturnPaymentState mReturnPaymentState;

  public ReturnRequest(Order pOrder, ProcessName pProcessName) {
    mOrder = pOrder;
    mCurrentProcessName = pProcessName;
  }

  /** The id of the request (of its returnRequest item). */
  public String getRequestId() { return mRequestId; }
  public void setRequestId(String pRequestId) { mRequestId = pRequestId; }

  /** The order whose items are returned. */
  public Order getOrder() { return mOrder; }

  /** The order that the return originates from: the order whose items come back. */
  public Order getOriginatingOrder() { return mOrder; }

  /** The list and sale price lists that the replacement items are priced with, as the agent environment sets them. */
  protected RepositoryItem mPriceList;
  protected RepositoryItem mSalePriceList;
  public RepositoryItem getPriceList() { return mPriceList; }
  public void setPriceList(RepositoryItem pPriceList) { mPriceList = pPriceList; }
  public RepositoryItem getSalePriceList() { return mSalePriceList; }
  public void setSalePriceList(RepositoryItem pSalePriceList) { mSalePriceList = pSalePriceList; }

  /** The order that replaces the returned items in an exchange; null for a plain return. */
  public Order getReplacementOrder() { return mReplacementOrder; }
  public void setReplacementOrder(Order pReplacementOrder) { mReplacementOrder = pReplacementOrder; }

  public ProcessName getCurrentProcessName() { return mCurrentProcessName; }
  public void setCurrentProcessName(ProcessName pProcessName) { mCurrentProcessName = pProcessName; }
  /** The process the agent chose (the same as the current process). */
  public ProcessName getProcessName() { return mCurrentProcessName; }
  public void setProcessName(ProcessName pProcessName) { mCurrentProcessName = pProcessName; }

  /** The request's state once confirmed: PENDING_MERCHANDISE until what must come back is received, then COMPLETE. */
  public String getState() { return mState; }
  public void setState(String pState) { mState = pState; }
  /** The agent who confirmed the request. */
  public String getAgentId() { return mAgentId; }
  public void setAgentId(String pAgentId) { mAgentId = pAgentId; }
  public String getOriginOfReturn() { return mOriginOfReturn; }
  public void setOriginOfReturn(String pOrigin) { mOriginOfReturn = pOrigin; }

  /** The promotions that priced the original order's items and the order itself; the replacement order does not
      use them up again. */
  protected Collection mItemPromotions;
  protected Collection mOrderPromotions;
  public Collection getItemPromotions() { return mItemPromotions; }
  public void setItemPromotions(Collection pPromotions) { mItemPromotions = pPromotions; }
  public Collection getOrderPromotions() { return mOrderPromotions; }
  public void setOrderPromotions(Collection pPromotions) { mOrderPromotions = pPromotions; }

  /** The ReturnShippingGroups of the order's shipped groups. */
  public List getShippingGroupList() { return mShippingGroupList; }
  /** The ReturnItems selected for the return, and the same by id. */
  public List getReturnItemList() { return mReturnItemList; }
  public Map getReturnItemMap() { return mReturnItemMap; }
  /** The Refunds (refund methods) that share the refund out. */
  public List getRefundMethodList() { return mRefundMethodList; }

  /** The store credit that pays the replacement order of an exchange out of the refund (its balancing payment group). */
  public PaymentGroup getGeneratedStoreCredit() { return mGeneratedStoreCredit; }
  public void setGeneratedStoreCredit(PaymentGroup pStoreCredit) { mGeneratedStoreCredit = pStoreCredit; }
  /** What an exchange leaves to settle (see ReturnManager.determineReturnPaymentValues). */
  public ReturnPaymentState getReturnPaymentState() { return mReturnPaymentState; }
  public void setReturnPaymentState(ReturnPaymentState pState) { mReturnPaymentState = pState; }

  /** What the return refunds in all, and of it the shipping, the tax and the other refund. */
  protected double mTotalRefundAmount;
  protected double mActualShippingRefund;
  protected double mOtherRefund;
  public double getTotalRefundAmount() { return mTotalRefundAmount; }
  public void setTotalRefundAmount(double pAmount) { mTotalRefundAmount = pAmount; }
  public double getActualShippingRefund() { return mActualShippingRefund; }
  public void setActualShippingRefund(double pAmount) { mActualShippingRefund = pAmount; }
  public double getOtherRefund() { return mOtherRefund; }
  public void setOtherRefund(double pAmount) { mOtherRefund = pAmount; }

  /** What the refund methods were given; the total refund while none is built. */
  public double getAllocatedAmount() {
    if (mRefundMethodList.isEmpty()) return getTotalRefundAmount();
    double allocated = 0;
    for (Object refund : mRefundMethodList) allocated += ((Refund) refund).getAmount();
    return atg.commerce.pricing.PricingTools.round(allocated);
  }

  /** Of the total refund, the tax refunded. */
  protected double mActualTaxRefund;
  public double getActualTaxRefund() { return mActualTaxRefund; }
  public void setActualTaxRefund(double pAmount) { mActualTaxRefund = pAmount; }
}
