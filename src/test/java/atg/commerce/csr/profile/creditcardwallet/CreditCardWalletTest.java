/*
 * Tests CreditCardWallet for the active customer ann. Cards are created in the profile repository,
 * wrapped in CreditCardMetaInfo objects and passed to addCreditCard, updateCreditCard and
 * deleteCreditCard. Each test then reads back the profile's creditCards map and defaultCreditCard,
 * the wallet's reference change records, and the calls that a recording change listener received.
 * Each recorded call also notes how many reference changes the wallet held when the listener ran.
 */
package atg.commerce.csr.profile.creditcardwallet;

import static org.junit.Assert.*;

import atg.commerce.csr.util.CscFixture;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryItem;
import atg.userprofiling.Profile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;

/** The credit card wallet - add, rename, remove - with its reference managers and change listeners. */
public class CreditCardWalletTest {
  CscFixture mFix;
  CreditCardWallet mWallet;
  Profile mAnn;
  /**
   * One line per listener call, in call order, e.g. "added 4111111111111111 2".
   */
  final List<String> mTold = new ArrayList<>();

  @Before
  public void start() throws Exception {
    mFix = new CscFixture();
    mFix.request();
    mFix.customer("ann");
    mAnn = (Profile) mFix.resolve("/atg/userprofiling/ActiveCustomerProfile");
    mWallet = (CreditCardWallet) mFix.resolve("/atg/commerce/custsvc/profile/creditcardwallet/CreditCardWallet");
    CreditCardChangeListener recorder = new CreditCardChangeListener() {
      public void creditCardAdded(CreditCardMetaInfo pInfo) { told("added", pInfo); }
      public void creditCardUpdated(CreditCardMetaInfo pInfo) { told("updated", pInfo); }
      public void creditCardDeleted(CreditCardMetaInfo pInfo) { told("deleted", pInfo); }
    };
    // Keeps the wallet's first configured listener and adds the recorder as a second entry,
    // instead of replacing the listener array outright.
    mWallet.setCreditCardChangeListeners(new CreditCardChangeListener[] {
        mWallet.getCreditCardChangeListeners()[0], recorder});
  }

  /**
   * The trailing count is the size of the wallet's reference change list at the moment of the
   * callback.
   */
  void told(String pWhat, CreditCardMetaInfo pInfo) {
    mTold.add(pWhat + " " + pInfo.getCreditCard().getPropertyValue("creditCardNumber") + " "
        + pInfo.getCreditCardWallet().getCreditCardReferenceChanges().size());
  }

  /**
   * Creates and stores a credit-card item with type visa and month 12; an empty pYear is how a
   * card missing a required property is made.
   */
  RepositoryItem card(String pNumber, String pYear) throws Exception {
    MutableRepository profiles = (MutableRepository) mFix.resolve("/atg/userprofiling/ProfileAdapterRepository");
    MutableRepositoryItem card = profiles.createItem("credit-card");
    card.setPropertyValue("creditCardNumber", pNumber);
    card.setPropertyValue("creditCardType", "visa");
    card.setPropertyValue("expirationMonth", "12");
    card.setPropertyValue("expirationYear", pYear);
    return profiles.addItem(card);
  }

  /**
   * Every card added here expires in 2030; a null nickname leaves it to the wallet to choose the
   * map key.
   */
  RepositoryItem add(String pNumber, String pNickname, boolean pDefault) throws Exception {
    RepositoryItem card = card(pNumber, "2030");
    CreditCardMetaInfo ccmi = mWallet.getNewCreditCardMetaInfoForAdd();
    ccmi.setCreditCard(card);
    if (pNickname != null) ccmi.getParams().put("nickname", pNickname);
    if (pDefault) ccmi.getParams().put("defaultCreditCardSetDefault", "true");
    mWallet.addCreditCard(ccmi);
    return card;
  }

  Map cards() { return (Map) mAnn.getPropertyValue("creditCards"); }

  /**
   * Renders each reference change as "path:old>new", with "-" for a null side, and joins the
   * results with spaces.
   */
  String changes() {
    StringBuilder sb = new StringBuilder();
    for (CreditCardReferenceChangeRecord r : mWallet.getCreditCardReferenceChanges()) {
      sb.append(r.getPropertyPath()).append(':').append(r.getOldReferencedItem() == null ? "-" : r.getOldReferencedItem().getPropertyValue("creditCardNumber"))
        .append('>').append(r.getNewReferencedItem() == null ? "-" : r.getNewReferencedItem().getPropertyValue("creditCardNumber")).append(' ');
    }
    return sb.toString().trim();
  }

