/*
 * Tests granting appeasements (goodwill refunds) on a fulfilled order and the droplets that report
 * on them. Each test builds an order worth 140 in items and 5 in shipping, starts an appeasement
 * through the start form handler, fills in the appeasement the order holder then holds, and runs
 * applyRefundAmounts followed, when that has no errors, by submitAppeasement. Balances, card
 * credits, store credits, pipeline links run and the last message sent are read back to show what
 * was refunded and how. An active ticket is set up in start because an appeasement over the
 * agent's limit is held for approval on it.
 */
package atg.commerce.csr.order.appeasement;

import static org.junit.Assert.*;

import atg.commerce.csr.appeasement.Appeasement;
import atg.commerce.csr.environment.CSREnvironmentTools;
import atg.commerce.csr.order.CSROrderHolder;
import atg.commerce.csr.util.CscFixture;
import atg.commerce.order.CreditCard;
import atg.commerce.order.CreditCardRefund;
import atg.commerce.order.Order;
import atg.commerce.order.ShippingGroup;
import atg.commerce.order.StoreCreditRefund;
import atg.commerce.pricing.PricingTools;
import atg.dms.patchbay.RecordingMessageSink;
import atg.repository.RepositoryItem;
import atg.service.pipeline.PipelineResult;
import atg.service.pipeline.PipelineResultImpl;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.DynamoServlet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;

/** Start, price and grant an appeasement, and the appeasement views. */
public class AppeasementTest {
  /**
   * Base path of the appeasement components; droplet names are appended to it.
   */
  static final String PATH = "/atg/commerce/custsvc/appeasement/";
  CscFixture mFix;
  RepositoryItem mAnn;
  AppeasementManager mManager;

  @Before
  public void start() throws Exception {
    mFix = new CscFixture();
    mFix.request();
    mFix.agent("agent1");
    mAnn = mFix.customer("ann");
    mManager = (AppeasementManager) mFix.resolve(PATH + "AppeasementManager");
    // the agent works on a ticket (an appeasement over the limit gets an approval on it)
    atg.repository.MutableRepository tickets =
        (atg.repository.MutableRepository) mFix.resolve("/atg/ticketing/TicketingRepository");
    // The ticket is created and stored, and its id is made the agent's active ticket.
    mFix.activeTicket(tickets.addItem(tickets.createItem("ticket")).getRepositoryId());
  }

  /** A fulfilled order of Ann's: items 10 + 2x20 + 3x30 = 140, Ground shipping 5, paid by a card that was debited pDebited. */
  Order fulfilledOrder(double pDebited) throws Exception {
    // The shipping method is set to Ground before pricing so the 5.0 shipping charge is included
    // in the total.
    Order order = mFix.order(mAnn.getRepositoryId(), "NO_PENDING_ACTION", 3, 1, 1);
    ((ShippingGroup) order.getShippingGroups().get(0)).setShippingMethod("Ground");
    ((PricingTools) mFix.resolve("/atg/commerce/pricing/PricingTools"))
        .performPricingOperation("ORDER_TOTAL", order, null, null, null, null);
    CreditCard card = (CreditCard) order.getPaymentGroups().get(0);
    // The card pays the whole 145.0 total, but pDebited sets how much was actually taken, which
    // limits how much can be credited back to it.
    card.setAmount(order.getPriceInfo().getTotal());
    card.setCreditCardNumber("4111111111111111");
    card.setExpirationMonth("12");
    card.setExpirationYear("2099");
    card.setAmountDebited(pDebited);
    // Saved so the manager and droplets that load the order by id see these payment details.
    mFix.orderManager().updateOrder(order);
    return order;
  }

