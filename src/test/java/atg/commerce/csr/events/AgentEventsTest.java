/*
 * Drives the CSRAgentMessagingTools send calls and the ViewOrder and ViewCreditCard event
 * droplets, then inspects what the recording sink received. One Nucleus is started for the whole
 * class from the stubs and main configuration, and the tools and the sink are resolved once. The
 * sink is cleared before every test, so counts and last() see only that test's deliveries. service
 * builds a request from name/value pairs, makes it the current request and runs a droplet. last
 * pairs the newest delivered object with the newest JMS type.
 */
package atg.commerce.csr.events;

import static org.junit.Assert.*;

import atg.commerce.order.Order;
import atg.commerce.order.OrderManager;
import atg.commerce.pricing.OrderPriceInfo;
import atg.dms.patchbay.RecordingMessageSink;
import atg.nucleus.Nucleus;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.DynamoServlet;
import atg.servlet.ServletUtil;
import java.util.Arrays;
import java.util.List;
import javax.servlet.ServletException;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The agent's activity events (CSRAgentMessagingTools' send* calls and the event droplets) reach the sink. */
public class AgentEventsTest {
  /**
   * Static, so every test shares this one Nucleus and its components.
   */
  static Nucleus sNucleus;
  static CSRAgentMessagingTools sTools;
  static RecordingMessageSink sSink;

  @BeforeClass
  public static void start() {
    sNucleus = Nucleus.startNucleus("stubs/config", "config");
    sTools = (CSRAgentMessagingTools) sNucleus.resolveName("/atg/commerce/custsvc/events/CSRAgentMessagingTools");
    sSink = (RecordingMessageSink) sNucleus.resolveName("/atg/dynamo/messaging/RecordingMessageSink");
  }

  /**
   * The sink is shared across tests, so it is cleared here; otherwise the exact count of eight in
   * sendCallsDeliverTheirEventKindTypeAndFields would include earlier deliveries.
   */
  @Before
  public void clearSink() { sSink.clear(); }

  static DynamoHttpServletRequest service(String pPath, Object... pParams) throws Exception {
    DynamoHttpServletRequest request = new DynamoHttpServletRequest();
    // Parameters are read two at a time: the even index is cast to a String name and the next
    // element is its value. An odd count reads past the end of the array.
    for (int i = 0; i < pParams.length; i += 2) request.setParameter((String) pParams[i], pParams[i + 1]);
    // Makes this the current request, so components that look up the current request during
    // service see these parameters.
    ServletUtil.setCurrentRequest(request);
    ((DynamoServlet) sNucleus.resolveName(pPath)).service(request, new DynamoHttpServletResponse());
    return request;
  }

  /**
   * Creates an order for cust1 whose price info carries pAmount, the amount the view-order event
   * is expected to report.
   */
  static Order pricedOrder(double pAmount) throws Exception {
    Order order = ((OrderManager) sNucleus.resolveName("/atg/commerce/order/OrderManager")).createOrder("cust1");
    OrderPriceInfo priceInfo = new OrderPriceInfo();
    priceInfo.setAmount(pAmount);
    order.setPriceInfo(priceInfo);
    return order;
  }

  static AgentEventsTest.Delivered last() throws Exception {
    List<Object> objects = sSink.getObjects();
    assertFalse("nothing delivered", objects.isEmpty());
    // The object and the JMS type both come from the latest delivery, so two calls with no send in
    // between return the same pair.
    return new Delivered(objects.get(objects.size() - 1), sSink.getLastJMSType());
  }

  static class Delivered {
    final Object mEvent;
    final String mJMSType;
    Delivered(Object pEvent, String pJMSType) { mEvent = pEvent; mJMSType = pJMSType; }
  }

  @Test
  public void viewOrderDropletSendsTheViewedPartWithTheOrderAmount() throws Exception {
    Order order = pricedOrder(42.5);
    service("/atg/commerce/custsvc/events/ViewOrderDroplet", "order", order, "customerId", "cust1",
            "orderPart", "payment");
    Delivered d = last();
    OrderEvent event = (OrderEvent) d.mEvent;
    assertEquals("ViewOrderPayment", event.getType());
    assertEquals("atg.commerce.csr.ViewOrderPayment", d.mJMSType);
    assertEquals(order.getId(), event.getOrderId());
    assertEquals("cust1", event.getCustomerProfileId());
    assertEquals(42.5, event.getAmount(), 0.001);
    // The view event went out on the DEFAULT port.
    assertEquals("DEFAULT", sSink.getPorts().get(0));

    // no part: the details; an order without prices: amount 0
    Order unpriced = ((OrderManager) sNucleus.resolveName("/atg/commerce/order/OrderManager")).createOrder("cust1");
    service("/atg/commerce/custsvc/events/ViewOrderDroplet", "order", unpriced, "customerId", "cust1");
    // With no orderPart the type is plain ViewOrder, and an order with no price info reports an
    // amount of 0.0.
    assertEquals("ViewOrder", ((OrderEvent) last().mEvent).getType());
    assertEquals(0.0, ((OrderEvent) last().mEvent).getAmount(), 0.0);

    // an unknown part sends nothing
    sSink.clear();
    service("/atg/commerce/custsvc/events/ViewOrderDroplet", "order", order, "customerId", "cust1", "orderPart", "x");
    // An unknown part "x" delivers nothing; the sink was cleared first, so earlier deliveries
    // cannot hide this.
    assertTrue(sSink.getObjects().isEmpty());
  }

