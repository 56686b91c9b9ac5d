package atg.commerce.csr.returns;

import atg.commerce.CommerceException;
import atg.commerce.order.CommerceItem;
import atg.commerce.order.CommerceItemManager;
import atg.commerce.order.CreditCard;
import atg.commerce.order.CreditCardRefund;
import atg.commerce.order.ElectronicShippingGroup;
import atg.commerce.order.Order;
import atg.commerce.order.OrderManager;
import atg.commerce.order.PaymentGroup;
import atg.commerce.order.Refund;
import atg.commerce.order.ShippingGroup;
import atg.commerce.order.ShippingGroupCommerceItemRelationship;
import atg.commerce.order.StoreCreditRefund;
import atg.commerce.pricing.AmountInfo;
import atg.commerce.pricing.PricingAdjustment;
import atg.commerce.pricing.PricingTools;
import atg.repository.RepositoryException;
import atg.service.pipeline.PipelineResult;
import atg.service.pipeline.RunProcessException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import atg.nucleus.GenericService;

/**
 * Runs the returns and exchanges of the CSC, with the return tools: creates a return request for an order's shipped
 * items, applies the agent's selection, computes and shares out the refund, prepares an exchange's replacement
 * order, confirms the return (the replacement order is checked and submitted through the pipeline) and records the
 * merchandise that comes back.
 */
public class ReturnManager extends GenericService {
  public static final String STATE_PENDING_MERCHANDISE = "PENDING_MERCHANDISE";
  public static final String STATE_COMPLETE = "COMPLETE";

  protected ReturnTools mReturnTools;
  public ReturnTools getReturnTools() { return mReturnTools; }
  public void setReturnTools(ReturnTools pReturnTools) { mReturnTools = pReturnTools; }

  /** The pricing tools of the returns (and their page messages). */
  protected PricingTools mPricingTools;
  public PricingTools getPricingTools() { return mPricingTools; }
  public void setPricingTools(PricingTools pPricingTools) { mPricingTools = pPricingTools; }

  protected OrderManager mOrderManager;
  public OrderManager getOrderManager() { return mOrderManager; }
  public void setOrderManager(OrderManager pOrderManager) { mOrderManager = pOrderManager; }

  /** The chain that checks a replacement order's payment groups before it is submitted. */
  protected String mValidateReplacementOrderChainId = "validatePaymentGroups";
  public String getValidateReplacementOrderChainId() { return mValidateReplacementOrderChainId; }
  public void setValidateReplacementOrderChainId(String pChainId) { mValidateReplacementOrderChainId = pChainId; }

  /** Whether the appeasements already granted on an order count against what a return may refund. */
  protected boolean mIncludeAppeasementsInValidation;
  public boolean isIncludeAppeasementsInValidation() { return mIncludeAppeasementsInValidation; }
  public void setIncludeAppeasementsInValidation(boolean pInclude) { mIncludeAppeasementsInValidation = pInclude; }

  /** A new return request for the order's shipped groups and their items (the order must have some). pParameters:
      priceList, salePriceList, originOfReturn. */
  public ReturnRequest createReturnRequest(String pOrderId, String pReturnRequestId, Map pParameters)
      throws CommerceException {
    Order order = getOrderManager().loadOrder(pOrderId);
    // An order without a returnable shipping group is refused before any request or id is made.
    if (!getReturnTools().isReturnable(order)) throw new ReturnException("Order " + pOrderId + " has nothing shipped");
    ReturnRequest request = new ReturnRequest(order, ProcessName.Return);
    // An id given by the caller is used as it is. Otherwise a new one is generated with the prefix
    // "rr".
    request.setRequestId(pReturnRequestId != null ? pReturnRequestId : getReturnTools().generateId("rr"));
    if (pParameters != null) {
      // Each parameter must hold the type it is cast to. A key that is missing sets the property
      // to null.
      request.setPriceList((atg.repository.RepositoryItem) pParameters.get("priceList"));
      request.setSalePriceList((atg.repository.RepositoryItem) pParameters.get("salePriceList"));
      request.setOriginOfReturn((String) pParameters.get("originOfReturn"));
    }
    for (Object g : order.getShippingGroups()) {
      ShippingGroup group = (ShippingGroup) g;
      // Groups that are not returnable get no ReturnShippingGroup, so none of their items can be
      // selected.
      if (!getReturnTools().isReturnable(group)) continue;
      ReturnShippingGroup returnGroup = new ReturnShippingGroup(group);
      for (Object r : group.getCommerceItemRelationships()) {
        // Every line of a returnable group is listed, even one already returned in full. Such a
        // line has 0 available, so selecting it fails in applySelectedItems.
        returnGroup.getItemList().add(new ReturnItem(getReturnTools().generateId("ri"),
                                                     (ShippingGroupCommerceItemRelationship) r));
      }
      request.getShippingGroupList().add(returnGroup);
    }
    // Item promotions are gathered per item, so a promotion that adjusted several items appears
    // once for each. generateFilteredReturnRequestSelections skips the repeats.
    request.setOrderPromotions(promotionsOf(order.getPriceInfo()));
    Collection itemPromotions = new ArrayList();
    for (Object ci : order.getCommerceItems()) itemPromotions.addAll(promotionsOf(((CommerceItem) ci).getPriceInfo()));
    request.setItemPromotions(itemPromotions);
    return request;
  }

