/* Stand-in for the ATG platform's atg.service.lockmanager.LockManagerException: a lock that cannot be taken or
   given back. */
package atg.service.lockmanager;

public class LockManagerException extends Exception {
  public LockManagerException(String pMessage) { super(pMessage); }
}
