package atg.commerce.csr.profile;

import atg.commerce.CommerceException;
import atg.commerce.claimable.ClaimableManager;
import atg.core.util.ResourceUtils;
import atg.nucleus.naming.ParameterName;
import atg.service.dynamo.LangLicense;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.DynamoServlet;
import atg.userprofiling.Profile;

import java.io.IOException;
import java.util.List;
import java.util.ResourceBundle;

import javax.servlet.ServletException;

/**
  * This droplet is used to obtain store credits for a profile.<p/>
  *
  * <strong>Input parameters:</strong><br/>
  * <code>profileId</code> - a specific profileId can be specified.  Otherwise,
  * this droplet will use the active profile defined by the
  * registered <code>defaultProfile</code> component as the profile whose
  * store credits are returned
  *  <br/><br/>
  * <strong>Output parameters:</strong><br/>
  * <code>storeCredits</code> - a List of items representing the store credits
  * that belong to the profile whose profileId was specified via the
  * <code>profileId</code> parameter.<br/>
  *  <br/>
  * This droplet has only a single open parameter: <code>output</code>
  * <br/><br/>
  * <strong>Usage:</strong>
  * <pre>
  *   <strong>Example 1:</strong>
  *   &lt;dsp:droplet name="StoreCreditDroplet"&gt;
  *     &lt;dsp:param name="profileId" param="currentProfile.id"&gt;
  *     &lt;dsp:oparam name="output"&gt;
  *       ... the output parameter taken if no exceptions
  *         appear and values are returned ...
  *     &lt;dsp:oparam&gt;
  *   &lt;dsp:droplet&gt;
  *
  */
public class StoreCreditDroplet
extends DynamoServlet { 

    /**
    * Class version string
    */
    public static String CLASS_VERSION =
        "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/profile/StoreCreditDroplet.java#3 $$Change: 1174351 $";


  /**
   * Message keys are resolved against the profile UserResources bundle, which is loaded once per
   * class.
   */
  static final String MY_RESOURCE_NAME = "atg.commerce.csr.profile.UserResources";
  private static ResourceBundle sResourceBundle = ResourceBundle.getBundle(
      MY_RESOURCE_NAME, LangLicense.getLicensedDefault());
  public static final ParameterName PROFILE_ID = ParameterName.getParameterName("profileId");
  public static final String STORE_CREDITS = "storeCredits";
  public static final ParameterName OUTPUT = ParameterName.getParameterName("output");

  protected static final String MSG_NO_PROFILE_ID = "noProfileId";
  protected static final String MSG_NO_CLAIMABLE_MANAGER = "noClaimableManager";

  ClaimableManager mClaimableManager = null;

  /**
    * <p>This property is to set the ClaimableManager component</p>
    **/
  public void setClaimableManager(ClaimableManager pClaimableManager) {
    mClaimableManager = pClaimableManager;
  }

  /**
    * <p>This property is to get the ClaimableManager component</p>
    **/
  public ClaimableManager getClaimableManager() {
    return mClaimableManager;
  }

  Profile mDefaultProfile = null;

  /**
    * <p>This property is to set the default profile component</p>
    **/
  public void setDefaultProfile(Profile pDefaultProfile) {
    mDefaultProfile = pDefaultProfile;
  }

  /**
    * <p>This property is to get the default profile component</p>
    **/
  public Profile getDefaultProfile() {
    return mDefaultProfile;
  }

  //-------------------------------------
  // Methods
  //-------------------------------------
  /**
    * <p>This method renders the store credits of the profile referred by profileId </p>
    *
    * @param pRequest The servlet's request
    * @param pResponse The servlet's response
    * @exception ServletException if no profile id or claimable manager is available,
    *            or the store credits could not be loaded
    * @exception IOException if an error occurs while rendering the output
    **/

  public void service(DynamoHttpServletRequest pRequest,
      DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    // Only an absent parameter falls back to the default profile. An empty string is used as it is
    // given.
    String profileId = (String) pRequest.getParameter(PROFILE_ID);
    if (profileId == null) {
      // The defaultProfile component must be configured for any page that omits profileId, because
      // it is dereferenced here without a check.
      profileId = getDefaultProfile().getRepositoryId();
    }
    // This runs after the fallback, so the error means neither the parameter nor the default
    // profile supplied an id.
    if (profileId == null) {
      String msg = ResourceUtils.getMsgResource(MSG_NO_PROFILE_ID,
          MY_RESOURCE_NAME, sResourceBundle);
      throw new ServletException(msg);
    }

    // A missing manager is a configuration error, so the page gets an exception instead of an
    // empty result.
    ClaimableManager claimableManager = getClaimableManager();
    if (claimableManager == null) {
      String msg = ResourceUtils.getMsgResource(MSG_NO_CLAIMABLE_MANAGER,
          MY_RESOURCE_NAME, sResourceBundle);
      throw new ServletException(msg);
    }
    List storeCredits = null;
    try {
      storeCredits = claimableManager.getStoreCreditsForProfile(profileId);
    } catch (CommerceException exc) {
      // The commerce failure is wrapped, so the page sees a ServletException with the original
      // exception as its cause.
      throw new ServletException(exc);
    }
    // The list is exposed as returned, and output is rendered whether or not the list holds any
    // items.
    pRequest.setParameter(STORE_CREDITS, storeCredits);
    pRequest.serviceLocalParameter(OUTPUT, pRequest, pResponse);
  }
}