  /** The promotions behind a price's adjustments. */
  protected Collection promotionsOf(AmountInfo pPrice) {
    Collection promotions = new ArrayList();
    // A null price gives no promotions. Adjustments without a pricing model are left out.
    if (pPrice != null) for (Object a : pPrice.getAdjustments()) {
      if (((PricingAdjustment) a).getPricingModel() != null) promotions.add(((PricingAdjustment) a).getPricingModel());
    }
    return promotions;
  }

  /** The items the agent gave a quantity to (quantityToProcess) become the request's items, as the process names it
      (null: the request's own); their refunds are computed; unless the parameters disable it, the refund may not
      exceed what the order has left to refund. As a plain return it has no replacement order any more. */
  public void applySelectedItems(ReturnRequest pReturnRequest, ProcessName pProcessName, Map pParameters)
      throws ReturnException {
    if (pProcessName != null) pReturnRequest.setCurrentProcessName(pProcessName);
    if (pReturnRequest.getCurrentProcessName() == null) pReturnRequest.setCurrentProcessName(ProcessName.Return);
    // Both lists are rebuilt from scratch on each call, so a second call never keeps items from an
    // earlier selection.
    pReturnRequest.getReturnItemList().clear();
    pReturnRequest.getReturnItemMap().clear();
    for (Object g : pReturnRequest.getShippingGroupList()) {
      for (Object i : ((ReturnShippingGroup) g).getItemList()) {
        ReturnItem item = (ReturnItem) i;
        // An item counts as selected when either of its quantities is above 0. Zero and negative
        // values both mean not selected.
        if (item.getQuantityToProcess() <= 0 && item.getQuantityWithFractionToProcess() <= 0) continue;
        // Each set of quantities is checked against what is still available. With 5 shipped and 2
        // returned, selecting 4 throws.
        if (item.getQuantityToProcess() > item.getQuantityAvailable()
            || item.getQuantityWithFractionToProcess() > item.getQuantityWithFractionAvailable()) {
          throw new ReturnException("Item " + item.getCommerceItem().getId() + ": more selected than can be returned");
        }
        setReturnShipmentRequiredForReturnItem(item, pReturnRequest);
        pReturnRequest.getReturnItemList().add(item);
        pReturnRequest.getReturnItemMap().put(item.getId(), item);
      }
    }
    // This throws after the lists were cleared, which leaves the request with no items.
    if (pReturnRequest.getReturnItemList().isEmpty()) throw new ReturnException("No items selected");
    // Only an explicit Return clears the exchange data. A null process name leaves the replacement
    // order and store credit as they were.
    if (pProcessName == ProcessName.Return) {
      pReturnRequest.setReplacementOrder(null);
      pReturnRequest.setGeneratedStoreCredit(null);
    }
    processSelectedReturnItems(pReturnRequest);
    // The mere presence of the key turns the check off, whatever its value. The check runs after
    // the refunds are computed, so a refusal leaves the new items and amounts on the request.
    if (pParameters == null || !pParameters.containsKey(ReturnTools.DISABLE_RETURN_TOTAL_VALIDATION)) {
      String orderId = pReturnRequest.getOrder().getId();
      // Appeasements reduce what is left to refund only when includeAppeasementsInValidation is
      // set.
      double available = getReturnTools().getAvailableRefundAmountForOrder(pReturnRequest.getOrder(),
          isIncludeAppeasementsInValidation() ? getReturnTools().getAppeasementRefundTotalForOrder(orderId) : 0,
          getReturnTools().getReturnRequestRefundTotalForOrder(orderId));
      if (pReturnRequest.getTotalRefundAmount() > available) {
        throw new ReturnException("The refund " + pReturnRequest.getTotalRefundAmount() + " exceeds what order "
                                  + orderId + " has left to refund: " + available);
      }
    }
  }