  @Test
  public void viewOrderDropletRejectsAMissingOrWrongOrderAndAMissingCustomer() throws Exception {
    // In each row the first element is the word the error message must contain: a missing order,
    // the String "o1" passed in place of an Order, and a missing customerId.
    Order order = pricedOrder(1);
    // {word the message names, parameters...}
    for (Object[] c : new Object[][] {{"order", "customerId", "cust1"}, {"order", "order", "o1", "customerId", "cust1"},
                                      {"customerId", "order", order}}) {
      try {
        // copyOfRange drops the expected word, so only the name/value pairs reach the droplet.
        service("/atg/commerce/custsvc/events/ViewOrderDroplet", Arrays.copyOfRange(c, 1, c.length));
        fail("accepted " + Arrays.toString(c));
      } catch (ServletException e) {
        assertTrue(e.getMessage(), e.getMessage().contains((String) c[0]));
      }
    }
    // None of the rejected calls delivered an event.
    assertTrue(sSink.getObjects().isEmpty());
  }

  @Test
  public void sendCallsDeliverTheirEventKindTypeAndFields() throws Exception {
    // A quantity change from 2 to 5 carries both quantities and the ticket id t1.
    sTools.sendItemQuantityChangedEvent("cust1", "o1", "ci1", 2L, 5L, "t1");
    CommerceItemEvent item = (CommerceItemEvent) last().mEvent;
    assertEquals("ItemQuantityChanged", item.getType());
    assertEquals("atg.commerce.csr.ItemQuantityChanged", last().mJMSType);
    assertEquals(2L, item.getOldQuantity());
    assertEquals(5L, item.getNewQuantity());
    assertEquals("t1", item.getTicketId());

    sTools.sendItemRemovedFromOrderEvent("cust1", "o1", "ci1", 3L, "t1");
    item = (CommerceItemEvent) last().mEvent;
    assertEquals(3L, item.getOldQuantity());
    // A removal reports the removed count as the old quantity and 0 as the new one.
    assertEquals(0L, item.getNewQuantity());

    List updates = Arrays.asList("city");
    sTools.sendEditShippingGroupEvent("cust1", "o1", "sg1", updates, "t1");
    ShippingGroupEvent shipping = (ShippingGroupEvent) last().mEvent;
    // Editing a shipping group has update type 0, and removing a payment group, checked below, has
    // update type 1.
    assertEquals(0, shipping.getUpdateType());
    // The shipping event can also be read as a PropertyUpdateEvent holding the given update list.
    assertEquals(updates, ((PropertyUpdateEvent) shipping).getPropertyUpdates());
    sTools.sendRemovePaymentGroupEvent("cust1", "o1", "pg1", "t1");
    assertEquals(1, ((PaymentGroupEvent) last().mEvent).getUpdateType());
    assertEquals("atg.commerce.csr.RemovePaymentGroup", last().mJMSType);

    sTools.sendCreateOrderCommentEvent("cust1", "o1", "comment1", "t1");
    assertEquals("comment1", ((CreateOrderComment) last().mEvent).getCommentId());
    assertEquals("atg.commerce.csr.CreateOrderComment", last().mJMSType);

    sTools.sendAddOrderFixedAmountManualAdjustmentEvent("cust1", "o1", "adj1", 5.0, "goodwill", "credit", "t1");
    OrderManualAdjustmentEvent adjustment = (OrderManualAdjustmentEvent) last().mEvent;
    assertEquals("AddOrderFixedAmountAdjustment", adjustment.getType());
    assertEquals("goodwill", adjustment.getReasonCode());
    assertEquals(0, adjustment.getUpdateType());

    sTools.sendSplitShippingGroupEvent("cust1", "o1", "sg1", "sg2", "ci1", 1L, "t1");
    SplitShippingGroup split = (SplitShippingGroup) last().mEvent;
    assertEquals("sg2", split.getDestinationShippingGroupId());
    assertEquals("atg.commerce.csr.SplitShippingGroup", last().mJMSType);

    sTools.sendGrantPromotionEvent("cust1", "promo1", "t1", "AuditPort");
    assertEquals("promo1", ((GrantPromotionEvent) last().mEvent).getPromotionId());
    // A granted promotion goes to the port named in the call, AuditPort, not to DEFAULT.
    assertEquals("AuditPort", sSink.getPorts().get(sSink.getPorts().size() - 1));
    // Eight send calls yield eight objects, so each send delivers exactly one event.
    assertEquals(8, sSink.getObjects().size());
  }

  @Test
  public void viewCreditCardDropletSendsTheMaskedNumberOrNothing() throws Exception {
    MutableRepository profiles = (MutableRepository) sNucleus.resolveName("/atg/userprofiling/ProfileAdapterRepository");
    MutableRepositoryItem customer = profiles.createItem("user");
    profiles.addItem(customer);
    DynamoHttpServletRequest request = service("/atg/commerce/custsvc/events/ViewCreditCardEventDroplet",
        "profile", customer, "activityType", "ViewCreditCard", "ticketId", "t9", "creditCardNumber", "4111111111111111");
    ViewCreditCardEvent event = (ViewCreditCardEvent) last().mEvent;
    assertEquals("************1111", event.getCreditCardNumber());
    assertEquals(customer.getRepositoryId(), event.getCustomerProfileId());
    assertEquals("t9", event.getTicketId());
    assertEquals("atg.commerce.csr.ViewCreditCard", last().mJMSType);
    // A delivered event goes with the "output" oparam being rendered.
    assertNotNull(request.getRendering("output"));

    sSink.clear();
    // Without creditCardNumber and ticketId the droplet renders "error" and sends nothing.
    request = service("/atg/commerce/custsvc/events/ViewCreditCardEventDroplet", "profile", customer,
                      "activityType", "ViewCreditCard");
    assertNotNull(request.getRendering("error"));
    assertTrue(sSink.getObjects().isEmpty());
  }
}
