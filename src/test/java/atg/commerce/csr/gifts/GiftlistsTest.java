/*
 * Exercises the agent's gift list handlers: saving a list, adding, updating and removing items,
 * the quantity droplet and the search by owner. Each test checks both the repository state through
 * GiftlistManager and the JMS types the recording sink received. Before each test a fresh fixture
 * gets an agent, customers ann and bob, products prod-0 and prod-1 with skus sku-0 and sku-1
 * priced 10.0, and an active ticket. The sink is then cleared, so setup deliveries are not
 * counted. The helpers reuse the resolved handler, so form resets its exceptions and sets the
 * event name and date on every call.
 */
package atg.commerce.csr.gifts;

import static org.junit.Assert.*;

import atg.commerce.csr.util.CscFixture;
import atg.commerce.gifts.GiftlistManager;
import atg.dms.patchbay.RecordingMessageSink;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryItem;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.web.messaging.MessageTools;
import java.util.ArrayList;
import java.util.List;
import javax.servlet.ServletException;
import org.junit.Before;
import org.junit.Test;

/** The agent keeps a customer's gift list: creates it, adds, changes and removes items, shows what is left to
    buy and finds the customer's lists. */
public class GiftlistsTest {
  /**
   * Path prefix shared by the gift components resolved below.
   */
  static final String PATH = "/atg/commerce/custsvc/gifts/";
  CscFixture mFix;
  RepositoryItem mBob, mAnn;
  GiftlistManager mManager;

  @Before
  public void start() throws Exception {
    mFix = new CscFixture();
    mFix.request();
    mFix.agent("agent1");
    mAnn = mFix.customer("ann");
    mBob = mFix.customer("bob");
    for (int i = 0; i < 2; i++) {
      mFix.catalogItem("product", "prod-" + i, null);
      mFix.catalogItem("sku", "sku-" + i, 10.0);
    }
    MutableRepository tickets = (MutableRepository) mFix.resolve("/atg/ticketing/TicketingRepository");
    // A ticket item is created and stored, and its id becomes the active ticket, so the handlers
    // run with one.
    String ticket = tickets.addItem(tickets.createItem("ticket")).getRepositoryId();
    mFix.activeTicket(ticket);
    mManager = (GiftlistManager) mFix.resolve("/atg/commerce/gifts/GiftlistManager");
    // Cleared after setup, so events() lists only what the test itself caused.
    sink().clear();
  }

  RecordingMessageSink sink() {
    return (RecordingMessageSink) mFix.resolve("/atg/dynamo/messaging/RecordingMessageSink");
  }

  List<String> events() throws Exception {
    List<String> types = new ArrayList<>();
    // JMS types in delivery order, so tests can compare the exact sequence of events.
    for (javax.jms.Message message : sink().getMessages()) types.add(message.getJMSType());
    return types;
  }

  CSRGiftlistFormHandler form(String pEventName, String pEventDate) {
    CSRGiftlistFormHandler form = (CSRGiftlistFormHandler) mFix.resolve(PATH + "CSRGiftlistFormHandler");
    // The same component is returned on each resolve, so exceptions from an earlier call are
    // cleared before they can fail this one.
    form.resetFormExceptions();
    form.setEventName(pEventName);
    form.setEventDate(pEventDate);
    return form;
  }

  String add(String pGiftlistId, String pIndex, String pQuantity) throws Exception {
    CSRGiftlistFormHandler form = form(null, null);
    form.setGiftlistId(pGiftlistId);
    form.setProductId("prod-" + pIndex);
    form.setCatalogRefIds(new String[] {"sku-" + pIndex});
    // The quantity goes under a parameter named by the sku id, for example "sku-1" mapped to "3".
    form.handleAddItemToGiftlist(mFix.request("sku-" + pIndex, pQuantity), new DynamoHttpServletResponse());
    assertFalse(form.getFormExceptions().toString(), form.getFormError());
    List items = mManager.getGiftlistItems(pGiftlistId);
    // Returns the id of the list's last item, which assumes the new item is appended at the end of
    // the manager's list.
    return ((RepositoryItem) items.get(items.size() - 1)).getRepositoryId();
  }

  Object quantity(RepositoryItem pItem, String pType) throws Exception {
    // pType chooses "desired" or "purchased"; the answer is read from the quantity parameter of
    // the output rendering.
    DynamoHttpServletRequest request = mFix.request("giftItem", pItem, "quantityType", pType);
    ((GetGiftItemQuantityDroplet) mFix.resolve(PATH + "GetGiftItemQuantityDroplet")).service(request, new DynamoHttpServletResponse());
    return request.getRendering("output").getParameter("quantity");
  }

  List search(RepositoryItem pOwner) throws Exception {
    GiftlistTableFormHandler table = (GiftlistTableFormHandler) mFix.resolve(PATH + "GiftlistTableFormHandler");
    // The search is by the owner's profile id.
    table.setProfileId(pOwner.getRepositoryId());
    table.handleSearch(mFix.request(), new DynamoHttpServletResponse());
    return table.getSearchResults();
  }

