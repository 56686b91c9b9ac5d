/*
 * Tests the returns and exchanges flow on a fulfilled order of customer cust1. start() marks the
 * order's shipping groups NO_PENDING_ACTION, prices the order and splits its total over two credit
 * cards, the first paying 10 and the second the rest. A test starts a return through
 * StartReturnExchangeProcess, which places a ReturnRequest on the cart holder; selectTwoItems sets
 * quantities and reasons on it, and submit drives the ReturnFormHandler steps in order: select,
 * start a return or an exchange, confirm, then receive. Other tests cover refund edits, the
 * quantity and exchange droplets, and the validatePaymentGroups pipeline.
 */
package atg.commerce.csr.returns;

import static org.junit.Assert.*;

import atg.commerce.csr.order.CSROrderHolder;
import atg.commerce.csr.util.CscFixture;
import atg.commerce.order.CommerceItem;
import atg.commerce.order.CommerceItemManager;
import atg.commerce.order.CreditCard;
import atg.commerce.order.CreditCardRefund;
import atg.commerce.order.Order;
import atg.commerce.order.ShippingGroup;
import atg.commerce.order.ShippingGroupCommerceItemRelationship;
import atg.commerce.pricing.PricingAdjustment;
import atg.commerce.pricing.PricingTools;
import atg.commerce.states.StateDefinitions;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryItem;
import atg.service.pipeline.PipelineManager;
import atg.service.pipeline.PipelineResultImpl;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.servlet.ServletException;
import org.junit.Before;
import org.junit.Test;

/** Returns and exchanges of a fulfilled order, their refunds, views and checkout chain. */
public class ReturnsTest {
  /**
   * Nucleus path prefix of the returns components.
   */
  static final String R = "/atg/commerce/custsvc/returns/";
  CscFixture mFix;
  RepositoryItem mCustomer;
  Order mOrder;          // sku-0 x1 at 10, sku-1 x2 at 20, shipped in one group, paid by two credit cards
  /**
   * The cart holder, which keeps the current order and the ReturnRequest in progress.
   */
  CSROrderHolder mCart;

  @Before
  public void start() throws Exception {
    mFix = new CscFixture();
    mFix.request();
    mFix.agent("agent1");
    mCustomer = mFix.customer("cust1");
    mOrder = mFix.order(mCustomer.getRepositoryId(), "NO_PENDING_ACTION", 2, 1, 2);
    // Every shipping group is marked NO_PENDING_ACTION, which the tests treat as shipped;
    // nothingShippedCannotBeReturned shows a SUBMITTED order cannot start a return.
    for (Object g : mOrder.getShippingGroups()) {
      ((ShippingGroup) g).setState(StateDefinitions.SHIPPINGGROUPSTATES.getStateValue("NO_PENDING_ACTION"));
    }
    // The order is priced before the card amounts are set, because the second card's amount is
    // derived from the total.
    pricing().performPricingOperation("ORDER_TOTAL", mOrder, null, null, null, null);
    // Only the payment groups at indexes 1 and 2 get amounts: 10, and the total minus 10.
    List cards = mOrder.getPaymentGroups();
    ((CreditCard) cards.get(1)).setAmount(10);
    ((CreditCard) cards.get(2)).setAmount(mOrder.getPriceInfo().getTotal() - 10);
    // updateOrder saves the states and amounts set above on the order.
    mFix.orderManager().updateOrder(mOrder);
    mCart = (CSROrderHolder) mFix.resolve("/atg/commerce/custsvc/order/ShoppingCart");
  }

  PricingTools pricing() { return (PricingTools) mFix.resolve("/atg/commerce/pricing/PricingTools"); }
  /**
   * Tests call this more than once in one flow, and each step still works on the ReturnRequest
   * held by mCart.
   */
  ReturnFormHandler form() { return (ReturnFormHandler) mFix.resolve(R + "ReturnFormHandler"); }
  ReturnTools tools() { return (ReturnTools) mFix.resolve(R + "ReturnTools"); }

  /** The agent starts a return on the order (as the order page's "return" button does). */
  StartReturnExchangeProcess startReturn(String pOrderId) throws Exception {
    StartReturnExchangeProcess start = (StartReturnExchangeProcess) mFix.resolve(R + "StartReturnExchangeProcess");
    Map input = new HashMap();
    input.put("newOrderId", pOrderId);
    start.setInputParameters(input);
    start.resetFormExceptions();
    start.handleChangeEnvironment(mFix.request(), new DynamoHttpServletResponse());
    return start;
  }

