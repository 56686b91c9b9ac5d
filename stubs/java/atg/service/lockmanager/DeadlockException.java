/* Stand-in for the ATG platform's atg.service.lockmanager.DeadlockException: a lock held elsewhere for too long. */
package atg.service.lockmanager;

public class DeadlockException extends LockManagerException {
  public DeadlockException(String pMessage) { super(pMessage); }
}
