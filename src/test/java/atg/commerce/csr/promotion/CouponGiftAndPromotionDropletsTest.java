/*
 * Tests coupon claiming, gift with purchase selection and several promotion droplets against an
 * order for ann. That order is made the current order in the order holder, and a fiveOff promotion
 * takes 5 off an order. Form handlers are created fresh for each call, while droplets are resolved
 * and serviced with a fixture request. Results are read from form exceptions, order totals,
 * profile properties, and the named renderings that droplets record on the request.
 */
package atg.commerce.csr.promotion;

import static org.junit.Assert.*;

import atg.commerce.csr.environment.CSREnvironmentTools;
import atg.commerce.csr.order.CSROrderHolder;
import atg.commerce.csr.util.CscFixture;
import atg.commerce.order.CommerceItem;
import atg.commerce.order.Order;
import atg.commerce.promotion.GiftWithPurchaseSelection;
import atg.droplet.DropletException;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryItem;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.DynamoServlet;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import org.junit.Before;
import org.junit.Test;

/** Coupons, gifts with purchase and the promotion droplets, through their components. */
public class CouponGiftAndPromotionDropletsTest {
  /**
   * Nucleus path prefix of the promotion components under test.
   */
  static final String P = "/atg/commerce/custsvc/promotion/";
  CscFixture fix;
  RepositoryItem customer;
  Order order;
  final DynamoHttpServletResponse response = new DynamoHttpServletResponse();

  @Before
  public void setUp() throws Exception {
    fix = new CscFixture();
    fix.request();
    fix.agent("agent1");
    customer = fix.customer("ann");
    order = fix.order(customer.getRepositoryId(), "INCOMPLETE", 2, 1, 1); // subtotal $50
    ((CSROrderHolder) fix.resolve(CSREnvironmentTools.ORDER_HOLDER_PATH)).setCurrent(order);
    PromotionWalletTest.promotion(fix, "fiveOff", "Order Discount", "amountOff", 5);
  }

  /**
   * The claim code is the coupon's repository id, and every coupon made here grants only fiveOff.
   */
  MutableRepositoryItem coupon(String pCode, int pMaxUses) throws Exception {
    MutableRepository claimables = (MutableRepository) fix.resolve("/atg/commerce/claimable/ClaimableRepository");
    MutableRepositoryItem coupon = claimables.createItem(pCode, "coupon");
    coupon.setPropertyValue("maxUses", pMaxUses);
    coupon.setPropertyValue("promotions", new HashSet<>(Arrays.asList(
        ((atg.repository.Repository) fix.resolve("/atg/commerce/pricing/Promotions")).getItem("fiveOff", "promotion"))));
    return (MutableRepositoryItem) claimables.addItem(coupon);
  }

  /**
   * A new handler per claim, so message reads only this claim's first error.
   */
  CSRCouponFormHandler claim(String pCode) throws Exception {
    CSRCouponFormHandler handler = (CSRCouponFormHandler) fix.nucleus.createComponent(P + "CouponFormHandler");
    handler.setCouponClaimCode(pCode);
    handler.handleClaimCoupon(fix.request(), response);
    return handler;
  }

  static String message(atg.droplet.GenericFormHandler pHandler) {
    // The first form exception's message, or null when the handler recorded none.
    return pHandler.getFormExceptions().isEmpty() ? null : ((DropletException) pHandler.getFormExceptions().get(0)).getMessage();
  }

  @Test
  public void claimingACouponGrantsItsPromotionAndLowersTheTotal() throws Exception {
    RepositoryItem coupon = coupon("SAVE5", 1);
    assertNull(message(claim("SAVE5")));
    // 50 subtotal minus fiveOff's 5 leaves 45.
    assertEquals(45.0, order.getPriceInfo().getTotal(), 0.001);
    assertEquals(1, coupon.getPropertyValue("uses"));
    List active = (List) customer.getPropertyValue("activePromotions");
    // The active promotion entry on the profile records the coupon it came from.
    assertEquals(coupon, ((RepositoryItem) active.get(0)).getPropertyValue("coupon"));
    CurrentPromotionStates states = (CurrentPromotionStates) fix.resolve(P + "CurrentPromotionStates");
    assertTrue(states.isHasPromotionKey("fiveOff"));
  }

  @Test
  public void anUnknownUsedUpOrEmptyCouponCodeIsAFormError() throws Exception {
    // uses is set equal to maxUses (1), so the coupon has no uses left before any claim.
    coupon("ONCE", 1).setPropertyValue("uses", 1);
    assertEquals("There is no coupon NOPE.", message(claim("NOPE")));
    assertEquals("The coupon ONCE has no uses left.", message(claim("ONCE")));
    // A code of only whitespace is reported as no code.
    assertEquals("Enter a coupon code", message(claim(" ")));
    // None of the three failed claims granted a promotion.
    assertTrue(((List) customer.getPropertyValue("activePromotions")).isEmpty());
  }