  /** The selected items are returned in the quantity selected (and exchanged too in an exchange); the refunds are
      computed anew. */
  public void processSelectedReturnItems(ReturnRequest pReturnRequest) throws ReturnException {
    boolean exchange = pReturnRequest.getCurrentProcessName() == ProcessName.Exchange;
    for (Object i : pReturnRequest.getReturnItemList()) {
      ReturnItem item = (ReturnItem) i;
      // Each selection is taken in full: the whole selected quantity is returned. In an exchange
      // the whole of it is also exchanged, and in a plain return the exchange quantities are set
      // to 0.
      item.setQuantityToReturn(item.getQuantityToProcess());
      item.setQuantityWithFractionToReturn(item.getQuantityWithFractionToProcess());
      item.setQuantityToExchange(exchange ? item.getQuantityToProcess() : 0);
      item.setQuantityWithFractionToExchange(exchange ? item.getQuantityWithFractionToProcess() : 0);
    }
    // Recomputing resets every item's refund to its suggested amount, so amounts the agent edited
    // are lost.
    calculateRefundAmounts(pReturnRequest, null);
  }

  /** Goods that were shipped must be sent back; electronic goods need no return shipment. */
  public void setReturnShipmentRequiredForReturnItem(ReturnItem pReturnItem, ReturnRequest pReturnRequest)
      throws ReturnException {
    pReturnItem.setReturnShipmentRequired(!(pReturnItem.getShippingGroup() instanceof ElectronicShippingGroup));
  }

  /** The refunds as the prices give them: each item its unit price times the quantity returned; no shipping or
      other refund; then the totals (calculateActualRefundsForReturnItems). */
  public void calculateRefundAmounts(ReturnRequest pReturnRequest, Map pParameters) throws ReturnException {
    for (Object i : pReturnRequest.getReturnItemList()) {
      ReturnItem item = (ReturnItem) i;
      CommerceItem ci = item.getCommerceItem();
      // The divisor is the commerce item's current quantity, which is the quantity its price
      // covers, not the line's shipped quantity.
      double quantity = ci.isFractional() ? ci.getQuantityWithFraction() : ci.getQuantity();
      double returned = ci.isFractional() ? item.getQuantityWithFractionToReturn() : item.getQuantityToReturn();
      // This is the unit price times the quantity returned. An amount of 30.00 for 3 units with 2
      // returned gives 20.00. A missing price or a quantity of 0 gives 0 rather than a division by
      // zero.
      double amount = ci.getPriceInfo() == null || quantity == 0 ? 0 : ci.getPriceInfo().getAmount() / quantity * returned;
      item.setSuggestedRefundAmount(PricingTools.round(amount));
      item.setRefundAmount(item.getSuggestedRefundAmount());
    }
    // Shipping and other refunds start at 0 on every recomputation.
    pReturnRequest.setActualShippingRefund(0);
    pReturnRequest.setOtherRefund(0);
    calculateActualRefundsForReturnItems(pReturnRequest);
  }

