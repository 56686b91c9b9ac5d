/*
 * Drives order approval end to end. An order priced with a 25.00 appeasement against the agent's
 * 10 USD limit is checked out on the ticket; the pipeline stops after checkIfApprovalRequired,
 * leaving the order PENDING_AGENT_APPROVAL with a PENDING approval item. decide then approves or
 * rejects through the form handler, and the tests read the resulting order state, approval item,
 * recorded JMS messages, sent template e-mails and user messages. Other cases cover orders within
 * the limit or placed by an approver, bad approval ids, a changed or empty customer e-mail, and
 * editing a held order.
 */
package atg.commerce.csr.approvals;

import static org.junit.Assert.*;

import atg.commerce.csr.approvals.order.OrderApprovalFormHandler;
import atg.commerce.csr.approvals.order.UpdateOrderApprovalCustomerEmailFormHandler;
import atg.commerce.csr.events.OrderApprovalEvent;
import atg.commerce.order.Order;
import atg.commerce.order.PaymentGroup;
import atg.dms.patchbay.RecordingMessageSink;
import atg.repository.RepositoryItem;
import atg.service.pipeline.PipelineResultImpl;
import atg.servlet.DynamoHttpServletResponse;
import atg.userprofiling.email.TemplateEmailSender;
import atg.web.messaging.MessageTools;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import org.junit.Before;
import org.junit.Test;

/** An order over the agent's appeasement limit is held at checkout, then approved or rejected; and the customer
    e-mail of an order approval is changed. */
public class OrderApprovalTest {
  /**
   * Rebuilt per test, so mails, messages and approvals start empty each time.
   */
  ApprovalTestSupport mSup;

  @Before
  public void start() throws Exception {
    mSup = new ApprovalTestSupport();
  }

  /**
   * Creates a second agent before deciding; the rejection test expects approverId to be the
   * environment's current agent profile.
   */
  OrderApprovalFormHandler decide(String pApprovalId, boolean pApprove) throws Exception {
    mSup.fix.agent("manager2");
    OrderApprovalFormHandler form = (OrderApprovalFormHandler) mSup.resolve("order/OrderApprovalFormHandler");
    // The form handler is a resolved component kept between calls, so earlier form exceptions are
    // cleared to keep them from leaking into this call's getFormError.
    form.resetFormExceptions();
    HashMap input = new HashMap();
    input.put("approvalId", pApprovalId);
    // The approval id reaches the handler as an input parameter, not as a property.
    form.setInputParameters(input);
    if (pApprove) form.handleApprove(mSup.fix.request(), new DynamoHttpServletResponse());
    else form.handleReject(mSup.fix.request(), new DynamoHttpServletResponse());
    return form;
  }

  /**
   * Template mails sent so far; index 0 is taken as the decision mail, since each test starts with
   * none.
   */
  List<TemplateEmailSender.SentMessage> mails() {
    return ((TemplateEmailSender) mSup.resolve("/atg/userprofiling/email/TemplateEmailSender")).getSentMessages();
  }

