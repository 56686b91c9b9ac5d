/*
 * Exercises scheduled-order support: LoadAndExecuteAction activates and deactivates a stored
 * scheduled order, DuplicateAndSubmit turns a template order into a new submitted order, the table
 * form handlers list templates and the orders made from them, and two droplets describe a schedule
 * in words and tell template orders apart. start() builds the customer bob with a two-item
 * template order, a ticket and one scheduled order on "every 2 weeks". It then clears the
 * recording sink so that events() sees only the messages each test triggers. action(),
 * duplicate(), search() and info() each prepare a component's input and run it; the tests then
 * read persisted state, messages and renderings.
 */
package atg.commerce.csr.order.scheduled;

import static org.junit.Assert.*;

import atg.commerce.csr.environment.CSREnvironmentTools;
import atg.commerce.csr.order.CSROrderHolder;
import atg.commerce.csr.order.OrderTableFormHandler;
import atg.commerce.csr.util.CscFixture;
import atg.commerce.order.CommerceItem;
import atg.commerce.order.Order;
import atg.dms.patchbay.RecordingMessageSink;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryItem;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.web.messaging.MessageTools;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;

/** A scheduled order of a template order: activated and deactivated, duplicated and submitted, listed. */
public class ScheduledOrdersTest {
  /**
   * Shared prefix of the scheduled-order component paths used by action(), duplicate(), search()
   * and info().
   */
  static final String PATH = "/atg/commerce/custsvc/order/scheduled/";
  CscFixture mFix;
  RepositoryItem mBob, mAgent, mTicket;
  Order mTemplate;
  MutableRepository mOrders;
  String mScheduleId;
  /**
   * Midnight of the day ten days from now; it is the start date of every schedule created by
   * schedule().
   */
  Date mStart;

  @Before
  public void start() throws Exception {
    mFix = new CscFixture();
    mFix.request();
    mAgent = mFix.agent("agent1");
    mBob = mFix.customer("bob");
    mFix.envTools().getActiveCustomerProfile().setPropertyValue("email", "bob@example.com");
    mTemplate = mFix.order(mBob.getRepositoryId(), "TEMPLATE", 2, 0, 0);
    MutableRepository tickets = (MutableRepository) mFix.resolve("/atg/ticketing/TicketingRepository");
    mTicket = tickets.addItem(tickets.createItem("ticket"));
    mOrders = (MutableRepository) mFix.resolve("/atg/commerce/order/OrderRepository");
    // Formatting with the date-only pattern and parsing the result drops the time of day. For
    // example, 14:30 on the day 864,000,000 ms (10 × 24 × 3600 × 1000) ahead becomes 00:00 of that
    // day, which is the value expected in nextScheduledRun at activation.
    mStart = new SimpleDateFormat("MM/dd/yyyy").parse(new SimpleDateFormat("MM/dd/yyyy").format(
        new Date(System.currentTimeMillis() + 10L * 24 * 3600 * 1000)));
    // Every test starts with this schedule stored; state() always reads this one, and not the
    // extra items that info() creates.
    mScheduleId = schedule("every 2 weeks");
    ((RecordingMessageSink) mFix.resolve("/atg/dynamo/messaging/RecordingMessageSink")).clear();
  }

  /** A stored scheduled order of the template on the schedule, starting in ten days (the host's form makes it). */
  String schedule(String pSchedule) throws Exception {
    // Each call stores a new item, so each info() call adds another scheduled order for bob.
    MutableRepositoryItem item = mOrders.createItem("scheduledOrder");
    item.setPropertyValue("profileId", mBob.getRepositoryId());
    item.setPropertyValue("templateOrderId", mTemplate.getId());
    item.setPropertyValue("schedule", pSchedule);
    item.setPropertyValue("startDate", mStart);
    return mOrders.addItem(item).getRepositoryId();
  }

  LoadAndExecuteAction action(String pAction, String pScheduleId) {
    LoadAndExecuteAction form = (LoadAndExecuteAction) mFix.resolve(PATH + "LoadAndExecuteAction");
    // Resetting first makes getFormExceptions reflect only the next handle call.
    form.resetFormExceptions();
    Map input = new HashMap();
    // The template id goes in as newOrderId alongside the ticket, schedule id and action name that
    // the form reads.
    input.put("newOrderId", mTemplate.getId());
    input.put("ticketId", mTicket.getRepositoryId());
    input.put("scheduledOrderId", pScheduleId);
    input.put("action", pAction);
    form.setInputParameters(input);
    return form;
  }

  /**
   * Reads the property again from the repository, so it shows what the handler persisted, not a
   * cached value.
   */
  String state() throws Exception {
    return (String) mOrders.getItem(mScheduleId, "scheduledOrder").getPropertyValue("state");
  }

