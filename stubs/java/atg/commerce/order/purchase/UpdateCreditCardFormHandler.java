/* Stand-in for the ATG platform's atg.commerce.order.purchase.UpdateCreditCardFormHandler: edits a credit card of the
   payment group container (by nickname, or the order's payment group of an id) through a working copy; the copy goes
   into the card, and into the profile's card of that nickname when updateProfile. Runs the pre/post hooks around it. */
package atg.commerce.order.purchase;

import atg.commerce.order.CreditCard;
import atg.commerce.order.PaymentGroup;
import atg.core.util.Address;
import atg.droplet.DropletFormException;
import atg.payment.creditcard.CreditCardTools;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryItem;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import java.io.IOException;
import java.util.Map;
import javax.servlet.ServletException;

public class UpdateCreditCardFormHandler extends PurchaseProcessFormHandler {
  private CreditCard mCreditCard;
  private CreditCard mWorkingCreditCard;
  private String mCreditCardName;
  private boolean mUpdateOrder = true;
  private boolean mUpdateProfile;
  private String mUpdateCreditCardSuccessURL;
  private String mUpdateCreditCardErrorURL;

  public CreditCard getCreditCard() { return mCreditCard; }
  public CreditCard getWorkingCreditCard() { return mWorkingCreditCard; }
  public String getCreditCardName() { return mCreditCardName; }
  public boolean isUpdateOrder() { return mUpdateOrder; }
  public void setUpdateOrder(boolean pUpdateOrder) { mUpdateOrder = pUpdateOrder; }
  public boolean isUpdateProfile() { return mUpdateProfile; }
  public void setUpdateProfile(boolean pUpdateProfile) { mUpdateProfile = pUpdateProfile; }
  public String getUpdateCreditCardSuccessURL() { return mUpdateCreditCardSuccessURL; }
  public void setUpdateCreditCardSuccessURL(String pURL) { mUpdateCreditCardSuccessURL = pURL; }
  public String getUpdateCreditCardErrorURL() { return mUpdateCreditCardErrorURL; }
  public void setUpdateCreditCardErrorURL(String pURL) { mUpdateCreditCardErrorURL = pURL; }

  /** Chooses the container's card of that nickname and makes its working copy. */
  public void setCreditCardByNickname(String pNickname) {
    PaymentGroup group = getPaymentGroupMapContainer().getPaymentGroup(pNickname);
    if (!(group instanceof CreditCard)) {
      addFormException(new DropletFormException("No credit card " + pNickname, getAbsoluteName(), "noCreditCard"));
      return;
    }
    choose((CreditCard) group, pNickname);
  }

  /** Chooses the order's credit card of that payment group id (named as the container names it). */
  public void setCreditCardByPaymentGroupId(String pPaymentGroupId) {
    for (Object g : getOrder().getPaymentGroups()) {
      if (g instanceof CreditCard && ((CreditCard) g).getId().equals(pPaymentGroupId)) {
        String name = pPaymentGroupId;
        for (Object e : getPaymentGroupMapContainer().getPaymentGroupMap().entrySet()) {
          if (((Map.Entry) e).getValue() == g) name = (String) ((Map.Entry) e).getKey();
        }
        choose((CreditCard) g, name);
        return;
      }
    }
    addFormException(new DropletFormException("No credit card " + pPaymentGroupId, getAbsoluteName(), "noCreditCard"));
  }

  private void choose(CreditCard pCard, String pName) {
    mCreditCard = pCard;
    mCreditCardName = pName;
    mWorkingCreditCard = new CreditCard();
    copy(pCard, mWorkingCreditCard);
  }

  public boolean handleUpdateCreditCard(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    if (getCreditCard() == null) {
      addFormException(new DropletFormException("No credit card chosen", getAbsoluteName(), "noCreditCard"));
    }
    if (!getFormError()) preUpdateCreditCard(pRequest, pResponse);
    if (!getFormError()) updateCreditCard(pRequest, pResponse);
    if (!getFormError()) postUpdateCreditCard(pRequest, pResponse);
    return checkFormRedirect(getUpdateCreditCardSuccessURL(), getUpdateCreditCardErrorURL(), pRequest, pResponse);
  }

  public void preUpdateCreditCard(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {}

  /** A working card that CreditCardTools refuses is a form error; else it goes into the card (and the profile's). */
  protected void updateCreditCard(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    int status = CreditCardTools.verifyCreditCard(getWorkingCreditCard());
    if (status != CreditCardTools.SUCCESS) {
      addFormException(new DropletFormException(formatUserMessage("invalidCreditCard", status, pRequest, pResponse),
                                                getAbsoluteName() + ".workingCreditCard", "invalidCreditCard"));
      return;
    }
    copy(getWorkingCreditCard(), getCreditCard());
    if (isUpdateProfile() && getProfile() != null && getCommerceProfileTools() != null) {
      RepositoryItem card = getCommerceProfileTools().getCreditCardByNickname(getCreditCardName(), getProfile());
      if (card == null) return;
      try {
        MutableRepository repository = getCommerceProfileTools().getProfileRepository();
        MutableRepositoryItem item = repository.getItemForUpdate(card.getRepositoryId(), "credit-card");
        item.setPropertyValue("creditCardNumber", getCreditCard().getCreditCardNumber());
        item.setPropertyValue("creditCardType", getCreditCard().getCreditCardType());
        item.setPropertyValue("expirationMonth", getCreditCard().getExpirationMonth());
        item.setPropertyValue("expirationYear", getCreditCard().getExpirationYear());
        repository.updateItem(item);
      } catch (Exception e) {
        processException(e, "errorUpdatingProfileCreditCard", pRequest, pResponse);
      }
    }
  }

  public void postUpdateCreditCard(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {}

  private static void copy(CreditCard pFrom, CreditCard pTo) {
    pTo.setCreditCardNumber(pFrom.getCreditCardNumber());
    pTo.setCreditCardType(pFrom.getCreditCardType());
    pTo.setExpirationMonth(pFrom.getExpirationMonth());
    pTo.setExpirationYear(pFrom.getExpirationYear());
    if (pTo.getBillingAddress() == null) pTo.setBillingAddress(new Address());
    if (pFrom.getBillingAddress() != null) {
      UpdateHardgoodShippingGroupFormHandler.copyAddress(pFrom.getBillingAddress(), pTo.getBillingAddress());
    }
  }
}