  @Test
  public void anOrderOverTheLimitIsHeldThenApprovedAndSubmitted() throws Exception {
    Order order = mSup.order(25.0);
    PipelineResultImpl held = (PipelineResultImpl) mSup.checkout(order);
    // Only the first link ran, so authorization, submit and promotion links were skipped while the
    // order is held.
    assertEquals(Collections.singletonList("checkIfApprovalRequired"), held.getLinksRun());
    assertEquals("PENDING_AGENT_APPROVAL", mSup.stateOf(order));
    RepositoryItem approval = mSup.approvalOf(order);
    assertEquals("PENDING", approval.getPropertyValue("state"));
    assertEquals(mSup.agent.getRepositoryId(), approval.getPropertyValue("agentId"));
    // The amount-off appeasement is recorded as -25.0; the order total is 0.0, as the 15.00 of
    // item and shipping less 25.00 does not go below zero.
    assertEquals(-25.0, approval.getPropertyValue("appeasementTotal"));
    assertEquals(0.0, approval.getPropertyValue("orderTotal"));
    assertEquals("bob@example.com", approval.getPropertyValue("customerEmail"));
    assertEquals(mSup.ticket.getRepositoryId(), approval.getPropertyValue("ticketId"));
    PaymentGroup card = (PaymentGroup) order.getPaymentGroups().get(0);
    assertEquals(1, card.getAuthorizationStatus().size());
    RecordingMessageSink sink = (RecordingMessageSink) mSup.resolve("/atg/dynamo/messaging/RecordingMessageSink");
    // Holding the order published a message of this JMS type.
    assertEquals("atg.commerce.csr.OrderApprovalAdded", sink.getLastJMSType());

    // Approving completes the checkout: the order becomes SUBMITTED with a submitted date.
    OrderApprovalFormHandler form = decide(approval.getRepositoryId(), true);
    assertFalse(form.getFormExceptions().toString(), form.getFormError());
    assertEquals("SUBMITTED", mSup.stateOf(order));
    assertNotNull(order.getSubmittedDate());
    approval = mSup.approvalOf(order);
    assertEquals("APPROVED", approval.getPropertyValue("state"));
    assertNotNull(approval.getPropertyValue("completionDate"));
    // Other objects are recorded too, so every one is scanned for an Approved OrderApprovalEvent
    // of this order.
    boolean approvedEvent = false;
    for (Object event : sink.getObjects()) {
      approvedEvent |= event instanceof OrderApprovalEvent && "Approved".equals(((OrderApprovalEvent) event).getUpdateType())
          && order.getId().equals(((OrderApprovalEvent) event).getOrderId());
    }
    assertTrue(approvedEvent);
    // The decision mail goes to the e-mail stored on the approval, using the accepted template.
    assertEquals(Arrays.asList("bob@example.com"), mails().get(0).getRecipients());
    assertTrue(mails().get(0).getEmailInfo().getTemplateURL().endsWith("approvalAccepted.jsp"));
    // The agent sees a confirmation naming the order id.
    assertTrue(((MessageTools) mSup.resolve("/atg/web/messaging/MessageTools")).getMessages().toString()
        .contains("Order " + order.getId() + " has been approved."));
  }

  @Test
  public void aRejectedOrderKeepsItsRejectionAndItsApprover() throws Exception {
    Order order = mSup.order(25.0);
    mSup.checkout(order);
    String id = mSup.approvalOf(order).getRepositoryId();
    OrderApprovalFormHandler form = decide(id, false);
    assertFalse(form.getFormExceptions().toString(), form.getFormError());
    // A rejected order is AGENT_REJECTED and never submitted.
    assertEquals("AGENT_REJECTED", mSup.stateOf(order));
    assertNull(order.getSubmittedDate());
    RepositoryItem approval = mSup.approvalOf(order);
    assertEquals("REJECTED", approval.getPropertyValue("state"));
    // approverId is the current agent profile, not the agent who asked for the approval.
    assertEquals(mSup.fix.envTools().getAgentProfile().getRepositoryId(), approval.getPropertyValue("approverId"));
    assertTrue(mails().get(0).getEmailInfo().getTemplateURL().endsWith("approvalRejected.jsp"));
    // The currency code of the order is passed to the rejection template.
    assertEquals("USD", mails().get(0).getEmailInfo().getTemplateParameters().get("currencyCode"));
  }