  /** The totals from the items' refunds as they stand: the tax refunded is the order's tax in the share the items'
      refunds take of its subtotal; the total adds the shipping and other refund; the refund methods share it out. */
  public void calculateActualRefundsForReturnItems(ReturnRequest pReturnRequest) throws ReturnException {
    double items = 0;
    for (Object i : pReturnRequest.getReturnItemList()) items += ((ReturnItem) i).getRefundAmount();
    atg.commerce.pricing.OrderPriceInfo price = pReturnRequest.getOrder().getPriceInfo();
    // The tax refunded is the order's tax in proportion to the refunded share of the raw subtotal.
    // Tax of 8.00 on a subtotal of 100.00 with items refunded at 25.00 gives 2.00. A missing price
    // or a zero subtotal gives no tax.
    double tax = price == null || price.getRawSubtotal() == 0 ? 0 : price.getTax() * items / price.getRawSubtotal();
    pReturnRequest.setActualTaxRefund(PricingTools.round(tax));
    // The parts are summed and then rounded once, so the total stays in whole cents.
    pReturnRequest.setTotalRefundAmount(PricingTools.round(items + pReturnRequest.getActualTaxRefund()
        + pReturnRequest.getActualShippingRefund() + pReturnRequest.getOtherRefund()));
    allocateRefundAmounts(pReturnRequest);
  }

  /** The refund methods: each credit card that paid the original order, up to what it paid (pAlreadyRefunded is taken off
      the first ones), then a store credit without upper limit; the refund is shared out over them. */
  public void buildRefundMethodList(ReturnRequest pReturnRequest, double pAlreadyRefunded) throws ReturnException {
    pReturnRequest.getRefundMethodList().clear();
    double alreadyRefunded = pAlreadyRefunded;
    for (Object g : pReturnRequest.getOrder().getPaymentGroups()) {
      // Only credit cards that paid something become refund methods. Other payment groups are
      // skipped.
      if (!(g instanceof CreditCard) || ((CreditCard) g).getAmount() <= 0) continue;
      CreditCardRefund refund = new CreditCardRefund();
      refund.setCreditCard((CreditCard) g);
      // Earlier refunds use up the first cards before the later ones. Cards of 50 and 30 with 60
      // already refunded get maximums of 0 and 20.
      double taken = Math.min(alreadyRefunded, ((CreditCard) g).getAmount());
      alreadyRefunded -= taken;
      refund.setMaximumRefundAmount(PricingTools.round(((CreditCard) g).getAmount() - taken));
      pReturnRequest.getRefundMethodList().add(refund);
    }
    StoreCreditRefund storeCredit = new StoreCreditRefund();
    // The store credit comes last, so the cards are filled before it.
    storeCredit.setNoUpperLimit(true);
    pReturnRequest.getRefundMethodList().add(storeCredit);
    allocateRefundAmounts(pReturnRequest);
  }

  /** Shares the refund out over the refund methods in their order, each up to its limit. In an exchange the part of
      the refund that pays the replacement order stays with it. */
  public void allocateRefundAmounts(ReturnRequest pReturnRequest) {
    // The refund is never shared below 0. A debit total, or one that the replacement order takes
    // in full, gives every method 0.
    double remaining = Math.max(0, pReturnRequest.getTotalRefundAmount() - replacementShare(pReturnRequest));
    for (Object r : pReturnRequest.getRefundMethodList()) {
      Refund refund = (Refund) r;
      // A negative maximum means no limit, and such a method takes all that remains.
      double amount = refund.getMaximumRefundAmount() < 0 ? remaining : Math.min(remaining, refund.getMaximumRefundAmount());
      refund.setAmount(PricingTools.round(amount));
      // Rounding after each step keeps the remainder in whole cents, so the methods add up to the
      // rounded total.
      remaining = PricingTools.round(remaining - amount);
    }
  }

  /** What of an exchange's refund pays its replacement order (0 for a plain return). */
  protected double replacementShare(ReturnRequest pReturnRequest) {
    Order replacement = pReturnRequest.getReplacementOrder();
    if (replacement == null || replacement.getPriceInfo() == null) return 0;
    // The share is kept between 0 and the refund. A refund of 40 with a replacement of 55 gives
    // 40, and with a replacement of 30 gives 30.
    return Math.max(0, Math.min(pReturnRequest.getTotalRefundAmount(), replacement.getPriceInfo().getTotal()));
  }