  @Test
  public void aGiftIsOfferedChosenAndFree() throws Exception {
    fix.catalogItem("sku", "gift-sku", 8.0);
    // A global, free item discount whose only gift sku is gift-sku, which the catalog prices at
    // 8.0.
    MutableRepositoryItem gift = (MutableRepositoryItem) PromotionWalletTest.promotion(fix, "gift", "Item Discount", "free", 0);
    gift.setPropertyValue("global", Boolean.TRUE);
    gift.setPropertyValue("skuIds", new HashSet<>(Arrays.asList("gift-sku")));
    DynamoHttpServletRequest request = fix.request("order", order);
    ((DynamoServlet) fix.resolve(P + "GiftWithPurchaseSelectionsDroplet")).service(request, response);
    // The output rendering lists the selections the order can receive, and the gift promotion
    // comes first.
    Collection selections = (Collection) request.getRendering("output").getParameters().get("selections");
    assertEquals(gift, ((GiftWithPurchaseSelection) selections.iterator().next()).getPromotion());

    CSRGiftWithPurchaseFormHandler handler =
        (CSRGiftWithPurchaseFormHandler) fix.nucleus.createComponent(P + "GiftWithPurchaseFormHandler");
    handler.setOrder(order);
    handler.setPromotionId("gift");
    handler.setGiftSkuId("sku-0"); // not a gift of the promotion
    handler.handleMakeGiftSelection(fix.request(), response);
    assertEquals("No such gift sku-0 of promotion gift", message(handler));
    // Clears the first attempt's error so message reports only the second attempt.
    handler.resetFormExceptions();
    handler.setGiftSkuId("gift-sku");
    handler.setProductId("prod-0");
    handler.handleMakeGiftSelection(fix.request(), response);
    assertNull(message(handler));
    // The gift is added as the third commerce item of the order.
    CommerceItem added = (CommerceItem) order.getCommerceItems().get(2);
    assertEquals("gift-sku", added.getCatalogRefId());
    assertEquals(0.0, added.getPriceInfo().getAmount(), 0.001);
    // The gift is priced at 0 instead of its catalog 8.0, so the total stays at the 50 subtotal.
    assertEquals(50.0, order.getPriceInfo().getTotal(), 0.001);

    // With only available selections asked for and the gift already chosen, the droplet renders
    // "empty".
    request = fix.request("order", order, "onlyOutputAvailableSelections", Boolean.TRUE);
    ((DynamoServlet) fix.resolve(P + "GiftWithPurchaseSelectionsDroplet")).service(request, response);
    assertNotNull(request.getRendering("empty"));
  }

  /**
   * Returns the name of the droplet's last rendering, e.g. "true" or "false" from the boolean
   * droplets, or "error" when a parameter is missing.
   */
  String render(String pDroplet, Object... pParams) throws Exception {
    DynamoHttpServletRequest request = fix.request(pParams);
    ((DynamoServlet) fix.resolve(P + pDroplet)).service(request, response);
    return request.getRenderings().get(request.getRenderings().size() - 1).getName();
  }

  @Test
  public void thePromotionDropletsAnswerFromTheRepositoryProfileAndOrder() throws Exception {
    MutableRepositoryItem old = (MutableRepositoryItem) PromotionWalletTest.promotion(fix, "old", "Order Discount", "amountOff", 1);
    // endUsable is one second in the past, so "old" counts as expired.
    old.setPropertyValue("endUsable", new java.sql.Timestamp(System.currentTimeMillis() - 1000));
    assertEquals("true", render("IsExpiredPromotion", "promotionId", "old"));
    assertEquals("false", render("IsExpiredPromotion", "promotionId", "fiveOff"));

    atg.userprofiling.Profile profile = fix.envTools().getActiveCustomerProfile();
    assertEquals("false", render("ProfileHasPromotionDroplet", "promotionId", "fiveOff", "customerProfile", profile));
    // A coupon with maxUses -1; the claim's result is not checked, only its effect on the profile.
    coupon("SAVE5", -1);
    claim("SAVE5");
    assertEquals("true", render("ProfileHasPromotionDroplet", "promotionId", "fiveOff", "customerProfile", profile));
    DynamoHttpServletRequest request = fix.request("promotionId", "fiveOff");
    ((DynamoServlet) fix.resolve(P + "ProfileHasPromotionDroplet")).service(request, response);
    // Without customerProfile the droplet renders "error" and names the missing parameter.
    assertEquals("The parameter customerProfile is not defined.", request.getRendering("error").getParameters().get("errorMessage"));

    request = fix.request("order", order, "byType", Boolean.TRUE);
    ((DynamoServlet) fix.resolve(P + "PromotionViewDroplet")).service(request, response);
    assertEquals(Arrays.asList(fix.resolve("/atg/commerce/pricing/Promotions") == null ? null
        : ((atg.repository.Repository) fix.resolve("/atg/commerce/pricing/Promotions")).getItem("fiveOff", "promotion")),
        request.getRendering("output").getParameters().get("orderPromotions"));
    // With byType the order's promotions come back grouped, and fiveOff is the single one counted.
    assertEquals(1, request.getRendering("output").getParameters().get("promotionCount"));
    request = fix.request("order", order, "byType", "true"); // as a page passes it
    ((DynamoServlet) fix.resolve(P + "PromotionViewDroplet")).service(request, response);
    assertEquals(1, request.getRendering("output").getParameters().get("promotionCount"));
    // With no order parameter the droplet renders "error".
    assertEquals("error", render("PromotionViewDroplet"));

    request = fix.request("promotion", old, "elementName", "sites");
    ((DynamoServlet) fix.resolve(P + "GetAvailableSitesForPromotionDroplet")).service(request, response);
    // The number of sites returned for the promotion equals the number of sites the agent can
    // access.
    assertEquals(fix.agentTools().getAgentAccessibleSites().size(),
                 ((List) request.getRendering("output").getParameters().get("sites")).size());
  }
}