  /**
   * Collects the JMS type of every recorded message, in the order the sink holds them.
   */
  List<String> events() throws Exception {
    List<String> types = new java.util.ArrayList<>();
    for (javax.jms.Message message : ((RecordingMessageSink) mFix.resolve("/atg/dynamo/messaging/RecordingMessageSink")).getMessages()) {
      types.add(message.getJMSType());
    }
    return types;
  }

  @Test
  public void aScheduleIsActivatedWithItsNextRunAndDeactivated() throws Exception {
    LoadAndExecuteAction form = action("activate", mScheduleId);
    form.handleChangeEnvironment(mFix.request(), new DynamoHttpServletResponse());
    assertFalse(form.getFormExceptions().toString(), form.getFormError());
    assertEquals("active", state());
    // The start date is in the future, so activation sets the next run to exactly mStart.
    assertEquals(mStart, mOrders.getItem(mScheduleId, "scheduledOrder").getPropertyValue("nextScheduledRun"));
    assertTrue(events().contains("atg.commerce.csr.ActivateScheduledOrder"));
    assertTrue(((MessageTools) mFix.resolve("/atg/web/messaging/MessageTools")).getMessages().toString()
        .contains("The schedule has been activated."));
    assertEquals("SCHEDULED_ORDER_UPDATE", form.getConfirmationInfo().getTemplateName());
    // The confirmation address is the e-mail set on the active customer profile in start().
    assertEquals("bob@example.com", form.getConfirmationInfo().getAutoConfirmationEmailAddress());
    // After activation, the environment's current order is some order other than the template.
    assertNotEquals(mTemplate.getId(), ((CSREnvironmentTools) mFix.resolve(CSREnvironmentTools.CSR_ENVIRONMENTTOOLS_PATH))
        .getCurrentOrder().getId());

    form = action("deactivate", mScheduleId);
    form.handleChangeEnvironment(mFix.request(), new DynamoHttpServletResponse());
    assertFalse(form.getFormExceptions().toString(), form.getFormError());
    assertEquals("inactive", state());
    assertTrue(events().contains("atg.commerce.csr.DeactivateScheduledOrder"));
  }

  @Test
  public void anActionWithoutActionOrScheduleFails() throws Exception {
    // An empty action name fails with "No action parameter provided" before any schedule is looked
    // up.
    LoadAndExecuteAction form = action("", mScheduleId);
    form.handleChangeEnvironment(mFix.request(), new DynamoHttpServletResponse());
    assertTrue(form.getFormExceptions().toString().contains("No action parameter provided"));

    form = action("activate", "no-such-schedule");
    form.handleChangeEnvironment(mFix.request(), new DynamoHttpServletResponse());
    assertTrue(form.getFormExceptions().toString(), form.getFormExceptions().toString().contains("No scheduled order"));
    // The stored schedule was never activated, so "inactive" is also the state a new scheduled
    // order starts in, and the failed calls left it that way.
    assertEquals("inactive", state());
    // Neither failed call sends a message.
    assertTrue(events().toString(), events().isEmpty());
  }

  /**
   * The form receives only a ticket id; the order it duplicates is the view order loaded into the
   * environment just before it runs.
   */
  DuplicateAndSubmit duplicate(Order pViewOrder) throws Exception {
    ((CSREnvironmentTools) mFix.resolve(CSREnvironmentTools.CSR_ENVIRONMENTTOOLS_PATH)).loadViewOrderAndProfile(pViewOrder);
    DuplicateAndSubmit form = (DuplicateAndSubmit) mFix.resolve(PATH + "DuplicateAndSubmit");
    form.resetFormExceptions();
    Map input = new HashMap();
    input.put("ticketId", mTicket.getRepositoryId());
    form.setInputParameters(input);
    form.handleChangeEnvironment(mFix.request(), new DynamoHttpServletResponse());
    return form;
  }

  /**
   * Only the submitted-order table takes an order id, which the second search uses to find orders
   * created from a template. The form-error check runs before returning, so callers get results
   * only from a successful search.
   */
  List search(String pPath, String pProfileId, String pOrderId) throws Exception {
    OrderTableFormHandler table = (OrderTableFormHandler) mFix.resolve(PATH + pPath);
    table.setProfileId(pProfileId);
    if (table instanceof SubmittedOrderTableFormHandler) ((SubmittedOrderTableFormHandler) table).setOrderId(pOrderId);
    table.handleSearch(mFix.request(), new DynamoHttpServletResponse());
    assertFalse(table.getFormExceptions().toString(), table.getFormError());
    return table.getSearchResults();
  }

