/* Stand-in for the ATG platform's atg.commerce.util.TransactionLockService: named locks, each held by one thread at
   a time (re-entrant); a thread that waits longer than the timeout gets a DeadlockException. */
package atg.commerce.util;

import atg.service.lockmanager.DeadlockException;
import atg.service.lockmanager.LockManagerException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class TransactionLockService {
  private final Map<String, ReentrantLock> mLocks = new HashMap<>();
  private long mLockTimeout = 10000;

  void setLockTimeout(long pLockTimeout) { mLockTimeout = pLockTimeout; }

  private synchronized ReentrantLock lock(String pLockName) {
    return mLocks.computeIfAbsent(pLockName, n -> new ReentrantLock());
  }

  public void acquireTransactionLock(String pLockName) throws DeadlockException, NoLockNameException {
    if (pLockName == null) throw new NoLockNameException("No lock name");
    try {
      if (!lock(pLockName).tryLock(mLockTimeout, TimeUnit.MILLISECONDS)) {
        throw new DeadlockException("Lock " + pLockName + " is held by another thread");
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new DeadlockException("Interrupted while waiting for lock " + pLockName);
    }
  }

  public void releaseTransactionLock(String pLockName) throws LockManagerException {
    ReentrantLock lock = pLockName == null ? null : lock(pLockName);
    if (lock == null || !lock.isHeldByCurrentThread()) {
      throw new LockManagerException("Lock " + pLockName + " is not held by this thread");
    }
    lock.unlock();
  }

  /** Locks on the current user's profile id (no lock name without one). */
  public void acquireTransactionLock() throws DeadlockException, NoLockNameException {
    acquireTransactionLock(currentLockName());
  }

  public void releaseTransactionLock() throws LockManagerException { releaseTransactionLock(currentLockName()); }

  private String currentLockName() {
    atg.repository.RepositoryItem profile = atg.servlet.ServletUtil.getCurrentUserProfile();
    return profile == null ? null : profile.getRepositoryId();
  }
}
