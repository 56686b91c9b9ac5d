/* Stand-in for the ATG platform's atg.service.perfmonitor.PerfStackMismatchException: an operation ended that was not
   the one running. */
package atg.service.perfmonitor;

public class PerfStackMismatchException extends Exception {
  public PerfStackMismatchException(String pMessage) { super(pMessage); }
}
