/*
 * Tests the agent-side checkout of a customer order: shipping addresses, single-address checkout,
 * card entry, cancelling, manual adjustments, claimable payments, gift handling, promotion use on
 * submit and cart edits with their agent events. Each test starts from an incomplete order that
 * setUp makes the current cart and prices, then resolves a form handler or droplet from the
 * fixture, sets its properties, calls a handle or service method with the shared request and
 * response, and checks form errors, order contents and prices. The shared
 * PurchaseProcessConfiguration holds the containers that handlers fill and tests read, such as
 * named shipping and payment groups. Handlers keep form exceptions between calls, so tests reset
 * them before each new attempt.
 */
package atg.commerce.csr.order;

import static org.junit.Assert.*;

import atg.commerce.csr.util.CscFixture;
import atg.commerce.order.CreditCard;
import atg.commerce.order.HardgoodShippingGroup;
import atg.commerce.order.Order;
import atg.commerce.order.PaymentGroup;
import atg.commerce.order.ShippingGroup;
import atg.commerce.order.purchase.CommerceIdentifierPaymentInfo;
import atg.commerce.order.purchase.CommerceItemShippingInfo;
import atg.commerce.order.purchase.PurchaseProcessConfiguration;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryItem;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import org.junit.Before;
import org.junit.Test;

/** The agent's purchase process through the components Nucleus resolves. */
public class PurchaseProcessTest {
  /**
   * Rebuilt in setUp, which JUnit 4 runs before every test on a fresh instance, so each test gets
   * its own fixture object.
   */
  private CscFixture fx;
  private Order order;
  private PurchaseProcessConfiguration conf;
  private DynamoHttpServletRequest request;
  /**
   * One response per test instance; setUp also registers it as the current response, and redirects
   * are read back from it.
   */
  private final DynamoHttpServletResponse response = new DynamoHttpServletResponse();

  @Before
  public void setUp() throws Exception {
    fx = new CscFixture();
    RepositoryItem customer = fx.customer("pat");
    fx.agent("agent");
    // Later asserts rely on this order holding two commerce items, one shipping group and a credit
    // card as its first payment group.
    order = fx.order(customer.getRepositoryId(), "INCOMPLETE", 2, 0, 0);
    ((atg.commerce.order.OrderHolder) fx.resolve("/atg/commerce/custsvc/order/ShoppingCart")).setCurrent(order);
    // Priced before any test reads getTotal or getAmount, which the adjustment and cart tests use
    // as their baseline.
    fx.agentTools().repriceOrder("ORDER_TOTAL", order, null, null, null, null, null, null);
    // Its map and info containers are the state that handlers and tests share within one test.
    conf = (PurchaseProcessConfiguration) fx.resolve("/atg/commerce/custsvc/order/PurchaseProcessConfiguration");
    request = fx.request();
    atg.servlet.ServletUtil.setCurrentResponse(response);
  }

  /**
   * Submits one new address under a nickname and returns the exact group the handler built, so
   * callers can check that same instance lands in the container or order. Exceptions are reset
   * first because the handler is resolved again on each call and may still hold errors from an
   * earlier one.
   */
  private HardgoodShippingGroup newAddress(String pNickname, String pFirstName) throws Exception {
    CSRCreateHardgoodShippingGroupFormHandler h = (CSRCreateHardgoodShippingGroupFormHandler)
        fx.resolve("/atg/commerce/custsvc/order/CreateHardgoodShippingGroupFormHandler");
    h.resetFormExceptions();
    h.setHardgoodShippingGroupName(pNickname);
    HardgoodShippingGroup group = h.getHardgoodShippingGroup();
    group.getShippingAddress().setFirstName(pFirstName);
    group.getShippingAddress().setLastName("Doe");
    group.getShippingAddress().setAddress1("1 Main St");
    group.getShippingAddress().setCity("Boston");
    group.getShippingAddress().setPostalCode("02101");
    h.handleNewHardgoodShippingGroup(request, response);
    // The exception list is the failure message, so a failing submit shows why it was rejected.
    assertFalse(h.getFormExceptions().toString(), h.getFormError());
    return group;
  }