  /** What an exchange leaves to settle: Due when the replacement order costs more than the refund, Refund when less,
      None when they are equal (to the cent). */
  public ReturnPaymentState determineReturnPaymentValues(ReturnRequest pReturnRequest) throws ReturnException {
    Order replacement = pReturnRequest.getReplacementOrder();
    double replacementTotal = replacement == null || replacement.getPriceInfo() == null ? 0
        : replacement.getPriceInfo().getTotal();
    // The balance is rounded to cents before it is compared, so a difference under half a cent
    // counts as None.
    double balance = PricingTools.round(replacementTotal - pReturnRequest.getTotalRefundAmount());
    ReturnPaymentState state = balance > 0 ? ReturnPaymentState.Due
        : balance < 0 ? ReturnPaymentState.Refund : ReturnPaymentState.None;
    pReturnRequest.setReturnPaymentState(state);
    return state;
  }

  /** An exchange's refund may not be a debit. */
  public boolean isValidExchangeRefundValue(ReturnRequest pReturnRequest) {
    // A refund of 0 is accepted.
    return pReturnRequest.getTotalRefundAmount() >= 0;
  }

  /** The shipping refunded may not exceed the original order's shipping. */
  public boolean isValidShippingRefundValue(ReturnRequest pReturnRequest, boolean pIncludeAppeasements) {
    Order order = pReturnRequest.getOrder();
    // With no order or order price, the shipping limit is 0.
    double shipping = order == null || order.getPriceInfo() == null ? 0 : order.getPriceInfo().getShipping();
    return pReturnRequest.getActualShippingRefund() <= shipping;
  }

  /** The replacement order of an exchange: a new order of the customer's with the returned items (each returned
      item is exchanged), priced with the return's price lists. */
  public void prepareReplacementOrder(ReturnRequest pReturnRequest) throws CommerceException {
    Order original = pReturnRequest.getOrder();
    // The replacement belongs to the same profile and is linked to the original through
    // createdByOrderId.
    Order replacement = getOrderManager().createOrder(original.getProfileId());
    replacement.setCreatedByOrderId(original.getId());
    CommerceItemManager items = getOrderManager().getCommerceItemManager();
    for (Object i : pReturnRequest.getReturnItemList()) {
      ReturnItem item = (ReturnItem) i;
      // These assignments overwrite any exchange quantity set before: every returned quantity is
      // exchanged.
      item.setQuantityToExchange(item.getQuantityToReturn());
      item.setQuantityWithFractionToExchange(item.getQuantityWithFractionToReturn());
      if (item.getQuantityToExchange() <= 0) continue;
      CommerceItem ci = item.getCommerceItem();
      items.addItemToOrder(replacement, items.createCommerceItem(ci.getCatalogRefId(),
          ci.getAuxiliaryData() == null ? null : ci.getAuxiliaryData().getProductId(), item.getQuantityToExchange()));
    }
    pReturnRequest.setReplacementOrder(replacement);
    // The replacement order is priced before it is stored, so the stored order carries its total.
    priceReplacementOrder(pReturnRequest);
    getOrderManager().updateOrder(replacement);
  }

  /** Prices the replacement order with the return's pricing parameters. */
  public void priceReplacementOrder(ReturnRequest pReturnRequest) throws CommerceException {
    try {
      getPricingTools().performPricingOperation("ORDER_TOTAL", pReturnRequest.getReplacementOrder(), null, null, null,
          getReturnTools().addExchangeOrderPricingParameters(null, pReturnRequest));
    } catch (atg.commerce.pricing.PricingException e) {
      throw new ReturnException(e);
    }
  }

