/*
 * Before actor chain validation runs, the callback resolves two profile components from the
 * current request, using the configured active-customer and view-customer paths. It gives each
 * profile that has no data source a new "user" item through its ProfileTools, so that validation
 * finds both profiles backed by an item. The validation results map is not read or changed here.
 */
package atg.commerce.csr.actor;

import atg.nucleus.annotation.Service;
import atg.service.actor.ActorChainValidationService;
import atg.service.actor.ActorException;
import atg.service.actor.GenericActorChainValidationServiceCallback;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.ServletUtil;
import atg.userprofiling.Profile;

import java.util.List;
import java.util.Map;

@Service(requiredProperties={"profilePath"})
public class CSRActorChainValidationServiceCallback extends
    GenericActorChainValidationServiceCallback {
  public static String CLASS_VERSION =
      "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/actor/CSRActorChainValidationServiceCallback.java#3 $$Change: 1174351 $";
  // Derived from the hash of the version string, so the UID changes whenever that string changes.
  public static final long serialVersionUID = CLASS_VERSION.hashCode();

  private String mActiveCustomerProfilePath;
  private String mViewCustomerProfilePath;
  
  /**
   * Returns the activeCustomer profile's dynamo path.
   * 
   * @return activeCustomer profile's dynamo path.
   */
  public String getActiveCustomerProfilePath() {
    return mActiveCustomerProfilePath;
  }

  /**
   * Sets the activeCustomer profile's dynamo path
   * 
   * @param pActiveCustomerProfilePath dynamo path
   */
  public void setActiveCustomerProfilePath(String pActiveCustomerProfilePath) {
    mActiveCustomerProfilePath = pActiveCustomerProfilePath;
  }
  
  /**
   * Returns the view customer profile's dynamo path.
   * 
   * @return view customer profile's dynamo path.
   */
  public String getViewCustomerProfilePath() {
    return mViewCustomerProfilePath;
  }

  /**
   * Sets the view customer profile dynamo path
   * 
   * @param pViewCustomerProfilePath dynamo path
   */
  public void setViewCustomerProfilePath(String pViewCustomerProfilePath) {
    mViewCustomerProfilePath = pViewCustomerProfilePath;
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public Object preValidate(
      Map<String, List<ActorChainValidationService.ActorChainValidationMessage>> pValidationResults) throws ActorException {
    // With no current request, neither profile is touched and the method simply returns null.
    DynamoHttpServletRequest req = ServletUtil.getCurrentRequest();
    if (req != null) {
      Profile profile = (Profile) req.resolveName(getActiveCustomerProfilePath());
      // Only profiles without a backing item get one; a profile that already has a data source is
      // left unchanged.
      if (profile != null && profile.getDataSource() == null) {
        profile.getProfileTools().createNewUser("user", profile);
      }
      // The variable is reused, and the view-customer profile is checked on its own, whatever
      // happened to the first profile.
      profile = (Profile) req.resolveName(getViewCustomerProfilePath());
      if (profile != null && profile.getDataSource() == null) {
        profile.getProfileTools().createNewUser("user", profile);
      }     
    }
    return null;
  }

}
