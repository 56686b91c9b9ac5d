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
}
