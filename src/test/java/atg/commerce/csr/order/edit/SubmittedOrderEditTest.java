/*
 * Checks that edits made on a cloned copy of a submitted order are merged back into that order
 * when the clone-edit manager reconciles it, and that reconciling emits the expected messages.
 * setUp builds a fixture with an agent, a customer and a submitted order, then loads that order
 * into the order holder, which supplies the clone edit state every test works on. reconcile() runs
 * the manager over that state, and types() reads back the type of each message the recording sink
 * captured. Each test edits the clone or leaves it alone, reconciles, and then compares the
 * original order, the pipeline result and the recorded messages.
 */
package atg.commerce.csr.order.edit;

import static org.junit.Assert.*;

import atg.commerce.csr.environment.CSREnvironmentTools;
import atg.commerce.csr.order.CSROrderHolder;
import atg.commerce.csr.promotion.PromotionWalletTest;
import atg.commerce.csr.util.CscFixture;
import atg.commerce.order.CommerceItem;
import atg.commerce.order.CreditCard;
import atg.commerce.order.Order;
import atg.commerce.order.ShippingGroup;
import atg.commerce.order.edit.CloneEditState;
import atg.commerce.order.processor.ProcSendPromotionUsedMessage;
import atg.dms.patchbay.RecordingMessageSink;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryItem;
import atg.service.pipeline.PipelineResult;
import atg.service.pipeline.PipelineResultImpl;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;

/** An edit of a submitted order on a clone, reconciled through /atg/commerce/custsvc/order/edit/CloneEditManager. */
public class SubmittedOrderEditTest {
  CscFixture fix;
  RepositoryItem customer, agent;
  Order order;
  CSROrderHolder cart;
  CSRCloneEditManager manager;
  RecordingMessageSink sink;

  @Before
  public void setUp() throws Exception {
    fix = new CscFixture();
    fix.request();
    agent = fix.agent("agent1");
    customer = fix.customer("ann");
    // The first test later indexes two commerce items, a second shipping group and a second
    // payment group, so the order built here must have at least that many of each.
    order = fix.order(customer.getRepositoryId(), "SUBMITTED", 2, 2, 1);
    cart = (CSROrderHolder) fix.resolve(CSREnvironmentTools.ORDER_HOLDER_PATH);
    // Loading the order is what gives cart.getCloneEditState() a clone to work on; the tests read
    // that state only after this call.
    cart.loadOrder(order);
    manager = (CSRCloneEditManager) fix.resolve("/atg/commerce/custsvc/order/edit/CloneEditManager");
    sink = (RecordingMessageSink) fix.resolve("/atg/dynamo/messaging/RecordingMessageSink");
    // Clearing the sink here means types() reports only messages recorded after setup, so the
    // tests can assert exact lists, or an empty one.
    sink.clear();
  }

  /**
   * Each call builds a new parameter map holding the customer under "Profile" and reconciles
   * whatever clone edit state the holder has at that moment.
   */
  PipelineResult reconcile() throws Exception {
    Map params = new HashMap();
    params.put("Profile", customer);
    return manager.reconcileOrder(cart.getCloneEditState(), params);
  }

  /**
   * An agent event reports its own type; every other recorded object is cast to
   * CommerceMessageImpl, so any other kind of object in the sink makes this throw
   * ClassCastException.
   */
  List<String> types() throws Exception {
    List<String> types = new ArrayList<>();
    for (Object o : sink.getObjects()) {
      types.add(o instanceof atg.agent.events.AgentEvent ? ((atg.agent.events.AgentEvent) o).getType()
                : ((atg.commerce.messaging.CommerceMessageImpl) o).getType());
    }
    return types;
  }

