/* Stand-in for the ATG platform's atg.security.Persona: an identity (a user or a role) that access rights are given to;
   a user's persona holds the personae of its roles. */
package atg.security;

public interface Persona {
  String getName();
  /** The personae this one stands for as well (a user's roles); none for a role. */
  Persona[] getSubPersonae();
}
