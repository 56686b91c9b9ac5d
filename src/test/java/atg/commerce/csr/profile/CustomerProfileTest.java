/*
 * Drives CSRCustomerProfileFormHandler to create and update a customer whose secondary addresses
 * are passed as dictionaries. Nicknames are generated for addresses without one and made unique
 * when they collide, incomplete addresses are refused, and an order's credit cards are copied onto
 * the profile. The form is resolved once in start() and reused within each test, so its value map
 * and exceptions carry over between calls unless they are cleared or reset. Results are read back
 * from the ActiveCustomerProfile component.
 */
package atg.commerce.csr.profile;

import static org.junit.Assert.*;

import atg.commerce.csr.util.CscFixture;
import atg.commerce.order.Order;
import atg.repository.RepositoryItem;
import atg.repository.servlet.RepositoryFormHandler;
import atg.servlet.DynamoHttpServletResponse;
import atg.userprofiling.Profile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;

/** Create and update a customer with addresses whose nicknames are generated. */
public class CustomerProfileTest {
  CscFixture mFix;
  CSRCustomerProfileFormHandler mForm;

  @Before
  public void start() throws Exception {
    mFix = new CscFixture();
    mFix.request();
    mForm = (CSRCustomerProfileFormHandler) mFix.resolve("/atg/commerce/custsvc/profile/CSRCustomerProfileFormHandler");
  }

  /**
   * The arguments alternate key, value; an odd count makes pValues[i + 1] throw
   * ArrayIndexOutOfBoundsException.
   */
  static Dictionary address(Object... pValues) {
    Dictionary d = new RepositoryFormHandler.FormHashtable();
    for (int i = 0; i < pValues.length; i += 2) d.put(pValues[i], pValues[i + 1]);
    return d;
  }

  /**
   * The profile's secondary addresses, keyed by nickname.
   */
  Map addresses() {
    return (Map) ((Profile) mFix.resolve("/atg/userprofiling/ActiveCustomerProfile")).getPropertyValue("secondaryAddresses");
  }

  /** Creates ann with a "Home" address and one without a nickname, then updates her e-mail and renames the second. */
  void createAnn() throws Exception {
    mForm.getValue().put("login", "ann");
    mForm.getValue().put("email", "ann@old.example");
    AddressHolder holder = (AddressHolder) mFix.resolve("/atg/commerce/custsvc/profile/AddressHolder");
    // Copying into an ArrayList gives the holder a resizable list, not the fixed-size one that
    // Arrays.asList returns.
    holder.setAddresses(new ArrayList(Arrays.asList(
        address("nickname", "Home", "firstName", "Ann", "address1", "1 Elm St", "city", "Boston", "postalCode", "02101"),
        address("firstName", "Ann", "lastName", "Lee", "address1", "9 Oak Av", "city", "Salem", "postalCode", "01970"))));
    mForm.setAddresses(holder.getAddresses());
    mForm.handleCreate(mFix.request(), new DynamoHttpServletResponse());
  }

  @Test
  public void createsTheCustomerWithGeneratedNicknamesAndUpdatesEmailAndAnAddress() throws Exception {
    createAnn();
    assertFalse(mForm.getFormExceptions().toString(), mForm.getFormError());
    Profile customer = (Profile) mFix.resolve("/atg/userprofiling/ActiveCustomerProfile");
    assertFalse(customer.isTransient());
    assertEquals("ann", customer.getPropertyValue("login"));
    // The unnamed address gets the nickname "Ann Lee 9 Oak Av", built from its first name, last
    // name and address1, and it is listed after "Home".
    assertEquals(Arrays.asList("Home", "Ann Lee 9 Oak Av"), new ArrayList(addresses().keySet()));

    RepositoryItem second = (RepositoryItem) addresses().get("Ann Lee 9 Oak Av");
    ((java.util.Hashtable) mForm.getValue()).clear();
    mForm.getValue().put("email", "ann@new.example");
    // The repositoryId picks the existing second address, so the update changes that item in place
    // and does not add one.
    mForm.setAddresses(Arrays.asList(address("repositoryId", second.getRepositoryId(), "nickname", "Home", "city", "Lynn")));
    mForm.handleUpdate(mFix.request(), new DynamoHttpServletResponse());
    assertFalse(mForm.getFormExceptions().toString(), mForm.getFormError());
    assertTrue(mForm.isProfileSaved());
    assertEquals("ann@new.example", customer.getPropertyValue("email"));
    assertEquals("Lynn", second.getPropertyValue("city"));
    // "Home" is taken: the generator makes the requested nickname unique
    assertEquals(Arrays.asList("Home", "Home 2"), new ArrayList(addresses().keySet()));
    // The renamed key points to the same item object, not a copy.
    assertSame(second, addresses().get("Home 2"));
  }