  /**
   * Walks shipping groups and then their items, and returns the first return item whose commerce
   * item has the SKU, or null if none has it.
   */
  ReturnItem item(ReturnRequest pRequest, String pSku) {
    for (Object g : pRequest.getShippingGroupList()) {
      for (Object i : ((ReturnShippingGroup) g).getItemList()) {
        if (((ReturnItem) i).getCommerceItem().getCatalogRefId().equals(pSku)) return (ReturnItem) i;
      }
    }
    return null;
  }

  /** Starts a return and selects sku-0 x1 and sku-1 x1 (of 2) with their reasons. */
  ReturnRequest selectTwoItems() throws Exception {
    // The start is asserted first, because mCart holds no request if it failed.
    assertFalse(startReturn(mOrder.getId()).getFormError());
    ReturnRequest request = mCart.getReturnRequest();
    // quantityToProcess is how many of an item this return takes: all of sku-0 and one of sku-1's
    // two.
    item(request, "sku-0").setQuantityToProcess(1);
    item(request, "sku-0").setReturnReason("damaged");
    item(request, "sku-1").setQuantityToProcess(1);
    item(request, "sku-1").setReturnReason("wrongSize");
    return request;
  }

  /**
   * Clears exceptions, then calls one handle method by name with a new request and response and
   * returns its result. Any other name, such as confirmReturn, falls to handleConfirmReturn, which
   * works on any BaseReturnFormHandler.
   */
  boolean submit(String pHandle, BaseReturnFormHandler pForm) throws Exception {
    pForm.resetFormExceptions();
    DynamoHttpServletRequest req = mFix.request();
    DynamoHttpServletResponse res = new DynamoHttpServletResponse();
    switch (pHandle) {
      case "selectReturnItems": return ((ReturnFormHandler) pForm).handleSelectReturnItems(req, res);
      case "selectItemsAndStartReturn": return ((ReturnFormHandler) pForm).handleSelectItemsAndStartReturn(req, res);
      case "startReturnProcess": return ((ReturnFormHandler) pForm).handleStartReturnProcess(req, res);
      case "startExchangeProcess": return ((ReturnFormHandler) pForm).handleStartExchangeProcess(req, res);
      case "receiveReturnItems": return ((ReturnFormHandler) pForm).handleReceiveReturnItems(req, res);
      default: return pForm.handleConfirmReturn(req, res);
    }
  }

  @Test
  public void returnTwoItemsOneInPartThenReceiveThem() throws Exception {
    ReturnRequest request = selectTwoItems();
    ReturnFormHandler form = form();
    submit("selectItemsAndStartReturn", form);
    assertFalse(form.getFormExceptions().toString(), form.getFormError());
    assertEquals(2, request.getReturnItemList().size());
    assertEquals(1, item(request, "sku-1").getQuantityToReturn());
    assertEquals(20.0, item(request, "sku-1").getRefundAmount(), 0.001);
    submit("startReturnProcess", form);
    assertFalse(form.getFormExceptions().toString(), form.getFormError());
    // Total refund 30 = 10 for sku-0 + 20 for one sku-1.
    assertEquals(30.0, request.getTotalRefundAmount(), 0.001);
    // the first card refunds what it paid (10), the second the rest, the store credit nothing
    List refunds = request.getRefundMethodList();
    assertEquals(3, refunds.size());
    assertEquals(10.0, ((CreditCardRefund) refunds.get(0)).getAmount(), 0.001);
    assertEquals(20.0, ((CreditCardRefund) refunds.get(1)).getAmount(), 0.001);
    // The allocated amount equals the total, so all 30 is spread: 10 on the first card and 20 on
    // the second.
    assertEquals(30.0, request.getAllocatedAmount(), 0.001);

    // Confirm stores the request in the order repository under its request id, in state
    // PENDING_MERCHANDISE and with the agent recorded.
    submit("confirmReturn", form);
    assertFalse(form.getFormExceptions().toString(), form.getFormError());
    RepositoryItem stored = ((MutableRepository) mFix.resolve("/atg/commerce/order/OrderRepository"))
        .getItem(request.getRequestId(), "returnRequest");
    assertEquals("PENDING_MERCHANDISE", stored.getPropertyValue("state"));
    assertEquals(30.0, stored.getPropertyValue("totalRefundAmount"));
    assertNotNull(stored.getPropertyValue("agentId"));
    assertSame(request, ((ReturnsDataHolder) mFix.resolve(R + "ReturnsDataHolder")).getReturnRequest());
    // a later return of the order sees what this one took back
    ReturnRequest next = ((ReturnManager) mFix.resolve(R + "ReturnManager")).createReturnRequest(mOrder.getId(), null, null);
    assertEquals(1, item(next, "sku-1").getQuantityAvailable());
    assertEquals(0, item(next, "sku-0").getQuantityAvailable());

    // All three maps are keyed by return item id and give its request id, its received quantity as
    // a string and its disposition; each item is received once, its full return.
    Map requests = new HashMap(), quantities = new HashMap(), dispositions = new HashMap();
    for (Object i : request.getReturnItemList()) {
      requests.put(((ReturnItem) i).getId(), request.getRequestId());
      quantities.put(((ReturnItem) i).getId(), "1");
      dispositions.put(((ReturnItem) i).getId(), "resell");
    }
    form.setReturnItemsRequests(requests);
    form.setReceiveItemQuantities(quantities);
    form.setReturnItemDispositions(dispositions);
    submit("receiveReturnItems", form);
    assertFalse(form.getFormExceptions().toString(), form.getFormError());
    // Read back through ReturnTools; receiving everything expected moves the request to COMPLETE.
    ReturnRequest received = tools().getReturnRequest(request.getRequestId());
    assertEquals("COMPLETE", received.getState());
    assertEquals(1, ((ReturnItem) received.getReturnItemList().get(1)).getQuantityReceived());
    assertEquals("resell", ((ReturnItem) received.getReturnItemList().get(0)).getDisposition());
  }

