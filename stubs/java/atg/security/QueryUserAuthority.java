/* Stand-in for the ATG platform's atg.security.QueryUserAuthority: a user authority that finds a user's persona by the
   user's primary key (its profile id). */
package atg.security;

public interface QueryUserAuthority extends UserAuthority {
  Persona getUserPersonaByPrimaryKey(String pPrimaryKey);
}
