/* Stand-in for the ATG platform's atg.security.GenericSecurityDomain: which personae hold which access rights
   (accessRightPersonae: right=persona,persona...). A user holds a right when one of its personae, or of their
   sub-personae (roles), is given it. */
package atg.security;

import atg.nucleus.GenericService;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class GenericSecurityDomain extends GenericService {
  private Properties mAccessRightPersonae = new Properties();

  public Properties getAccessRightPersonae() { return mAccessRightPersonae; }
  public void setAccessRightPersonae(Properties pAccessRightPersonae) { mAccessRightPersonae = pAccessRightPersonae; }

  public boolean hasAccessRight(User pUser, AccessRight pRight) {
    String holders = mAccessRightPersonae.getProperty(pRight.getName());
    if (holders == null) return false;
    List<String> names = Arrays.asList(holders.trim().split("\\s*,\\s*"));
    for (Persona persona : pUser.getPersonae()) {
      if (holds(persona, names)) return true;
    }
    return false;
  }

  private boolean holds(Persona pPersona, List<String> pNames) {
    if (pNames.contains(pPersona.getName())) return true;
    for (Persona sub : pPersona.getSubPersonae()) {
      if (holds(sub, pNames)) return true;
    }
    return false;
  }
}
