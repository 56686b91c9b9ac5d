/* Stand-in for the ATG platform's atg.security.RepositoryUserAuthority: the personae of the users kept in a profile
   repository - a user's persona is named by its id and holds a role persona for each name in its roles property. */
package atg.security;

import atg.nucleus.GenericService;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RepositoryUserAuthority extends GenericService implements QueryUserAuthority {
  private Repository mRepository;
  private String mItemType = "user";
  private String mRolesPropertyName = "roles";

  public Repository getRepository() { return mRepository; }
  public void setRepository(Repository pRepository) { mRepository = pRepository; }
  public String getItemType() { return mItemType; }
  public void setItemType(String pItemType) { mItemType = pItemType; }
  public String getRolesPropertyName() { return mRolesPropertyName; }
  public void setRolesPropertyName(String pName) { mRolesPropertyName = pName; }

  /** The persona of the user with this id, or null when there is no such user. */
  public Persona getUserPersonaByPrimaryKey(String pPrimaryKey) {
    RepositoryItem user;
    try {
      user = pPrimaryKey == null ? null : getRepository().getItem(pPrimaryKey, getItemType());
    } catch (RepositoryException e) {
      if (isLoggingError()) logError(e);
      return null;
    }
    if (user == null) return null;
    List<Persona> roles = new ArrayList<>();
    Collection<?> roleNames = (Collection<?>) user.getPropertyValue(getRolesPropertyName());
    if (roleNames != null) {
      for (Object role : roleNames) roles.add(new NamedPersona(String.valueOf(role), new Persona[0]));
    }
    return new NamedPersona(pPrimaryKey, roles.toArray(new Persona[0]));
  }

  /** Users are named by their ids here. */
  public Persona getPersona(String pName) { return getUserPersonaByPrimaryKey(pName); }

  private static class NamedPersona implements Persona {
    private final String mName;
    private final Persona[] mSubPersonae;
    NamedPersona(String pName, Persona[] pSubPersonae) { mName = pName; mSubPersonae = pSubPersonae; }
    public String getName() { return mName; }
    public Persona[] getSubPersonae() { return mSubPersonae.clone(); }
  }
}
