/*
 * Tests take an appeasement from agent submission through a manager's decision. Before each test,
 * start makes the support ticket active, creates a fulfilled three-item order and submits a 15
 * appeasement. The submitAppeasement chain leaves that appeasement pending with an
 * appeasementApproval, whose id goes into mApprovalId. decide switches to manager2 and approves or
 * rejects whatever id mApprovalId holds. Results are read back from the stored appeasement state,
 * the approval item, the card's credited amount, the pending-approvals droplet and the last email
 * sent.
 */
package atg.commerce.csr.approvals;

import static org.junit.Assert.*;

import atg.commerce.csr.appeasement.Appeasement;
import atg.commerce.csr.approvals.appeasement.AppeasementApprovalFormHandler;
import atg.commerce.csr.environment.CSREnvironmentTools;
import atg.commerce.csr.order.CSROrderHolder;
import atg.commerce.csr.order.appeasement.AppeasementManager;
import atg.commerce.csr.order.appeasement.StartAppeasementFormHandler;
import atg.commerce.order.CreditCard;
import atg.commerce.order.Order;
import atg.commerce.order.ShippingGroup;
import atg.commerce.pricing.PricingTools;
import atg.repository.RepositoryItem;
import atg.servlet.DynamoHttpServletResponse;
import atg.userprofiling.email.TemplateEmailSender;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;

/** An appeasement over the agent's limit waits for a manager, who approves it (it is settled) or rejects it. */
public class AppeasementApprovalTest {
  ApprovalTestSupport mSup;
  AppeasementManager mAppeasements;
  Order mOrder;
  Appeasement mAppeasement;
  /**
   * Id of the approval that decide acts on; the last test reassigns it to each new pending
   * approval before deciding.
   */
  String mApprovalId;

  @Before
  public void start() throws Exception {
    mSup = new ApprovalTestSupport();
    mAppeasements = (AppeasementManager) mSup.resolve("/atg/commerce/custsvc/appeasement/AppeasementManager");
    // the agent works on the ticket
    mSup.fix.activeTicket(mSup.ticket.getRepositoryId());
    mOrder = fulfilledOrder(3);
    // The tests below expect this appeasement to be PENDING_APPROVAL, so exactly one
    // appeasementApproval is pending when the first pending id is read.
    mAppeasement = appease(mOrder, 15);
    // the submitAppeasement chain created the appeasement's approval
    mApprovalId = mSup.manager().findAllPendingApprovalsByType("appeasementApproval")[0].getRepositoryId();
  }

  /** A fulfilled order of the customer with pItems items (see CscFixture.order), Ground shipping, paid by one card. */
  Order fulfilledOrder(int pItems) throws Exception {
    // The order is created in the NO_PENDING_ACTION state.
    Order order = mSup.fix.order(mSup.customer.getRepositoryId(), "NO_PENDING_ACTION", pItems, 1, 1);
    ((ShippingGroup) order.getShippingGroups().get(0)).setShippingMethod("Ground");
    ((PricingTools) mSup.resolve("/atg/commerce/pricing/PricingTools"))
        .performPricingOperation("ORDER_TOTAL", order, null, Locale.US, null, null);
    CreditCard card = (CreditCard) order.getPaymentGroups().get(0);
    card.setAmount(order.getPriceInfo().getTotal());
    // The amount and the debited amount both equal the total, so the card is fully charged before
    // any credit is applied.
    card.setAmountDebited(order.getPriceInfo().getTotal());
    card.setCreditCardNumber("4111111111111111");
    card.setExpirationMonth("12");
    card.setExpirationYear("2099");
    // Persists the shipping, pricing and card changes so that later lookups see them.
    mSup.fix.orderManager().updateOrder(order);
    return order;
  }

