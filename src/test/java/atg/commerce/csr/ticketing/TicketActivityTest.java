/*
 * Checks that agent events sent through the messaging tools become activity items on a ticket the
 * ticketing manager made for the agent. It also checks what follows once one is recorded: the
 * ticket is stored with the agent's site and realm, and the related-tickets search finds it for
 * the order. Each test gets a fresh Nucleus from start, with a current request, an agent and an
 * active customer. Each also gets a stored INCOMPLETE order of one item, one shipping group and
 * one credit card. The tests read the ticket's activities through activities() after sending
 * events, or add to that list directly in the disposition test.
 */
package atg.commerce.csr.ticketing;

import static org.junit.Assert.*;

import atg.commerce.csr.events.CSRAgentMessagingTools;
import atg.commerce.csr.order.RelatedTicketsTableFormHandler;
import atg.commerce.csr.util.CscFixture;
import atg.commerce.order.CommerceItem;
import atg.commerce.order.Order;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;
import atg.servlet.DynamoHttpServletResponse;
import atg.ticketing.TicketingManager;
import atg.userprofiling.PropertyUpdate;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;

/** An agent's order changes, sent as agent events, are recorded as activities of the ticket. */
public class TicketActivityTest {
  /**
   * start builds every field anew before each test, so no test sees another test's ticket or
   * order.
   */
  CscFixture mFix;
  RepositoryItem mAgent, mBob;
  Order mOrder;
  TicketingManager mManager;
  MutableRepositoryItem mTicket;
  CSRAgentMessagingTools mEvents;

  @Before
  public void start() throws Exception {
    mFix = new CscFixture();
    // An empty request is made the current one before the agent, customer and order are created.
    mFix.request();
    mAgent = mFix.agent("agent1");
    mBob = mFix.customer("bob");
    // Per the fixture, this is item sku-0 of prod-0 with quantity 1 and list price 10.0, placed in
    // the single hardgood shipping group.
    mOrder = mFix.order(mBob.getRepositoryId(), "INCOMPLETE", 1, 1, 1);
    mManager = (TicketingManager) mFix.resolve("/atg/ticketing/TicketingManager");
    // The new ticket starts transient; the third test shows it stays so while no activity is
    // recorded.
    mTicket = mManager.createTicket(mAgent);
    mEvents = (CSRAgentMessagingTools) mFix.resolve("/atg/commerce/custsvc/events/CSRAgentMessagingTools");
  }

  List activities() { return (List) mTicket.getPropertyValue("activities"); }

  @Test
  public void anItemAddedToTheOrderIsRecordedAndTheTicketSaved() throws Exception {
    // the agent works on the site "us" (of realm "usRealm"): the saved ticket is tied to them
    MutableRepository sites = (MutableRepository) mFix.resolve("/atg/multisite/SiteRepository");
    // The realm is stored first because the site's realm property is set to the item addItem
    // returns for it.
    MutableRepositoryItem realm = sites.createItem("usRealm", "realm"), site = sites.createItem("us", "siteConfiguration");
    site.setPropertyValue("realm", sites.addItem(realm));
    sites.addItem(site);
    ((atg.userprofiling.ProfileRealmManager) mFix.resolve("/atg/userprofiling/ProfileRealmManager")).setProfileRealmsEnabled(true);
    atg.svc.agent.environment.EnvironmentChangeState state =
        new atg.svc.agent.environment.EnvironmentChangeState("CSC", "changeSite", new java.util.HashMap(), null);
    mFix.envTools().addChangeSiteDetail("us", state);
    // Applying the change makes "us" the agent's site.
    mFix.envTools().applyChanges(state);
    atg.multisite.SiteContextManager contexts = (atg.multisite.SiteContextManager) mFix.resolve("/atg/multisite/SiteContextManager");
    // The site context the change pushed is popped again before the event is sent, yet the ticket
    // is still expected to get siteId "us".
    contexts.popSiteContext(atg.multisite.SiteContextManager.getCurrentSiteContext());

    CommerceItem item = (CommerceItem) mOrder.getCommerceItems().get(0);
    // The int quantity 2 is passed here and checked below as the Long 2L in newQuantity.
    mEvents.sendItemAddedToOrderEvent(mBob.getRepositoryId(), mOrder.getId(), item.getId(), 2, mTicket.getRepositoryId());

    assertEquals(1, activities().size());
    RepositoryItem activity = (RepositoryItem) activities().get(0);
    assertEquals("ItemAddedToOrder", activity.getItemDescriptor().getItemDescriptorName());
    assertEquals("Added an item to an order", activity.getPropertyValue("heading"));
    assertEquals(mOrder.getId(), activity.getPropertyValue("orderId"));
    assertEquals(item.getId(), activity.getPropertyValue("commerceItemId"));
    assertEquals(2L, activity.getPropertyValue("newQuantity"));
    assertEquals(mAgent.getRepositoryId(), activity.getPropertyValue("agentId"));
    assertEquals("CommerceAssist", activity.getPropertyValue("applicationName"));
    // a CSC activity makes the transient ticket worth keeping: it and its activity are stored
    assertFalse(mTicket.isTransient());
    assertFalse(activity.isTransient());
    // assertSame: looking the ticket up by id gives back this very object, not a reloaded copy.
    assertSame(mTicket, mManager.getTicketByID(mTicket.getRepositoryId()));
    assertEquals("us", mTicket.getPropertyValue("siteId"));
    assertEquals("usRealm", mTicket.getPropertyValue("realmId"));

    // the ticket is now one of the order's related tickets
    RelatedTicketsTableFormHandler related =
        (RelatedTicketsTableFormHandler) mFix.resolve("/atg/commerce/custsvc/order/RelatedTicketsTableFormHandler");
    // The handler's order-item id is given the order's id, so the search is by order.
    related.setOrderItemId(mOrder.getId());
    List found = related.search(mFix.request(), new DynamoHttpServletResponse());
    // The list must hold exactly this ticket and nothing else.
    assertEquals(Arrays.asList(mTicket), found);
  }

