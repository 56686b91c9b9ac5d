package atg.commerce.csr.profile;

import atg.commerce.CommerceException;
import atg.commerce.order.CreditCard;
import atg.commerce.order.Order;
import atg.commerce.order.PaymentGroup;
import atg.commerce.profile.CommerceProfileTools;
import atg.core.util.ResourceUtils;
import atg.core.util.StringUtils;
import atg.droplet.DropletFormException;
import atg.service.dynamo.LangLicense;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.svc.agent.ui.formhandlers.CustomerProfileFormHandler;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.servlet.ServletException;

/**
 * A form handler that extends the CustomerProfileFormHandler to provide a means to set and save the 
 * credit card details to the customer's profile from an existing order.
 */
public class CSRCustomerProfileFormHandler
  extends CustomerProfileFormHandler {
  /**
   * Class version string
   */

  public static String CLASS_VERSION =
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/profile/CSRCustomerProfileFormHandler.java#3 $$Change: 1174351 $";

  /**
   * Messages come from the order package's bundle, not the profile one, so every key used below
   * must exist there.
   */
  public static final String MY_RESOURCE_NAME =
    "atg.commerce.csr.order.Resources";

  static ResourceBundle sResources = ResourceBundle.getBundle(MY_RESOURCE_NAME,
      LangLicense.getLicensedDefault());

  /**
   * These are bundle keys, not message text; they are resolved only when the error is raised.
   */
  public static final String NO_ORDER_ID_ERROR = "noOrderWasSpecified";
  public static final String NO_SUCH_ORDER_ERROR = "noSuchOrder";

  public static final String PROFILE_UPDATE_OK = "customerProfileUpdateOk";
  public static final String PROFILE_UPDATE_FAILURE =
    "customerProfileUpdateFailure";

  /**
   * Whether credit card details should be saved to the profile.
   */
  protected boolean mIsSaveCreditCards;
  public boolean isSaveCreditCards() {           
    return mIsSaveCreditCards;
  }
  
  public void setSaveCreditCards(boolean pIsSaveCreditCards) {
    this.mIsSaveCreditCards = pIsSaveCreditCards;
  }
  
  /**
   * The order id for which credit card details might be saved.
   */
  protected String mOrderId;
  public String getOrderId() {
    return mOrderId;
  }

  public void setOrderId(String pOrderId) {
    this.mOrderId = pOrderId;
  }

  /**
   * The commerce profile tools.
   */
  protected CommerceProfileTools mCommerceProfileTools;

  public CommerceProfileTools getCommerceProfileTools() {
    return mCommerceProfileTools;
  }

  public void setCommerceProfileTools(CommerceProfileTools pCommerceProfileTools) {
    this.mCommerceProfileTools = pCommerceProfileTools;
  }


  /**
   * Returns whether the profile was successfully saved (standard getter) 
   */
  protected boolean mIsProfileSaved;
  public boolean isProfileSaved() {
    return mIsProfileSaved;
  }

  /**
   * Sets whether the profile was successfully saved (standard setter) 
   */
  public void setIsProfileSaved(boolean pIsProfileSaved) {
    mIsProfileSaved = pIsProfileSaved;
  }
  
  /**
   * Updates the user with the profile values and, if requested, copies the
   * credit cards of the given order to the profile
   */
  @Override
  protected void postUpdateUser(DynamoHttpServletRequest pRequest,
      DynamoHttpServletResponse pResponse) throws

      ServletException, IOException {
    
    // The profile is updated only if the form has no errors so far. If it has errors, neither the
    // parent update nor the card copy runs, and the saved flag is left as it was.
    boolean updateSuccessful = !getFormError();
    if (updateSuccessful) {
      super.postUpdateUser(pRequest, pResponse);
      
      // Card copying runs only after the parent update has returned, and only when the page asked
      // for it.
      if (isSaveCreditCards()) {
        String orderId = getOrderId();
        
        // If no order id was provided, credit card details
        // can not be found, provide an error message to CSR 
        if (StringUtils.isBlank(orderId)) {
          if (isLoggingError()) logError("Couldn't save credit card details. No Order Id was specified.");
          addFormException(new DropletFormException(ResourceUtils.getMsgResource(NO_ORDER_ID_ERROR, MY_RESOURCE_NAME, sResources), null));
        }
        
        // Find the order for the provided id, provide a message 
        // to the CSR if nothing found for that order id
        else {
          try {
            // A load failure throws CommerceException, which the catch below reports as a
            // no-such-order message naming the id. A null order skips the copy without any
            // message.
            Order order = getCommerceProfileTools().getOrderManager().loadOrder(orderId);
            if (order != null) {
              List paymentGroups = order.getPaymentGroups();
              if ((null != paymentGroups) && !paymentGroups.isEmpty()) {
                Iterator iter = paymentGroups.iterator();
                 while(iter.hasNext()) {
                   PaymentGroup paymentGroup = (PaymentGroup)iter.next();
                   // Only credit-card payment groups are copied, and each card in the order is
                   // copied in a separate call. Other group types are passed over.
                   if(paymentGroup instanceof CreditCard) {
                     CreditCard card = (CreditCard) paymentGroup;
                     getCommerceProfileTools().copyCreditCardToProfile(card, getProfile(), null);              
                   }
                 }
              }
              else {
                if (isLoggingDebug()) logDebug("No payment groups exist for order: " + orderId);
                return;
              }
            }
          }
          catch (CommerceException e) {
            if (isLoggingError()) logError("Error saving credit cards for order  id: " + orderId, e);
            Object[] args = {orderId};
            addFormException(new DropletFormException(ResourceUtils.getMsgResource(NO_SUCH_ORDER_ERROR, MY_RESOURCE_NAME, sResources, args), null));
          }
        }
      }
    setIsProfileSaved(true);
    }
  }
}