  @Test
  public void newShippingAddressGoesIntoTheContainerAndNeedsANickname() throws Exception {
    HardgoodShippingGroup group = newAddress("home", "Pat");
    // Adding stores the handler's group under its nickname, not a copy.
    assertSame(group, conf.getShippingGroupMapContainer().getShippingGroup("home"));
    CSRCreateHardgoodShippingGroupFormHandler h = (CSRCreateHardgoodShippingGroupFormHandler)
        fx.resolve("/atg/commerce/custsvc/order/CreateHardgoodShippingGroupFormHandler");
    assertNull("the handler forgets the group once it is added", h.getHardgoodShippingGroupName());
    // An empty nickname must be refused, so a group cannot be stored without a name.
    h.setHardgoodShippingGroupName("");
    h.handleNewHardgoodShippingGroup(request, response);
    assertTrue(h.getFormError());
  }

  @Test
  public void singleShippingGroupCheckoutShipsEveryItemToTheAddress() throws Exception {
    HardgoodShippingGroup home = newAddress("home", "Pat");
    // One shipping info per item, covering its full quantity and keyed by item id; single-address
    // checkout moves these quantities onto the chosen group.
    for (Object ci : order.getCommerceItems()) {
      CommerceItemShippingInfo info = new CommerceItemShippingInfo();
      info.setCommerceItem((atg.commerce.order.CommerceItem) ci);
      info.setQuantity(((atg.commerce.order.CommerceItem) ci).getQuantity());
      conf.getCommerceItemShippingInfoContainer().addCommerceItemShippingInfo(info.getCommerceItem().getId(), info);
    }
    CSRShippingGroupFormHandler h = (CSRShippingGroupFormHandler)
        fx.resolve("/atg/commerce/custsvc/order/ShippingGroupFormHandler");
    // First attempt has no nickname and must fail; the reset afterwards keeps that error from
    // leaking into the next check.
    h.setShipToAddressNickname("");
    h.handleSingleShippingGroupCheckout(request, response);
    assertTrue("no address chosen", h.getFormError());
    h.resetFormExceptions();
    h.setShipToAddressNickname("home");
    h.setShippingMethodURL("shippingMethod.jsp");
    h.handleSingleShippingGroupCheckout(request, response);
    assertFalse(h.getFormExceptions().toString(), h.getFormError());
    // Checkout leaves exactly one shipping group, the stored home address, carrying both items,
    // then redirects to the shipping method URL.
    assertEquals(1, order.getShippingGroupCount());
    assertSame(home, order.getShippingGroups().get(0));
    assertEquals(2, home.getCommerceItemRelationshipCount());
    assertEquals("shippingMethod.jsp", response.getRedirectURL());

    // The method is set on the group itself; applying it reprices, and the test expects NextDay to
    // cost 20.0 in shipping for this order.
    home.setShippingMethod("NextDay");
    h.handleApplyShippingMethods(request, response);
    assertFalse(h.getFormExceptions().toString(), h.getFormError());
    assertEquals(20.0, order.getPriceInfo().getShipping(), 0.001);
  }

