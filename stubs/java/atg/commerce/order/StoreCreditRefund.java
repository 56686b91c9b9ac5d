/* Stand-in for the ATG platform's atg.commerce.order.StoreCreditRefund: a refund as a store credit (a claimable
   item of the customer's), without upper limit when noUpperLimit is set. */
package atg.commerce.order;

import atg.commerce.CommerceException;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryItem;

public class StoreCreditRefund extends Refund {
  public static final String STORE_CREDIT_ID = "storeCreditId";

  private RepositoryItem mStoreCredit;
  private boolean mNoUpperLimit;

  public StoreCreditRefund() { super("storeCredit"); }

  public RepositoryItem getStoreCredit() { return mStoreCredit; }
  public void setStoreCredit(RepositoryItem pStoreCredit) { mStoreCredit = pStoreCredit; }
  public boolean isNoUpperLimit() { return mNoUpperLimit; }
  public void setNoUpperLimit(boolean pNoUpperLimit) {
    mNoUpperLimit = pNoUpperLimit;
    if (pNoUpperLimit) setMaximumRefundAmount(-1);
  }

  public void saveRefund(MutableRepositoryItem pItem) {
    super.saveRefund(pItem);
    pItem.setPropertyValue(STORE_CREDIT_ID, mStoreCredit == null ? null : mStoreCredit.getRepositoryId());
  }

  /** A loaded store credit refund has no store credit item yet: one is issued when it is settled. */
  public void loadRefund(RepositoryItem pItem, Order pOrder) throws CommerceException {
    super.loadRefund(pItem, pOrder);
    setNoUpperLimit(true);
  }
}
