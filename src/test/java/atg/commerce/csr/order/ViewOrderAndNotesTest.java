/*
 * Tests the agent's order lookup, the cart's handling of a return request when its current order
 * changes, and adding notes to an order. start builds a fixture with an agent and a customer who
 * owns a submitted order with three items; each test resolves the form handler or holder it needs
 * by path. The lookup handler's boolean result tells whether the page stays put: false with a
 * redirect on success, true with a message when the id is blank or unknown. The note tests read
 * the stored comments back from the order repository and count messages on the recording sink.
 */
package atg.commerce.csr.order;

import static org.junit.Assert.*;

import atg.commerce.csr.returns.ProcessName;
import atg.commerce.csr.returns.ReturnRequest;
import atg.commerce.csr.util.CscFixture;
import atg.commerce.order.Order;
import atg.dms.patchbay.RecordingMessageSink;
import atg.repository.RepositoryItem;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.web.messaging.MessageTools;
import java.util.List;
import org.junit.Before;
import org.junit.Test;

/** View an order, and its notes with the agent event sent for them. */
public class ViewOrderAndNotesTest {
  /**
   * Fresh for each test, so the components resolved through it start without earlier state.
   */
  CscFixture mFix;
  RepositoryItem mCustomer;
  Order mSubmitted;

  @Before
  public void start() throws Exception {
    mFix = new CscFixture();
    mFix.request();
    mFix.agent("agent1");
    mCustomer = mFix.customer("bob");
    // The order is SUBMITTED so the view handler treats it as a placed order, not a cart or a
    // template.
    mSubmitted = mFix.order(mCustomer.getRepositoryId(), "SUBMITTED", 3, 2, 2);
  }

  /**
   * Resolves the view handler and sets the order id it should find; the handler component is
   * shared, so each call replaces the id.
   */
  ViewOrderFormHandler viewForm(String pOrderId) {
    ViewOrderFormHandler form = (ViewOrderFormHandler) mFix.resolve("/atg/commerce/custsvc/order/ViewOrderFormHandler");
    form.setViewOrderId(pOrderId);
    return form;
  }

  /**
   * Messages the handlers add for the page, read to check the wording shown on failure.
   */
  List messages() {
    return ((MessageTools) mFix.resolve("/atg/web/messaging/MessageTools")).getMessages();
  }

  @Test
  public void findOrderIdShowsTheOrderAndItsCustomer() throws Exception {
    DynamoHttpServletResponse response = new DynamoHttpServletResponse();
    // Finding a placed order redirects to the order view, stores its id in the view holder and
    // makes its owner the customer being viewed.
    assertFalse(viewForm(mSubmitted.getId()).handleFindOrderId(mFix.request(), response));
    assertEquals("/orderView", response.getRedirectURL());
    ViewOrderHolder holder = (ViewOrderHolder) mFix.resolve("/atg/commerce/custsvc/order/ViewOrderHolder");
    assertEquals(mSubmitted.getId(), holder.getOrderId());
    assertEquals(mCustomer.getRepositoryId(), mFix.envTools().getViewCustomerProfile().getRepositoryId());
  }

  @Test
  public void findOrderIdWithEmptyOrUnknownIdStaysOnThePageWithAMessage() throws Exception {
    DynamoHttpServletResponse response = new DynamoHttpServletResponse();
    // An id of only spaces counts as empty, so the handler stays on the page with a prompt and no
    // redirect.
    assertTrue(viewForm("  ").handleFindOrderId(mFix.request(), response));
    assertNull(response.getRedirectURL());
    assertTrue(messages().toString().contains("Enter the id of the order"));
    assertTrue(viewForm("o-none").handleFindOrderId(mFix.request(), response));
    assertNull(response.getRedirectURL());
    assertTrue(messages().toString().contains("Order o-none was not found"));
  }

  @Test
  public void aScheduledOrderTemplateGoesToTheScheduledPage() throws Exception {
    // A TEMPLATE order is a scheduled order template and is routed to the scheduled-order view
    // instead.
    Order template = mFix.order(mCustomer.getRepositoryId(), "TEMPLATE", 1, 1, 1);
    DynamoHttpServletResponse response = new DynamoHttpServletResponse();
    viewForm(template.getId()).handleFindOrderId(mFix.request(), response);
    assertEquals("/scheduledOrderView", response.getRedirectURL());
  }

  @Test
  public void theCartDropsAReturnWhenAnotherOrderBecomesCurrent() throws Exception {
    CSROrderHolder cart = (CSROrderHolder) mFix.resolve("/atg/commerce/custsvc/order/ShoppingCart");
    cart.setCurrent(mSubmitted);
    cart.setReturnRequest(new ReturnRequest(mSubmitted, ProcessName.Return));
    // Setting the same order again keeps the return request; only a different current order drops
    // it.
    cart.setCurrent(mSubmitted);
    assertNotNull(cart.getReturnRequest());
    cart.setCurrent(mFix.order(mCustomer.getRepositoryId(), "INCOMPLETE", 1, 1, 1));
    assertNull(cart.getReturnRequest());
  }

  @Test
  public void addCommentStoresTheNoteOnTheOrderAndSendsTheAgentEvent() throws Exception {
    OrderNoteFormHandler form = (OrderNoteFormHandler) mFix.resolve("/atg/commerce/custsvc/order/OrderNoteFormHandler");
    RecordingMessageSink sink = (RecordingMessageSink) mFix.resolve("/atg/dynamo/messaging/RecordingMessageSink");
    // The sink count taken first allows the test to check that exactly one event is sent for one
    // stored note.
    int events = sink.getObjects().size();
    form.setOrder(mSubmitted);
    form.setComment("Customer asked for gift wrap");
    DynamoHttpServletResponse response = new DynamoHttpServletResponse();
    form.handleAddComment(mFix.request(), response);
    assertFalse(form.getFormError());
    List comments = (List) mFix.orderManager().getOrderTools().getOrderRepository()
        .getItem(mSubmitted.getId(), "order").getPropertyValue("comments");
    assertEquals(1, comments.size());
    RepositoryItem comment = (RepositoryItem) comments.get(0);
    assertEquals("Customer asked for gift wrap", comment.getPropertyValue("comment"));
    assertEquals(mSubmitted.getId(), comment.getPropertyValue("owner"));
    // The note records the order as owner and the current agent's profile id.
    assertEquals(mFix.envTools().getAgentProfile().getRepositoryId(), comment.getPropertyValue("agent"));
    assertEquals(events + 1, sink.getObjects().size());

    // A comment of only spaces stores nothing and sends no event, so both counts stay at one.
    form.setComment("   ");
    form.handleAddComment(mFix.request(), new DynamoHttpServletResponse());
    assertEquals(events + 1, sink.getObjects().size());
    assertEquals(1, ((List) mFix.orderManager().getOrderTools().getOrderRepository()
        .getItem(mSubmitted.getId(), "order").getPropertyValue("comments")).size());
  }
}