  @Test
  public void shippingGroupSelectionServesThisRequestsParametersOnly() throws Exception {
    // Home goes into the order and the container; work only into the container, and is made the
    // container default.
    fx.orderManager().getShippingGroupManager().addShippingGroupToOrder(order, newAddress("home", "Pat"));
    newAddress("work", "Pat");
    conf.getShippingGroupMapContainer().setDefaultShippingGroupName("work");
    CurrentShippingGroupSelectionDroplet d = (CurrentShippingGroupSelectionDroplet)
        fx.resolve("/atg/commerce/custsvc/order/CurrentShippingGroupSelectionDroplet");
    // With selectDefaultFromOrder set, the nickname comes from the group already on the order,
    // home, not from the container default.
    DynamoHttpServletRequest page = fx.request("order", order, "selectDefaultFromOrder", "true");
    d.service(page, response);
    assertEquals("home", page.getRendering("output").getParameter("selectedShippingGroupNickname"));
    // Without that flag the container default, work, is chosen.
    page = fx.request("order", order);
    d.service(page, response);
    assertEquals("work", page.getRendering("output").getParameter("selectedShippingGroupNickname"));
    // No order parameter means no output oparam is rendered at all.
    page = fx.request();
    d.service(page, response);
    assertNull("no order on this request", page.getRendering("output"));
    // A proxy whose every method returns null stands for a group with no address data, which must
    // not count as valid.
    ShippingGroup noContainer = (ShippingGroup) java.lang.reflect.Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class<?>[] {ShippingGroup.class}, (proxy, method, args) -> null);
    assertFalse(d.isValidAddress(noContainer));
  }

  @Test
  public void newCreditCardIsCheckedThenKept() throws Exception {
    CSRCreateCreditCardFormHandler h = (CSRCreateCreditCardFormHandler)
        fx.resolve("/atg/commerce/custsvc/order/CreateCreditCardFormHandler");
    h.setCreditCardName("visa");
    // Differs from the accepted number only in its last digit, so the rejection comes from the
    // card number's check digit.
    h.getCreditCard().setCreditCardNumber("4111111111111112");
    h.getCreditCard().setExpirationMonth("12");
    h.getCreditCard().setExpirationYear("2099");
    h.handleNewCreditCard(request, response);
    assertTrue("a wrong check digit", h.getFormError());
    h.resetFormExceptions();
    h.getCreditCard().setCreditCardNumber("4111111111111111");
    // Taken before submitting so the assertion checks that the very object submitted is stored
    // under the name visa.
    CreditCard card = h.getCreditCard();
    h.handleNewCreditCard(request, response);
    assertFalse(h.getFormExceptions().toString(), h.getFormError());
    assertSame(card, conf.getPaymentGroupMapContainer().getPaymentGroup("visa"));
  }

  @Test
  public void cancelRemovesTheOrderAndStartsANewOne() throws Exception {
    CSRCancelOrderFormHandler h = (CSRCancelOrderFormHandler) fx.resolve("/atg/commerce/custsvc/order/CancelOrderFormHandler");
    h.setOrderIdToCancel(order.getId());
    // Cancelling marks the order REMOVED and the environment's current order becomes a different
    // order.
    h.handleCancelOrder(request, response);
    assertFalse(h.getFormExceptions().toString(), h.getFormError());
    assertEquals(fx.state("REMOVED"), order.getState());
    assertNotSame(order, fx.agentTools().getCSREnvironmentTools().getCurrentOrder());
    h.setCancelExchangeOrderErrorURL("cancelExchange.jsp");
    // Only the error URL is set and no cancel option, so the exchange cancel must report a form
    // error.
    h.handleCancelExchangeOrder(request, response);
    assertTrue("no cancel option chosen", h.getFormError());
  }

  @Test
  public void adjustmentLowersTheTotalAndDeletingItRestoresIt() throws Exception {
    double before = order.getPriceInfo().getTotal();
    ManualAdjustmentsFormHandler h = (ManualAdjustmentsFormHandler)
        fx.resolve("/atg/commerce/custsvc/order/ManualAdjustmentsFormHandler");
    h.setAddAdjustmentErrorURL("adjustments.jsp");
    // 0.1 is expected to fall below the minimum adjustment amount and be refused.
    h.setAdjustmentAmount(0.1);
    h.handleAddAdjustment(request, response);
    assertTrue("below the minimum", h.getFormError());
    h.resetFormExceptions();
    h.setAdjustmentAmount(5.0);
    h.handleAddAdjustment(request, response);
    assertFalse(h.getFormExceptions().toString(), h.getFormError());
    // A 5.0 adjustment lowers the repriced total by exactly 5.0.
    assertEquals(before - 5.0, order.getPriceInfo().getTotal(), 0.001);
    // The adjustment is found again by the repository id of the order's first manual adjustment;
    // deleting it reprices back to the starting total.
    h.setAdjustmentId(((RepositoryItem) order.getManualAdjustments().get(0)).getRepositoryId());
    h.handleDeleteAdjustment(request, response);
    assertFalse(h.getFormExceptions().toString(), h.getFormError());
    assertEquals(before, order.getPriceInfo().getTotal(), 0.001);
  }

  @Test
  public void claimableLookupTellsWhatRemains() throws Exception {
    MutableRepository claimables = (MutableRepository) fx.resolve("/atg/commerce/claimable/ClaimableRepository");
    // Store credit of 30.0 with 12.5 already authorized.
    MutableRepositoryItem sc = claimables.createItem("SC1", "storeCredit");
    sc.setPropertyValue("amount", 30.0);
    sc.setPropertyValue("amountAuthorized", 12.5);
    claimables.addItem(sc);
    ClaimableLookup lookup = (ClaimableLookup) fx.resolve("/atg/commerce/custsvc/order/ClaimableLookup");
    DynamoHttpServletRequest r = fx.request("paymentGroup", sc, "order", order);
    lookup.service(r, response);
    // The remaining amount is 30.0 minus 12.5, giving 17.5.
    assertEquals(17.5, (Double) r.getRendering("output").getParameter("remainingAmount"), 0.001);
    assertEquals(Boolean.TRUE, r.getRendering("output").getParameter("isSupported"));
    // Without a paymentGroup parameter the lookup renders its error oparam with a message instead
    // of output.
    DynamoHttpServletRequest empty = fx.request("order", order);
    lookup.service(empty, response);
    assertNotNull(empty.getRendering("error").getParameter("errorMessage"));
  }

  @Test
  public void claimCodesTypedAsIssuedPayTheirPart() throws Exception {
    MutableRepository claimables = (MutableRepository) fx.resolve("/atg/commerce/claimable/ClaimableRepository");
    // Gift certificate found by claim code GCQ7, with 40.0 left.
    MutableRepositoryItem gc = claimables.createItem("giftCertificate");
    gc.setPropertyValue("claimCode", "GCQ7");
    gc.setPropertyValue("amount", 40.0);
    gc.setPropertyValue("amountRemaining", 40.0);
    claimables.addItem(gc);
    // Store credit SCQ2: 25.0 issued, 5.0 authorized and 20.0 remaining; the test expects 20.0 to
    // be applied.
    MutableRepositoryItem sc = claimables.createItem("storeCredit");
    sc.setPropertyValue("claimCode", "SCQ2");
    sc.setPropertyValue("amount", 25.0);
    sc.setPropertyValue("amountAuthorized", 5.0);
    sc.setPropertyValue("amountRemaining", 20.0);
    claimables.addItem(sc);
    // A SKU priced 103.5 is added and the order repriced, so the total checked below is 153.5.
    fx.catalogItem("sku", "sku-q", 103.5);
    atg.commerce.order.CommerceItemManager cim = fx.orderManager().getCommerceItemManager();
    cim.addItemToOrder(order, cim.createCommerceItem("sku-q", "prod-0", 1));
    fx.agentTools().repriceOrder("ORDER_TOTAL", order, null, null, null, null, null, null);
    CreditCard card = (CreditCard) order.getPaymentGroups().get(0);
    conf.getPaymentGroupMapContainer().addPaymentGroup("card", card);
    // The whole total is assigned to the card through the payment info container, keyed by the
    // order id, so each claim must take its share from the card.
    CommerceIdentifierPaymentInfo info = new CommerceIdentifierPaymentInfo();
    info.setCommerceIdentifier(order);
    info.setPaymentMethod("card");
    info.setAmount(order.getPriceInfo().getTotal());
    conf.getCommerceIdentifierPaymentInfoContainer().addCommerceIdentifierPaymentInfo(order.getId(), info);
    assertEquals(153.5, order.getPriceInfo().getTotal(), 0.001);

    CSRPaymentGroupFormHandler h = (CSRPaymentGroupFormHandler) fx.resolve("/atg/commerce/custsvc/order/PaymentGroupFormHandler");
    // Empty and unknown codes must both fail and leave the payments untouched; exceptions are
    // reset between attempts.
    h.setClaimCode("");
    h.handleClaimItem(request, response);
    assertTrue("an empty claim code", h.getFormError());
    h.resetFormExceptions();
    h.setClaimCode("NOPE");
    h.handleClaimItem(request, response);
    assertTrue("an unknown claim code", h.getFormError());
    h.resetFormExceptions();
    h.setClaimCode("GCQ7");
    h.handleClaimItem(request, response);
    assertFalse(h.getFormExceptions().toString(), h.getFormError());
    // The certificate becomes the second payment group at 40.0, and the card falls from 153.5 to
    // 113.5.
    assertEquals(40.0, ((PaymentGroup) order.getPaymentGroups().get(1)).getAmount(), 0.001);
    assertEquals(113.5, card.getAmount(), 0.001);
    h.setClaimCode("SCQ2");
    h.handleClaimItem(request, response);
    assertFalse(h.getFormExceptions().toString(), h.getFormError());
    assertEquals(3, order.getPaymentGroupCount());
    // The store credit is appended third at 20.0, so the card drops from 113.5 to 93.5.
    assertEquals(20.0, ((PaymentGroup) order.getPaymentGroups().get(2)).getAmount(), 0.001);
    assertEquals(93.5, card.getAmount(), 0.001);
    atg.commerce.claimable.ClaimableManager cm = (atg.commerce.claimable.ClaimableManager) fx.resolve("/atg/commerce/claimable/ClaimableManager");
    RepositoryItem issued = cm.createClaimableStoreCredit(); // issued by the agent: no claim code, the agent types its id
    cm.initializeClaimableStoreCredit(issued, 10.0, 10.0, order.getProfileId(), null);
    // The repository id is typed where a claim code would go.
    h.setClaimCode(issued.getRepositoryId());
    h.handleClaimItem(request, response);
    assertFalse(h.getFormExceptions().toString(), h.getFormError());
    assertEquals(4, order.getPaymentGroupCount());
    assertEquals(10.0, ((PaymentGroup) order.getPaymentGroups().get(3)).getAmount(), 0.001);
    // A fourth group pays 10.0, leaving the card at 83.5.
    assertEquals(83.5, card.getAmount(), 0.001);
  }

  @Test
  public void giftHandlingInstructionRendersItsQuantity() throws Exception {
    ShippingGroup group = (ShippingGroup) order.getShippingGroups().get(0);
    String itemId = ((atg.commerce.order.CommerceItem) order.getCommerceItems().get(1)).getId();
    ((atg.commerce.gifts.GiftlistManager) fx.resolve("/atg/commerce/gifts/GiftlistManager"))
        .addGiftToOrder(null, order, itemId, group, 2, "list1", "gift1");
    atg.servlet.DynamoServlet droplet = (atg.servlet.DynamoServlet)
        fx.resolve("/atg/commerce/custsvc/order/purchase/GetHandlingInstructionInfoQuantityDroplet");
    DynamoHttpServletRequest r = fx.request("handlingInstruction", group.getHandlingInstructions().get(0));
    droplet.service(r, response);
    // The quantity is rendered as a Long, hence the 2L.
    assertEquals(2L, r.getRendering("output").getParameter("quantity"));
  }

  @Test
  public void submittingUsesUpThePromotionsThatPricedTheOrderButNotThoseOfAnExchangesOriginalOrder() throws Exception {
    // A is an item promotion and B an order promotion, both built by the wallet test's helper.
    RepositoryItem a = atg.commerce.csr.promotion.PromotionWalletTest.promotion(fx, "A", "Item Discount", "percentOff", 10);
    RepositoryItem b = atg.commerce.csr.promotion.PromotionWalletTest.promotion(fx, "B", "Order Discount", "amountOff", 5);
    var both = new atg.commerce.pricing.PricingModelHolder();
    var onlyB = new atg.commerce.pricing.PricingModelHolder();
    both.setItemPricingModels(java.util.List.of(a));
    both.setOrderPricingModels(java.util.List.of(b));
    onlyB.setOrderPricingModels(java.util.List.of(b));
    var pricing = (atg.commerce.pricing.PricingTools) fx.resolve("/atg/commerce/pricing/PricingTools");
    // The order is priced with both promotions before processing, so both priced it.
    pricing.performPricingOperation("ORDER_TOTAL", order, both, null, null, null);
    assertFalse(fx.orderManager().processOrder(order, new java.util.HashMap()).hasErrors());
    RepositoryItem pat = ((MutableRepository) fx.resolve("/atg/userprofiling/ProfileAdapterRepository"))
        .getItem(order.getProfileId(), "user");
    // Submitting records both promotions on the customer's profile, with B listed before A.
    assertEquals(java.util.List.of(b, a), pat.getPropertyValue("usedPromotions"));

    // an exchange: its original order was priced by B, the replacement order by A and B
    RepositoryItem sam = fx.customer("sam");
    // The original is a second customer's order, put with its shipping group into
    // NO_PENDING_ACTION before a return request is made from it.
    Order original = fx.order(sam.getRepositoryId(), "NO_PENDING_ACTION", 1, 1, 0);
    ((ShippingGroup) original.getShippingGroups().get(0)).setState(
        atg.commerce.states.StateDefinitions.SHIPPINGGROUPSTATES.getStateValue("NO_PENDING_ACTION"));
    pricing.performPricingOperation("ORDER_TOTAL", original, onlyB, null, null, null);
    var returns = (atg.commerce.csr.returns.ReturnManager) fx.resolve("/atg/commerce/custsvc/returns/ReturnManager");
    java.util.HashMap params = new java.util.HashMap();
    // Passing the return request with the replacement order is what marks it as an exchange.
    params.put("ReturnRequest", returns.createReturnRequest(original.getId(), null, null));
    Order replacement = fx.order(sam.getRepositoryId(), "INCOMPLETE", 2, 0, 0);
    pricing.performPricingOperation("ORDER_TOTAL", replacement, both, null, null, null);
    assertFalse(fx.orderManager().processOrder(replacement, params).hasErrors());
    // Only A is recorded for the second customer; B, which also priced the original, is left out.
    assertEquals(java.util.List.of(a), sam.getPropertyValue("usedPromotions"));
  }

  @Test
  public void cartChangesSendTheirAgentEventsAndReprice() throws Exception {
    MutableRepository tickets = (MutableRepository) fx.resolve("/atg/ticketing/TicketingRepository");
    RepositoryItem ticket = tickets.addItem(tickets.createItem("ticket"));
    // An active ticket lets the cart events be recorded as activities on it, which the quantity
    // check reads back.
    fx.activeTicket(ticket.getRepositoryId());
    fx.catalogItem("product", "prod-a", null);
    fx.catalogItem("sku", "sku-a", 7.0);
    // Collects sent messages; the last one is the event for the latest cart change.
    var sink = (atg.dms.patchbay.RecordingMessageSink) fx.resolve("/atg/dynamo/messaging/RecordingMessageSink");
    var h = (atg.commerce.order.purchase.CartModifierFormHandler)
        fx.resolve("/atg/commerce/custsvc/order/CartModifierFormHandler");
    double before = order.getPriceInfo().getAmount();

    // Adding two of a SKU priced 7.0 raises the amount by 14.0, and the new item is the third
    // after the two from setUp.
    h.setCatalogRefIds(new String[] {"sku-a"});
    h.setProductId("prod-a");
    h.setQuantity(2);
    h.handleAddItemToOrder(request, response);
    assertFalse(h.getFormExceptions().toString(), h.getFormError());
    var item = (atg.commerce.order.CommerceItem) order.getCommerceItems().get(2);
    assertEquals("sku-a", item.getCatalogRefId());
    assertEquals(before + 14.0, order.getPriceInfo().getAmount(), 0.001);
    var event = (atg.commerce.csr.events.CommerceItemEvent) sink.getObjects().get(sink.getObjects().size() - 1);
    assertEquals("ItemAddedToOrder " + item.getId() + " 2",
                 event.getType() + " " + event.getCommerceItemId() + " " + event.getNewQuantity());

    // The request carries the item id as a parameter whose value is the new quantity; going from 2
    // to 5 at 7.0 each gives before plus 35.0.
    h.handleSetOrderByCommerceId(fx.request(item.getId(), "5"), response);
    assertFalse(h.getFormExceptions().toString(), h.getFormError());
    assertEquals(before + 35.0, order.getPriceInfo().getAmount(), 0.001);
    event = (atg.commerce.csr.events.CommerceItemEvent) sink.getObjects().get(sink.getObjects().size() - 1);
    assertEquals("ItemQuantityChanged 2 -> 5", event.getType() + " " + event.getOldQuantity() + " -> " + event.getNewQuantity());
    var activities = (java.util.List) ticket.getPropertyValue("activities");
    RepositoryItem activity = (RepositoryItem) activities.get(activities.size() - 1);
    assertEquals("ItemQuantityChanged", activity.getItemDescriptor().getItemDescriptorName());
    // The ticket activity stores the new quantity as a Long.
    assertEquals(5L, activity.getPropertyValue("newQuantity"));

    // Removing the item restores the item count of two and the starting amount; the event carries
    // the last quantity, 5.
    h.setRemovalCommerceIds(new String[] {item.getId()});
    h.handleRemoveItemFromOrder(request, response);
    assertFalse(h.getFormExceptions().toString(), h.getFormError());
    assertEquals(2, order.getCommerceItemCount());
    assertEquals(before, order.getPriceInfo().getAmount(), 0.001);
    event = (atg.commerce.csr.events.CommerceItemEvent) sink.getObjects().get(sink.getObjects().size() - 1);
    assertEquals("ItemRemovedFromOrder 5", event.getType() + " " + event.getOldQuantity());

    // The sink size is taken first to prove a failed add sends no event.
    int sent = sink.getObjects().size();
    // Product id and quantity stay as set earlier; only the SKU changes, to one the catalog lacks,
    // so the add fails and the order keeps its two items.
    h.setCatalogRefIds(new String[] {"sku-nope"});
    h.handleAddItemToOrder(request, response);
    assertTrue("a SKU not in the catalog", h.getFormError());
    assertEquals(2, order.getCommerceItemCount());
    assertEquals(sent, sink.getObjects().size());
  }
}