  @Test
  public void selectionRulesAndReceiptBeyondTheReturn() throws Exception {
    ReturnRequest request = selectTwoItems();
    ReturnFormHandler form = form();
    // 3 exceeds sku-1's 2, and a blank reason on sku-0 counts as missing; one submit reports both
    // errors.
    item(request, "sku-1").setQuantityToProcess(3);
    item(request, "sku-0").setReturnReason(" ");
    submit("selectReturnItems", form);
    String errors = form.getFormExceptions().toString();
    assertTrue(errors, errors.contains("more than can be returned") && errors.contains("reason for returning sku-0"));
    // With nothing selected, the select step asks for at least one item.
    item(request, "sku-0").setQuantityToProcess(0);
    item(request, "sku-1").setQuantityToProcess(0);
    submit("selectReturnItems", form);
    assertTrue(form.getFormExceptions().toString().contains("Select at least one item"));

    // Only sku-1 x1 is selected, so the confirmed return has a single item, whose id keys the
    // receive maps.
    item(request, "sku-1").setQuantityToProcess(1);
    submit("selectReturnItems", form);
    submit("startReturnProcess", form);
    submit("confirmReturn", form);
    assertFalse(form.getFormExceptions().toString(), form.getFormError());
    String itemId = ((ReturnItem) request.getReturnItemList().get(0)).getId();
    form.setReturnItemsRequests(new HashMap(Map.of(itemId, request.getRequestId())));
    // Receiving 2 of an item expected once is refused, and the request stays PENDING_MERCHANDISE.
    form.setReceiveItemQuantities(new HashMap(Map.of(itemId, "2")));
    submit("receiveReturnItems", form);
    assertTrue(form.getFormExceptions().toString().contains("is more than the 1 still expected"));
    assertEquals("PENDING_MERCHANDISE", tools().getReturnRequest(request.getRequestId()).getState());
  }

  @Test
  public void nothingShippedCannotBeReturned() throws Exception {
    Order cart = mFix.order(mCustomer.getRepositoryId(), "SUBMITTED", 1, 1, 1);
    // The cart's request is cleared first, so the null afterwards shows that the failed start
    // placed none.
    mCart.setReturnRequest(null);
    assertTrue(startReturn(cart.getId()).getFormError());
    assertNull(mCart.getReturnRequest());
  }

