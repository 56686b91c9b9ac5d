/* Stand-in for the ATG platform's atg.commerce.profile.CommercePropertyManager: the names of a commerce profile's
   properties (its price lists, ...). */
package atg.commerce.profile;

import atg.userprofiling.PropertyManager;

public class CommercePropertyManager extends PropertyManager {
  private String mPriceListPropertyName = "priceList";
  private String mSalePriceListPropertyName = "salePriceList";

  public String getPriceListPropertyName() { return mPriceListPropertyName; }
  public void setPriceListPropertyName(String pName) { mPriceListPropertyName = pName; }
  public String getSalePriceListPropertyName() { return mSalePriceListPropertyName; }
  public void setSalePriceListPropertyName(String pName) { mSalePriceListPropertyName = pName; }

  // Added for the purchase process (purchase).
  private String mSecondaryAddressPropertyName = "secondaryAddresses";
  private String mCreditCardPropertyName = "creditCards";
  private String mContactInfoItemDescriptorName = "contactInfo";
  private String[] mShippingAddressProperties = {"firstName", "middleName", "lastName", "address1", "address2", "city",
      "state", "postalCode", "country", "phoneNumber"};
  private String[] mShallowCreditCardPropertyNames = {"creditCardNumber", "creditCardType", "expirationMonth",
      "expirationYear"};
  public String getSecondaryAddressPropertyName() { return mSecondaryAddressPropertyName; }
  public void setSecondaryAddressPropertyName(String pName) { mSecondaryAddressPropertyName = pName; }
  public String getCreditCardPropertyName() { return mCreditCardPropertyName; }
  public void setCreditCardPropertyName(String pName) { mCreditCardPropertyName = pName; }
  public String getContactInfoItemDescriptorName() { return mContactInfoItemDescriptorName; }
  public void setContactInfoItemDescriptorName(String pName) { mContactInfoItemDescriptorName = pName; }
  /** The address properties compared when a shipping address changes. */
  public String[] getShippingAddressProperties() { return mShippingAddressProperties; }
  public void setShippingAddressProperties(String[] pNames) { mShippingAddressProperties = pNames; }
  /** The address properties compared when a billing address changes (the host's name, with its three l's). */
  public String[] getBilllingAddressProperties() { return mShippingAddressProperties; }
  /** The credit card's own properties (not its address) compared when a card changes. */
  public String[] getShallowCreditCardPropertyNames() { return mShallowCreditCardPropertyNames; }
  public void setShallowCreditCardPropertyNames(String[] pNames) { mShallowCreditCardPropertyNames = pNames; }
}
