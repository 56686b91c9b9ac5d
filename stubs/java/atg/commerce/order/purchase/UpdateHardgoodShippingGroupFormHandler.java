/* Stand-in for the ATG platform's atg.commerce.order.purchase.UpdateHardgoodShippingGroupFormHandler: edits the address
   of a hardgood shipping group of the container (chosen by nickname) through a working copy; the copy goes into the
   group, and into the profile's address of that nickname when updateProfile. Runs the pre/post hooks around it. */
package atg.commerce.order.purchase;

import atg.beans.DynamicBeans;
import atg.commerce.order.HardgoodShippingGroup;
import atg.commerce.order.ShippingGroup;
import atg.core.util.Address;
import atg.droplet.DropletFormException;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryItem;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.ServletUtil;
import java.io.IOException;
import javax.servlet.ServletException;

public class UpdateHardgoodShippingGroupFormHandler extends PurchaseProcessFormHandler {
  static final String[] ADDRESS_PROPERTIES = {"firstName", "middleName", "lastName", "address1", "address2", "city",
      "state", "postalCode", "country"};
  private HardgoodShippingGroup mHardgoodShippingGroup;
  private HardgoodShippingGroup mWorkingHardgoodShippingGroup;
  private String mHardgoodShippingGroupName;
  private boolean mUpdateOrder = true;
  private boolean mUpdateProfile;
  private String mUpdateHardgoodShippingGroupSuccessURL;
  private String mUpdateHardgoodShippingGroupErrorURL;

  public HardgoodShippingGroup getHardgoodShippingGroup() { return mHardgoodShippingGroup; }
  public HardgoodShippingGroup getWorkingHardgoodShippingGroup() { return mWorkingHardgoodShippingGroup; }
  public String getHardgoodShippingGroupName() { return mHardgoodShippingGroupName; }
  public boolean isUpdateOrder() { return mUpdateOrder; }
  public void setUpdateOrder(boolean pUpdateOrder) { mUpdateOrder = pUpdateOrder; }
  public boolean isUpdateProfile() { return mUpdateProfile; }
  public void setUpdateProfile(boolean pUpdateProfile) { mUpdateProfile = pUpdateProfile; }
  public String getUpdateHardgoodShippingGroupSuccessURL() { return mUpdateHardgoodShippingGroupSuccessURL; }
  public void setUpdateHardgoodShippingGroupSuccessURL(String pURL) { mUpdateHardgoodShippingGroupSuccessURL = pURL; }
  public String getUpdateHardgoodShippingGroupErrorURL() { return mUpdateHardgoodShippingGroupErrorURL; }
  public void setUpdateHardgoodShippingGroupErrorURL(String pURL) { mUpdateHardgoodShippingGroupErrorURL = pURL; }

  /** Chooses the container's group of that nickname and makes the working copy of its address. */
  public void setShippingGroupByNickname(String pNickname) {
    ShippingGroup group = getShippingGroupMapContainer().getShippingGroup(pNickname);
    if (!(group instanceof HardgoodShippingGroup)) {
      addFormException(new DropletFormException("No hardgood shipping group " + pNickname,
                                                getAbsoluteName() + ".shippingGroupByNickname", "noShippingGroup"));
      return;
    }
    mHardgoodShippingGroup = (HardgoodShippingGroup) group;
    mHardgoodShippingGroupName = pNickname;
    mWorkingHardgoodShippingGroup = new HardgoodShippingGroup();
    mWorkingHardgoodShippingGroup.setShippingAddress(new Address());
    copyAddress(mHardgoodShippingGroup.getShippingAddress(), mWorkingHardgoodShippingGroup.getShippingAddress());
  }

  public boolean handleUpdateHardgoodShippingGroup(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    if (getHardgoodShippingGroup() == null) {
      addFormException(new DropletFormException("No shipping group chosen", getAbsoluteName(), "noShippingGroup"));
    }
    if (!getFormError()) preUpdateHardgoodShippingGroup(pRequest, pResponse);
    if (!getFormError()) updateHardgoodShippingGroup(pRequest, pResponse);
    if (!getFormError()) postUpdateHardgoodShippingGroup(pRequest, pResponse);
    return checkFormRedirect(getUpdateHardgoodShippingGroupSuccessURL(), getUpdateHardgoodShippingGroupErrorURL(),
                             pRequest, pResponse);
  }

  public void preUpdateHardgoodShippingGroup(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {}

  protected void updateHardgoodShippingGroup(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    copyAddress(getWorkingHardgoodShippingGroup().getShippingAddress(), getHardgoodShippingGroup().getShippingAddress());
    if (isUpdateProfile() && getProfile() != null && getCommerceProfileTools() != null) {
      RepositoryItem address = getCommerceProfileTools().getProfileAddress(getProfile(), getHardgoodShippingGroupName());
      if (address == null) return;
      try {
        MutableRepository repository = getCommerceProfileTools().getProfileRepository();
        MutableRepositoryItem item = repository.getItemForUpdate(address.getRepositoryId(), "contactInfo");
        copyAddress(getHardgoodShippingGroup().getShippingAddress(), item);
        repository.updateItem(item);
      } catch (Exception e) {
        processException(e, "errorUpdatingProfileAddress", pRequest, pResponse);
      }
    }
  }

  public void postUpdateHardgoodShippingGroup(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {}

  /** Copies the address properties from pFrom to pTo (beans, maps or repository items); IllegalArgumentException
      when one of them lacks one. */
  public static void copyAddress(Object pFrom, Object pTo) {
    try {
      for (String p : ADDRESS_PROPERTIES) DynamicBeans.setPropertyValue(pTo, p, DynamicBeans.getPropertyValue(pFrom, p));
    } catch (atg.beans.PropertyNotFoundException e) {
      throw new IllegalArgumentException(e);
    }
  }
}