  @Test
  public void addsRenamesAndRemovesCardsKeepingTheProfilesReferences() throws Exception {
    RepositoryItem first = add("4111111111111111", "visa", true);
    // A default card yields two changes: its entry in the creditCards map and the
    // defaultCreditCard reference.
    assertEquals("creditCards[visa]:->4111111111111111 defaultCreditCard:->4111111111111111", changes());
    RepositoryItem second = add("5500000000000004", null, false);
    // Without a nickname the key is the type plus the last four digits ("visa - 0004" for
    // 5500000000000004); comparing lists also checks the key order.
    assertEquals(Arrays.asList("visa", "visa - 0004"), new ArrayList(cards().keySet()));
    assertSame(first, mAnn.getPropertyValue("defaultCreditCard"));

    CreditCardMetaInfo ccmi = mWallet.getCreditCardMetaInfos().get(second.getRepositoryId());
    ccmi.getParams().put("nickname", "visa");
    // "visa" is held by the first card, so the rename must throw and leave the map unchanged.
    try {
      mWallet.updateCreditCard(ccmi);
      fail("renamed onto a nickname in use");
    } catch (NicknameConflictException e) {
      assertEquals("visa", e.getNickname());
    }
    assertEquals(Arrays.asList("visa", "visa - 0004"), new ArrayList(cards().keySet()));

    ccmi.getParams().put("nickname", "travel");
    mWallet.updateCreditCard(ccmi);
    assertEquals(Arrays.asList("visa", "travel"), new ArrayList(cards().keySet()));
    // A rename is recorded as a removal from the old key and an addition under the new key.
    assertEquals("creditCards[visa - 0004]:5500000000000004>- creditCards[travel]:->5500000000000004", changes());

    mWallet.deleteCreditCard(mWallet.getCreditCardMetaInfos().get(second.getRepositoryId()));
    assertEquals(Arrays.asList("visa"), new ArrayList(cards().keySet()));
    // The first card is still the default, so deleting it must throw and leave it in the map.
    try {
      mWallet.deleteCreditCard(mWallet.getCreditCardMetaInfos().get(first.getRepositoryId()));
      fail("deleted the default card");
    } catch (CreditCardWalletException e) {
      assertTrue(cards().containsKey("visa"));
    }
    // Counts: the default add made 2 changes, the plain add 1, the rename 2 and the delete 1;
    // neither the refused rename nor the refused delete notified the listener.
    assertEquals(Arrays.asList("added 4111111111111111 2", "added 5500000000000004 1", "updated 5500000000000004 2",
        "deleted 5500000000000004 1"), mTold);
  }

  @Test
  public void aNewDefaultCardMovesTheOldDefaultIntoTheCards() throws Exception {
    RepositoryItem old = card("4000000000000002", "2029");
    mAnn.setPropertyValue("defaultCreditCard", old); // a default card that is in no map
    RepositoryItem card = add("4111111111111111", "main", true);
    assertSame(card, mAnn.getPropertyValue("defaultCreditCard"));
    // The displaced default lands in the map under a generated key from its last four digits,
    // 0002.
    assertSame(old, cards().get("visa - 0002"));
    // The card that became the default is marked as not deletable.
    assertFalse(mWallet.getCreditCardMetaInfos().get(card.getRepositoryId()).isDeletable());
  }

  @Test
  public void aCardWithoutItsRequiredPropertiesIsToldToTheListenersAndNotAdded() throws Exception {
    List<String> errors = new ArrayList<>();
    // The listener records only the name of the failing property.
    mWallet.addCreditCardValidationListener((info, property, message, extra) -> errors.add(property));
    CreditCardMetaInfo ccmi = mWallet.getNewCreditCardMetaInfoForAdd();
    ccmi.setCreditCard(card("4111111111111111", ""));
    mWallet.addCreditCard(ccmi);
    assertEquals(Arrays.asList("expirationYear"), errors);
    // A card that fails validation adds nothing to the map and triggers no change listener calls.
    assertTrue(cards().isEmpty());
    assertTrue(mTold.isEmpty());
  }
}