  @Test
  public void aTemplateIsDuplicatedSubmittedAndListed() throws Exception {
    DuplicateAndSubmit form = duplicate(mTemplate);
    assertFalse(form.getFormExceptions().toString(), form.getFormError());
    // The new copy is the holder's last order; it must have a new id and SUBMITTED state, while
    // the template keeps its TEMPLATE state.
    Order submitted = ((CSROrderHolder) mFix.resolve(CSREnvironmentTools.ORDER_HOLDER_PATH)).getLast();
    assertNotEquals(mTemplate.getId(), submitted.getId());
    assertEquals(mFix.state("SUBMITTED"), submitted.getState());
    assertEquals(mFix.state("TEMPLATE"), mTemplate.getState());
    // The copy records the template as its creator and the current agent as its agent.
    assertEquals(mTemplate.getId(), submitted.getCreatedByOrderId());
    assertEquals(mAgent.getRepositoryId(), submitted.getAgentId());
    assertEquals(2, submitted.getCommerceItemCount());
    CommerceItem second = (CommerceItem) submitted.getCommerceItems().get(1);
    assertEquals("sku-1", second.getCatalogRefId());
    assertEquals(2, second.getQuantity());
    assertEquals(50.0, submitted.getPriceInfo().getTotal(), 0.001);
    assertTrue(events().contains("atg.commerce.csr.SubmitOrder"));

    // An INCOMPLETE order is added for bob so that the template search has to exclude it, leaving
    // exactly one result.
    mFix.order(mBob.getRepositoryId(), "INCOMPLETE", 1, 0, 0);
    List templates = search("ScheduledOrderTableFormHandler", mBob.getRepositoryId(), null);
    assertEquals(1, templates.size());
    assertEquals(mTemplate.getId(), ((OrderTableFormHandler.ResultWrapper) templates.get(0)).getRepositoryItem().getRepositoryId());
    // A null profile id with the template's id finds only the copy submitted above.
    List made = search("SubmittedOrderTableFormHandler", null, mTemplate.getId());
    assertEquals(1, made.size());
    assertEquals(submitted.getId(), ((OrderTableFormHandler.ResultWrapper) made.get(0)).getRepositoryItem().getRepositoryId());
  }

  @Test
  public void anOrderThatIsNotATemplateIsNotDuplicated() throws Exception {
    Order cart = mFix.order(mBob.getRepositoryId(), "INCOMPLETE", 1, 0, 0);
    DuplicateAndSubmit form = duplicate(cart);
    // A non-template order is refused with this message, its state stays INCOMPLETE, and no
    // message is sent.
    assertTrue(form.getFormExceptions().toString().contains("The order must be a scheduled order template."));
    assertEquals(mFix.state("INCOMPLETE"), cart.getState());
    assertTrue(events().toString(), events().isEmpty());
  }

  DynamoHttpServletRequest info(String pSchedule) throws Exception {
    // Stores a new scheduled order with the given schedule text, passes its repository item as the
    // "scheduledOrder" parameter, and services the droplet; the renderings stay on the returned
    // request.
    DynamoHttpServletRequest request = mFix.request("scheduledOrder", mOrders.getItem(schedule(pSchedule), "scheduledOrder"));
    ((CSRScheduledOrderInfo) mFix.resolve(PATH + "CSRScheduledOrderInfo")).service(request, new DynamoHttpServletResponse());
    return request;
  }

  @Test
  public void theScheduleIsShownInWordsAndTheTemplateIsRecognized() throws Exception {
    // The asserted output shows the fields read in order as months, dates, days, occurrences and
    // hours, with consecutive values joined into ranges: months 0,1,2,6 become "January-March and
    // July" and dates 1,3,4,5 become "1 and 3-5".
    DynamoHttpServletRequest request = info("calendar 0,1,2,6 1,3,4,5 2,4 1,5 9 0");
    DynamoHttpServletRequest.Rendering shown = request.getRendering("output");
    assertEquals("January-March and July", shown.getParameter("readableMonths"));
    assertEquals("1 and 3-5", shown.getParameter("readableDates"));
    assertEquals("Monday and Wednesday", shown.getParameter("readableDays"));
    assertEquals("1 and last", shown.getParameter("readableOccurences"));
    assertEquals("9", shown.getParameter("readableHours"));
    assertEquals("Every 2 week(s)", info("every 2 weeks").getRendering("output").getParameter("readableInterval"));
    DynamoHttpServletRequest.Rendering wrong = info("every fortnight").getRendering("output");
    // Schedule text the droplet cannot parse still renders "output", but without a schedule or
    // interval parameter.
    assertNull(wrong.getParameter("schedule"));
    assertNull(wrong.getParameter("readableInterval"));

    IsScheduledOrderTemplate droplet = (IsScheduledOrderTemplate) mFix.resolve(PATH + "IsScheduledOrderTemplate");
    request = mFix.request("order", mTemplate);
    droplet.service(request, new DynamoHttpServletResponse());
    // The droplet renders "true" for an Order object that is a template.
    assertNotNull(request.getRendering("true"));
    // It also accepts an order repository item, and renders "false" for an incomplete one.
    request = mFix.request("order", mOrders.getItem(mFix.order(mBob.getRepositoryId(), "INCOMPLETE", 1, 0, 0).getId(), "order"));
    droplet.service(request, new DynamoHttpServletResponse());
    assertNotNull(request.getRendering("false"));
  }
}