  @Test
  public void aShippingGroupEditIsRecordedWithItsPropertyUpdates() throws Exception {
    // The order has one shipping group, so index 0 is the only one.
    String groupId = ((atg.commerce.order.ShippingGroup) mOrder.getShippingGroups().get(0)).getId();
    // The first argument of PropertyUpdate is checked below as updateType 0.
    mEvents.sendEditShippingGroupEvent(mBob.getRepositoryId(), mOrder.getId(), groupId,
        Arrays.asList(new PropertyUpdate(0, "shippingMethod", "Ground", "NextDay")), mTicket.getRepositoryId());

    RepositoryItem activity = (RepositoryItem) activities().get(0);
    assertEquals("EditShippingGroup", activity.getItemDescriptor().getItemDescriptorName());
    RepositoryView updates = ((MutableRepository) mFix.resolve("/atg/ticketing/TicketingRepository")).getView("PropertyUpdate");
    // An unconstrained query over every PropertyUpdate item expects exactly one, so the single
    // update in the list gives one stored item.
    RepositoryItem[] found = updates.executeQuery(updates.getQueryBuilder().createUnconstrainedQuery());
    assertEquals(1, found.length);
    // owner holds the activity's repository id, which links the update to its activity.
    assertEquals(activity.getRepositoryId(), found[0].getPropertyValue("owner"));
    assertEquals("shippingMethod", found[0].getPropertyValue("propertyName"));
    assertEquals("Ground", found[0].getPropertyValue("oldValue"));
    assertEquals("NextDay", found[0].getPropertyValue("newValue"));
    assertEquals(0, found[0].getPropertyValue("updateType"));
  }

  @Test
  public void eventsThatCannotBeRecordedLeaveTheTicketAlone() throws Exception {
    // an order that is not stored, an unknown ticket, a disabled type, a type without a recorder
    mEvents.sendSubmitOrderEvent(mBob.getRepositoryId(), "no-such-order", 10.0, mTicket.getRepositoryId());
    // The order is real but the ticket id is not known.
    mEvents.sendSubmitOrderEvent(mBob.getRepositoryId(), mOrder.getId(), 10.0, "no-such-ticket");
    ((TicketingEventListener) mFix.resolve("/atg/commerce/custsvc/ticketing/TicketingEventListener"))
        .setDisabledActivities(new String[] {"CancelOrder"});
    // CancelOrder was disabled on the listener just before, so this event is dropped.
    mEvents.sendCancelOrderEvent(mBob.getRepositoryId(), mOrder.getId(), 10.0, mTicket.getRepositoryId());
    mEvents.sendApproveOrderEvent(mBob.getRepositoryId(), mOrder.getId(), mTicket.getRepositoryId());

    // None of the four events added an activity, so the ticket is still transient and no order was
    // linked to it.
    assertTrue(activities().isEmpty());
    assertTrue(mTicket.isTransient());
    assertTrue(((java.util.Collection) mTicket.getPropertyValue("orders")).isEmpty());
  }

  @Test
  public void theDispositionMonitorKeepsOnlyTicketsWithACscActivity() throws Exception {
    CSRTicketDispositionMonitor monitor =
        (CSRTicketDispositionMonitor) mFix.resolve("/atg/commerce/custsvc/ticketing/CSRTicketDispositionMonitor");
    // A ticket with no activities at all may be discarded.
    assertTrue("no activities", monitor.shouldDiscard(mTicket));
    // An UpdateProfile activity alone leads the monitor to drop the ticket at once.
    activities().add(mManager.createActivity("UpdateProfile", "CommerceAssist", mAgent, null));
    assertTrue("only a host activity", monitor.shouldDiscardImmediately(mTicket));
    // Adding SubmitOrder, a CSC activity, makes the ticket one to keep.
    activities().add(mManager.createActivity("SubmitOrder", "CommerceAssist", mAgent, null));
    assertFalse(monitor.shouldDiscard(mTicket));
    // Once kept, the ticket's owner cannot be changed to agent2.
    assertFalse(monitor.isOwnerChangeable(mTicket, "agent2"));
    assertTrue(Arrays.asList(monitor.getNonDiscardableActivityTypes()).contains("EditPaymentGroup"));
  }
}
