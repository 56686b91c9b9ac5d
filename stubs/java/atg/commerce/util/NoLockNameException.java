/* Stand-in for the ATG platform's atg.commerce.util.NoLockNameException: a transaction lock asked for without a
   name. */
package atg.commerce.util;

public class NoLockNameException extends Exception {
  public NoLockNameException(String pMessage) { super(pMessage); }
}
