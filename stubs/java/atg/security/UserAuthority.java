/* Stand-in for the ATG platform's atg.security.UserAuthority: finds the persona of a name. */
package atg.security;

public interface UserAuthority {
  Persona getPersona(String pName);
}
