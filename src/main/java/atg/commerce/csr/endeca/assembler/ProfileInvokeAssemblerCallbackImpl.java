package atg.commerce.csr.endeca.assembler;

import atg.endeca.assembler.GenericInvokeAssemblerCallbackImpl;
import atg.repository.RepositoryItem;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.ServletUtil;
import atg.userprofiling.Profile;

import com.endeca.infront.assembler.AssemblerException;
import com.endeca.infront.assembler.ContentItem;

/**
 * This is the callback used to swap the current user returned by the 
 * resolveName method in the DynamoHttpServletRequest for the purpose of
 * using the Endeca personalization module for CSR.  This callback replaces
 * the current profile with another one before the pipeline is invoked.
 * After the Endeca call is complete this callback puts the user back to 
 * being what it was before.  This allows the CSR to be viewing and using 
 * personalization data inside his current session for a different customer
 * profile.
 *
 *
 * @beaninfo
 *        description: This class is used to swap the current profile for the
 *        customer profile during a CSR personalization rule on a ContentSlot.
 *
 */
public class ProfileInvokeAssemblerCallbackImpl
    extends GenericInvokeAssemblerCallbackImpl
{
  public static String CLASS_VERSION =
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/endeca/assembler/ProfileInvokeAssemblerCallbackImpl.java#3 $$Change: 1174351 $";

  //--------------------------------------------------------------------------
  // MEMBER VARIABLES
  //--------------------------------------------------------------------------
  /**
   * This is the component path for the customer profile component.
   */
  private String mCustomerProfileComponent;

  /**
   * Gets the customer profile component.
   * 
   * @return the customer profile component.
   */
  public String getCustomerProfileComponent() {
    return mCustomerProfileComponent;
  }

  /**
   * Sets the customer profile component.
   * 
   * @param pCustomerProfileComponent the customer profile component to set.
   */
  public void setCustomerProfileComponent(String pCustomerProfileComponent) {
    mCustomerProfileComponent = pCustomerProfileComponent;
  }

  /**
   * Gets the component path for the current user component.
   * This value may be changed if your implementation does not use the
   * default profile component.
   * 
   * @return String containing the component path of the current user.
   */
  public String getCurrentUserComponent() {
    return mCurrentUserComponent;
  }

  /**
   * Sets the component path for the current user component.
   * 
   * @param pCurrentUserComponent the component path for the current user component to set.
   */
  public void setCurrentUserComponent(String pCurrentUserComponent) {
    mCurrentUserComponent = pCurrentUserComponent;
  }

  /**
   * This is the default path. Setting either component path to null turns both preInvoke and
   * postInvoke into no-ops.
   */
  private String mCurrentUserComponent = "/atg/userprofiling/Profile";

  //--------------------------------------------------------------------------
  // CONSTRUCTORS
  //--------------------------------------------------------------------------
  /**
   * Default constructor.
   */
  public ProfileInvokeAssemblerCallbackImpl()
  {
    super();
  }

  //--------------------------------------------------------------------------
  // METHODS
  //--------------------------------------------------------------------------

  /**
   * Swaps the customer profile's data source into the current user's
   * profile before the Endeca invocation.
   * 
   * @param pContentItem 
   * @return Object containing the old user's data source which is to be reset once invocation has occurred.
   * @throws AssemblerException 
   */
  public Object preInvoke(ContentItem pContentItem) throws AssemblerException 
  {
    //If either of the properties needed for this to operate are null then we
    //can return null to cancel any action on this.
    if (mCustomerProfileComponent == null || mCurrentUserComponent == null)
      return null;

    // Get the Dynamo request object for the current servlet request
    DynamoHttpServletRequest dynamoRequest = ServletUtil.getCurrentRequest();
    // Outside a request there is nothing to swap. Returning null makes postInvoke do nothing.
    if (dynamoRequest == null)
      return null;

    RepositoryItem tempDataSource = null;
    Profile customerProfile = (Profile) dynamoRequest.resolveName(
        getCustomerProfileComponent());

    Profile currentProfile = (Profile) dynamoRequest.resolveName(
        getCurrentUserComponent());

    if (currentProfile != null && customerProfile != null)
    {
      // Despite its name, this holds the customer profile's data source, which becomes the current
      // user's.
      RepositoryItem currentProfileItem = (RepositoryItem) customerProfile.getDataSource();

      if (currentProfileItem != null)
      {
        // The current user's own data source is saved before it is overwritten. postInvoke gets it
        // back as the preInvoke object.
        tempDataSource = (RepositoryItem) currentProfile.getDataSource();
        // From here until postInvoke, the current user's Profile reads the customer's item.
        currentProfile.setDataSourceLocal(currentProfileItem);
      }
    }

    // This is null whenever no swap happened or the current user had no data source. postInvoke
    // restores only a non-null value.
    return tempDataSource;
  }

  /**
   * Restores the current user's original data source after the invocation.
   * 
   * @param pResponseContentItem 
   * @param pPreInvokeObject 
   */
  public void postInvoke(ContentItem pResponseContentItem, Object pPreInvokeObject) 
  {
    //If either of the properties needed for this to operate are null then we
    //can return to cancel any action on this.
    if (mCustomerProfileComponent == null || mCurrentUserComponent == null)
      return;

    // Get the Dynamo request object for the current servlet request
    DynamoHttpServletRequest dynamoRequest = ServletUtil.getCurrentRequest();
    if (dynamoRequest == null)
      return;

    // A null here means preInvoke swapped nothing, so there is nothing to restore.
    if (pPreInvokeObject != null)
    {
      RepositoryItem tempProfile = (RepositoryItem) pPreInvokeObject;
      // The profile is resolved again by the same path, so the original is put back on the same
      // component that preInvoke changed.
      Profile currentProfile = (Profile) dynamoRequest.resolveName(
          getCurrentUserComponent());
      if (currentProfile != null)
        currentProfile.setDataSourceLocal(tempProfile);
    }
  }

}
