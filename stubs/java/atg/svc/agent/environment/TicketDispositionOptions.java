/* Stand-in for the ATG platform's atg.svc.agent.environment.TicketDispositionOptions: what becomes of the agent's
   active ticket when the environment changes; the project only passes it through to the change state. */
package atg.svc.agent.environment;

public class TicketDispositionOptions {
}
