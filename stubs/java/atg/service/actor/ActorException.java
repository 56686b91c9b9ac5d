/* Stand-in for the ATG platform's atg.service.actor.ActorException: an actor chain that could not be run or
   validated. */
package atg.service.actor;

public class ActorException extends Exception {
  private static final long serialVersionUID = 1L;
  public ActorException(String pMessage) { super(pMessage); }
}