  StartAppeasementFormHandler startAppeasement(Order pOrder) throws Exception {
    StartAppeasementFormHandler form = (StartAppeasementFormHandler) mFix.resolve(PATH + "StartAppeasementFormHandler");
    // The handler is a shared component, so errors from an earlier start are cleared before
    // checking this one.
    form.resetFormExceptions();
    Map input = new HashMap();
    // The order to appease is passed as the newOrderId input parameter of the environment change.
    input.put("newOrderId", pOrder.getId());
    form.setInputParameters(input);
    form.handleChangeEnvironment(mFix.request(), new DynamoHttpServletResponse());
    return form;
  }

  /**
   * The appeasement in progress is held on the order holder the start handler sets up.
   */
  Appeasement current() {
    return ((CSROrderHolder) mFix.resolve(CSREnvironmentTools.ORDER_HOLDER_PATH)).getAppeasement();
  }

  /** Starts an appeasement on the order, fills it in as the page does and grants it (create, then submit chain). */
  PipelineResult grant(Order pOrder, String pType, double pAmount, String pReason) throws Exception {
    StartAppeasementFormHandler form = startAppeasement(pOrder);
    assertFalse(form.getFormExceptions().toString(), form.getFormError());
    Appeasement appeasement = current();
    appeasement.setAppeasementType(pType);
    appeasement.setAppeasementAmount(pAmount);
    appeasement.setReasonCode(pReason);
    // Amounts are split across refund methods first; submitting runs only if that step succeeded,
    // so a refused appeasement is never created.
    PipelineResult result = mManager.applyRefundAmounts(appeasement, null);
    return result.hasErrors() ? result : mManager.submitAppeasement(appeasement, null);
  }

  /**
   * Runs the named appeasement droplet with the given name/value parameters and returns the
   * request so the test can read which open parameter rendered.
   */
  DynamoHttpServletRequest service(String pDroplet, Object... pParams) throws Exception {
    DynamoHttpServletRequest request = mFix.request(pParams);
    ((DynamoServlet) mFix.resolve(PATH + pDroplet)).service(request, new DynamoHttpServletResponse());
    return request;
  }

  @Test
  public void grantAnOrderAndAShippingAppeasement() throws Exception {
    Order order = fulfilledOrder(145);
    // The refundable balance starts at the priced amounts: 140.0 for items and 5.0 for shipping.
    assertEquals(140.0, mManager.calculateRefundAdjustedTotal(order.getId(), "items"), 0.001);
    assertEquals(5.0, mManager.calculateRefundAdjustedTotal(order.getId(), "shipping"), 0.001);

    PipelineResult result = grant(order, "items", 15, "lateDelivery");
    assertFalse(result.hasErrors());
    // Within the agent's limit the submit chain creates the appeasement, settles it and sends the
    // event.
    assertEquals("[createAppeasementItem, settleAppeasement, sendAppeasementEvent]",
        ((PipelineResultImpl) result).getLinksRun().toString());
    Appeasement appeasement = current();
    assertEquals("COMPLETE", appeasement.getAppeasementState());
    assertTrue(appeasement.isProcessed());
    CreditCard card = (CreditCard) order.getPaymentGroups().get(0);
    assertEquals(15.0, card.getAmountCredited(), 0.001);
    // The granted 15.0 is credited to the card and lowers the items balance to 140 - 15 = 125.
    assertEquals(125.0, mManager.calculateRefundAdjustedTotal(order.getId(), "items"), 0.001);
    RecordingMessageSink sink = (RecordingMessageSink) mFix.resolve("/atg/dynamo/messaging/RecordingMessageSink");
    assertEquals("atg.commerce.csr.appeasement.AppeasementCompleted", sink.getLastJMSType());

    RepositoryItem item = mManager.getCSRAppeasementTools().getAppeasementById(appeasement.getAppeasementId());
    assertEquals(order.getId(), item.getPropertyValue("orderId"));
    assertEquals(mAnn.getRepositoryId(), item.getPropertyValue("profileId"));
    assertEquals(Boolean.TRUE, item.getPropertyValue("processed"));
    // The stored appeasement records its order, customer and processed state, with one refund
    // method because the card covered all 15.0.
    assertEquals(1, ((Collection) item.getPropertyValue("refundMethods")).size());

    assertFalse(grant(order, "shipping", 2, "damagedBox").hasErrors());
    // A shipping appeasement of 2.0 lowers only the shipping balance, to 5 - 2 = 3, and brings the
    // card's credits to 15 + 2 = 17.
    assertEquals(3.0, mManager.calculateRefundAdjustedTotal(order.getId(), "shipping"), 0.001);
    assertEquals(17.0, card.getAmountCredited(), 0.001);
  }

