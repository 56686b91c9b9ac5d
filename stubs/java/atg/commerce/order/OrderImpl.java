/* Stand-in for the ATG platform's atg.commerce.order.OrderImpl: the order object that the OrderManager keeps in
   memory: its items, shipping and payment groups, state, dates, price and the agent's manual adjustments (manualAdjustment items); its extra properties
   (the agent's comments) are those of its repository item. */
package atg.commerce.order;

import atg.commerce.pricing.OrderPriceInfo;
import atg.repository.MutableRepositoryItem;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OrderImpl implements Order {
  private String mId;
  private String mProfileId;
  private int mState;
  private String mSiteId;
  private String mOriginOfOrder;
  private String mCreatedByOrderId;
  private boolean mTransient;
  private boolean mInvalid;
  private long mCreationTime = System.currentTimeMillis();
  private long mLastModifiedTime = mCreationTime;
  private long mSubmittedTime;
  private final List mCommerceItems = new ArrayList();
  private final List mShippingGroups = new ArrayList();
  private final List mPaymentGroups = new ArrayList();
  private final List mManualAdjustments = new ArrayList();
  private OrderPriceInfo mPriceInfo;
  private MutableRepositoryItem mRepositoryItem;

  public String getId() { return mId; }
  public void setId(String pId) { mId = pId; }
  public String getProfileId() { return mProfileId; }
  public void setProfileId(String pProfileId) { mProfileId = pProfileId; }
  public int getState() { return mState; }
  public void setState(int pState) { mState = pState; }
  public String getSiteId() { return mSiteId; }
  public void setSiteId(String pSiteId) { mSiteId = pSiteId; }
  public String getOriginOfOrder() { return mOriginOfOrder; }
  public void setOriginOfOrder(String pOriginOfOrder) { mOriginOfOrder = pOriginOfOrder; }
  public String getCreatedByOrderId() { return mCreatedByOrderId; }
  public void setCreatedByOrderId(String pCreatedByOrderId) { mCreatedByOrderId = pCreatedByOrderId; }
  private String mAgentId;
  public String getAgentId() { return mAgentId; }
  public void setAgentId(String pAgentId) { mAgentId = pAgentId; }
  public boolean isTransient() { return mTransient; }
  public void setTransient(boolean pTransient) { mTransient = pTransient; }
  public long getCreationTime() { return mCreationTime; }
  public Date getCreationDate() { return new Date(mCreationTime); }
  public long getLastModifiedTime() { return mLastModifiedTime; }
  public void setLastModifiedTime(long pTime) { mLastModifiedTime = pTime; }
  public Date getLastModifiedDate() { return new Date(mLastModifiedTime); }
  public long getSubmittedTime() { return mSubmittedTime; }
  public void setSubmittedTime(long pTime) { mSubmittedTime = pTime; }
  public Date getSubmittedDate() { return mSubmittedTime == 0 ? null : new Date(mSubmittedTime); }

  /** The order's "order" item of the order repository (null until the OrderManager stores the order). */
  public MutableRepositoryItem getRepositoryItem() { return mRepositoryItem; }
  public void setRepositoryItem(MutableRepositoryItem pItem) { mRepositoryItem = pItem; }

  /** Marks the order as stale: its holder is to load it again from the OrderManager. */
  public void invalidateOrder() { mInvalid = true; }
  public boolean isInvalid() { return mInvalid; }
  void setInvalid(boolean pInvalid) { mInvalid = pInvalid; }

  public List getCommerceItems() { return mCommerceItems; }
  public int getCommerceItemCount() { return mCommerceItems.size(); }
  public CommerceItem getCommerceItem(String pId) throws CommerceItemNotFoundException, InvalidParameterException {
    CommerceItem item = (CommerceItem) find(mCommerceItems, pId);
    if (item == null) throw new CommerceItemNotFoundException("No commerce item " + pId + " in order " + mId);
    return item;
  }
  public void addCommerceItem(CommerceItem pItem) { mCommerceItems.add(pItem); }
  public CommerceItem removeCommerceItem(String pId) throws CommerceItemNotFoundException, InvalidParameterException {
    CommerceItem item = getCommerceItem(pId);
    mCommerceItems.remove(item);
    for (Object sg : mShippingGroups) ((ShippingGroupImpl) sg).getCommerceItemRelationships().removeIf(
        r -> ((ShippingGroupCommerceItemRelationship) r).getCommerceItem() == item);
    return item;
  }
  public long getTotalCommerceItemCount() {
    long count = 0;
    for (Object item : mCommerceItems) count += ((CommerceItem) item).getQuantity();
    return count;
  }
  public double getTotalCommerceItemCountWithFraction() {
    double count = 0;
    for (Object item : mCommerceItems) count += ((CommerceItem) item).getQuantityWithFraction();
    return count;
  }

  public List getShippingGroups() { return mShippingGroups; }
  public int getShippingGroupCount() { return mShippingGroups.size(); }
  public ShippingGroup getShippingGroup(String pId) throws ShippingGroupNotFoundException, InvalidParameterException {
    ShippingGroup group = (ShippingGroup) find(mShippingGroups, pId);
    if (group == null) throw new ShippingGroupNotFoundException("No shipping group " + pId + " in order " + mId);
    return group;
  }
  public void addShippingGroup(ShippingGroup pShippingGroup) { mShippingGroups.add(pShippingGroup); }
  public ShippingGroup removeShippingGroup(String pId) throws ShippingGroupNotFoundException, InvalidParameterException {
    ShippingGroup group = getShippingGroup(pId);
    mShippingGroups.remove(group);
    for (Object item : mCommerceItems) ((CommerceItem) item).getShippingGroupRelationships().removeIf(
        r -> ((ShippingGroupCommerceItemRelationship) r).getShippingGroup() == group);
    return group;
  }

  public List getPaymentGroups() { return mPaymentGroups; }
  public int getPaymentGroupCount() { return mPaymentGroups.size(); }
  public PaymentGroup getPaymentGroup(String pId) throws PaymentGroupNotFoundException, InvalidParameterException {
    PaymentGroup group = (PaymentGroup) find(mPaymentGroups, pId);
    if (group == null) throw new PaymentGroupNotFoundException("No payment group " + pId + " in order " + mId);
    return group;
  }
  public void addPaymentGroup(PaymentGroup pPaymentGroup) { mPaymentGroups.add(pPaymentGroup); }
  public PaymentGroup removePaymentGroup(String pId) throws PaymentGroupNotFoundException, InvalidParameterException {
    PaymentGroup group = getPaymentGroup(pId);
    mPaymentGroups.remove(group);
    return group;
  }

  public List getManualAdjustments() { return mManualAdjustments; }
  public OrderPriceInfo getPriceInfo() { return mPriceInfo; }
  public void setPriceInfo(OrderPriceInfo pPriceInfo) { mPriceInfo = pPriceInfo; }

  private static CommerceIdentifier find(List pList, String pId) throws InvalidParameterException {
    if (pId == null) throw new InvalidParameterException("No id given");
    for (Object o : pList) if (pId.equals(((CommerceIdentifier) o).getId())) return (CommerceIdentifier) o;
    return null;
  }

  public String toString() { return "Order[" + mId + " profile=" + mProfileId + " state=" + mState + "]"; }
}
