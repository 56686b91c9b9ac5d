package atg.commerce.csr.profile.creditcardwallet;

import atg.core.util.StringUtils;
import atg.nucleus.GenericService;
import atg.repository.RepositoryItem;
import atg.userprofiling.Profile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The credit cards of a customer's profile, as the agent edits them. The wallet's
 * view - one {@link CreditCardMetaInfo} per card, keyed by the card's repository id,
 * with the property paths that refer to the card - is built from the profile by the
 * configured {@link CreditCardReferenceManager}s each time it is read. Adding, updating
 * or deleting a card goes through every reference manager (each keeps its own
 * properties right); the wallet then records which property paths now refer to
 * another card ({@link #getCreditCardReferenceChanges()}) and tells its
 * {@link CreditCardChangeListener}s. A card to add or update is first checked for its
 * required properties; each missing one is told to the validation listeners and the
 * card is left as it is.
 */
public class CreditCardWallet extends GenericService {

  public static final String NICKNAME_PARAM = "nickname";

  private Profile mProfile;
  private CreditCardReferenceManager[] mCreditCardReferenceManagers = new CreditCardReferenceManager[0];
  private CreditCardChangeListener[] mCreditCardChangeListeners = new CreditCardChangeListener[0];
  private String mCreditCardItemDescriptorName = "credit-card";
  private String mAddressPropertyName = "billingAddress";
  private boolean mAddressPropertyExclusivelyReferneced;
  private String[] mRequiredProperties = new String[0];
  private final List<CreditCardValidationListener> mValidationListeners = new ArrayList<>();

  private Map<String, CreditCardMetaInfo> mCreditCardMetaInfos = new LinkedHashMap<>();
  private boolean mPopulating;
  private List<CreditCardReferenceChangeRecord> mCreditCardReferenceChanges = Collections.emptyList();

  /** The customer's profile whose cards these are. */
  public Profile getProfile() { return mProfile; }
  public void setProfile(Profile pProfile) { mProfile = pProfile; }

  public CreditCardReferenceManager[] getCreditCardReferenceManagers() { return mCreditCardReferenceManagers; }
  public void setCreditCardReferenceManagers(CreditCardReferenceManager[] pManagers) { mCreditCardReferenceManagers = pManagers; }

  public CreditCardChangeListener[] getCreditCardChangeListeners() { return mCreditCardChangeListeners; }
  public void setCreditCardChangeListeners(CreditCardChangeListener[] pListeners) { mCreditCardChangeListeners = pListeners; }

  /** The item descriptor of the cards in the profile repository. */
  public String getCreditCardItemDescriptorName() { return mCreditCardItemDescriptorName; }
  public void setCreditCardItemDescriptorName(String pName) { mCreditCardItemDescriptorName = pName; }

  /** The card's property holding its billing address. */
  public String getAddressPropertyName() { return mAddressPropertyName; }
  public void setAddressPropertyName(String pName) { mAddressPropertyName = pName; }

  /** Whether a card's billing address belongs to that card alone (an address of another is then copied). */
  public boolean isAddressPropertyExclusivelyReferneced() { return mAddressPropertyExclusivelyReferneced; }
  public void setAddressPropertyExclusivelyReferneced(boolean pExclusive) { mAddressPropertyExclusivelyReferneced = pExclusive; }

  /** The card properties that must have a value before a card is added or updated. */
  public String[] getRequiredProperties() { return mRequiredProperties; }
  public void setRequiredProperties(String[] pNames) { mRequiredProperties = pNames; }

  public void addCreditCardValidationListener(CreditCardValidationListener pListener) {
    if (!mValidationListeners.contains(pListener)) mValidationListeners.add(pListener);
  }

  /** The property paths whose card changed in the last add, update or delete. */
  public List<CreditCardReferenceChangeRecord> getCreditCardReferenceChanges() {
    return mCreditCardReferenceChanges;
  }

  /**
   * The profile's cards by repository id, as the reference managers find them now
   * (while the managers populate the wallet: the meta infos found so far).
   */
  public Map<String, CreditCardMetaInfo> getCreditCardMetaInfos() {
    if (!mPopulating) {
      try {
        populate();
      } catch (CreditCardWalletException e) {
        if (isLoggingError()) logError("Unable to populate the credit card wallet of " + getProfile(), e);
      }
    }
    return mCreditCardMetaInfos;
  }

  /** The meta info of the card in the wallet, created (for this card) when the wallet has none yet. */
  public CreditCardMetaInfo createOrGetCreditCardMetaInfo(RepositoryItem pCreditCard) {
    CreditCardMetaInfo ccmi = mCreditCardMetaInfos.get(pCreditCard.getRepositoryId());
    if (ccmi == null) {
      ccmi = new CreditCardMetaInfo();
      ccmi.setCreditCardWallet(this);
      ccmi.setCreditCard(pCreditCard);
      ccmi.setInitialCreditCardState(pCreditCard);
      mCreditCardMetaInfos.put(pCreditCard.getRepositoryId(), ccmi);
    }
    return ccmi;
  }

  /** A meta info for a card to be added, prepared by each reference manager. */
  public CreditCardMetaInfo getNewCreditCardMetaInfoForAdd() throws CreditCardWalletException {
    CreditCardMetaInfo ccmi = new CreditCardMetaInfo();
    ccmi.setCreditCardWallet(this);
    for (CreditCardReferenceManager manager : getCreditCardReferenceManagers()) {
      manager.initializeMetaInfoForAdd(this, ccmi);
    }
    return ccmi;
  }

  /**
   * The nickname under which the card goes into the map: the "nickname" param when
   * the map has no such key, else one made of the param (or the card's type and last
   * four digits) and a number.
   */
  public String getOrGenerateCreditCardNickname(CreditCardMetaInfo pMetaInfo, Map pMap) {
    String nickname = (String) pMetaInfo.getParams().get(NICKNAME_PARAM);
    if (!StringUtils.isBlank(nickname) && !pMap.containsKey(nickname)) {
      return nickname;
    }
    String base = nickname;
    if (StringUtils.isBlank(base)) {
      RepositoryItem card = pMetaInfo.getCreditCard();
      String number = (String) card.getPropertyValue("creditCardNumber");
      number = number == null ? "" : number.substring(Math.max(0, number.length() - 4));
      base = card.getPropertyValue("creditCardType") + " - " + number;
    }
    String unique = base;
    for (int i = 2; pMap.containsKey(unique); i++) {
      unique = base + " " + i;
    }
    return unique;
  }

  public void addCreditCard(CreditCardMetaInfo pMetaInfo) throws CreditCardWalletException {
    pMetaInfo.setCreditCardWallet(this);
    if (!validate(pMetaInfo)) return;
    Map<String, RepositoryItem> before = references();
    for (CreditCardReferenceManager manager : getCreditCardReferenceManagers()) {
      manager.addCreditCard(this, pMetaInfo);
    }
    recordChanges(before);
    for (CreditCardChangeListener listener : getCreditCardChangeListeners()) {
      listener.creditCardAdded(pMetaInfo);
    }
  }

  public void updateCreditCard(CreditCardMetaInfo pMetaInfo) throws CreditCardWalletException {
    pMetaInfo.setCreditCardWallet(this);
    if (!validate(pMetaInfo)) return;
    Map<String, RepositoryItem> before = references();
    for (CreditCardReferenceManager manager : getCreditCardReferenceManagers()) {
      manager.updateCreditCard(this, pMetaInfo);
    }
    recordChanges(before);
    for (CreditCardChangeListener listener : getCreditCardChangeListeners()) {
      listener.creditCardUpdated(pMetaInfo);
    }
  }

  /** Removes the card from every property of the profile; a card that is not deletable is refused. */
  public void deleteCreditCard(CreditCardMetaInfo pMetaInfo) throws CreditCardWalletException {
    pMetaInfo.setCreditCardWallet(this);
    if (!pMetaInfo.isDeletable()) {
      throw new CreditCardWalletException("Credit card can't be deleted: " + pMetaInfo.getCreditCard());
    }
    Map<String, RepositoryItem> before = references();
    for (CreditCardReferenceManager manager : getCreditCardReferenceManagers()) {
      manager.deleteCreditCard(this, pMetaInfo);
    }
    recordChanges(before);
    for (CreditCardChangeListener listener : getCreditCardChangeListeners()) {
      listener.creditCardDeleted(pMetaInfo);
    }
  }

  protected void populate() throws CreditCardWalletException {
    mCreditCardMetaInfos = new LinkedHashMap<>();
    mPopulating = true;
    try {
      for (CreditCardReferenceManager manager : getCreditCardReferenceManagers()) {
        manager.populateCreditCardWallet(this);
      }
      for (CreditCardReferenceManager manager : getCreditCardReferenceManagers()) {
        manager.postPopulateCreditCardWallet(this);
      }
    } finally {
      mPopulating = false;
    }
  }

  /** Each property path that refers to a card, with the card. */
  protected Map<String, RepositoryItem> references() throws CreditCardWalletException {
    populate();
    Map<String, RepositoryItem> refs = new LinkedHashMap<>();
    for (CreditCardMetaInfo ccmi : mCreditCardMetaInfos.values()) {
      for (String path : ccmi.getReferencingPropertyPaths()) {
        refs.put(path, ccmi.getCreditCard());
      }
    }
    return refs;
  }

  protected void recordChanges(Map<String, RepositoryItem> pBefore) throws CreditCardWalletException {
    Map<String, RepositoryItem> after = references();
    Set<String> paths = new LinkedHashSet<>(pBefore.keySet());
    paths.addAll(after.keySet());
    List<CreditCardReferenceChangeRecord> changes = new ArrayList<>();
    for (String path : paths) {
      RepositoryItem was = pBefore.get(path);
      RepositoryItem now = after.get(path);
      if (!new DiffHelper(path, was).equals(new DiffHelper(path, now))) {
        changes.add(new CreditCardReferenceChangeRecord(path, was, now));
      }
    }
    mCreditCardReferenceChanges = changes;
    if (isLoggingDebug()) logDebug("credit card reference changes: " + changes);
  }

  protected boolean validate(CreditCardMetaInfo pMetaInfo) {
    boolean valid = true;
    RepositoryItem card = pMetaInfo.getCreditCard();
    if (card == null) {
      valid = false;
      for (CreditCardValidationListener listener : mValidationListeners) {
        listener.validationError(pMetaInfo, null, "No credit card given", null);
      }
      return valid;
    }
    for (String name : getRequiredProperties()) {
      Object value = card.getPropertyValue(name);
      if (value == null || StringUtils.isBlank(value.toString())) {
        valid = false;
        for (CreditCardValidationListener listener : mValidationListeners) {
          listener.validationError(pMetaInfo, name, "Missing credit card property: " + name, null);
        }
      }
    }
    return valid;
  }
}
