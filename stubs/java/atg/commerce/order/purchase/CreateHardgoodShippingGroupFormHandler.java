/* Stand-in for the ATG platform's atg.commerce.order.purchase.CreateHardgoodShippingGroupFormHandler: a new shipping
   address (a hardgood shipping group) put into the shipping group container under a nickname, and into the profile's
   addresses when addToProfile; runs preCreateHardgoodShippingGroup, the creation, postCreateHardgoodShippingGroup. */
package atg.commerce.order.purchase;

import atg.commerce.CommerceException;
import atg.commerce.order.HardgoodShippingGroup;
import atg.core.util.Address;
import atg.droplet.DropletFormException;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryException;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.servlet.ServletException;

public class CreateHardgoodShippingGroupFormHandler extends PurchaseProcessFormHandler {
  private HardgoodShippingGroup mHardgoodShippingGroup;
  private String mHardgoodShippingGroupName;
  private String mHardgoodShippingGroupType = "hardgoodShippingGroup";
  private boolean mAddToProfile;
  private String mNewHardgoodShippingGroupSuccessURL;
  private String mNewHardgoodShippingGroupErrorURL;

  /** The group the form fills, created on first use. */
  public HardgoodShippingGroup getHardgoodShippingGroup() {
    if (mHardgoodShippingGroup == null) {
      try {
        mHardgoodShippingGroup = (HardgoodShippingGroup) getShippingGroupManager().createShippingGroup(mHardgoodShippingGroupType);
      } catch (CommerceException e) {
        if (isLoggingError()) logError(e);
      }
    }
    return mHardgoodShippingGroup;
  }
  public void setHardgoodShippingGroup(HardgoodShippingGroup pGroup) { mHardgoodShippingGroup = pGroup; }
  public String getHardgoodShippingGroupName() { return mHardgoodShippingGroupName; }
  public void setHardgoodShippingGroupName(String pName) { mHardgoodShippingGroupName = pName; }
  public String getHardgoodShippingGroupType() { return mHardgoodShippingGroupType; }
  public void setHardgoodShippingGroupType(String pType) { mHardgoodShippingGroupType = pType; }
  public boolean isAddToProfile() { return mAddToProfile; }
  public void setAddToProfile(boolean pAddToProfile) { mAddToProfile = pAddToProfile; }
  public String getNewHardgoodShippingGroupSuccessURL() { return mNewHardgoodShippingGroupSuccessURL; }
  public void setNewHardgoodShippingGroupSuccessURL(String pURL) { mNewHardgoodShippingGroupSuccessURL = pURL; }
  public String getNewHardgoodShippingGroupErrorURL() { return mNewHardgoodShippingGroupErrorURL; }
  public void setNewHardgoodShippingGroupErrorURL(String pURL) { mNewHardgoodShippingGroupErrorURL = pURL; }

  public boolean handleNewHardgoodShippingGroup(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    preCreateHardgoodShippingGroup(pRequest, pResponse);
    if (!getFormError()) createHardgoodShippingGroup(pRequest, pResponse);
    if (!getFormError()) postCreateHardgoodShippingGroup(pRequest, pResponse);
    return checkFormRedirect(getNewHardgoodShippingGroupSuccessURL(), getNewHardgoodShippingGroupErrorURL(), pRequest,
                             pResponse);
  }

  public void preCreateHardgoodShippingGroup(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {}

  /** Checks the nickname and the address (name, street, city, postal code), then keeps the group under the nickname and,
      when addToProfile, stores the address in the profile's secondary addresses. */
  protected void createHardgoodShippingGroup(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    String name = getHardgoodShippingGroupName();
    Address address = getHardgoodShippingGroup() == null ? null : getHardgoodShippingGroup().getShippingAddress();
    if (name == null || name.trim().isEmpty()) {
      addFormException(new DropletFormException(formatUserMessage("missingShippingGroupName", pRequest, pResponse),
                                                getAbsoluteName() + ".hardgoodShippingGroupName", "missingShippingGroupName"));
      return;
    }
    if (address == null || blank(address.getFirstName()) || blank(address.getLastName()) || blank(address.getAddress1())
        || blank(address.getCity()) || blank(address.getPostalCode())) {
      addFormException(new DropletFormException(formatUserMessage("missingRequiredAddressProperty", pRequest, pResponse),
                                                getAbsoluteName() + ".hardgoodShippingGroup", "missingRequiredAddressProperty"));
      return;
    }
    getShippingGroupMapContainer().addShippingGroup(name, getHardgoodShippingGroup());
    if (isAddToProfile() && getProfile() != null) {
      try {
        MutableRepository repository = getCommerceProfileTools().getProfileRepository();
        MutableRepositoryItem contact = repository.createItem("contactInfo");
        UpdateHardgoodShippingGroupFormHandler.copyAddress(address, contact);
        MutableRepositoryItem profile = repository.getItemForUpdate(getProfile().getRepositoryId(), "user");
        Map addresses = new LinkedHashMap((Map) profile.getPropertyValue("secondaryAddresses"));
        addresses.put(name, repository.addItem(contact));
        profile.setPropertyValue("secondaryAddresses", addresses);
        repository.updateItem(profile);
      } catch (RepositoryException | IllegalArgumentException e) {
        processException(e, "errorAddingToProfile", pRequest, pResponse);
      }
    }
  }

  static boolean blank(String pValue) { return pValue == null || pValue.trim().isEmpty(); }

  public void postCreateHardgoodShippingGroup(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {}
}
