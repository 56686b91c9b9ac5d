/*
 * Tests PromotionWalletFormHandler on ann's INCOMPLETE order with two promotions: fiveOff takes 5
 * off the order and tenPercent takes 10 percent off each item. setUp resolves the handler, gives
 * it the order and calls search to build its promotion states. Each action sets promotionId, calls
 * the matching handler method and then handleUpdatePrice, after which the order total is checked.
 * The tests also cover remove, save, revert, errors for an unknown or expired id, a repeated grant
 * and a global promotion. The static promotion helper is shared with the coupon and droplet tests.
 */
package atg.commerce.csr.promotion;

import static org.junit.Assert.*;

import atg.commerce.csr.util.CscFixture;
import atg.commerce.order.Order;
import atg.droplet.DropletException;
import atg.dms.patchbay.RecordingMessageSink;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryItem;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import org.junit.Before;
import org.junit.Test;

/** The agent's promotion wallet for the customer's order, through /atg/commerce/custsvc/promotion/PromotionWalletFormHandler. */
public class PromotionWalletTest {
  CscFixture fix;
  PromotionWalletFormHandler wallet;
  RepositoryItem customer;
  Order order;
  DynamoHttpServletRequest request;
  final DynamoHttpServletResponse response = new DynamoHttpServletResponse();

  /** A promotion of the kind (Order Discount, ...) in /atg/commerce/pricing/Promotions. */
  public static RepositoryItem promotion(CscFixture pFix, String pId, String pKind, String pType, double pAdjuster)
      throws Exception {
    // Creates an item whose descriptor is pKind, with id pId, the id also as its display name, and
    // pAdjuster stored as a double.
    MutableRepository promotions = (MutableRepository) pFix.resolve("/atg/commerce/pricing/Promotions");
    MutableRepositoryItem promotion = promotions.createItem(pId, pKind);
    promotion.setPropertyValue("displayName", pId);
    promotion.setPropertyValue("discountType", pType);
    promotion.setPropertyValue("adjuster", pAdjuster);
    return promotions.addItem(promotion);
  }

  @Before
  public void setUp() throws Exception {
    fix = new CscFixture();
    request = fix.request();
    fix.agent("agent1");
    customer = fix.customer("ann");
    order = fix.order(customer.getRepositoryId(), "INCOMPLETE", 2, 1, 1); // 1 x $10 + 2 x $20
    promotion(fix, "fiveOff", "Order Discount", "amountOff", 5);
    promotion(fix, "tenPercent", "Item Discount", "percentOff", 10);
    wallet = (PromotionWalletFormHandler) fix.resolve("/atg/commerce/custsvc/promotion/PromotionWalletFormHandler");
    wallet.setOrder(order);
    // search runs before any action so the wallet has promotion states to change.
    wallet.search(request, response);
  }

  double total() { return order.getPriceInfo().getTotal(); }

  /**
   * Each handler method must return true, and every action is followed by a reprice so total()
   * reflects it; an unknown action name throws.
   */
  void act(String pAction, String pPromotionId) throws Exception {
    wallet.setPromotionId(pPromotionId);
    switch (pAction) {
      case "grant": assertTrue(wallet.handleGrantForCustomer(request, response)); break;
      case "exclude": assertTrue(wallet.handleExcludeForOrder(request, response)); break;
      case "include": assertTrue(wallet.handleIncludeForOrder(request, response)); break;
      default: throw new IllegalArgumentException(pAction);
    }
    assertTrue(wallet.handleUpdatePrice(request, response));
  }

  String stateId(String pPromotionId) {
    // The id of the first state entry for the promotion, which handleRemoveForCustomer takes
    // through setStateId.
    return wallet.getWalletPromotionStates().getPromotionStateKeyValues(pPromotionId).get(0).getId();
  }