  /** The agent starts an items appeasement of pAmount on the order and submits it. */
  Appeasement appease(Order pOrder, double pAmount) throws Exception {
    StartAppeasementFormHandler start =
        (StartAppeasementFormHandler) mSup.resolve("/atg/commerce/custsvc/appeasement/StartAppeasementFormHandler");
    Map input = new HashMap();
    input.put("newOrderId", pOrder.getId());
    start.setInputParameters(input);
    // Changing the environment to newOrderId must come first, because the appeasement is then read
    // from the order holder.
    start.handleChangeEnvironment(mSup.fix.request(), new DynamoHttpServletResponse());
    Appeasement appeasement = ((CSROrderHolder) mSup.resolve(CSREnvironmentTools.ORDER_HOLDER_PATH)).getAppeasement();
    appeasement.setAppeasementType("items");
    appeasement.setAppeasementAmount(pAmount);
    appeasement.setReasonCode("lateDelivery");
    // Refund amounts must apply without errors before submission.
    assertFalse(mAppeasements.applyRefundAmounts(appeasement, null).hasErrors());
    // An amount within the agent's limit ends COMPLETE and credited, e.g. 5 against a limit of 20;
    // an amount over it, e.g. 35, ends PENDING_APPROVAL with nothing credited.
    mAppeasements.submitAppeasement(appeasement, null);
    return appeasement;
  }

  AppeasementApprovalFormHandler decide(boolean pApprove) throws Exception {
    // Switches the agent to manager2 before the form runs; later tests must point the agent
    // profile back before appeasing again.
    mSup.fix.agent("manager2");
    AppeasementApprovalFormHandler form = (AppeasementApprovalFormHandler) mSup.resolve("appeasement/AppeasementApprovalFormHandler");
    HashMap input = new HashMap();
    input.put("approvalId", mApprovalId);
    form.setInputParameters(input);
    if (pApprove) form.handleApprove(mSup.fix.request(), new DynamoHttpServletResponse());
    else form.handleReject(mSup.fix.request(), new DynamoHttpServletResponse());
    return form;
  }

  String appeasementState() throws Exception {
    // Reads the state from the repository by id, not from the in-memory appeasement.
    return stateOf(mAppeasement);
  }

  String stateOf(Appeasement pAppeasement) throws Exception {
    return (String) mAppeasements.getCSRAppeasementTools().getAppeasementById(pAppeasement.getAppeasementId())
        .getPropertyValue("state");
  }

  RepositoryItem approval() throws Exception {
    return mSup.manager().getApprovalsRepository().getItem(mApprovalId, "appeasementApproval");
  }

  TemplateEmailSender.SentMessage lastMail() {
    java.util.List<TemplateEmailSender.SentMessage> mails =
        ((TemplateEmailSender) mSup.resolve("/atg/userprofiling/email/TemplateEmailSender")).getSentMessages();
    // Throws if no mail has been sent.
    return mails.get(mails.size() - 1);
  }

  @Test
  public void theHeldAppeasementIsApprovedAndSettled() throws Exception {
    assertEquals("PENDING_APPROVAL", appeasementState());
    assertEquals("PENDING", approval().getPropertyValue("state"));
    // The total is compared as a Double object, so its stored value must be exactly 15.0.
    assertEquals(15.0, approval().getPropertyValue("appeasementTotal"));
    assertEquals(mAppeasement.getAppeasementId(), approval().getPropertyValue("appeasementId"));
    AppeasementApprovalFormHandler form = decide(true);
    assertFalse(form.getFormExceptions().toString(), form.getFormError());
    assertEquals("APPROVED", approval().getPropertyValue("state"));
    // Approval credits the held 15 to the card and marks the stored appeasement processed.
    assertEquals(15.0, ((CreditCard) mOrder.getPaymentGroups().get(0)).getAmountCredited(), 0.001);
    assertEquals(Boolean.TRUE, mAppeasements.getCSRAppeasementTools().getAppeasementById(mAppeasement.getAppeasementId())
        .getPropertyValue("processed"));
    assertTrue(lastMail().getEmailInfo().getTemplateURL().endsWith("appeasementApprovalAccepted.jsp"));
    assertNotNull(lastMail().getEmailInfo().getTemplateParameters().get("appeasement"));
  }

  @Test
  public void theRejectedAppeasementFailsAndNothingIsCredited() throws Exception {
    AppeasementApprovalFormHandler form = decide(false);
    assertFalse(form.getFormExceptions().toString(), form.getFormError());
    assertEquals("REJECTED", approval().getPropertyValue("state"));
    assertEquals("FAILED", appeasementState());
    // After a rejection the card shows no credit at all.
    assertEquals(0.0, ((CreditCard) mOrder.getPaymentGroups().get(0)).getAmountCredited(), 0.001);
    assertTrue(lastMail().getEmailInfo().getTemplateURL().endsWith("appeasementApprovalRejected.jsp"));
  }