  /** Starts an exchange of sku-1 x1; the agent then takes sku-9 (at 30) instead in the replacement order. */
  ReturnRequest exchangeForAnother() throws Exception {
    ReturnRequest request = selectTwoItems();
    item(request, "sku-0").setQuantityToProcess(0);
    ReturnFormHandler form = form();
    submit("selectReturnItems", form);
    submit("startExchangeProcess", form);
    assertFalse(form.getFormExceptions().toString(), form.getFormError());
    Order replacement = request.getReplacementOrder();
    assertEquals(mOrder.getId(), replacement.getCreatedByOrderId());
    assertEquals(replacement.getId(), mCart.getCurrent().getId());
    CommerceItemManager cim = mFix.orderManager().getCommerceItemManager();
    cim.removeItemFromOrder(replacement, ((CommerceItem) replacement.getCommerceItems().get(0)).getId());
    mFix.catalogItem("sku", "sku-9", 30.0);
    cim.addItemToOrder(replacement, cim.createCommerceItem("sku-9", "prod-0", 1));
    pricing().performPricingOperation("ORDER_TOTAL", replacement, null, null, null, null);
    CreditCard card = (CreditCard) replacement.getPaymentGroups().get(0);
    card.setCreditCardNumber("4111111111111111");
    card.setExpirationMonth("12");
    card.setExpirationYear("2099");
    // The card covers what the refund does not: the replacement total minus the 20 refund for
    // sku-1.
    card.setAmount(replacement.getPriceInfo().getTotal() - request.getTotalRefundAmount());
    return request;
  }

  @Test
  public void exchangeAnItemForAnother() throws Exception {
    ReturnRequest request = exchangeForAnother();
    Order replacement = request.getReplacementOrder();
    // While the exchange is pending, IsReturnExchange renders true with the process name Exchange.
    IsReturnExchange isExchange = (IsReturnExchange) mFix.resolve(R + "IsReturnExchange");
    DynamoHttpServletRequest page = mFix.request();
    isExchange.service(page, new DynamoHttpServletResponse());
    assertEquals(ProcessName.Exchange, page.getRendering("true").getParameter("returnProcessName"));

    ReturnFormHandler form = form();
    submit("confirmReturn", form);
    assertFalse(form.getFormExceptions().toString(), form.getFormError());
    // Confirming submits the replacement order, turns the 20 refund into a generated store credit
    // and leaves the payment state Due.
    assertEquals("SUBMITTED", StateDefinitions.ORDERSTATES.getStateString(replacement.getState()));
    assertEquals(ReturnPaymentState.Due, request.getReturnPaymentState());
    assertEquals(20.0, request.getGeneratedStoreCredit().getAmount(), 0.001);
    // IsBalancingPaymentGroup renders true for the generated store credit's id.
    IsBalancingPaymentGroup balancing = (IsBalancingPaymentGroup) mFix.resolve(R + "IsBalancingPaymentGroup");
    page = mFix.request("paymentGroupId", request.getGeneratedStoreCredit().getId());
    balancing.service(page, new DynamoHttpServletResponse());
    assertNotNull(page.getRendering("true"));
    page = mFix.request("paymentGroupId", replacement.getPaymentGroups().get(0).toString());
    balancing.service(page, new DynamoHttpServletResponse());
    assertNotNull(page.getRendering("false"));
  }

  @Test
  public void aGiftPromotionOnTwoItemsOffersOneGift() throws Exception {
    // A free-gift promotion is put on each commerce item of the original order; the gift droplet
    // is expected to offer one selection for the replacement, not one per item.
    MutableRepository promotions = (MutableRepository) mFix.resolve("/atg/commerce/pricing/Promotions");
    MutableRepositoryItem gift = promotions.createItem("gift", "Item Discount");
    gift.setPropertyValue("discountType", "free");
    gift.setPropertyValue("skuIds", new java.util.HashSet<>(List.of("gift-sku")));
    promotions.addItem(gift);
    for (Object ci : mOrder.getCommerceItems()) {
      ((CommerceItem) ci).getPriceInfo().getAdjustments().add(new PricingAdjustment("gift", gift, 0, 1));
    }
    ReturnRequest request = exchangeForAnother();
    DynamoHttpServletRequest page = mFix.request("order", request.getReplacementOrder());
    ((atg.servlet.DynamoServlet) mFix.resolve("/atg/commerce/custsvc/promotion/GiftWithPurchaseSelectionsDroplet"))
        .service(page, new DynamoHttpServletResponse());
    assertEquals(1, ((java.util.Collection) page.getRendering("output").getParameter("selections")).size());
  }

