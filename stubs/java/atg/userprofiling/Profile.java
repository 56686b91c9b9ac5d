/* Stand-in for the ATG platform's atg.userprofiling.Profile: a user's profile component, a repository item whose
   data source is an item of the profile repository's "user" descriptor (a transient one until a stored user is
   set). Reads and writes go to the data source. */
package atg.userprofiling;

import atg.nucleus.GenericService;
import atg.repository.MutableRepositoryItem;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;

public class Profile extends GenericService implements MutableRepositoryItem {
  private ProfileTools mProfileTools;
  private MutableRepositoryItem mDataSource;

  public ProfileTools getProfileTools() { return mProfileTools; }
  public void setProfileTools(ProfileTools pProfileTools) { mProfileTools = pProfileTools; }

  /** The user item behind the profile; a new transient user when none is set. */
  public synchronized RepositoryItem getDataSource() {
    if (mDataSource == null) {
      try {
        mDataSource = getProfileTools().getProfileRepository().createItem(getProfileTools().getDefaultProfileType());
      } catch (RepositoryException e) {
        throw new IllegalStateException("Unable to create a transient profile", e);
      }
    }
    return mDataSource;
  }
  public synchronized void setDataSource(RepositoryItem pDataSource) { mDataSource = (MutableRepositoryItem) pDataSource; }
  /** As setDataSource: the stand-in keeps no other copy of the profile to leave alone. */
  public void setDataSourceLocal(RepositoryItem pDataSource) { setDataSource(pDataSource); }

  private MutableRepositoryItem item() { return (MutableRepositoryItem) getDataSource(); }
  public String getRepositoryId() { return item().getRepositoryId(); }
  public Object getPropertyValue(String pPropertyName) { return item().getPropertyValue(pPropertyName); }
  public void setPropertyValue(String pPropertyName, Object pValue) { item().setPropertyValue(pPropertyName, pValue); }
  public RepositoryItemDescriptor getItemDescriptor() throws RepositoryException { return item().getItemDescriptor(); }
  public Repository getRepository() { return item().getRepository(); }
  public String getItemDisplayName() { return item().getItemDisplayName(); }
  public boolean isTransient() { return item().isTransient(); }
  public java.util.Collection<String> getContextMemberships() throws RepositoryException {
    return item().getContextMemberships();
  }
  public String toString() { return "Profile[" + getAbsoluteName() + " " + mDataSource + "]"; }
}
