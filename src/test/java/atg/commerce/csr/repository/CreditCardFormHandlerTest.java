/*
 * Tests CreditCardFormHandler against a fixture with an agent, a customer "ann" whose home address
 * is a saved contactInfo item, and an active ticket. Each step builds a new handler through
 * form(), fills its value table and meta info, calls a handle method, and then checks the
 * profile's creditCards map, its secondary addresses, the last event the message sink recorded and
 * the ticket's activities. The first test runs create, update and delete in that order on one
 * card, since each later step finds the card the step before it left. The second test covers
 * missing fields, cancel, an unknown id and a nickname clash.
 */
package atg.commerce.csr.repository;

import static org.junit.Assert.*;

import atg.agent.events.ItemUpdateAgentEvent;
import atg.commerce.csr.util.CscFixture;
import atg.dms.patchbay.RecordingMessageSink;
import atg.droplet.DropletException;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryItem;
import atg.repository.servlet.RepositoryFormHandler;
import atg.servlet.DynamoHttpServletResponse;
import atg.ticketing.TicketingManager;
import atg.userprofiling.Profile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;

/** A customer's saved card edited through CreditCardFormHandler (wallet, address book, events, ticket). */
public class CreditCardFormHandlerTest {
  CscFixture mFix;
  /**
   * The active customer profile, resolved after customer("ann"); the tests read cards from its
   * creditCards map.
   */
  Profile mAnn;
  /**
   * mHome is ann's homeAddress, which the update passes as a billing address; mTicket is the
   * active ticket whose activities count card changes.
   */
  RepositoryItem mHome, mTicket;
  MutableRepository mProfiles;

  @Before
  public void start() throws Exception {
    mFix = new CscFixture();
    mFix.request();
    RepositoryItem agent = mFix.agent("agent1");
    mFix.customer("ann");
    mAnn = (Profile) mFix.resolve("/atg/userprofiling/ActiveCustomerProfile");
    mProfiles = (MutableRepository) mFix.resolve("/atg/userprofiling/ProfileAdapterRepository");
    MutableRepositoryItem home = mProfiles.createItem("contactInfo");
    home.setPropertyValue("address1", "1 Elm St");
    // The address is added to the repository before it is set on the profile, so it has the
    // repository id the update later sends.
    mHome = mProfiles.addItem(home);
    mAnn.setPropertyValue("homeAddress", mHome);
    TicketingManager tm = (TicketingManager) mFix.resolve("/atg/ticketing/TicketingManager");
    // The ticket is saved and made active; the first test expects the create to log one activity
    // on it.
    mTicket = tm.createTicket(agent);
    tm.saveTicket(mTicket, agent);
    mFix.activeTicket(mTicket.getRepositoryId());
  }

  /** The request-scoped form handler of a new request. */
  CreditCardFormHandler form() throws Exception {
    // A new component is created on each call rather than resolved, so the handler starts with an
    // empty value table and no repository id, as on a new request.
    CreditCardFormHandler form =
        (CreditCardFormHandler) mFix.nucleus.createComponent("/atg/commerce/custsvc/repository/CreditCardFormHandler");
    // With this URL set, the second test expects handleCancel to return false and leave no form
    // error.
    form.setCancelURL("/cards");
    return form;
  }

  /**
   * Builds a RepositoryFormHandler.FormHashtable from alternating key and value arguments, e.g.
   * values("a", 1, "b", 2) gives {a=1, b=2}. Arguments must come in pairs, because a trailing key
   * reads past the array. values() gives an empty table, used as an empty nested billingAddress.
   */
  static Hashtable values(Object... pValues) {
    Hashtable d = new RepositoryFormHandler.FormHashtable();
    for (int i = 0; i < pValues.length; i += 2) d.put(pValues[i], pValues[i + 1]);
    return d;
  }

  /** Creates a card "visa" with a new billing address. */
  CreditCardFormHandler create() throws Exception {
    CreditCardFormHandler form = form();
    Hashtable value = (Hashtable) form.getValue();
    // billingAddress is an empty nested table; with createNewAddress set, the address comes from
    // the new-address meta info instead.
    value.putAll(values("creditCardNumber", "4111111111111111", "creditCardType", "visa", "expirationMonth", "12",
        "expirationYear", "2030", "billingAddress", values()));
    form.setCreateNewAddress(true);
    // firstName is set before handleCreate, and the first test expects the new billing address to
    // carry it.
    mAnn.setPropertyValue("firstName", "Ann");
    // The new address item is filled directly through its meta info, not through the value table.
    RepositoryItem address = form.getNewAddressMetaInfo().getAddressRepositoryItem();
    ((MutableRepositoryItem) address).setPropertyValue("address1", "9 Oak Av");
    ((MutableRepositoryItem) address).setPropertyValue("city", "Salem");
    ((MutableRepositoryItem) address).setPropertyValue("postalCode", "01970");
    // The nickname goes in the card meta info params and becomes the card's key in the creditCards
    // map.
    form.getCreditCardMetaInfo().getParams().put("nickname", "visa");
    form.handleCreate(mFix.request(), new DynamoHttpServletResponse());
    return form;
  }

  /**
   * Keyed by nickname, which is how the tests look cards up as "visa".
   */
  Map cards() { return (Map) mAnn.getPropertyValue("creditCards"); }