  /** The pending appeasement approvals that the approvals page shows (FindPendingApprovalsDroplet). */
  RepositoryItem[] pendingAppeasementApprovals() throws Exception {
    atg.servlet.DynamoHttpServletRequest page = mSup.fix.request("approvalType", "appeasementApproval");
    ((FindPendingApprovalsDroplet) mSup.resolve("FindPendingApprovalsDroplet"))
        .service(page, new DynamoHttpServletResponse());
    // When the droplet renders no output, this method returns an empty array instead of null.
    return page.getRendering("output") == null ? new RepositoryItem[0]
        : (RepositoryItem[]) page.getRendering("output").getParameter("element");
  }

  @Test
  public void theSubmitChainCreatesTheApprovalOfAnAppeasementOverTheLimit() throws Exception {
    // Approving the set-up's approval first leaves no pending approvals, so the counts below start
    // at zero.
    decide(true); // the set-up's appeasement is done with
    // The agent profile is pointed at the support agent, whose limit is set to 20 USD.
    mSup.fix.envTools().getAgentProfile().setDataSource((atg.repository.MutableRepositoryItem) mSup.agent);
    ((atg.repository.MutableRepositoryItem) mSup.agent).setPropertyValue("appeasementLimit", new HashMap(Map.of("USD", 20.0)));
    Order order = fulfilledOrder(2); // 10 + 2 x 20 + 5.00 shipping
    assertEquals(55.0, order.getPriceInfo().getTotal(), 0.001);
    CreditCard card = (CreditCard) order.getPaymentGroups().get(0);

    // 5 is within the limit, so it completes at once, creates no approval and is credited.
    Appeasement within = appease(order, 5);
    assertEquals("COMPLETE", stateOf(within));
    assertEquals(0, pendingAppeasementApprovals().length);
    assertEquals(5.0, card.getAmountCredited(), 0.001);

    // 35 is over the limit, so it is held, and the credit stays at 5 until a manager decides.
    Appeasement over = appease(order, 35);
    assertEquals("PENDING_APPROVAL", stateOf(over));
    RepositoryItem[] pending = pendingAppeasementApprovals();
    assertEquals(1, pending.length);
    assertEquals("PENDING", pending[0].getPropertyValue("state"));
    assertEquals(35.0, pending[0].getPropertyValue("appeasementTotal"));
    assertEquals(55.0, pending[0].getPropertyValue("orderTotal"));
    assertEquals(over.getAppeasementId(), pending[0].getPropertyValue("appeasementId"));
    assertEquals(mSup.agent.getRepositoryId(), pending[0].getPropertyValue("agentId"));
    assertEquals(mSup.customer.getRepositoryId(), pending[0].getPropertyValue("customerProfileId"));
    assertEquals(mSup.ticket.getRepositoryId(), pending[0].getPropertyValue("ticketId"));
    assertEquals(5.0, card.getAmountCredited(), 0.001);
    // decide now acts on this new approval, not the set-up's.
    mApprovalId = pending[0].getRepositoryId();
    AppeasementApprovalFormHandler form = decide(true);
    assertFalse(form.getFormExceptions().toString(), form.getFormError());
    assertEquals("COMPLETE", stateOf(over));
    assertEquals(40.0, card.getAmountCredited(), 0.001); // 35 credited once

    // decide left manager2 as the agent, so the profile is pointed back at the support agent
    // before the next appeasement.
    mSup.fix.envTools().getAgentProfile().setDataSource((atg.repository.MutableRepositoryItem) mSup.agent);
    // This amount of 8 is also held for approval in the test.
    Appeasement rejected = appease(order, 8);
    assertEquals("PENDING_APPROVAL", stateOf(rejected));
    mApprovalId = pendingAppeasementApprovals()[0].getRepositoryId();
    form = decide(false);
    assertFalse(form.getFormExceptions().toString(), form.getFormError());
    assertEquals("FAILED", stateOf(rejected));
    // The rejection adds nothing to the 40 already credited and leaves no approval pending.
    assertEquals(40.0, card.getAmountCredited(), 0.001);
    assertEquals(0, pendingAppeasementApprovals().length);
  }
}
