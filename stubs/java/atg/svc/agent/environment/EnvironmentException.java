/* Stand-in for the ATG platform's atg.svc.agent.environment.EnvironmentException: a change of the agent's
   environment (customer, order, site, ...) that cannot be made. */
package atg.svc.agent.environment;

public class EnvironmentException extends Exception {
  public EnvironmentException(String pMessage) { super(pMessage); }
  public EnvironmentException(Throwable pCause) { super(pCause); }
  public EnvironmentException(String pMessage, Throwable pCause) { super(pMessage, pCause); }
}