  @Test
  public void createsUpdatesAndDeletesACardWithItsAddressEventsAndTicketActivities() throws Exception {
    // The sink records sent messages, and after each handle call the test reads its last object as
    // that call's ItemUpdateAgentEvent.
    RecordingMessageSink sink = (RecordingMessageSink) mFix.resolve("/atg/dynamo/messaging/RecordingMessageSink");
    CreditCardFormHandler form = create();
    assertFalse(form.getFormExceptions().toString(), form.getFormError());
    RepositoryItem card = (RepositoryItem) cards().get("visa");
    RepositoryItem billing = (RepositoryItem) card.getPropertyValue("billingAddress");
    assertEquals("Ann", billing.getPropertyValue("firstName")); // the new address's name comes from the profile
    // The created address is also expected among the profile's secondary addresses.
    assertTrue(((Map) mAnn.getPropertyValue("secondaryAddresses")).containsValue(billing));
    ItemUpdateAgentEvent created = (ItemUpdateAgentEvent) sink.getObjects().get(sink.getObjects().size() - 1);
    // The create event names the map entry creditCards[visa] as its first property update.
    assertEquals("creditCards[visa]", ((atg.userprofiling.PropertyUpdate) created.getPropertyUpdates().get(0)).getPropertyName());
    assertEquals(1, ((List) mTicket.getPropertyValue("activities")).size());

    // update: another year, the home address as billing address (the home address is exclusive: it is copied)
    form = form();
    // The repository id makes handleUpdate edit the existing card; the number is sent again
    // together with the later year.
    form.setRepositoryId(card.getRepositoryId());
    ((Hashtable) form.getValue()).putAll(values("creditCardNumber", "4111111111111111", "expirationMonth", "12",
        "expirationYear", "2031"));
    // A nested table holding only a repositoryId selects the existing home address.
    form.getValue().put("billingAddress", values("repositoryId", mHome.getRepositoryId()));
    form.handleUpdate(mFix.request(), new DynamoHttpServletResponse());
    assertFalse(form.getFormExceptions().toString(), form.getFormError());
    assertEquals("2031", card.getPropertyValue("expirationYear"));
    RepositoryItem copy = (RepositoryItem) card.getPropertyValue("billingAddress");
    assertNotEquals(mHome.getRepositoryId(), copy.getRepositoryId());
    assertEquals("1 Elm St", copy.getPropertyValue("address1"));
    // The update event lists one property path per changed field, such as
    // creditCards[visa].expirationYear, and its item id is the profile's rather than the card's.
    ItemUpdateAgentEvent updated = (ItemUpdateAgentEvent) sink.getObjects().get(sink.getObjects().size() - 1);
    List<String> names = new ArrayList<>();
    for (Object u : updated.getPropertyUpdates()) names.add(((atg.userprofiling.PropertyUpdate) u).getPropertyName());
    assertTrue(names.toString(), names.contains("creditCards[visa].expirationYear"));
    assertEquals(mAnn.getRepositoryId(), updated.getItemId());

    // delete
    form = form();
    form.setRepositoryId(card.getRepositoryId());
    mAnn.setPropertyValue("defaultCreditCard", null);
    form.handleDelete(mFix.request(), new DynamoHttpServletResponse());
    assertFalse(form.getFormExceptions().toString(), form.getFormError());
    assertTrue(cards().isEmpty());
    // The delete removes the credit-card item from the repository, not just its map entry.
    assertNull(mProfiles.getItem(card.getRepositoryId(), "credit-card"));
  }

  @Test
  public void checksRequiredFieldsUnknownCardsAndNicknameConflictsAndCancels() throws Exception {
    CreditCardFormHandler form = form();
    form.getValue().put("creditCardNumber", "4111111111111111");
    // Only the card number is given, so the create fails validation and adds no card.
    form.handleCreate(mFix.request(), new DynamoHttpServletResponse());
    assertEquals(2, form.getFormExceptions().size()); // expiration month and year missing
    assertEquals("Missing required value: EXPIRATIONMONTH", ((Exception) form.getFormExceptions().get(0)).getMessage());
    assertTrue(cards().isEmpty());

    // The same handler is reused; cancel clears its value table and repository id.
    assertFalse(form.handleCancel(mFix.request(), new DynamoHttpServletResponse()));
    assertFalse(form.getFormError());
    assertTrue(form.getValue().isEmpty() && form.getRepositoryId() == null);

    // An id with no matching card gives a not-found form exception on delete.
    form.setRepositoryId("no-such-card");
    form.handleDelete(mFix.request(), new DynamoHttpServletResponse());
    assertEquals("Credit card no-such-card not found", ((Exception) form.getFormExceptions().get(0)).getMessage());

    // create() adds "visa" through its own handler; then a second card is put straight into the
    // map under "amex", and this update tries to rename amex to the nickname visa.
    create();
    form = form();
    RepositoryItem card = (RepositoryItem) cards().get("visa");
    cards().put("amex", card("5500000000000004"));
    form.setRepositoryId(((RepositoryItem) cards().get("amex")).getRepositoryId());
    ((Hashtable) form.getValue()).putAll(values("creditCardNumber", "5500000000000004", "expirationMonth", "1",
        "expirationYear", "2032"));
    form.getCreditCardMetaInfo().getParams().put("nickname", "visa");
    // A nickname clash is thrown as a DropletException rather than recorded as a form exception,
    // and the map keeps both keys in the order visa, amex.
    try {
      form.handleUpdate(mFix.request(), new DynamoHttpServletResponse());
      fail("renamed onto a nickname in use");
    } catch (DropletException e) {
      assertEquals(Arrays.asList("visa", "amex"), new ArrayList(cards().keySet()));
    }
  }

  /**
   * Adds a bare credit-card item holding only a number to the profile repository, so it can be
   * placed in the map without going through the handler.
   */
  RepositoryItem card(String pNumber) throws Exception {
    MutableRepositoryItem card = mProfiles.createItem("credit-card");
    card.setPropertyValue("creditCardNumber", pNumber);
    return mProfiles.addItem(card);
  }
}