  @Test
  public void grantExcludeIncludeRemoveSaveAndRevertMoveTheTotal() throws Exception {
    act("grant", "fiveOff");
    assertEquals(45.0, total(), 0.001);
    act("grant", "tenPercent");
    assertEquals(40.0, total(), 0.001); // items 9 + 36, then 5 off
    assertEquals(3, wallet.getWalletPromotionStates().getApplied().size()); // one state per adjustment: 2 items + order
    // Both grants sit in agentGrantedPromotions until the wallet is saved.
    assertEquals(2, ((List) customer.getPropertyValue("agentGrantedPromotions")).size());

    act("exclude", "fiveOff");
    // Without the order discount only the items' 10 percent remains: 9 + 36 = 45.
    assertEquals(45.0, total(), 0.001);
    assertEquals(CurrentPromotionStates.PROMOTION_STATE_CONSIDERED,
                 wallet.getWalletPromotionStates().getPromotionStateKeyValues("fiveOff").get(0).getCurrentState());
    act("include", "fiveOff");
    assertEquals(40.0, total(), 0.001);

    wallet.setStateId(stateId("tenPercent"));
    assertTrue(wallet.handleRemoveForCustomer(request, response));
    // Only fiveOff remains, so 50 - 5 = 45, and one agent-granted promotion is left.
    assertEquals(45.0, total(), 0.001);
    assertEquals(1, ((List) customer.getPropertyValue("agentGrantedPromotions")).size());

    RecordingMessageSink sink = (RecordingMessageSink) fix.resolve("/atg/dynamo/messaging/RecordingMessageSink");
    // Clearing the sink makes the last JMS type checked below come from the save.
    sink.clear();
    assertTrue(wallet.handleSaveWallet(request, response));
    assertEquals(45.0, total(), 0.001);
    List active = (List) customer.getPropertyValue("activePromotions");
    assertEquals(1, active.size());
    assertEquals("fiveOff", ((RepositoryItem) ((RepositoryItem) active.get(0)).getPropertyValue("promotion")).getRepositoryId());
    // Saving turns the agent-granted fiveOff into an active promotion on the profile and empties
    // agentGrantedPromotions.
    assertTrue(((List) customer.getPropertyValue("agentGrantedPromotions")).isEmpty());
    assertEquals("atg.commerce.csr.GrantPromotion", sink.getLastJMSType());

    act("grant", "tenPercent");
    assertEquals(40.0, total(), 0.001);
    // tenPercent was granted after the save, so reverting drops it and the total returns to 45.
    assertTrue(wallet.handleRevertWallet(request, response));
    assertEquals(45.0, total(), 0.001); // back to the saved wallet
    assertTrue(((List) customer.getPropertyValue("agentGrantedPromotions")).isEmpty());
    assertTrue(wallet.getFormExceptions().isEmpty());
  }

  @Test
  public void grantingAnUnknownOrExpiredPromotionIsAFormErrorAndChangesNothing() throws Exception {
    MutableRepositoryItem expired = (MutableRepositoryItem) promotion(fix, "old", "Order Discount", "amountOff", 3);
    // 86400000 ms is one day, so the promotion ended a day ago.
    expired.setPropertyValue("endUsable", new java.sql.Timestamp(System.currentTimeMillis() - 86400000L));
    wallet.setPromotionId("nope");
    // Return values are not asserted here; the errors are read from the form exceptions.
    wallet.handleGrantForCustomer(request, response);
    wallet.setPromotionId("old");
    wallet.handleGrantForCustomer(request, response);
    assertEquals(Arrays.asList("There is no promotion nope.", "The promotion old has expired."), messages());
    assertTrue(((List) customer.getPropertyValue("agentGrantedPromotions")).isEmpty());
  }

  @Test
  public void aPromotionHeldAlreadyIsNotGrantedTwice() throws Exception {
    act("grant", "fiveOff");
    act("grant", "fiveOff");
    // The second grant of fiveOff adds nothing, so a single 5 comes off the total.
    assertEquals(1, ((Collection) customer.getPropertyValue("agentGrantedPromotions")).size());
    assertEquals(45.0, total(), 0.001);
  }

  @Test
  public void aGlobalPromotionIsInTheWalletAndCanBeExcluded() throws Exception {
    MutableRepositoryItem free = (MutableRepositoryItem) promotion(fix, "freeShip", "Shipping Discount", "free", 0);
    free.setPropertyValue("global", Boolean.TRUE);
    free.setPropertyValue("minimumSubtotal", 0.0);
    ((atg.commerce.order.ShippingGroup) order.getShippingGroups().get(0)).setShippingMethod("Ground");
    // Clears the states built in setUp, which predate freeShip, so that search builds them again.
    wallet.getBasePromotionStates().clear();
    wallet.search(request, response); // initializes again: the global promotion is there
    wallet.handleUpdatePrice(request, response);
    assertEquals(50.0, total(), 0.001); // $5 ground shipping taken off
    assertTrue(wallet.getWalletPromotionStates().isHasPromotionKey("freeShip"));
    act("exclude", "freeShip");
    // Excluding free shipping adds the 5 ground charge back: 50 + 5 = 55.
    assertEquals(55.0, total(), 0.001);
  }

  /**
   * Collects every form exception message in the order it was recorded.
   */
  List<String> messages() {
    List<String> messages = new java.util.ArrayList<>();
    for (Object e : wallet.getFormExceptions()) messages.add(((DropletException) e).getMessage());
    return messages;
  }
}