  @Test
  public void anInvalidCardStopsTheReplacementOrder() throws Exception {
    ReturnRequest request = exchangeForAnother();
    ((CreditCard) request.getReplacementOrder().getPaymentGroups().get(0)).setCreditCardNumber("4111111111111112");
    ReturnFormHandler form = form();
    submit("confirmReturn", form);
    assertTrue(form.getFormExceptions().toString().contains("is not valid"));
    assertEquals("INCOMPLETE", StateDefinitions.ORDERSTATES.getStateString(request.getReplacementOrder().getState()));
  }

  /**
   * Prepares the ModifyRefundValuesFormHandler: it clears exceptions and every input so earlier
   * calls leave nothing, then keys any given item refunds by position "0", "1" and so on, in the
   * order passed.
   */
  ModifyRefundValuesFormHandler refunds(ReturnRequest pRequest, String... pItemRefunds) {
    ModifyRefundValuesFormHandler form = (ModifyRefundValuesFormHandler) mFix.resolve(R + "ModifyRefundValuesFormHandler");
    form.resetFormExceptions();
    form.setReturnRequest(pRequest);
    form.setReturnItemRefunds(null);
    form.setShippingAdjustment(null);
    form.setOtherAdjustment(null);
    form.setModifyRefundValuesSuccessURL(null);
    if (pItemRefunds.length > 0) {
      Map values = new HashMap();
      for (int i = 0; i < pItemRefunds.length; i++) values.put(Integer.toString(i), pItemRefunds[i]);
      form.setReturnItemRefunds(values);
    }
    return form;
  }

  @Test
  public void changeAndResetRefundValuesAcrossPaymentGroups() throws Exception {
    ReturnRequest request = selectTwoItems();
    submit("selectReturnItems", form());
    submit("startReturnProcess", form());
    ModifyRefundValuesFormHandler form = refunds(request);
    // Before any edit, item 1's refund is shown as a formatted negative amount.
    assertEquals("-$20.00", form.getReturnItemRefunds().get("1"));
    // Refunds are negative and may be formatted or plain: 5 + 15 + 12.50 gives 32.5.
    form.setReturnItemRefunds(new HashMap(Map.of("0", "-$5.00", "1", "-15")));
    form.setOtherAdjustment("-12.50");
    DynamoHttpServletResponse res = new DynamoHttpServletResponse();
    form.handleModifyRefundValues(mFix.request(), res);
    assertFalse(form.getFormExceptions().toString(), form.getFormError());
    assertEquals(32.5, request.getTotalRefundAmount(), 0.001);
    List methods = request.getRefundMethodList();
    // The first card takes 10 and the second up to 22.5, capped at what it paid, which is the
    // total minus 10; the third payment group gets the rounded rest.
    double secondCard = mOrder.getPriceInfo().getTotal() - 10;
    assertEquals(10.0, ((CreditCardRefund) methods.get(0)).getAmount(), 0.001);
    assertEquals(Math.min(22.5, secondCard), ((CreditCardRefund) methods.get(1)).getAmount(), 0.001);
    assertEquals(PricingTools.round(32.5 - 10 - Math.min(22.5, secondCard)),
                 ((atg.commerce.order.Refund) methods.get(2)).getAmount(), 0.001);
    // With the success URL cleared by refunds(), the redirect still goes to refund.jsp.
    assertEquals("refund.jsp", res.getRedirectURL());

    form = refunds(request);
    form.setResetRefundValuesSuccessURL(null);
    res = new DynamoHttpServletResponse();
    // Reset restores the computed values: total 30, other refund 0, and item 1 back at 20.
    form.handleResetRefundValues(mFix.request(), res);
    assertEquals("refund.jsp", res.getRedirectURL());
    assertEquals(30.0, request.getTotalRefundAmount(), 0.001);
    assertEquals(0.0, request.getOtherRefund(), 0.001);
    assertEquals(20.0, ((ReturnItem) request.getReturnItemList().get(1)).getRefundAmount(), 0.001);
  }

