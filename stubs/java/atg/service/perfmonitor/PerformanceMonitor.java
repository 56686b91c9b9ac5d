/* Stand-in for the ATG platform's atg.service.perfmonitor.PerformanceMonitor: times named operations; an operation is
   started, then ended or cancelled, on the same thread. */
package atg.service.perfmonitor;

import java.util.ArrayDeque;
import java.util.Deque;

public class PerformanceMonitor {
  private static final ThreadLocal<Deque<String>> sStack = ThreadLocal.withInitial(ArrayDeque::new);

  public static void startOperation(String pOperationName, String pParameter) {
    sStack.get().push(pOperationName + "/" + pParameter);
  }

  /** Ends the operation started last; it must be the one named. */
  public static void endOperation(String pOperationName, String pParameter) throws PerfStackMismatchException {
    String top = sStack.get().peek();
    if (!(pOperationName + "/" + pParameter).equals(top)) {
      throw new PerfStackMismatchException("Ending " + pOperationName + "/" + pParameter + " but " + top + " runs");
    }
    sStack.get().pop();
  }

  public static void cancelOperation(String pOperationName, String pParameter) throws PerfStackMismatchException {
    endOperation(pOperationName, pParameter);
  }
}
