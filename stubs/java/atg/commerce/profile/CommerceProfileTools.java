/* Stand-in for the ATG platform's atg.commerce.profile.CommerceProfileTools: the commerce side of the profile tools -
   copying an order's credit card into the profile's wallet, unique address nicknames, and the names that agent events
   give to changes of multi-valued properties. */
package atg.commerce.profile;

import atg.commerce.order.CreditCard;
import atg.commerce.order.OrderManager;
import atg.commerce.order.purchase.UpdateHardgoodShippingGroupFormHandler;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.userprofiling.ProfileTools;
import atg.userprofiling.PropertyUpdate;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommerceProfileTools extends ProfileTools {
  private OrderManager mOrderManager;
  private String mCreditCardsPropertyName = "creditCards";
  private String mDefaultCreditCardPropertyName = "defaultCreditCard";

  private atg.commerce.pricing.PricingTools mPricingTools;
  public atg.commerce.pricing.PricingTools getPricingTools() { return mPricingTools; }
  public void setPricingTools(atg.commerce.pricing.PricingTools pPricingTools) { mPricingTools = pPricingTools; }
  public OrderManager getOrderManager() { return mOrderManager; }
  public void setOrderManager(OrderManager pOrderManager) { mOrderManager = pOrderManager; }
  public String getCreditCardsPropertyName() { return mCreditCardsPropertyName; }
  public void setCreditCardsPropertyName(String pName) { mCreditCardsPropertyName = pName; }
  public String getDefaultCreditCardPropertyName() { return mDefaultCreditCardPropertyName; }
  public void setDefaultCreditCardPropertyName(String pName) { mDefaultCreditCardPropertyName = pName; }

  /** Stores a credit-card item copied from pCard (number, type, expiry, and its billing address as a contactInfo item)
      in the profile's credit cards under pNickname (the card type and last four digits when null, made unique); it
      becomes the default card when the profile has none. */
  public RepositoryItem copyCreditCardToProfile(CreditCard pCard, RepositoryItem pProfile, String pNickname) {
    try {
      MutableRepository repository = getProfileRepository();
      MutableRepositoryItem card = repository.createItem("credit-card");
      card.setPropertyValue("creditCardNumber", pCard.getCreditCardNumber());
      card.setPropertyValue("creditCardType", pCard.getCreditCardType());
      card.setPropertyValue("expirationMonth", pCard.getExpirationMonth());
      card.setPropertyValue("expirationYear", pCard.getExpirationYear());
      if (pCard.getBillingAddress() != null) {
        MutableRepositoryItem address = repository.createItem("contactInfo");
        UpdateHardgoodShippingGroupFormHandler.copyAddress(pCard.getBillingAddress(), address);
        card.setPropertyValue("billingAddress", repository.addItem(address));
      }
      RepositoryItem stored = repository.addItem(card);
      MutableRepositoryItem profile = repository.getItemForUpdate(pProfile.getRepositoryId(),
          pProfile.getItemDescriptor().getItemDescriptorName());
      Map cards = new LinkedHashMap((Map) profile.getPropertyValue(getCreditCardsPropertyName()));
      String number = pCard.getCreditCardNumber() == null ? "" : pCard.getCreditCardNumber();
      String base = pNickname != null ? pNickname
          : (pCard.getCreditCardType() == null ? "card" : pCard.getCreditCardType()) + " - "
          + number.substring(Math.max(0, number.length() - 4));
      cards.put(getUniqueNickname(base, cards.keySet()), stored);
      profile.setPropertyValue(getCreditCardsPropertyName(), cards);
      if (profile.getPropertyValue(getDefaultCreditCardPropertyName()) == null) {
        profile.setPropertyValue(getDefaultCreditCardPropertyName(), stored);
      }
      repository.updateItem(profile);
      return stored;
    } catch (RepositoryException | IllegalArgumentException e) {
      if (isLoggingError()) logError("Unable to copy credit card " + pCard + " to " + pProfile, e);
      return null;
    }
  }

  /** pProposedNickname, else one made of the address's name and street; a number is added when it is taken. */
  public String getUniqueAddressNickname(Object pAddress, Collection pExistingNicknames, String pProposedNickname) {
    String base = pProposedNickname;
    if (base == null || base.trim().isEmpty()) {
      StringBuilder sb = new StringBuilder();
      for (String property : new String[] {"firstName", "lastName", "address1"}) {
        Object value = addressValue(pAddress, property);
        if (value != null && !value.toString().isEmpty()) sb.append(sb.length() == 0 ? "" : " ").append(value);
      }
      base = sb.length() == 0 ? "Address" : sb.toString();
    }
    return getUniqueNickname(base, pExistingNicknames);
  }

  /** A nickname for a new shipping address of the profile that none of its secondary addresses has. */
  public String getUniqueShippingAddressNickname(Object pAddress, RepositoryItem pProfile, String pProposedNickname) {
    Map addresses = (Map) pProfile.getPropertyValue("secondaryAddresses");
    return getUniqueAddressNickname(pAddress, addresses.keySet(), pProposedNickname);
  }

  private static Object addressValue(Object pAddress, String pProperty) {
    try {
      return atg.beans.DynamicBeans.getPropertyValue(pAddress, pProperty);
    } catch (atg.beans.PropertyNotFoundException e) {
      return null;
    }
  }

  private static String getUniqueNickname(String pBase, Collection pExisting) {
    if (pExisting == null || !pExisting.contains(pBase)) return pBase;
    int n = 2;
    while (pExisting.contains(pBase + " " + n)) n++;
    return pBase + " " + n;
  }

  /** The name of the change of pItem at pKey (its id when no key) of the multi-valued property pPropertyName. */
  public String formatMultiValueUpdateString(String pPropertyName, String pKey, RepositoryItem pItem) {
    String key = pKey != null ? pKey : pItem == null ? "" : pItem.getRepositoryId();
    return pPropertyName + "[" + key + "]";
  }

  /** Puts pPrefix and a dot before the property name of each PropertyUpdate of pPropertyUpdates. */
  public void prefixPropertyNames(Collection pPropertyUpdates, String pPrefix) {
    if (pPropertyUpdates == null) return;
    for (Object o : pPropertyUpdates) {
      PropertyUpdate update = (PropertyUpdate) o;
      update.setPropertyName(pPrefix + "." + update.getPropertyName());
    }
  }

  // Added for the purchase process (purchase): the profile's addresses and cards by nickname.
  /** The contactInfo item that the profile keeps under pNickname in its secondary addresses, or null. */
  public RepositoryItem getProfileAddress(RepositoryItem pProfile, String pNickname) {
    if (pProfile == null || pNickname == null) return null;
    Map addresses = (Map) pProfile.getPropertyValue("secondaryAddresses");
    return addresses == null ? null : (RepositoryItem) addresses.get(pNickname);
  }

  /** The credit-card item that the profile keeps under pNickname, or null. */
  public RepositoryItem getCreditCardByNickname(String pNickname, RepositoryItem pProfile) {
    if (pProfile == null || pNickname == null) return null;
    Map cards = (Map) pProfile.getPropertyValue(getCreditCardsPropertyName());
    return cards == null ? null : (RepositoryItem) cards.get(pNickname);
  }

  public RepositoryItem getDefaultBillingAddress(RepositoryItem pProfile) {
    return pProfile == null ? null : (RepositoryItem) pProfile.getPropertyValue("billingAddress");
  }

  /** True when the address has no name, street, city nor postal code. */
  public boolean isAddressEmpty(Object pAddress) {
    for (String property : new String[] {"firstName", "lastName", "address1", "city", "postalCode"}) {
      Object value = addressValue(pAddress, property);
      if (value != null && !value.toString().isEmpty()) return false;
    }
    return true;
  }
}