  /**
   * Confirms the return. In an exchange the refund pays the replacement order first, through a store credit on it
   * (the balancing payment group); the replacement order's payment groups are checked (validateReplacementOrderChainId)
   * and it is submitted (processOrder), each chain with the return request among its parameters. Then the returned
   * quantities are marked on the original order, and the request is stored: PENDING_MERCHANDISE while goods must come
   * back, else COMPLETE.
   */
  public void confirmReturn(ReturnRequest pReturnRequest, Map pParameters) throws ReturnException {
    if (pReturnRequest.getReturnItemList().isEmpty()) throw new ReturnException("No items to return");
    Order replacement = pReturnRequest.getReplacementOrder();
    try {
      if (pReturnRequest.getCurrentProcessName() == ProcessName.Exchange && replacement != null) {
        // The replacement order is priced again at confirm, so the share follows its current
        // total.
        priceReplacementOrder(pReturnRequest);
        determineReturnPaymentValues(pReturnRequest);
        double share = PricingTools.round(replacementShare(pReturnRequest));
        PaymentGroup storeCredit = null;
        // A store credit is added only when some of the refund pays the replacement order.
        if (share > 0) {
          storeCredit = getOrderManager().getPaymentGroupManager().createPaymentGroup("storeCredit");
          storeCredit.setAmount(share);
          getOrderManager().getPaymentGroupManager().addPaymentGroupToOrder(replacement, storeCredit);
          pReturnRequest.setGeneratedStoreCredit(storeCredit);
        }
        HashMap params = new HashMap();
        // The caller's parameters go in first, so the three fixed keys override entries of the
        // same name.
        if (pParameters != null) params.putAll(pParameters);
        params.put("ReturnRequest", pReturnRequest);
        params.put("Order", replacement);
        params.put("OrderManager", getOrderManager());
        // The validation chain gets its own copy of the map, so what it puts there does not reach
        // processOrder.
        PipelineResult result = getOrderManager().getPipelineManager().runProcess(getValidateReplacementOrderChainId(),
                                                                                  new HashMap(params));
        if (!result.hasErrors()) result = getOrderManager().processOrder(replacement, params);
        // On failure the store credit added above is taken off again. A retried confirm then adds
        // only one.
        if (result.hasErrors()) {
          // refused: the replacement order is left as it was, without this confirm's store credit
          if (storeCredit != null) {
            getOrderManager().getPaymentGroupManager().removePaymentGroupFromOrder(replacement, storeCredit.getId());
          }
          throw new PipelineErrorReturnException("Replacement order not valid or not submitted", result);
        }
      }
      boolean shipmentRequired = false;
      for (Object i : pReturnRequest.getReturnItemList()) {
        ReturnItem item = (ReturnItem) i;
        ShippingGroupCommerceItemRelationship rel = item.getRelationship();
        // Returned quantities are added to the original lines only after any replacement order was
        // submitted. A refusal therefore leaves the original order untouched. The added quantities
        // shrink what later returns may take.
        rel.setReturnedQuantity(rel.getReturnedQuantity() + item.getQuantityToReturn());
        rel.setReturnedQuantityWithFraction(rel.getReturnedQuantityWithFraction() + item.getQuantityWithFractionToReturn());
        shipmentRequired |= item.isReturnShipmentRequired();
      }
      // One item that must be shipped back is enough to leave the request pending.
      pReturnRequest.setState(shipmentRequired ? STATE_PENDING_MERCHANDISE : STATE_COMPLETE);
      // The request is stored before the original order is updated.
      getReturnTools().saveReturnRequest(pReturnRequest);
      getOrderManager().updateOrder(pReturnRequest.getOrder());
    } catch (ReturnException e) {
      throw e;
    } catch (RunProcessException | RepositoryException e) {
      throw new ReturnException(e);
    } catch (CommerceException e) {
      throw new ReturnException(e);
    }
  }

  /** Records the goods received for the stored request's items (quantities and dispositions by return item id). */
  public void recordMerchandiseReturn(String pReturnRequestId, Map<String, Long> pQuantities,
                                      Map<String, String> pDispositions, Map pParameters) throws ReturnException {
    // The plain form records no fractional quantities.
    recordMerchandiseReturn(pReturnRequestId, pQuantities, new HashMap<String, Double>(), pDispositions, pParameters);
  }

  /** The same with the quantities of items sold in fractional units. */
  public void recordMerchandiseReturn(String pReturnRequestId, Map<String, Long> pQuantities,
                                      Map<String, Double> pQuantitiesWithFraction, Map<String, String> pDispositions,
                                      Map pParameters) throws ReturnException {
    ReturnRequest request = loadReturnRequest(pReturnRequestId);
    // An unknown item id throws from receive. Entries applied before it are changed in memory but
    // not stored.
    for (Map.Entry<String, Long> e : pQuantities.entrySet()) {
      receive(request, (ReturnItem) request.getReturnItemMap().get(e.getKey()), e.getValue(), 0,
              pDispositions.get(e.getKey()));
    }
    for (Map.Entry<String, Double> e : pQuantitiesWithFraction.entrySet()) {
      receive(request, (ReturnItem) request.getReturnItemMap().get(e.getKey()), 0, e.getValue(),
              pDispositions.get(e.getKey()));
    }
    storeReceived(request);
  }

