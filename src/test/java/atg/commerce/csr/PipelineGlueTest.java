/*
 * Tests send orders through the order manager's processOrder chain and check which links ran, what
 * happened to payment authorization and how pipeline errors reach CSRPipelineErrorHandler. One
 * fixture with one agent is built for the whole class. order() prices a new order and sets its
 * first payment group's amount to the order total. submit() then passes that order to processOrder
 * with parameters built from alternating key and value arguments. Each test builds fresh orders,
 * so no order state carries between tests.
 */
package atg.commerce.csr;

import static org.junit.Assert.*;

import atg.commerce.order.Order;
import atg.commerce.order.PaymentGroup;
import atg.commerce.csr.util.CscFixture;
import atg.commerce.pricing.PricingTools;
import atg.commerce.util.PipelineUtils;
import atg.repository.RepositoryItem;
import atg.service.pipeline.PipelineResultImpl;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import org.junit.BeforeClass;
import org.junit.Test;

/** The CSC's dispatch processor in the processOrder chain, and pipeline errors handed to
    CSRPipelineErrorHandler. */
public class PipelineGlueTest {
  /**
   * Shared by all tests; start fills it once before the first test runs.
   */
  static CscFixture sFixture;

  @BeforeClass
  public static void start() throws Exception {
    sFixture = new CscFixture();
    sFixture.agent("agent-a3");
  }

  static Order order(int pItems) throws Exception {
    RepositoryItem customer = sFixture.customer("cust-a3");
    // Pricing runs before the payment amount is set, so the first payment group receives the
    // computed total; with pItems of 0 the order has no items, which the error test relies on.
    Order order = sFixture.order(customer.getRepositoryId(), "INCOMPLETE", pItems, 0, 0);
    ((PricingTools) sFixture.resolve("/atg/commerce/pricing/PricingTools"))
        .performPricingOperation("ORDER_TOTAL", order, null, Locale.US, customer, null);
    ((PaymentGroup) order.getPaymentGroups().get(0)).setAmount(order.getPriceInfo().getTotal());
    return order;
  }

  static PipelineResultImpl submit(Order pOrder, Object... pParams) throws Exception {
    HashMap<Object, Object> params = new HashMap<>();
    // Arguments are read in pairs, e.g. ("bypassPaymentAuthorizations", TRUE) gives one map entry;
    // an odd count throws on the unpaired last key.
    for (int i = 0; i < pParams.length; i += 2) params.put(pParams[i], pParams[i + 1]);
    return (PipelineResultImpl) sFixture.orderManager().processOrder(pOrder, params);
  }

  @Test
  public void dispatchSkipsAuthorizationWhenAlreadyAuthorized() throws Exception {
    Order order = order(1);
    // With the flag TRUE, four links run and authorizePayment is not among them, so the payment
    // group keeps an empty authorization status list.
    PipelineResultImpl result = submit(order, "bypassPaymentAuthorizations", Boolean.TRUE);
    assertEquals(Arrays.asList("checkIfApprovalRequired", "dispatchOnAuthorizePayment", "submitOrder",
                               "moveUsedPromotions"),
                 result.getLinksRun());
    assertEquals(0, ((PaymentGroup) order.getPaymentGroups().get(0)).getAuthorizationStatus().size());
    assertEquals(sFixture.state("SUBMITTED"), order.getState());
  }

  @Test
  public void continueAuthorizesWhenNotAuthorizedOrUnset() throws Exception {
    Order order = order(1);
    // With the flag FALSE, a fifth link runs and authorizes exactly the order total.
    assertEquals(5, submit(order, "bypassPaymentAuthorizations", Boolean.FALSE).getLinksRun().size());
    assertEquals(order.getPriceInfo().getTotal(), ((PaymentGroup) order.getPaymentGroups().get(0)).getAmountAuthorized(), 0.001);
    // With no parameters at all, authorization still runs.
    assertTrue(submit(order(1)).getLinksRun().contains("authorizePayment"));
  }

  @Test
  public void pipelineErrorsReachTheErrorHandler() throws Exception {
    CSRPipelineErrorHandler handler = new CSRPipelineErrorHandler();
    // A false return means no errors were found, and the handler stays empty.
    assertFalse(PipelineUtils.processPipelineErrors(submit(order(1)), null, handler));
    assertFalse(handler.hasErrors());
    // An order of zero items fails in the chain, and the handler stores the error under the
    // NoItemsInOrder key.
    assertTrue(PipelineUtils.processPipelineErrors(submit(order(0)), null, handler));
    assertTrue(handler.getErrors().containsKey("NoItemsInOrder"));
  }
}
