/* Stand-in for the ATG platform's atg.commerce.order.purchase.CreateElectronicShippingGroupFormHandler: a new email
   delivery (an electronic shipping group) put into the shipping group container under a nickname; runs
   preCreateElectronicShippingGroup, the creation, postCreateElectronicShippingGroup. */
package atg.commerce.order.purchase;

import atg.commerce.CommerceException;
import atg.commerce.order.ElectronicShippingGroup;
import atg.droplet.DropletFormException;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import java.io.IOException;
import javax.servlet.ServletException;

public class CreateElectronicShippingGroupFormHandler extends PurchaseProcessFormHandler {
  private ElectronicShippingGroup mElectronicShippingGroup;
  private String mElectronicShippingGroupName;
  private String mElectronicShippingGroupType = "electronicShippingGroup";
  private String mEmailAddress;
  private String mNewElectronicShippingGroupSuccessURL;
  private String mNewElectronicShippingGroupErrorURL;

  public ElectronicShippingGroup getElectronicShippingGroup() {
    if (mElectronicShippingGroup == null) {
      try {
        mElectronicShippingGroup = (ElectronicShippingGroup) getShippingGroupManager().createShippingGroup(mElectronicShippingGroupType);
      } catch (CommerceException e) {
        if (isLoggingError()) logError(e);
      }
    }
    return mElectronicShippingGroup;
  }
  public void setElectronicShippingGroup(ElectronicShippingGroup pGroup) { mElectronicShippingGroup = pGroup; }
  public String getElectronicShippingGroupName() { return mElectronicShippingGroupName; }
  public void setElectronicShippingGroupName(String pName) { mElectronicShippingGroupName = pName; }
  public String getElectronicShippingGroupType() { return mElectronicShippingGroupType; }
  public void setElectronicShippingGroupType(String pType) { mElectronicShippingGroupType = pType; }
  public String getEmailAddress() { return mEmailAddress; }
  public void setEmailAddress(String pEmailAddress) { mEmailAddress = pEmailAddress; }
  public String getNewElectronicShippingGroupSuccessURL() { return mNewElectronicShippingGroupSuccessURL; }
  public void setNewElectronicShippingGroupSuccessURL(String pURL) { mNewElectronicShippingGroupSuccessURL = pURL; }
  public String getNewElectronicShippingGroupErrorURL() { return mNewElectronicShippingGroupErrorURL; }
  public void setNewElectronicShippingGroupErrorURL(String pURL) { mNewElectronicShippingGroupErrorURL = pURL; }

  public boolean handleNewElectronicShippingGroup(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    preCreateElectronicShippingGroup(pRequest, pResponse);
    if (!getFormError()) createElectronicShippingGroup(pRequest, pResponse);
    if (!getFormError()) postCreateElectronicShippingGroup(pRequest, pResponse);
    return checkFormRedirect(getNewElectronicShippingGroupSuccessURL(), getNewElectronicShippingGroupErrorURL(), pRequest,
                             pResponse);
  }

  public void preCreateElectronicShippingGroup(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {}

  /** Needs a nickname and an email address with an @; keeps the group under the nickname. */
  protected void createElectronicShippingGroup(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    String email = getEmailAddress();
    if (CreateHardgoodShippingGroupFormHandler.blank(getElectronicShippingGroupName())
        || email == null || email.indexOf('@') < 1) {
      addFormException(new DropletFormException(formatUserMessage("invalidEmailAddress", pRequest, pResponse),
                                                getAbsoluteName() + ".emailAddress", "invalidEmailAddress"));
      return;
    }
    getElectronicShippingGroup().setEmailAddress(email);
    getShippingGroupMapContainer().addShippingGroup(getElectronicShippingGroupName(), getElectronicShippingGroup());
  }

  public void postCreateElectronicShippingGroup(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {}
}