  @Test
  public void anAmountOverTheBalanceOrWithoutTypeOrReasonIsRefused() throws Exception {
    Order order = fulfilledOrder(145);
    // 5.01 is just above the 5.0 shipping balance, so it is refused.
    assertEquals("[amountExceedsAvailableBalance]",
        String.valueOf(java.util.Arrays.asList(grant(order, "shipping", 5.01, "late").getErrorKeys())));
    assertEquals("noAppeasementTypeSpecified", grant(order, null, 5, "late").getErrorKeys()[0]);
    // A reason of only a space counts as no reason, and an amount of zero is reported as an
    // invalid amount.
    assertEquals("noAppeasementReason", grant(order, "items", 5, " ").getErrorKeys()[0]);
    assertEquals("appeasementAmountInvalidFormat", grant(order, "items", 0, "late").getErrorKeys()[0]);
    // After all four refusals nothing was created or credited.
    assertNull(current().getAppeasementId());
    assertTrue(mManager.getCSRAppeasementTools().getAppeasementsByOrderId(order.getId()).isEmpty());
    assertEquals(0.0, ((CreditCard) order.getPaymentGroups().get(0)).getAmountCredited(), 0.001);
  }

  @Test
  public void whatTheCardCannotTakeBackGoesToTheStoreCredit() throws Exception {
    // Only 10.0 was debited, so of a 25.0 appeasement the card takes back 10.0 and the other 25 -
    // 10 = 15.0 goes to a new store credit.
    Order order = fulfilledOrder(10);
    assertFalse(grant(order, "items", 25, "late").hasErrors());
    Appeasement appeasement = current();
    CreditCardRefund cardRefund = (CreditCardRefund) appeasement.getRefundList().get(0);
    StoreCreditRefund storeCreditRefund = appeasement.getStoreCreditRefund();
    assertEquals(10.0, cardRefund.getAmount(), 0.001);
    assertEquals(15.0, storeCreditRefund.getAmount(), 0.001);
    assertEquals(10.0, ((CreditCard) order.getPaymentGroups().get(0)).getAmountCredited(), 0.001);
    RepositoryItem storeCredit = storeCreditRefund.getStoreCredit();
    // The store credit is a stored repository item, not a transient one, holding the 15.0 as its
    // remaining amount.
    assertFalse(storeCredit.isTransient());
    assertEquals(15.0, ((Number) storeCredit.getPropertyValue("amountRemaining")).doubleValue(), 0.001);
  }

  @Test
  public void overTheAgentsLimitItWaitsForApprovalAndBlocksANewAppeasement() throws Exception {
    Order order = fulfilledOrder(145);
    // 120.0 is over the agent's limit, so the chain skips settling and the appeasement waits in
    // PENDING_APPROVAL.
    PipelineResult result = grant(order, "items", 120, "late");
    assertEquals("[createAppeasementItem, sendAppeasementEvent]", ((PipelineResultImpl) result).getLinksRun().toString());
    assertEquals("PENDING_APPROVAL", current().getAppeasementState());
    assertEquals(0.0, ((CreditCard) order.getPaymentGroups().get(0)).getAmountCredited(), 0.001);
    // A pending appeasement credits nothing and leaves the items balance at 140.0.
    assertEquals(140.0, mManager.calculateRefundAdjustedTotal(order.getId(), "items"), 0.001);
    assertTrue(mManager.checkForPendingAppeasement(order.getId()));

    // While an appeasement is pending on the order, starting another one must fail.
    StartAppeasementFormHandler form = startAppeasement(order);
    assertTrue(form.getFormError());
    assertTrue(form.getFormExceptions().toString().contains("cannot be started"));
  }

