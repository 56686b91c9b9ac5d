/*
 * Checks the environment forms that switch an agent's current order, the monitor that records one
 * order change per change state, and the promotions a submitted order carries into an edit. Before
 * each test a fresh fixture gets one agent, customers bob and ann, and two orders owned by bob,
 * one INCOMPLETE and one NO_PENDING_ACTION. The form helper resolves a ChangeOrder component by
 * path and hands it the order id as input. handleChangeEnvironment then runs it, and the results
 * are read back from the environment tools, the order holder, the message tools and the
 * submitted-order pricing-model holder.
 */
package atg.commerce.csr.environment;

import static org.junit.Assert.*;

import atg.commerce.csr.order.CSROrderHolder;
import atg.commerce.csr.pricing.SubmittedOrderPricingModelHolder;
import atg.commerce.csr.promotion.PromotionWalletTest;
import atg.commerce.csr.util.CscFixture;
import atg.commerce.order.Order;
import atg.commerce.pricing.PricingModelHolder;
import atg.commerce.pricing.PricingTools;
import atg.repository.RepositoryItem;
import atg.servlet.DynamoHttpServletResponse;
import atg.svc.agent.environment.EnvironmentChangeDetailConflict;
import atg.svc.agent.environment.EnvironmentChangeState;
import atg.web.messaging.MessageTools;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;

/**
 * Change the agent's current customer and order, and the monitor's detection of conflicting changes; and the
 * pricing models of a submitted order that an edit starts with.
 */
public class ChangeOrderTest {
  /**
   * Reassigned in start before every test, so no test sees another test's customers or orders.
   */
  CscFixture mFix;
  RepositoryItem mAnn, mBob;
  Order mBobsCart, mBobsFulfilled;

  @Before
  public void start() throws Exception {
    mFix = new CscFixture();
    mFix.request();
    mFix.agent("agent1");
    mBob = mFix.customer("bob");
    mAnn = mFix.customer("ann");
    mBobsCart = mFix.order(mBob.getRepositoryId(), "INCOMPLETE", 2, 1, 1);
    mBobsFulfilled = mFix.order(mBob.getRepositoryId(), "NO_PENDING_ACTION", 2, 2, 1);
  }

  /**
   * The ChangeOrder and EditOrder paths both resolve to a ChangeOrder. A null pOrderId is still
   * put into the map, and changeOrderWithoutAnOrderFails relies on that.
   */
  ChangeOrder form(String pPath, String pOrderId) {
    ChangeOrder form = (ChangeOrder) mFix.resolve("/atg/commerce/custsvc/environment/" + pPath);
    Map input = new HashMap();
    input.put("newOrderId", pOrderId);
    form.setInputParameters(input);
    return form;
  }

  @Test
  public void changeOrderMakesTheOrderCurrentAndItsOwnerTheActiveCustomer() throws Exception {
    ChangeOrder form = form("ChangeOrder", mBobsCart.getId());
    form.handleChangeEnvironment(mFix.request(), new DynamoHttpServletResponse());
    // The form exceptions serve as the failure message, so a refused change shows why it was
    // refused.
    assertFalse(form.getFormExceptions().toString(), form.getFormError());
    CSREnvironmentTools tools = (CSREnvironmentTools) mFix.resolve(CSREnvironmentTools.CSR_ENVIRONMENTTOOLS_PATH);
    assertEquals(mBobsCart.getId(), tools.getCurrentOrder().getId());
    // The new order is checked as current through both the tools and the order holder, and then as
    // the viewed order, so a change must set all three.
    assertEquals(mBobsCart.getId(), ((CSROrderHolder) mFix.resolve(CSREnvironmentTools.ORDER_HOLDER_PATH)).getCurrent().getId());
    assertEquals(mBob.getRepositoryId(), mFix.envTools().getActiveCustomerProfile().getRepositoryId());
    assertEquals(mBobsCart.getId(), tools.getViewOrder().getId());
    assertTrue(((MessageTools) mFix.resolve("/atg/web/messaging/MessageTools")).getMessages().toString()
        .contains("Order " + mBobsCart.getId() + " is now the active order"));
  }