  @Test
  public void anIncompleteAddressIsRefused() throws Exception {
    mForm.getValue().put("login", "bob");
    // An address with only a street and postal code is refused, and nothing is stored.
    mForm.setAddresses(Arrays.asList(address("address1", "2 Pine Rd", "postalCode", "02101")));
    mForm.handleCreate(mFix.request(), new DynamoHttpServletResponse());
    assertTrue(mForm.getFormError());
    assertTrue(addresses().isEmpty());
  }

  @Test
  public void savesTheOrdersCreditCardsAndRefusesAMissingOrUnknownOrder() throws Exception {
    createAnn();
    String ann = ((Profile) mFix.resolve("/atg/userprofiling/ActiveCustomerProfile")).getRepositoryId();
    Order order = mFix.order(ann, "SUBMITTED", 1, 1, 1);
    // With an empty address list, the updates below only deal with the order's cards.
    mForm.setAddresses(new ArrayList());
    mForm.setSaveCreditCards(true);

    mForm.handleUpdate(mFix.request(), new DynamoHttpServletResponse());
    // Asking to save cards without an order id is refused before any lookup.
    assertEquals("No order was given.", ((Exception) mForm.getFormExceptions().get(0)).getMessage());

    // The form is reused, so earlier exceptions must be reset before each attempt is checked.
    mForm.resetFormExceptions();
    mForm.setOrderId("no-such-order");
    mForm.handleUpdate(mFix.request(), new DynamoHttpServletResponse());
    assertEquals("There is no order no-such-order.", ((Exception) mForm.getFormExceptions().get(0)).getMessage());

    mForm.resetFormExceptions();
    mForm.setOrderId(order.getId());
    mForm.handleUpdate(mFix.request(), new DynamoHttpServletResponse());
    assertFalse(mForm.getFormExceptions().toString(), mForm.getFormError());
    Profile customer = (Profile) mFix.resolve("/atg/userprofiling/ActiveCustomerProfile");
    Map cards = (Map) customer.getPropertyValue("creditCards");
    assertEquals(2, cards.size()); // the order's default (empty) card and its card ending 1110
    // Each saved card is keyed "card - " plus the last four digits of its number.
    assertEquals("4111111111111110", ((RepositoryItem) cards.get("card - 1110")).getPropertyValue("creditCardNumber"));
    assertNotNull(customer.getPropertyValue("defaultCreditCard"));
  }

  @Test
  public void theSavedCardsKeepTheirExpiryAndBillingAddress() throws Exception {
    createAnn();
    String ann = ((Profile) mFix.resolve("/atg/userprofiling/ActiveCustomerProfile")).getRepositoryId();
    Order order = mFix.order(ann, "SUBMITTED", 1, 1, 0);
    mFix.orderManager().getPaymentGroupManager().removeAllPaymentGroupsFromOrder(order); // the default card
    String[] numbers = {"4111111111111881", "5555555555555100"};
    for (String number : numbers) {
      atg.commerce.order.CreditCard card = (atg.commerce.order.CreditCard)
          mFix.orderManager().getPaymentGroupManager().createPaymentGroup("creditCard");
      card.setCreditCardNumber(number);
      card.setExpirationMonth("09");
      card.setExpirationYear("2031");
      card.getBillingAddress().setCity("Boston");
      mFix.orderManager().getPaymentGroupManager().addPaymentGroupToOrder(order, card);
    }
    // The order is saved so that the form, which loads it by id, sees the new cards.
    mFix.orderManager().updateOrder(order);
    mForm.setAddresses(new ArrayList());
    mForm.setSaveCreditCards(true);
    mForm.setOrderId(order.getId());
    mForm.handleUpdate(mFix.request(), new DynamoHttpServletResponse());
    assertFalse(mForm.getFormExceptions().toString(), mForm.getFormError());
    Map cards = (Map) ((Profile) mFix.resolve("/atg/userprofiling/ActiveCustomerProfile")).getPropertyValue("creditCards");
    assertEquals(Arrays.asList("card - 1881", "card - 5100"), new ArrayList(cards.keySet()));
    // Every saved card keeps the order card's expiry and a billing address with its city.
    for (Object c : cards.values()) {
      RepositoryItem card = (RepositoryItem) c;
      assertEquals("09", card.getPropertyValue("expirationMonth"));
      assertEquals("2031", card.getPropertyValue("expirationYear"));
      assertEquals("Boston", ((RepositoryItem) card.getPropertyValue("billingAddress")).getPropertyValue("city"));
    }
  }
}
