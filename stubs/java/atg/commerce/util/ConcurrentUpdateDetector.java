/* Stand-in for the ATG platform's atg.commerce.util.ConcurrentUpdateDetector: tells whether an exception comes from a
   concurrent update (a ConcurrentUpdateException among it and its causes). */
package atg.commerce.util;

import atg.repository.ConcurrentUpdateException;

public class ConcurrentUpdateDetector {
  public static boolean isConcurrentUpdate(Throwable pException) {
    for (Throwable t = pException; t != null; t = t.getCause()) {
      if (t instanceof ConcurrentUpdateException) return true;
      if (t.getCause() == t) break;
    }
    return false;
  }
}
