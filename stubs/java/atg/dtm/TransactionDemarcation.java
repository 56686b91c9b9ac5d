/* Stand-in for the ATG platform's atg.dtm.TransactionDemarcation: begins a transaction when the mode asks for one
   and none is active, and ends (commits, or rolls back) only the one it began. */
package atg.dtm;

import javax.transaction.Status;
import javax.transaction.TransactionManager;

public class TransactionDemarcation {
  public static final int NOT_SUPPORTED = 1;
  public static final int SUPPORTS = 2;
  public static final int REQUIRED = 3;
  public static final int REQUIRES_NEW = 4;
  public static final int MANDATORY = 5;
  public static final int NEVER = 6;

  private TransactionManager mTransactionManager;
  private boolean mBegan;

  public void begin(TransactionManager pTransactionManager) throws TransactionDemarcationException {
    begin(pTransactionManager, REQUIRED);
  }

  public void begin(TransactionManager pTransactionManager, int pMode) throws TransactionDemarcationException {
    mTransactionManager = pTransactionManager;
    mBegan = false;
    try {
      if ((pMode == REQUIRED || pMode == REQUIRES_NEW) && pTransactionManager.getTransaction() == null) {
        pTransactionManager.begin();
        mBegan = true;
      } else if (pMode == MANDATORY && pTransactionManager.getTransaction() == null) {
        throw new TransactionDemarcationException("A transaction is mandatory");
      }
    } catch (TransactionDemarcationException e) {
      throw e;
    } catch (Exception e) {
      throw new TransactionDemarcationException("Unable to begin a transaction", e);
    }
  }

  public int end() throws TransactionDemarcationException { return end(false); }

  /** Ends the transaction this demarcation began: rolls it back when asked or marked so, else commits it. */
  public int end(boolean pRollback) throws TransactionDemarcationException {
    if (!mBegan) return 0;
    mBegan = false;
    try {
      if (pRollback || mTransactionManager.getStatus() == Status.STATUS_MARKED_ROLLBACK) {
        mTransactionManager.rollback();
        return Status.STATUS_ROLLEDBACK;
      }
      mTransactionManager.commit();
      return Status.STATUS_COMMITTED;
    } catch (Exception e) {
      throw new TransactionDemarcationException("Unable to end the transaction", e);
    }
  }
}
