package atg.commerce.csr.order;

import atg.commerce.order.Order;
import atg.repository.RepositoryItem;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * This class is used to hold customer information used to create a confirmation message.
 *
 */
public class ConfirmationInfo {

  public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/ConfirmationInfo.java#3 $$Change: 1174351 $";

  public static final String CONFIRMATIONINFO_PARAM_NAME = "confirmationInfo";
  public static final String SCHEDULE_PARAM_NAME = "schedule";
  public static final String SCHEDULED_ORDER_ITEM_PARAM_NAME = "scheduledOrderItem";

  protected Order mOrder;
  protected RepositoryItem mProfile;
  protected Map mExtraData;
  protected String mToEmailAddress;
  protected String mTemplateName;

  /**
   * Gets the Map of extra data to pass into message.
   * @return Map
   */
  public Map getExtraData() {
    // Created lazily, so callers always get a map to add to. After reset or setExtraData(null),
    // the next call returns a new empty map without the old entries.
    if (mExtraData == null) mExtraData = new HashMap();
    return mExtraData;
  }

  /**
   * Sets the Map of extra data.
   * @param pExtraData Extra data
   */
  public void setExtraData(Map pExtraData) {
    // Null is accepted and is replaced by an empty map on the next getExtraData call.
    mExtraData = pExtraData;
  }

  /**
   * Gets the Order used to create confirmation message.
   * @return Order
   */
  public Order getOrder() {
    return mOrder;
  }

  /**
   * Sets the Order used to create confirmation message.
   * @param pOrder Order
   */
  public void setOrder(Order pOrder) {
    mOrder = pOrder;
  }

  /**
   * Gets the Profile used to create confirmation message.
   * @return RepositoryItem
   */
  public RepositoryItem getProfile() {
    return mProfile;
  }

  /**
   * Sets the Profile used to create confirmation message.
   * @param pProfile
   */
  public void setProfile(RepositoryItem pProfile) {
    mProfile = pProfile;
  }

  /**
   * Gets the email address.
   * @return String
   */
  public String getToEmailAddress() {
    return mToEmailAddress;
  }

  /**
   * Sets the email address.
   * @param pToEmailAddress
   */
  public void setToEmailAddress(String pToEmailAddress) {
    mToEmailAddress = pToEmailAddress;
  }

  /**
   * Gets the name of the confirmation template to use.
   * @return String
   */
  public String getTemplateName() {
    return mTemplateName;
  }

  /**
   * Sets the name of the confirmation template to use.
   * @param pTemplateName
   */
  public void setTemplateName(String pTemplateName) {
    mTemplateName = pTemplateName;
  }

  //-------------------------------------
  ///@beaninfo description: boolean indicating whether or not an email confirmation has been sent
  protected boolean mAutoConfirmationSent = false;
  /**
   * Kept apart from toEmailAddress, so it records where the automatic confirmation actually went.
   */
  protected String mAutoConfirmationEmailAddress;

  /**
   * Gets boolean indicating whether or not an automatic email confirmation has been sent.
   * @return boolean
   */
  public boolean isAutoConfirmationSent() {
    return mAutoConfirmationSent;
  }

  /**
   * Sets boolean indicating whether or not an automatic email confirmation has been sent.
   * @param pAutoConfirmationSent
   */
  public void setAutoConfirmationSent(boolean pAutoConfirmationSent) {
    mAutoConfirmationSent = pAutoConfirmationSent;
  }

  /**
   * Gets the email address we used to send confirmation to.
   * @return String
   */
  public String getAutoConfirmationEmailAddress() {
    return mAutoConfirmationEmailAddress;
  }

  /**
   * Sets the email address we used to send confirmation to.
   * @param pAutoConfirmationEmailAddress
   */
  public void setAutoConfirmationEmailAddress(String pAutoConfirmationEmailAddress) {
    mAutoConfirmationEmailAddress = pAutoConfirmationEmailAddress;
  }

  //-------------------------------------
  ///@beaninfo description: Locale information for the customer's browser.
  protected Locale mCustomerDisplayLocale;

  /**
   * Gets the locale of the customer's browser.
   * @return Locale
   */
  public Locale getCustomerDisplayLocale() {
    return mCustomerDisplayLocale;
  }

  /**
   * Sets the locale of the customer's browser.
   * @param pCustomerDisplayLocale Locale of customer's browser
   */
  public void setCustomerDisplayLocale(Locale pCustomerDisplayLocale) {
    mCustomerDisplayLocale = pCustomerDisplayLocale;
  }

  /**
   * Gets the String version of the locale of the customer's browser.
   * @return String
   */
  public String getCustomerDisplayLocaleString() { return getCustomerDisplayLocale().toString(); }

  /**
   * Resets ConfirmationInfo by setting values to null or false.
   */
  public void reset() {
    // Every field is cleared except the template name, which keeps its value across reset.
    setOrder(null);
    setProfile(null);
    setToEmailAddress(null);
    setExtraData(null);
    // The sent flag returns to false, its initial value, and the address used is cleared with it.
    setAutoConfirmationSent(false);
    setAutoConfirmationEmailAddress(null);
    // Until a locale is set again, getCustomerDisplayLocaleString throws NullPointerException.
    setCustomerDisplayLocale(null);
  }

} // end class ConfirmationInfo