  @Test
  public void aDebitOrAWrongAmountIsRefused() throws Exception {
    ReturnRequest request = selectTwoItems();
    submit("selectReturnItems", form());
    // A positive value counts as a debit and is refused, and the second call fails on the text
    // abc; neither call changes the 30 total.
    ModifyRefundValuesFormHandler form = refunds(request, "5.00", "-20");
    form.handleModifyRefundValues(mFix.request(), new DynamoHttpServletResponse());
    assertTrue(form.getFormExceptions().toString().contains("cannot be a debit: 5.0"));
    form = refunds(request, "-10", "abc");
    form.handleModifyRefundValues(mFix.request(), new DynamoHttpServletResponse());
    assertTrue(form.getFormExceptions().toString().contains("is not an amount: abc"));
    assertEquals(30.0, request.getTotalRefundAmount(), 0.001);
  }

  @Test
  public void quantitiesAndCounts() throws Exception {
    ReturnRequest request = selectTwoItems();
    submit("selectReturnItems", form());
    // For sku-1 after selection, the droplet reports, as longs, 2 shipped, 2 available, 1 to
    // return and 0 received.
    DynamoHttpServletRequest page = mFix.request("item", item(request, "sku-1"));
    ((GetReturnItemQuantityInfoDroplet) mFix.resolve(R + "GetReturnItemQuantityInfoDroplet"))
        .service(page, new DynamoHttpServletResponse());
    Map seen = page.getRendering("output").getParameters();
    assertEquals(2L, seen.get("quantityShipped"));
    assertEquals(2L, seen.get("quantityAvailable"));
    assertEquals(1L, seen.get("quantityToReturn"));
    assertEquals(0L, seen.get("quantityReceived"));
    // The count droplet sums the selected quantities as a double: 1 + 1 = 2.
    page = mFix.request("item", request);
    ((GetReturnRequestItemCountDroplet) mFix.resolve(R + "GetReturnRequestItemCountDroplet"))
        .service(page, new DynamoHttpServletResponse());
    assertEquals(2.0, page.getRendering("output").getParameter("itemCount"));

    submit("startReturnProcess", form());
    submit("confirmReturn", form());
    // After confirm, the droplet reports 1 returned for sku-1's shipping relationship.
    ShippingGroupCommerceItemRelationship rel = item(request, "sku-1").getRelationship();
    GetCommerceItemRelationshipReturnedQuantityDroplet returned = (GetCommerceItemRelationshipReturnedQuantityDroplet)
        mFix.resolve(R + "GetCommerceItemRelationshipReturnedQuantityDroplet");
    page = mFix.request("itemRelationship", rel);
    returned.service(page, new DynamoHttpServletResponse());
    assertEquals(1L, page.getRendering("output").getParameter("returnedQuantity"));
    // Without an itemRelationship parameter, or with a string where a return request belongs, the
    // droplets throw ServletException.
    try {
      returned.service(mFix.request(), new DynamoHttpServletResponse());
      fail("no relationship");
    } catch (ServletException expected) { }
    try {
      ((GetReturnRequestItemCountDroplet) mFix.resolve(R + "GetReturnRequestItemCountDroplet"))
          .service(mFix.request("item", "rr1"), new DynamoHttpServletResponse());
      fail("not a return request");
    } catch (ServletException expected) { }
  }

  @Test
  public void theChainDispatchesOnAnExchangeOrderAndOnExpiredPromotions() throws Exception {
    MutableRepository promotions = (MutableRepository) mFix.resolve("/atg/commerce/pricing/Promotions");
    MutableRepositoryItem promotion = promotions.createItem("promotion");
    // endUsable lies one day (86400000 ms) in the past, so the adjustment's promotion has expired
    // and the chain reports ExpiredPromotion.
    promotion.setPropertyValue("endUsable", new java.sql.Timestamp(System.currentTimeMillis() - 86400000L));
    promotions.addItem(promotion);
    mOrder.getPriceInfo().getAdjustments().add(new PricingAdjustment("expired", promotion, -1, 1));
    PipelineManager pipelines = (PipelineManager) mFix.resolve("/atg/commerce/PipelineManager");

    PipelineResultImpl result = (PipelineResultImpl) pipelines.runProcess("validatePaymentGroups",
        new HashMap(Map.of("Order", mOrder)));
    assertTrue(result.getLinksRun().contains("checkForExpiredPromotions"));
    assertNotNull(result.getError("ExpiredPromotion"));

    ((CreditCard) mOrder.getPaymentGroups().get(1)).setAmount(0);
    ((CreditCard) mOrder.getPaymentGroups().get(2)).setExpirationMonth("12");
    ((CreditCard) mOrder.getPaymentGroups().get(2)).setExpirationYear("2099");
    result = (PipelineResultImpl) pipelines.runProcess("validatePaymentGroups",
        new HashMap(Map.of("Order", mOrder, "bypassExpiredPromotionsCheck", true)));
    assertFalse(result.getLinksRun().contains("checkForExpiredPromotions"));
    assertNotNull(result.getError("PaymentGroupsDoNotCoverOrderTotal"));

    // With an exchange ReturnRequest whose replacement is this order, the chain runs only the two
    // dispatch links and credit card validation, with no errors.
    ReturnRequest exchange = new ReturnRequest(mOrder, ProcessName.Exchange);
    exchange.setReplacementOrder(mOrder);
    result = (PipelineResultImpl) pipelines.runProcess("validatePaymentGroups",
        new HashMap(Map.of("Order", mOrder, "ReturnRequest", exchange)));
    assertFalse(result.hasErrors());
    assertEquals(List.of("dispatchOnExpiredPromotions", "dispatchOnExchangeOrder", "validateCreditCards"),
                 result.getLinksRun());
  }

