/* Stand-in for the ATG platform's atg.commerce.order.purchase.CreateCreditCardFormHandler: a new credit card (payment
   group) checked by CreditCardTools and put into the payment group container under a nickname, and copied into the
   profile's cards when copyToProfile; runs preCreateCreditCard, the creation, postCreateCreditCard. */
package atg.commerce.order.purchase;

import atg.commerce.CommerceException;
import atg.commerce.order.CreditCard;
import atg.droplet.DropletFormException;
import atg.payment.creditcard.CreditCardTools;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import java.io.IOException;
import javax.servlet.ServletException;

public class CreateCreditCardFormHandler extends PurchaseProcessFormHandler implements CreatePaymentGroupFormHandler {
  private CreditCard mCreditCard;
  private String mCreditCardName;
  private String mCreditCardType = "creditCard";
  private boolean mCopyToProfile;
  private boolean mValidateCreditCard = true;
  private String mNewCreditCardSuccessURL;
  private String mNewCreditCardErrorURL;

  /** The card the form fills, created on first use. */
  public CreditCard getCreditCard() {
    if (mCreditCard == null) {
      try {
        mCreditCard = (CreditCard) getPaymentGroupManager().createPaymentGroup(mCreditCardType);
      } catch (CommerceException e) {
        if (isLoggingError()) logError(e);
      }
    }
    return mCreditCard;
  }
  public void setCreditCard(CreditCard pCreditCard) { mCreditCard = pCreditCard; }
  public String getCreditCardName() { return mCreditCardName; }
  public void setCreditCardName(String pName) { mCreditCardName = pName; }
  public String getCreditCardType() { return mCreditCardType; }
  public void setCreditCardType(String pType) { mCreditCardType = pType; }
  public boolean isCopyToProfile() { return mCopyToProfile; }
  public void setCopyToProfile(boolean pCopy) { mCopyToProfile = pCopy; }
  public boolean isValidateCreditCard() { return mValidateCreditCard; }
  public void setValidateCreditCard(boolean pValidate) { mValidateCreditCard = pValidate; }
  public String getNewCreditCardSuccessURL() { return mNewCreditCardSuccessURL; }
  public void setNewCreditCardSuccessURL(String pURL) { mNewCreditCardSuccessURL = pURL; }
  public String getNewCreditCardErrorURL() { return mNewCreditCardErrorURL; }
  public void setNewCreditCardErrorURL(String pURL) { mNewCreditCardErrorURL = pURL; }

  public boolean handleNewCreditCard(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    preCreateCreditCard(pRequest, pResponse);
    if (!getFormError()) createCreditCard(pRequest, pResponse);
    if (!getFormError()) postCreateCreditCard(pRequest, pResponse);
    return checkFormRedirect(getNewCreditCardSuccessURL(), getNewCreditCardErrorURL(), pRequest, pResponse);
  }

  public void preCreateCreditCard(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {}

  /** Needs a nickname and, when validateCreditCard, a card that CreditCardTools accepts; keeps it under the nickname. */
  protected void createCreditCard(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    if (CreateHardgoodShippingGroupFormHandler.blank(getCreditCardName())) {
      addFormException(new DropletFormException(formatUserMessage("missingCreditCardName", pRequest, pResponse),
                                                getAbsoluteName() + ".creditCardName", "missingCreditCardName"));
      return;
    }
    if (isValidateCreditCard()) {
      int status = CreditCardTools.verifyCreditCard(getCreditCard());
      if (status != CreditCardTools.SUCCESS) {
        addFormException(new DropletFormException(formatUserMessage("invalidCreditCard", status, pRequest, pResponse),
                                                  getAbsoluteName() + ".creditCard", "invalidCreditCard"));
        return;
      }
    }
    getPaymentGroupMapContainer().addPaymentGroup(getCreditCardName(), getCreditCard());
    if (isCopyToProfile() && getProfile() != null && getCommerceProfileTools() != null) {
      getCommerceProfileTools().copyCreditCardToProfile(getCreditCard(), getProfile(), getCreditCardName());
    }
  }

  public void postCreateCreditCard(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {}
}
