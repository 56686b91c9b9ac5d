/* Stand-in for the ATG platform's atg.userprofiling.ProfileForm: creates a user item from the form's value dictionary
   and makes it the profile's data source, or updates the user item of repositoryId (the profile's own by default),
   running the subclass's pre/post hooks around each in one transaction (the post hook runs unless the pre hook
   reported errors). */
package atg.userprofiling;

import atg.droplet.DropletException;
import atg.droplet.GenericFormHandler;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryException;
import atg.repository.servlet.RepositoryFormHandler;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import java.io.IOException;
import java.util.Dictionary;
import javax.servlet.ServletException;
import javax.transaction.Transaction;

/**
 * Create and update here only copy the value dictionary onto the user item; the platform's
 * ProfileForm also checks the login and password, such as a login already taken or a password not
 * confirmed.
 */
public class ProfileForm extends GenericFormHandler {
  private Profile mProfile;
  private ProfileTools mProfileTools;
  private String mRepositoryId;
  private final Dictionary mValue = new RepositoryFormHandler.FormHashtable();
  private String mCreateSuccessURL, mCreateErrorURL, mUpdateSuccessURL, mUpdateErrorURL;

  public Profile getProfile() { return mProfile; }
  public void setProfile(Profile pProfile) { mProfile = pProfile; }
  public ProfileTools getProfileTools() { return mProfileTools; }
  public void setProfileTools(ProfileTools pProfileTools) { mProfileTools = pProfileTools; }
  public String getRepositoryId() { return mRepositoryId; }
  public void setRepositoryId(String pId) { mRepositoryId = pId; }
  /** The form's values, keyed by profile property name in upper case. */
  public Dictionary getValue() { return mValue; }
  public String getCreateSuccessURL() { return mCreateSuccessURL; }
  public void setCreateSuccessURL(String pURL) { mCreateSuccessURL = pURL; }
  public String getCreateErrorURL() { return mCreateErrorURL; }
  public void setCreateErrorURL(String pURL) { mCreateErrorURL = pURL; }
  public String getUpdateSuccessURL() { return mUpdateSuccessURL; }
  public void setUpdateSuccessURL(String pURL) { mUpdateSuccessURL = pURL; }
  public String getUpdateErrorURL() { return mUpdateErrorURL; }
  public void setUpdateErrorURL(String pURL) { mUpdateErrorURL = pURL; }

  protected void preCreateUser(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {}
  protected void postCreateUser(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {}
  protected void preUpdateUser(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {}
  protected void postUpdateUser(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {}

  public boolean handleCreate(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    Transaction tr = ensureTransaction();
    try {
      preCreateUser(pRequest, pResponse);
      boolean preFailed = getFormError();
      if (!preFailed) {
        try {
          MutableRepository repository = getProfileTools().getProfileRepository();
          MutableRepositoryItem user = repository.createItem(getProfileTools().getDefaultProfileType());
          RepositoryFormHandler.applyValues(user, getValue());
          getProfile().setDataSource(repository.addItem(user));
          setRepositoryId(user.getRepositoryId());
          saveUser(pRequest, pResponse);
        } catch (RepositoryException | IllegalArgumentException e) {
          addFormException(new DropletException("Unable to create the profile: " + e.getMessage(), e));
        }
      }
      if (!preFailed) postCreateUser(pRequest, pResponse);
      return checkFormRedirect(getCreateSuccessURL(), getCreateErrorURL(), pRequest, pResponse);
    } finally {
      commitTransaction(tr);
    }
  }

  public boolean handleUpdate(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    Transaction tr = ensureTransaction();
    try {
      preUpdateUser(pRequest, pResponse);
      boolean preFailed = getFormError();
      if (!preFailed) {
        try {
          String id = getRepositoryId() != null ? getRepositoryId() : getProfile().getRepositoryId();
          MutableRepository repository = getProfileTools().getProfileRepository();
          MutableRepositoryItem user = repository.getItemForUpdate(id, getProfileTools().getDefaultProfileType());
          if (user == null) throw new RepositoryException("No profile " + id);
          RepositoryFormHandler.applyValues(user, getValue());
          repository.updateItem(user);
          saveUser(pRequest, pResponse);
        } catch (RepositoryException | IllegalArgumentException e) {
          addFormException(new DropletException("Unable to update the profile: " + e.getMessage(), e));
        }
      }
      if (!preFailed) postUpdateUser(pRequest, pResponse);
      return checkFormRedirect(getUpdateSuccessURL(), getUpdateErrorURL(), pRequest, pResponse);
    } finally {
      commitTransaction(tr);
    }
  }

  /** Called once the user item is stored, before the post hook; a subclass saves what goes with the user. */
  protected void saveUser(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws RepositoryException {}
}
