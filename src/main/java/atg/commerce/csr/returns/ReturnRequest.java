package atg.commerce.csr.returns;

import atg.commerce.order.Order;
import atg.repository.RepositoryItem;

/**
 * A return or exchange that an agent is working on: the order that items come back from,
 * the process (return or exchange) and, for an exchange, the replacement order.
 */
public class ReturnRequest {
  protected Order mOrder;
  protected Order mReplacementOrder;
  protected ProcessName mCurrentProcessName;

  public ReturnRequest(Order pOrder, ProcessName pProcessName) {
    mOrder = pOrder;
    mCurrentProcessName = pProcessName;
  }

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
}