  @Test
  public void theReturnStartsWhenTheOrderChangeWarns() throws Exception {
    // The cart is transient and holds an unsaved item; the return still starts, with a warning
    // that the items will be lost.
    Order cart = mCart.getCurrent(true); // the agent's cart, with an item not yet kept
    cart.setTransient(true);
    CommerceItemManager cim = mFix.orderManager().getCommerceItemManager();
    cim.addItemToOrder(cart, cim.createCommerceItem("sku-0", "prod-0", 1));
    StartReturnExchangeProcess start = startReturn(mOrder.getId());
    assertFalse(start.getFormExceptions().toString(), start.getFormError());
    assertEquals(mOrder.getId(), mCart.getReturnRequest().getOrder().getId());
    assertTrue(((atg.web.messaging.MessageTools) mFix.resolve("/atg/web/messaging/MessageTools")).getMessages()
        .toString().contains("warning: The current shopping cart has items that will be lost."));
  }

  @Test
  public void aRefusedConfirmLeavesTheReplacementOrderAsItWas() throws Exception {
    // A refused confirm leaves the replacement with its card alone and no store credit; once the
    // number is set back, the same handler confirms, adding the store credit as the second group
    // and lowering the card to the total minus 20.
    ReturnRequest request = exchangeForAnother();
    Order replacement = request.getReplacementOrder();
    CreditCard card = (CreditCard) replacement.getPaymentGroups().get(0);
    card.setCreditCardNumber("4111111111111112");
    ReturnFormHandler form = form();
    submit("confirmReturn", form);
    assertTrue(form.getFormExceptions().toString().contains("is not valid"));
    assertEquals(List.of(card), replacement.getPaymentGroups());

    card.setCreditCardNumber("4111111111111111");
    submit("confirmReturn", form);
    assertFalse(form.getFormExceptions().toString(), form.getFormError());
    assertEquals("SUBMITTED", StateDefinitions.ORDERSTATES.getStateString(replacement.getState()));
    assertEquals(2, replacement.getPaymentGroups().size());
    assertSame(request.getGeneratedStoreCredit(), replacement.getPaymentGroups().get(1));
    assertEquals(20.0, request.getGeneratedStoreCredit().getAmount(), 0.001);
    assertEquals(replacement.getPriceInfo().getTotal() - 20.0, card.getAmount(), 0.001);
  }

  @Test
  public void afterTheConfirmedExchangeTheNewOrderIsNoExchange() throws Exception {
    // After confirm, the cart holder has a new current order and no return request, so
    // IsReturnExchange renders only false.
    ReturnRequest request = exchangeForAnother();
    IsReturnExchange isExchange = (IsReturnExchange) mFix.resolve(R + "IsReturnExchange");
    DynamoHttpServletRequest page = mFix.request();
    isExchange.service(page, new DynamoHttpServletResponse());
    assertNotNull(page.getRendering("true"));

    ReturnFormHandler form = form();
    submit("confirmReturn", form);
    assertFalse(form.getFormExceptions().toString(), form.getFormError());
    assertNotEquals(request.getReplacementOrder().getId(), mCart.getCurrent().getId());
    assertNull(mCart.getReturnRequest());
    page = mFix.request();
    isExchange.service(page, new DynamoHttpServletResponse());
    assertNotNull(page.getRendering("false"));
    assertNull(page.getRendering("true"));
  }
}
