/* Stand-in for the ATG platform's atg.userprofiling.ProfileTools: the profile repository, its user item descriptor
   and the profile realm manager. */
package atg.userprofiling;

import atg.nucleus.GenericService;
import atg.repository.MutableRepository;

public class ProfileTools extends GenericService {
  private MutableRepository mProfileRepository;
  private String mDefaultProfileType = "user";
  private ProfileRealmManager mProfileRealmManager;

  public MutableRepository getProfileRepository() { return mProfileRepository; }
  public void setProfileRepository(MutableRepository pRepository) { mProfileRepository = pRepository; }
  public String getDefaultProfileType() { return mDefaultProfileType; }
  public void setDefaultProfileType(String pType) { mDefaultProfileType = pType; }
  public ProfileRealmManager getProfileRealmManager() { return mProfileRealmManager; }
  public void setProfileRealmManager(ProfileRealmManager pManager) { mProfileRealmManager = pManager; }

  private PropertyManager mPropertyManager;
  public PropertyManager getPropertyManager() { return mPropertyManager; }
  public void setPropertyManager(PropertyManager pPropertyManager) { mPropertyManager = pPropertyManager; }

  /** Gives pProfile a new transient user item of the type pProfileType as its data source. */
  public void createNewUser(String pProfileType, Profile pProfile) {
    try {
      pProfile.setDataSource(getProfileRepository().createItem(pProfileType));
    } catch (atg.repository.RepositoryException e) {
      if (isLoggingError()) logError("Unable to create a " + pProfileType + " item", e);
    }
  }

  /** Gives pProfile the stored user pProfileId as its data source; false when there is no such user. */
  public boolean locateUserFromId(String pProfileId, Profile pProfile) {
    try {
      atg.repository.RepositoryItem user = pProfileId == null ? null : getProfileRepository().getItem(pProfileId, getDefaultProfileType());
      if (user != null) pProfile.setDataSource(user);
      return user != null;
    } catch (atg.repository.RepositoryException e) {
      return false;
    }
  }

  /** The update's old value as a ticket activity shows it: an item's id, else the value's text. */
  public String convertOldValueToString(PropertyUpdate pUpdate) { return valueToString(pUpdate.getOldValue()); }
  public String convertNewValueToString(PropertyUpdate pUpdate) { return valueToString(pUpdate.getNewValue()); }
  private static String valueToString(Object pValue) {
    if (pValue instanceof atg.repository.RepositoryItem) return ((atg.repository.RepositoryItem) pValue).getRepositoryId();
    return pValue == null ? null : pValue.toString();
  }
}
