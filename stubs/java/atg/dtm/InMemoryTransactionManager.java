/* Stand-in for the host's JTA transaction manager (/atg/dynamo/transaction/TransactionManager): one transaction a
   thread, with its status, and counts of the transactions begun, committed and rolled back. Nothing is persisted. */
package atg.dtm;

import java.util.ArrayList;
import java.util.List;
import javax.transaction.*;
import javax.transaction.xa.XAResource;

public class InMemoryTransactionManager implements TransactionManager {
  private final ThreadLocal<Tx> mCurrent = new ThreadLocal<>();
  private int mBegun, mCommitted, mRolledBack;

  class Tx implements Transaction {
    int mStatus = Status.STATUS_ACTIVE;
    final List<Synchronization> mSynchronizations = new ArrayList<>();
    public void commit() throws RollbackException {
      if (mStatus == Status.STATUS_MARKED_ROLLBACK) {
        rollback();
        throw new RollbackException("The transaction was marked for rollback");
      }
      for (Synchronization s : mSynchronizations) s.beforeCompletion();
      mStatus = Status.STATUS_COMMITTED;
      mCommitted++;
      finish();
    }
    public void rollback() {
      mStatus = Status.STATUS_ROLLEDBACK;
      mRolledBack++;
      finish();
    }
    private void finish() {
      mCurrent.remove();
      for (Synchronization s : mSynchronizations) s.afterCompletion(mStatus);
    }
    public void setRollbackOnly() { mStatus = Status.STATUS_MARKED_ROLLBACK; }
    public int getStatus() { return mStatus; }
    public boolean delistResource(XAResource pResource, int pFlag) { return false; }
    public boolean enlistResource(XAResource pResource) { return false; }
    public void registerSynchronization(Synchronization pSync) { mSynchronizations.add(pSync); }
  }

  public void begin() throws NotSupportedException {
    if (mCurrent.get() != null) throw new NotSupportedException("A transaction is already active");
    mCurrent.set(new Tx());
    mBegun++;
  }
  public void commit() throws RollbackException, SystemException {
    Tx tx = mCurrent.get();
    if (tx == null) throw new IllegalStateException("No transaction");
    tx.commit();
  }
  public void rollback() throws SystemException {
    Tx tx = mCurrent.get();
    if (tx == null) throw new IllegalStateException("No transaction");
    tx.rollback();
  }
  public int getStatus() {
    Tx tx = mCurrent.get();
    return tx == null ? Status.STATUS_NO_TRANSACTION : tx.mStatus;
  }
  public Transaction getTransaction() { return mCurrent.get(); }
  public void setRollbackOnly() {
    Tx tx = mCurrent.get();
    if (tx == null) throw new IllegalStateException("No transaction");
    tx.setRollbackOnly();
  }
  /**
   * No check here: resuming on a thread that already has a transaction replaces it, whereas JTA's
   * resume throws IllegalStateException.
   */
  public void resume(Transaction pTransaction) { mCurrent.set((Tx) pTransaction); }
  public Transaction suspend() {
    Tx tx = mCurrent.get();
    mCurrent.remove();
    return tx;
  }
  /**
   * An empty body, so the timeout is ignored and no transaction here ever times out; JTA applies
   * it to the transactions begun afterwards.
   */
  public void setTransactionTimeout(int pSeconds) {}
  public int getBegun() { return mBegun; }
  public int getCommitted() { return mCommitted; }
  public int getRolledBack() { return mRolledBack; }
}
