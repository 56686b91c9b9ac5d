/* Stand-in for the ATG platform's atg.security.InvalidPersonaException: a persona that its authority does not know. */
package atg.security;

public class InvalidPersonaException extends Exception {
  public InvalidPersonaException(String pMessage) { super(pMessage); }
}