  /** Records pQuantity of the item received, with its disposition. */
  public void recordMerchandiseReturn(ReturnRequest pReturnRequest, ReturnItem pReturnItem, long pQuantity,
                                      String pDisposition, Map pParameters) throws ReturnException {
    receive(pReturnRequest, pReturnItem, pQuantity, 0, pDisposition);
    storeReceived(pReturnRequest);
  }

  protected ReturnRequest loadReturnRequest(String pReturnRequestId) throws ReturnException {
    try {
      ReturnRequest request = getReturnTools().getReturnRequest(pReturnRequestId);
      if (request == null) throw new ReturnException("No return request " + pReturnRequestId);
      return request;
    } catch (ReturnException e) {
      throw e;
    } catch (RepositoryException | CommerceException e) {
      throw new ReturnException(e);
    }
  }

  /** The item may not receive more than it has still to come back. */
  protected void receive(ReturnRequest pRequest, ReturnItem pItem, long pQuantity, double pQuantityWithFraction,
                         String pDisposition) throws ReturnException {
    if (pItem == null) throw new ReturnException("No such item in return request " + pRequest.getRequestId());
    // An item cannot receive more than is still outstanding: with 4 to return and 1 received, at
    // most 3 more. Both sets of quantities are checked.
    if (pQuantity > pItem.getQuantityToReturn() - pItem.getQuantityReceived()
        || pQuantityWithFraction > pItem.getQuantityWithFractionToReturn() - pItem.getQuantityWithFractionReceived()) {
      throw new ReturnException("Item " + pItem.getId() + ": more received than returned");
    }
    pItem.setQuantityReceived(pItem.getQuantityReceived() + pQuantity);
    pItem.setQuantityWithFractionReceived(pItem.getQuantityWithFractionReceived() + pQuantityWithFraction);
    // Each receipt replaces the disposition. An item with no entry in pDispositions gets null.
    pItem.setDisposition(pDisposition);
  }

  /** The request is COMPLETE once every item has come back in full; it is stored. */
  protected void storeReceived(ReturnRequest pRequest) throws ReturnException {
    // The state only ever moves to COMPLETE here and is otherwise left as it was. A request with
    // no items counts as complete.
    boolean complete = true;
    for (Object i : pRequest.getReturnItemList()) {
      ReturnItem item = (ReturnItem) i;
      complete &= item.getQuantityReceived() >= item.getQuantityToReturn()
          && item.getQuantityWithFractionReceived() >= item.getQuantityWithFractionToReturn();
    }
    if (complete) pRequest.setState(STATE_COMPLETE);
    try {
      getReturnTools().saveReturnRequest(pRequest);
    } catch (RepositoryException e) {
      throw new ReturnException(e);
    }
  }

  /**
   * The gifts the return's replacement order may still take: one selection for each gift promotion (an item
   * promotion of discountType "free") that priced the returned order's items, unless the replacement order holds one
   * of its gift SKUs already.
   */
  public Collection generateFilteredReturnRequestSelections(ReturnRequest pReturnRequest) throws ReturnException {
    Collection selections = new ArrayList();
    if (pReturnRequest.getItemPromotions() == null) return selections;
    HashSet seen = new HashSet();
    for (Object p : pReturnRequest.getItemPromotions()) {
      atg.repository.RepositoryItem promotion = (atg.repository.RepositoryItem) p;
      // A gift promotion met again is skipped, so it yields at most one selection. Promotions that
      // are not gifts are never recorded in seen.
      if (!"free".equals(promotion.getPropertyValue("discountType")) || !seen.add(promotion)) continue;
      Collection<String> skus = (Collection<String>) promotion.getPropertyValue("skuIds");
      long selected = 0;
      // The request must have a replacement order here. One commerce item with any of the
      // promotion's gift SKUs is enough to drop the selection.
      for (Object item : pReturnRequest.getReplacementOrder().getCommerceItems()) {
        if (skus.contains(((CommerceItem) item).getCatalogRefId())) selected = 1;
      }
      if (selected == 0) selections.add(new atg.commerce.promotion.GiftWithPurchaseSelection(promotion, skus, 1, 0));
    }
    return selections;
  }
}