  @Test
  public void editOrderRefusesAnOrderThatCannotBeModified() throws Exception {
    ChangeOrder form = form("EditOrder", mBobsFulfilled.getId());
    form.handleChangeEnvironment(mFix.request(), new DynamoHttpServletResponse());
    assertTrue(form.getFormError());
    assertTrue(form.getFormExceptions().toString().contains("cannot be modified"));
    // A refused edit leaves ann as the active customer instead of switching to bob, the owner of
    // the refused order.
    assertEquals(mAnn.getRepositoryId(), mFix.envTools().getActiveCustomerProfile().getRepositoryId());
  }

  @Test
  public void editOfASubmittedOrderHoldsTheOrdersPromotionsSorted() throws Exception {
    // Two promotions: an order-level amount off of 5 and an item-level percent off of 10.
    RepositoryItem orderOff = PromotionWalletTest.promotion(mFix, "orderFiveOff", "Order Discount", "amountOff", 5);
    RepositoryItem itemOff = PromotionWalletTest.promotion(mFix, "itemTenPercent", "Item Discount", "percentOff", 10);
    Order promoted = mFix.order(mBob.getRepositoryId(), "SUBMITTED", 2, 1, 1);
    Order plain = mFix.order(mBob.getRepositoryId(), "SUBMITTED", 1, 1, 1);
    PricingModelHolder pricedWith = new PricingModelHolder();
    pricedWith.setItemPricingModels(Arrays.asList(itemOff));
    pricedWith.setOrderPricingModels(Arrays.asList(orderOff));
    PricingTools pricing = (PricingTools) mFix.resolve("/atg/commerce/pricing/PricingTools");
    // promoted is priced with itemOff as its item model and orderOff as its order model. plain is
    // priced with no model holder at all.
    pricing.priceOrderTotal(promoted, pricedWith, null, mBob, null);
    pricing.priceOrderTotal(plain, null, null, mBob, null);
    SubmittedOrderPricingModelHolder models = (SubmittedOrderPricingModelHolder)
        mFix.resolve(CSREnvironmentTools.SUBMITTED_ORDER_PRICING_MODEL_PATH);

    ChangeOrder form = form("EditOrder", promoted.getId());
    form.handleChangeEnvironment(mFix.request(), new DynamoHttpServletResponse());
    assertFalse(form.getFormExceptions().toString(), form.getFormError());
    // Each of the holder's three lists is expected to hold both promotions with the item discount
    // first, whichever kind each promotion was priced under.
    List sorted = Arrays.asList(itemOff, orderOff);
    assertEquals(sorted, new ArrayList(models.getItemPricingModels()));
    assertEquals(sorted, new ArrayList(models.getOrderPricingModels()));
    assertEquals(sorted, new ArrayList(models.getShippingPricingModels()));

    // Editing plain afterwards must leave all three lists empty, so the holder is refilled for
    // each edit and not appended to.
    form = form("EditOrder", plain.getId());
    form.handleChangeEnvironment(mFix.request(), new DynamoHttpServletResponse());
    assertFalse(form.getFormExceptions().toString(), form.getFormError());
    assertTrue(models.getItemPricingModels().isEmpty() && models.getOrderPricingModels().isEmpty()
        && models.getShippingPricingModels().isEmpty());
  }

  @Test
  public void changeOrderWithoutAnOrderFails() throws Exception {
    ChangeOrder form = form("ChangeOrder", null);
    form.handleChangeEnvironment(mFix.request(), new DynamoHttpServletResponse());
    assertTrue(form.getFormError());
  }

  @Test
  public void aSecondDifferentOrderInOneChangeIsAConflict() throws Exception {
    CSREnvironmentTools tools = (CSREnvironmentTools) mFix.resolve(CSREnvironmentTools.CSR_ENVIRONMENTTOOLS_PATH);
    // One state object is used for every call, because detail conflicts are tracked within a
    // state.
    EnvironmentChangeState state = new EnvironmentChangeState("CommerceAssist", "changeOrder", new HashMap(), null);
    tools.addChangeOrderDetail(mBobsCart.getId(), state);
    // Adding the same order id again is accepted, and getOrderChangeId still reports it.
    tools.addChangeOrderDetail(mBobsCart.getId(), state);
    assertEquals(mBobsCart.getId(), tools.getOrderChangeId(state));
    try {
      // A different order id for the same state must throw EnvironmentChangeDetailConflict; fail()
      // is reached only if it does not.
      tools.addChangeOrderDetail(mBobsFulfilled.getId(), state);
      fail();
    } catch (EnvironmentChangeDetailConflict expected) {
    }
  }
}
