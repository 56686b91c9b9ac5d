/* Stand-in for the ATG platform's atg.security.User: the personae a user holds, given by the authority that found them. */
package atg.security;

public class User {
  private Persona[] mPersonae = new Persona[0];

  /** Gives the user the personae; a missing persona (the authority did not find it) is refused. */
  public void setPersonae(UserAuthority pAuthority, Persona[] pPersonae) throws InvalidPersonaException {
    for (Persona persona : pPersonae) {
      if (persona == null) throw new InvalidPersonaException("Unknown persona for authority " + pAuthority);
    }
    mPersonae = pPersonae.clone();
  }

  public Persona[] getPersonae() { return mPersonae.clone(); }
}