  @Test
  public void theViewsShowBalancesAppeasementsAndWhetherAnOrderCanBeAppeased() throws Exception {
    Order order = fulfilledOrder(145);
    // One appeasement of 15.0 is settled at once and one of 110.0 is left pending; only the
    // settled one counts against the balances below.
    grant(order, "items", 15, "late");
    String granted = current().getAppeasementId();
    grant(order, "items", 110, "late");
    String pending = current().getAppeasementId();
    String id = order.getId();

    // Items balance is 140 - 15 = 125; the pending 110.0 is not taken off, and shipping is
    // untouched at 5.0.
    assertEquals(125.0, service("GetAppeasementOrderBalanceDroplet", "orderId", id).getRendering("output").getParameter("element"));
    assertEquals(5.0, service("GetAppeasementShippingBalanceDroplet", "orderId", id, "elementName", "balance")
        .getRendering("output").getParameter("balance"));
    assertNotNull(service("GetAppeasementOrderBalanceDroplet", "orderId", "nope").getRendering("error").getParameter("errorMsg"));
    assertEquals(15.0, service("GetTotalAmountOfAppeasementByTypeDroplet", "orderId", id, "appeasementType", "items")
        .getRendering("output").getParameter("element"));

    Object[] all = (Object[]) service("GetOrderAppeasementsDroplet", "orderId", id).getRendering("output").getParameter("appeasements");
    // The appeasements are listed newest first, so the pending one precedes the granted one.
    assertEquals(pending, ((RepositoryItem) all[0]).getRepositoryId());
    assertEquals(granted, ((RepositoryItem) all[1]).getRepositoryId());
    // Restricted to complete appeasements of this order, only the granted one is left.
    Object[] complete = (Object[]) service("GetOrderAppeasementsDroplet", "orderId", id, "restrictToOrder", "true",
        "state", "complete").getRendering("output").getParameter("appeasements");
    assertEquals(1, complete.length);
    assertNotNull(service("GetOrderAppeasementsDroplet", "orderId", "nope").getRendering("empty"));

    assertNotNull(service("IsAppeasementPendingApprovalDroplet", "orderId", id).getRendering("true"));
    // Loading by id rebuilds the appeasement with its amount, its originating order and its card
    // refund of 15.0.
    Appeasement loaded = (Appeasement) service("LoadAppeasementDroplet", "appeasementId", granted)
        .getRendering("output").getParameter("appeasement");
    assertEquals(15.0, loaded.getAppeasementAmount(), 0.001);
    assertEquals(order, loaded.getOriginatingOrder());
    assertEquals(15.0, loaded.getRefundList().get(0).getAmount(), 0.001);
    assertNotNull(service("LoadAppeasementDroplet", "appeasementId", "nope").getRendering("empty"));

    // A second fulfilled order with nothing pending can be appeased; a cart in INCOMPLETE state
    // cannot, and an unknown id renders error.
    Order other = fulfilledOrder(145);
    assertNotNull(service("IsAppeasementPendingApprovalDroplet", "orderId", other.getId()).getRendering("false"));
    assertNotNull(service("OrderIsAppeasableDroplet", "orderId", other.getId()).getRendering("true"));
    Order cart = mFix.order(mAnn.getRepositoryId(), "INCOMPLETE", 1, 1, 1);
    assertNotNull(service("OrderIsAppeasableDroplet", "orderId", cart.getId()).getRendering("false"));
    assertNotNull(service("OrderIsAppeasableDroplet", "orderId", "nope").getRendering("error"));
  }
}