  @Test
  public void editsOfTheCloneReachTheOrderWithTheirAgentEvents() throws Exception {
    Order clone = cart.getCloneEditState().getCloneOrder();
    // The clone has to be a separate object; otherwise the edits below would change the original
    // directly and the assertions would pass without any reconciliation.
    assertNotSame(order, clone);
    ((CommerceItem) clone.getCommerceItems().get(0)).setQuantity(3);
    ((CommerceItem) clone.getCommerceItems().get(1)).setQuantity(4);
    ((ShippingGroup) clone.getShippingGroups().get(1)).setShippingMethod("NextDay");
    ((CreditCard) clone.getPaymentGroups().get(1)).setCreditCardNumber("4222222222222");
    MutableRepository orders = (MutableRepository) fix.orderManager().getOrderTools().getOrderRepository();
    MutableRepositoryItem adjustment = orders.createItem("manualAdjustment");
    adjustment.setPropertyValue("amount", 2.5);
    adjustment.setPropertyValue("reasonCode", "goodwill");
    clone.getManualAdjustments().add(orders.addItem(adjustment));
    RepositoryItem comment = fix.agentTools().createOrderComment(clone, customer, agent, "Called back", null);
    // Before reconciling, the original has no comments, which shows the comment created on the
    // clone has not reached it yet.
    assertTrue(((List) ((atg.commerce.order.OrderImpl) order).getRepositoryItem().getPropertyValue("comments")).isEmpty());

    PipelineResult result = reconcile();
    assertFalse(result.hasErrors());
    assertEquals(Arrays.asList("consumeCouponPromotions", "sendCouponPromotionUsedMessage", "sendAgentEvents"),
                 ((PipelineResultImpl) result).getLinksRun());
    // The clone's item id finds the matching item in the original, so reconciliation keeps item
    // ids shared between the clone and the order.
    assertEquals(3, order.getCommerceItem(((CommerceItem) clone.getCommerceItems().get(0)).getId()).getQuantity());
    assertEquals("NextDay", ((ShippingGroup) order.getShippingGroups().get(1)).getShippingMethod());
    assertEquals(1, order.getManualAdjustments().size());
    assertEquals(Arrays.asList(comment),
                 ((atg.commerce.order.OrderImpl) order).getRepositoryItem().getPropertyValue("comments"));
    // The comment was created against the clone, but after reconciling its owner is the original
    // order's id.
    assertEquals(order.getId(), comment.getPropertyValue("owner"));
    // The set comparison ignores order and duplicates, so the next line checks the count
    // separately: two items changed quantity, so there are two ItemQuantityChanged events.
    assertEquals(new HashSet<>(Arrays.asList("ItemQuantityChanged", "EditShippingGroup", "EditPaymentGroup",
        "AddOrderFixedAmountAdjustment", "CreateOrderComment")), new HashSet<>(types()));
    assertEquals("one per changed item", 2, java.util.Collections.frequency(types(), "ItemQuantityChanged"));
  }

  @Test
  public void aCouponClaimedInTheEditIsConsumedAndItsUseSent() throws Exception {
    // A five-off order promotion is tied to the coupon SAVE5 in the claimable repository, and the
    // agent then claims the coupon on the clone.
    PromotionWalletTest.promotion(fix, "fiveOff", "Order Discount", "amountOff", 5);
    MutableRepository claimables = (MutableRepository) fix.resolve("/atg/commerce/claimable/ClaimableRepository");
    MutableRepositoryItem coupon = claimables.createItem("SAVE5", "coupon");
    coupon.setPropertyValue("promotions", new HashSet<>(Arrays.asList(
        ((atg.repository.Repository) fix.resolve("/atg/commerce/pricing/Promotions")).getItem("fiveOff", "promotion"))));
    claimables.addItem(coupon);
    fix.agentTools().claimCoupon("SAVE5", "ORDER_TOTAL", null);
    CloneEditState edit = cart.getCloneEditState();
    assertEquals(45.0, edit.getCloneOrder().getPriceInfo().getTotal(), 0.001);

    assertFalse(reconcile().hasErrors());
    // consumedPromotions is read from the same edit state captured before reconciling, keyed by
    // promotion id.
    Map consumed = (Map) edit.getStateData("consumedPromotions");
    assertTrue(((ConsumablePromotion) consumed.get("fiveOff")).isPromotionUsed());
    // Comparing whole lists means the only message sent is the promotion-used one, with no agent
    // events for the claim.
    assertEquals(Arrays.asList(ProcSendPromotionUsedMessage.PROMOTION_USED_TYPE), types());
    // The original's total matches the clone's discounted 45.0, so the discount carried over
    // during reconciliation.
    assertEquals(45.0, order.getPriceInfo().getTotal(), 0.001);
  }

  @Test
  public void anUnchangedEditSendsNothingAndConsumesNothing() throws Exception {
    assertFalse(reconcile().hasErrors());
    // The consumedPromotions map is present even when nothing was consumed, so the cast and
    // isEmpty do not meet a null.
    assertTrue(((Map) cart.getCloneEditState().getStateData("consumedPromotions")).isEmpty());
    assertTrue(types().isEmpty());
    // The state is marked reconciled even when no edits were made.
    assertTrue(cart.getCloneEditState().isAlreadyReconciled());
  }
}
