/* Stand-in for the ATG platform's atg.service.pipeline.RunProcessException: a chain that failed to run. */
package atg.service.pipeline;

public class RunProcessException extends Exception {
  public RunProcessException(String pMessage) { super(pMessage); }
  public RunProcessException(String pMessage, Throwable pCause) { super(pMessage, pCause); }
  public RunProcessException(Throwable pCause) { super(pCause); }
  public Throwable getSourceException() { return getCause(); }
}
