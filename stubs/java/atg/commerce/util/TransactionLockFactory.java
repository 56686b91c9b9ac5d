/* Stand-in for the ATG platform's atg.commerce.util.TransactionLockFactory: hands out the lock service through which
   requests serialize their changes to one profile's orders. */
package atg.commerce.util;

import atg.nucleus.GenericService;

public class TransactionLockFactory extends GenericService {
  private final TransactionLockService mService = new TransactionLockService();
  private long mLockTimeout = 10000;

  /** How long (ms) acquireTransactionLock waits for a lock held by another thread. */
  public long getLockTimeout() { return mLockTimeout; }
  public void setLockTimeout(long pLockTimeout) { mLockTimeout = pLockTimeout; }

  /** The lock service (one for the whole process, so that every requester shares its locks). */
  public TransactionLockService getServiceInstance(Object pRequester) {
    mService.setLockTimeout(getLockTimeout());
    return mService;
  }
}