  @Test
  public void aGiftListIsCreatedFilledChangedAndFoundByItsOwner() throws Exception {
    // The event date is in month/day/year form.
    CSRGiftlistFormHandler form = form("Wedding", "06/20/2030");
    form.handleSaveGiftlist(mFix.request(), new DynamoHttpServletResponse());
    assertFalse(form.getFormExceptions().toString(), form.getFormError());
    String id = form.getGiftlistId();
    // Saving makes the new list the working list in GiftlistUIState.
    assertEquals(id, ((GiftlistUIState) mFix.resolve(PATH + "GiftlistUIState")).getWorkingGiftlistId());
    assertEquals("Wedding", mManager.getGiftlistEventName(id));

    String first = add(id, "0", "2");
    String second = add(id, "1", "3");
    assertEquals(2, mManager.getGiftlistItems(id).size());
    // The message tools report the added product by its id.
    assertTrue(((MessageTools) mFix.resolve("/atg/web/messaging/MessageTools")).getMessages().toString()
        .contains("product prod-1"));

    form = form(null, null);
    form.setGiftlistId(id);
    // The request maps only the first item's id to "5", so that item changes to 5 and the second
    // stays at 3.
    form.handleUpdateGiftlistItems(mFix.request(first, "5"), new DynamoHttpServletResponse());
    assertFalse(form.getFormExceptions().toString(), form.getFormError());
    assertEquals(Long.valueOf(5), mManager.getGiftlistItemQuantityDesired(first));
    assertEquals(Long.valueOf(3), mManager.getGiftlistItemQuantityDesired(second));

    form.setGiftItemId(second);
    form.handleRemoveItemFromGiftlist(mFix.request(), new DynamoHttpServletResponse());
    assertFalse(form.getFormExceptions().toString(), form.getFormError());
    List items = mManager.getGiftlistItems(id);
    assertEquals(1, items.size());
    // A removed item no longer has a desired quantity; the manager returns null.
    assertNull(mManager.getGiftlistItemQuantityDesired(second));
    // Five events, one for each successful action, in the order the actions ran.
    assertEquals(List.of("atg.commerce.csr.CreateGiftlist", "atg.commerce.csr.GiftItemAdded",
        "atg.commerce.csr.GiftItemAdded", "atg.commerce.csr.GiftItemQuantityChanged", "atg.commerce.csr.GiftItemRemoved"),
        events());

    MutableRepositoryItem item = (MutableRepositoryItem) items.get(0);
    // The purchased quantity is set directly on the remaining item, so left is desired 5 minus
    // purchased 2, which is 3.
    item.setPropertyValue("quantityPurchased", 2L);
    long left = (Long) quantity(item, "desired") - (Long) quantity(item, "purchased");
    assertEquals(3, left);

    assertEquals(id, ((RepositoryItem) search(mBob).get(0)).getRepositoryId());
    // bob owns exactly this one list and ann owns none.
    assertEquals(1, search(mBob).size());
    assertTrue(search(mAnn).isEmpty());
  }

  @Test
  public void aGiftListNeedsAnEventNameAndADate() throws Exception {
    // An empty event name is refused.
    CSRGiftlistFormHandler form = form("", "06/20/2030");
    form.handleSaveGiftlist(mFix.request(), new DynamoHttpServletResponse());
    assertTrue(form.getFormExceptions().toString().contains("needs an event name"));
    // Month 13, day 45 is refused, and the message repeats the bad date.
    form = form("Birthday", "13/45/2030");
    form.handleSaveGiftlist(mFix.request(), new DynamoHttpServletResponse());
    assertTrue(form.getFormExceptions().toString().contains("Invalid event date 13/45/2030"));
    // Neither failed save created a list or sent an event.
    assertTrue(search(mBob).isEmpty());
    assertTrue(events().isEmpty());
  }

  @Test
  public void itemsOfAnUnknownListOrNotInTheListAreRefused() throws Exception {
    CSRGiftlistFormHandler form = form(null, null);
    form.setGiftlistId("no-such-list");
    form.setCatalogRefIds(new String[] {"sku-0"});
    form.handleAddItemToGiftlist(mFix.request("sku-0", "1"), new DynamoHttpServletResponse());
    // An unknown list id is refused and named in the message.
    assertTrue(form.getFormExceptions().toString().contains("No gift list no-such-list"));

    form = form("Birthday", "01/02/2031");
    form.handleSaveGiftlist(mFix.request(), new DynamoHttpServletResponse());
    // Exceptions from the save are cleared, so only the removal's own error is checked.
    form.resetFormExceptions();
    form.setGiftItemId("no-such-item");
    // Both error URLs are set, so the redirect below shows that a failed removal uses its own URL.
    form.setAddItemToGiftlistErrorURL("addError.jsp");
    form.setRemoveItemFromGiftlistErrorURL("removeError.jsp");
    DynamoHttpServletResponse response = new DynamoHttpServletResponse();
    form.handleRemoveItemFromGiftlist(mFix.request(), response);
    assertTrue(form.getFormExceptions().toString().contains("No item no-such-item"));
    assertEquals("removeError.jsp", response.getRedirectURL());
    // Only the save sent an event; the failed add and removal sent nothing.
    assertEquals(List.of("atg.commerce.csr.CreateGiftlist"), events());
  }

  @Test
  public void theQuantityDropletNeedsAGiftItemAndAKnownQuantityType() throws Exception {
    try {
      // A null gift item makes the droplet throw ServletException.
      quantity(null, "desired");
      fail();
    } catch (ServletException expected) {
    }
    MutableRepository profiles = (MutableRepository) mFix.resolve("/atg/userprofiling/ProfileAdapterRepository");
    try {
      // The item is never stored and only needs to exist; the unknown type "wanted" fails with a
      // message naming quantityType.
      quantity(profiles.createItem("gift-item"), "wanted");
      fail();
    } catch (ServletException expected) {
      assertTrue(expected.getMessage().contains("quantityType"));
    }
  }
}