  @Test
  public void ordersWithinTheLimitOrOfAnApproverAreSubmittedAtOnce() throws Exception {
    // 8.0 is within the 10 USD limit, so the order is submitted at once and no approval is made.
    Order small = mSup.order(8.0);
    mSup.checkout(small);
    assertEquals("SUBMITTED", mSup.stateOf(small));
    // With the manager as the current agent, even a 50.0 appeasement runs every link from the
    // approval check through submit.
    mSup.fix.envTools().getAgentProfile().setDataSource(mSup.manager);
    Order big = mSup.order(50.0);
    assertEquals(Arrays.asList("checkIfApprovalRequired", "dispatchOnAuthorizePayment", "authorizePayment", "submitOrder", "moveUsedPromotions"), ((PipelineResultImpl) mSup.checkout(big)).getLinksRun());
    assertEquals("SUBMITTED", mSup.stateOf(big));
    assertNull(mSup.approvalOf(small));
    assertNull(mSup.approvalOf(big));
  }

  @Test
  public void decidingWithoutAKnownApprovalIdFails() throws Exception {
    // An empty id and an unknown id both end in the same form exception rather than an exception
    // thrown out of the handler.
    OrderApprovalFormHandler form = decide("", true);
    assertTrue(form.getFormError());
    assertEquals("The approval could not be completed.", ((Exception) form.getFormExceptions().get(0)).getMessage());
    form = decide("no-such-approval", true);
    assertEquals("The approval could not be completed.", ((Exception) form.getFormExceptions().get(0)).getMessage());
  }

  @Test
  public void theChangedCustomerEmailIsWhereTheDecisionGoes() throws Exception {
    Order order = mSup.order(25.0);
    mSup.checkout(order);
    String id = mSup.approvalOf(order).getRepositoryId();
    UpdateOrderApprovalCustomerEmailFormHandler email =
        (UpdateOrderApprovalCustomerEmailFormHandler) mSup.resolve("order/UpdateOrderApprovalCustomerEmailFormHandler");
    // The handler takes the approval id and new address as properties and returns true on success.
    email.setApprovalId(id);
    email.setCustomerEmail("robert@example.com");
    assertTrue(email.handleUpdateCustomerEmail(mSup.fix.request(), new DynamoHttpServletResponse()));
    assertEquals("robert@example.com", mSup.approvalOf(order).getPropertyValue("customerEmail"));
    assertTrue(((MessageTools) mSup.resolve("/atg/web/messaging/MessageTools")).getMessages().toString()
        .contains("changed to robert@example.com"));
    // Approving afterwards mails the changed address rather than the customer profile's.
    decide(id, true);
    assertEquals(Arrays.asList("robert@example.com"), mails().get(0).getRecipients());
  }

  @Test
  public void anApprovalWithAnEmptyEmailIsApprovedWithoutMail() throws Exception {
    Order order = mSup.order(25.0);
    mSup.checkout(order);
    String id = mSup.approvalOf(order).getRepositoryId();
    ((atg.commerce.csr.approvals.order.OrderApprovalTools) mSup.resolve("order/OrderApprovalTools"))
        .updateCustomerEmailOnOrderApproval(id, "");
    assertFalse(decide(id, true).getFormError());
    assertEquals("SUBMITTED", mSup.stateOf(order));
    assertTrue(mails().isEmpty());
  }

  @Test
  public void editingAHeldOrderRemovesItsApproval() throws Exception {
    // plain has a 0.0 appeasement and is never held, so it has no approval to remove.
    Order held = mSup.order(25.0), plain = mSup.order(0.0);
    mSup.checkout(held);
    atg.service.pipeline.PipelineManager pipelines = (atg.service.pipeline.PipelineManager) mSup.resolve("/atg/commerce/PipelineManager");
    // Each order is reconciled with a CloneEditState whose original and clone are the same order;
    // the unheld one must pass without error.
    for (Order order : new Order[] {plain, held}) {
      HashMap params = new HashMap();
      params.put("cloneEditState", new atg.commerce.order.edit.CloneEditState(order, order));
      pipelines.runProcess("reconcilePendingAgentApprovalOrder", params);
    }
    // The held order's approval is removed, and with none pending the lookup returns null rather
    // than an empty result.
    assertNull(mSup.approvalOf(held));
    assertNull(mSup.manager().findAllPendingApprovalsByType("orderApproval"));
  }
}
