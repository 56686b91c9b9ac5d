/* Stand-in for the ATG platform's atg.userprofiling.email.TemplateEmailException: a template e-mail could not be sent. */
package atg.userprofiling.email;

public class TemplateEmailException extends Exception {
  public TemplateEmailException(String pMessage) { super(pMessage); }
}
