/*
 * Keeps return requests and their return items in a repository and answers questions about them
 * for an order. loadReturnRequest turns a stored returnRequest item back into a ReturnRequest: it
 * loads the original and replacement orders through the order manager and binds each stored
 * returnItem to a relationship of the original order. saveReturnRequest does the reverse, creating
 * or updating the request's items and writing the request item last. Other methods query requests
 * by original order, replacement order or balancing payment group, and sum refunds and
 * appeasements into what may still be refunded. They also test order and shipping group states
 * against configured lists and fill pricing parameter maps. The repository and the order manager
 * must be set before any of this is used, and writes need a MutableRepository.
 */
package atg.commerce.csr.returns;

import atg.repository.Query;
import atg.commerce.CommerceException;
import atg.commerce.order.OrderManager;
import atg.commerce.order.ShippingGroupCommerceItemRelationship;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;

import java.util.Map;

import java.util.HashMap;

import atg.commerce.order.Order;
import atg.commerce.order.ShippingGroup;
import atg.commerce.states.StateDefinitions;
import atg.nucleus.GenericService;
import atg.repository.QueryBuilder;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The return requests kept in the order repository (item descriptor returnRequestItemDescriptorName,
 * with the original and the replacement order's ids), and whether an order can take a return.
 */
public class ReturnTools extends GenericService {
  /**
   * Holds the returnRequest, returnItem and appeasement items; saveReturnRequest and
   * associateAgentAndReturnRequest cast it to MutableRepository, so writes fail on a read-only
   * repository.
   */
  protected Repository mReturnRequestRepository;
  public Repository getReturnRequestRepository() { return mReturnRequestRepository; }
  public void setReturnRequestRepository(Repository pRepository) { mReturnRequestRepository = pRepository; }

  protected String mReturnRequestItemDescriptorName = "returnRequest";
  public String getReturnRequestItemDescriptorName() { return mReturnRequestItemDescriptorName; }
  public void setReturnRequestItemDescriptorName(String pName) { mReturnRequestItemDescriptorName = pName; }

  /**
   * Every query, load and save reads this name through its getter, so changing it moves all of
   * them together.
   */
  protected String mOriginalOrderIdPropertyName = "orderId";
  public String getOriginalOrderIdPropertyName() { return mOriginalOrderIdPropertyName; }
  public void setOriginalOrderIdPropertyName(String pName) { mOriginalOrderIdPropertyName = pName; }

  protected String mReplacementOrderIdPropertyName = "replacementOrderId";
  public String getReplacementOrderIdPropertyName() { return mReplacementOrderIdPropertyName; }
  public void setReplacementOrderIdPropertyName(String pName) { mReplacementOrderIdPropertyName = pName; }

  /** The states of a shipping group whose items have been shipped and so can come back. */
  protected String[] mReturnableShippingGroupStates = {};
  /**
   * With the empty default, neither isReturnable method finds any group returnable until states
   * are configured.
   */
  public String[] getReturnableShippingGroupStates() { return mReturnableShippingGroupStates; }
  public void setReturnableShippingGroupStates(String[] pStates) { mReturnableShippingGroupStates = pStates; }

  /** The return requests made on the order. */
  public List getReturnRequestsByOrderId(String pOrderId) throws ReturnException {
    // Queries the returnRequest descriptor for items whose original order id property equals
    // pOrderId.
    return findReturnRequests(getOriginalOrderIdPropertyName(), pOrderId);
  }

  /** The return requests whose replacement order is the order. */
  public List getReturnRequestsByReplacementOrderId(String pOrderId) throws ReturnException {
    return findReturnRequests(getReplacementOrderIdPropertyName(), pOrderId);
  }

  /**
   * Builds one equality query on the given property; a RepositoryException is wrapped in a
   * ReturnException, so callers handle a single exception type.
   */
  protected List findReturnRequests(String pPropertyName, String pOrderId) throws ReturnException {
    try {
      RepositoryView view = getReturnRequestRepository().getView(getReturnRequestItemDescriptorName());
      QueryBuilder qb = view.getQueryBuilder();
      RepositoryItem[] items = view.executeQuery(qb.createComparisonQuery(
          qb.createPropertyQueryExpression(pPropertyName), qb.createConstantQueryExpression(pOrderId),
          QueryBuilder.EQUALS));
      // executeQuery yields null when nothing matches, which becomes an empty list. The array is
      // copied into a new ArrayList because Arrays.asList is fixed-size, so callers may add to or
      // remove from the result.
      return items == null ? new ArrayList() : new ArrayList(Arrays.asList(items));
    } catch (RepositoryException e) {
      throw new ReturnException(e);
    }
  }

  /** True when the shipping group is in a returnable (shipped) state. */
  public boolean isReturnable(ShippingGroup pGroup) {
    // The group's numeric state is turned into its state string, then compared with each
    // configured entry ignoring case. A configured entry written in lower case therefore still
    // matches.
    String state = StateDefinitions.SHIPPINGGROUPSTATES.getStateString(pGroup.getState());
    for (String returnable : getReturnableShippingGroupStates()) {
      if (returnable.equalsIgnoreCase(state)) return true;
    }
    return false;
  }

  /** True when one of the order's shipping groups is in a returnable (shipped) state. */
  public boolean isReturnable(Order pOrder) throws ReturnException {
    // Applies the same case-insensitive test as the shipping group overload to each group and
    // returns at the first match. An order with no shipping groups is not returnable.
    for (Object group : pOrder.getShippingGroups()) {
      String state = StateDefinitions.SHIPPINGGROUPSTATES.getStateString(((ShippingGroup) group).getState());
      for (String returnable : getReturnableShippingGroupStates()) {
        if (returnable.equalsIgnoreCase(state)) return true;
      }
    }
    return false;
  }

  /** The parameter that lets a repricing skip the check of the return's total. */
  public static final String DISABLE_RETURN_TOTAL_VALIDATION = "disableReturnTotalValidation";
  public Map addDisableReturnTotalValidationParameter(Map pParameters) {
    // When a map is passed, it is changed in place and returned, so the caller's own map carries
    // the flag; only a null map gets a new HashMap.
    Map params = pParameters == null ? new HashMap() : pParameters;
    params.put(DISABLE_RETURN_TOTAL_VALIDATION, Boolean.TRUE);
    return params;
  }

  /** The sum of the refunds of the order's return requests (their totalRefundAmount). */
  public double getReturnRequestRefundTotalForOrder(String pOrderId) throws ReturnException {
    // A request whose totalRefundAmount is null adds nothing. For example, requests holding 10.0,
    // null and 5.5 give 15.5. The sum is not rounded here.
    double total = 0;
    for (Object r : getReturnRequestsByOrderId(pOrderId)) {
      Object amount = ((RepositoryItem) r).getPropertyValue("totalRefundAmount");
      if (amount != null) total += ((Number) amount).doubleValue();
    }
    return total;
  }

  /** The sum of the amounts of the order's granted (COMPLETE) appeasements, items "appeasement" of the repository. */
  public double getAppeasementRefundTotalForOrder(String pOrderId) throws ReturnException {
    try {
      // Appeasements live in the same repository under the descriptor "appeasement". Only items
      // matching both the order id and the COMPLETE state are counted.
      RepositoryView view = getReturnRequestRepository().getView("appeasement");
      QueryBuilder qb = view.getQueryBuilder();
      RepositoryItem[] items = view.executeQuery(qb.createAndQuery(new Query[] {
          qb.createComparisonQuery(qb.createPropertyQueryExpression("orderId"), qb.createConstantQueryExpression(pOrderId),
                                   QueryBuilder.EQUALS),
          qb.createComparisonQuery(qb.createPropertyQueryExpression("state"), qb.createConstantQueryExpression("COMPLETE"),
                                   QueryBuilder.EQUALS)}));
      double total = 0;
      // A null query result means no matching appeasement and gives 0.
      if (items != null) for (RepositoryItem item : items) total += ((Number) item.getPropertyValue("amount")).doubleValue();
      return total;
    } catch (RepositoryException e) {
      throw new ReturnException(e);
    }
  }

  /** What may still be refunded on the order: its total less what appeasements and returns refunded already. */
  public double getAvailableRefundAmountForOrder(Order pOrder, double pAppeasementTotal, double pReturnsTotal) {
    // With no price info the order total counts as 0, so the result can be negative. For example,
    // a total of 100 less appeasements of 20 and returns of 30 gives 50, while no price info with
    // 5 already refunded gives -5.
    double total = pOrder.getPriceInfo() == null ? 0 : pOrder.getPriceInfo().getTotal();
    return atg.commerce.pricing.PricingTools.round(total - pAppeasementTotal - pReturnsTotal);
  }

  /** The order states of a fulfilled order (all shipped). */
  protected String[] mFulfilledOrderStates = { "NO_PENDING_ACTION" };
  /**
   * Matched by isOrderFulfilled against the order's state string, ignoring case.
   */
  public String[] getFulfilledOrderStates() { return mFulfilledOrderStates; }
  public void setFulfilledOrderStates(String[] pStates) { mFulfilledOrderStates = pStates; }

  /** True when the order is in a fulfilled state (appeasements are granted on fulfilled orders). */
  public boolean isOrderFulfilled(Order pOrder) {
    // Uses the order state table, not the shipping group one, to turn the numeric state into a
    // string.
    String state = StateDefinitions.ORDERSTATES.getStateString(pOrder.getState());
    for (String fulfilled : getFulfilledOrderStates()) {
      if (fulfilled.equalsIgnoreCase(state)) return true;
    }
    return false;
  }

  /** The order manager that the requests' orders are loaded from. */
  protected OrderManager mOrderManager;
  /**
   * loadReturnRequest loads both orders through it, and generateId uses its order tools.
   */
  public OrderManager getOrderManager() { return mOrderManager; }
  public void setOrderManager(OrderManager pOrderManager) { mOrderManager = pOrderManager; }

  /** The codes an agent may give a received item (what is done with it). */
  protected List mDispositionCodes = new ArrayList();
  public List getDispositionCodes() { return mDispositionCodes; }
  public void setDispositionCodes(List pCodes) { mDispositionCodes = pCodes; }

  /**
   * Used by getReturnItem to read, and by saveReturnRequest to create or update, the per-item
   * records.
   */
  protected String mReturnItemItemDescriptorName = "returnItem";
  public String getReturnItemItemDescriptorName() { return mReturnItemItemDescriptorName; }
  public void setReturnItemItemDescriptorName(String pName) { mReturnItemItemDescriptorName = pName; }

  /** A new id for a return request or return item. */
  public String generateId(String pPrefix) { return getOrderManager().getOrderTools().generateId(pPrefix); }

  /** The stored return request pReturnRequestId; null when there is none. */
  public ReturnRequest getReturnRequest(String pReturnRequestId) throws RepositoryException, CommerceException {
    // Each call builds a new ReturnRequest, loading its orders again through loadReturnRequest.
    RepositoryItem item = getReturnRequestRepository().getItem(pReturnRequestId, getReturnRequestItemDescriptorName());
    return item == null ? null : loadReturnRequest(item);
  }

  /** The return item pReturnItemId as its stored request holds it; null when there is none. */
  public ReturnItem getReturnItem(String pReturnItemId, Order pOrder) throws RepositoryException, CommerceException {
    RepositoryItem item = getReturnRequestRepository().getItem(pReturnItemId, getReturnItemItemDescriptorName());
    if (item == null) return null;
    // The return item is not built on its own: the whole owning request is reloaded and the item
    // is taken from that request's map by id. The result is null when either stored item is
    // missing.
    ReturnRequest request = getReturnRequest((String) item.getPropertyValue("returnRequestId"));
    return request == null ? null : (ReturnItem) request.getReturnItemMap().get(pReturnItemId);
  }

  /** The return request of a returnRequest item: its orders, amounts and state, and its items bound to the original
      order's relationships. */
  public ReturnRequest loadReturnRequest(RepositoryItem pItem) throws ReturnException {
    try {
      // The original order is loaded first because every return item's shipping group and
      // relationship are looked up on it.
      Order order = getOrderManager().loadOrder((String) pItem.getPropertyValue(getOriginalOrderIdPropertyName()));
      String processName = (String) pItem.getPropertyValue("processName");
      // The process is stored as the enum constant's name (see saveReturnRequest), and valueOf
      // turns it back; a null name leaves the process null.
      ReturnRequest request = new ReturnRequest(order, processName == null ? null : ProcessName.valueOf(processName));
      request.setRequestId(pItem.getRepositoryId());
      String replacementId = (String) pItem.getPropertyValue(getReplacementOrderIdPropertyName());
      // The replacement order is loaded only when an id is stored, so a plain return keeps a null
      // replacement order.
      if (replacementId != null) request.setReplacementOrder(getOrderManager().loadOrder(replacementId));
      request.setState((String) pItem.getPropertyValue("state"));
      request.setAgentId((String) pItem.getPropertyValue("agentId"));
      // Missing amounts read as 0 through amount(), so an item saved without a shipping refund
      // still loads.
      request.setTotalRefundAmount(amount(pItem, "totalRefundAmount"));
      request.setActualShippingRefund(amount(pItem, "actualShippingRefund"));
      request.setActualTaxRefund(amount(pItem, "actualTaxRefund"));
      request.setOtherRefund(amount(pItem, "otherRefund"));
      List items = (List) pItem.getPropertyValue("returnItems");
      if (items != null) for (Object o : items) {
        RepositoryItem it = (RepositoryItem) o;
        // Finds the relationship in the stored shipping group whose commerce item id equals the
        // stored commerceItemId. If several match, the last one wins; if none match, the return
        // item gets a null relationship.
        ShippingGroup group = order.getShippingGroup((String) it.getPropertyValue("shippingGroupId"));
        ShippingGroupCommerceItemRelationship rel = null;
        for (Object r : group.getCommerceItemRelationships()) {
          ShippingGroupCommerceItemRelationship candidate = (ShippingGroupCommerceItemRelationship) r;
          if (candidate.getCommerceItem().getId().equals(it.getPropertyValue("commerceItemId"))) rel = candidate;
        }
        ReturnItem returnItem = new ReturnItem(it.getRepositoryId(), rel);
        // Unlike the amount() fields, these two quantities are cast straight to Number, so they
        // must be stored.
        returnItem.setQuantityToReturn(((Number) it.getPropertyValue("quantityToReturn")).longValue());
        returnItem.setQuantityReceived(((Number) it.getPropertyValue("quantityReceived")).longValue());
        returnItem.setQuantityWithFractionToReturn(amount(it, "quantityWithFractionToReturn"));
        returnItem.setQuantityWithFractionReceived(amount(it, "quantityWithFractionReceived"));
        returnItem.setReturnReason((String) it.getPropertyValue("returnReason"));
        returnItem.setDisposition((String) it.getPropertyValue("disposition"));
        // Only a stored Boolean.TRUE gives true; null or any other value gives false.
        returnItem.setReturnShipmentRequired(Boolean.TRUE.equals(it.getPropertyValue("returnShipmentRequired")));
        returnItem.setRefundAmount(amount(it, "refundAmount"));
        // Each item goes into both the list and the id map. The map is a LinkedHashMap, so both
        // keep the stored order.
        request.getReturnItemList().add(returnItem);
        request.getReturnItemMap().put(returnItem.getId(), returnItem);
      }
      return request;
    } catch (CommerceException e) {
      // A ReturnException passes through unchanged and any other CommerceException is wrapped, so
      // callers only see ReturnException.
      throw e instanceof ReturnException ? (ReturnException) e : new ReturnException(e);
    }
  }

  /**
   * Reads a numeric property as a double, treating null as 0.
   */
  private static double amount(RepositoryItem pItem, String pProperty) {
    Object value = pItem.getPropertyValue(pProperty);
    return value == null ? 0 : ((Number) value).doubleValue();
  }

  /** Stores the request as a returnRequest item (created the first time) with a returnItem item per selected item. */
  public void saveReturnRequest(ReturnRequest pRequest) throws RepositoryException {
    MutableRepository repository = (MutableRepository) getReturnRequestRepository();
    String desc = getReturnRequestItemDescriptorName();
    // Whether the request item already exists decides between update and create. The request id
    // must be set beforehand, because createItem uses it as the new item's id.
    boolean stored = repository.getItem(pRequest.getRequestId(), desc) != null;
    MutableRepositoryItem item = stored ? repository.getItemForUpdate(pRequest.getRequestId(), desc)
        : repository.createItem(pRequest.getRequestId(), desc);
    item.setPropertyValue(getOriginalOrderIdPropertyName(), pRequest.getOrder().getId());
    item.setPropertyValue(getReplacementOrderIdPropertyName(),
                          pRequest.getReplacementOrder() == null ? null : pRequest.getReplacementOrder().getId());
    // Stores the enum constant's name, which loadReturnRequest turns back with
    // ProcessName.valueOf.
    item.setPropertyValue("processName", pRequest.getProcessName() == null ? null : pRequest.getProcessName().name());
    item.setPropertyValue("state", pRequest.getState());
    item.setPropertyValue("agentId", pRequest.getAgentId());
    item.setPropertyValue("originOfReturn", pRequest.getOriginOfReturn());
    item.setPropertyValue("totalRefundAmount", pRequest.getTotalRefundAmount());
    item.setPropertyValue("actualShippingRefund", pRequest.getActualShippingRefund());
    item.setPropertyValue("actualTaxRefund", pRequest.getActualTaxRefund());
    item.setPropertyValue("otherRefund", pRequest.getOtherRefund());
    // findReturnRequestsByBalancingPaymentGroupId queries this property, so an exchange's store
    // credit leads back to its request.
    item.setPropertyValue("balancingPaymentGroupId",
        pRequest.getGeneratedStoreCredit() == null ? null : pRequest.getGeneratedStoreCredit().getId());
    List returnItems = new ArrayList();
    for (Object o : pRequest.getReturnItemList()) {
      ReturnItem ri = (ReturnItem) o;
      String riDesc = getReturnItemItemDescriptorName();
      // Each return item is created or updated by the same existence test as the request, keyed by
      // its own id.
      boolean riStored = repository.getItem(ri.getId(), riDesc) != null;
      MutableRepositoryItem it = riStored ? repository.getItemForUpdate(ri.getId(), riDesc)
          : repository.createItem(ri.getId(), riDesc);
      it.setPropertyValue("returnRequestId", pRequest.getRequestId());
      it.setPropertyValue("commerceItemId", ri.getCommerceItem().getId());
      it.setPropertyValue("shippingGroupId", ri.getShippingGroup().getId());
      it.setPropertyValue("quantityToReturn", ri.getQuantityToReturn());
      it.setPropertyValue("quantityReceived", ri.getQuantityReceived());
      it.setPropertyValue("quantityWithFractionToReturn", ri.getQuantityWithFractionToReturn());
      it.setPropertyValue("quantityWithFractionReceived", ri.getQuantityWithFractionReceived());
      it.setPropertyValue("returnReason", ri.getReturnReason());
      it.setPropertyValue("disposition", ri.getDisposition());
      it.setPropertyValue("returnShipmentRequired", ri.isReturnShipmentRequired());
      it.setPropertyValue("refundAmount", ri.getRefundAmount());
      if (riStored) repository.updateItem(it); else repository.addItem(it);
      // The item is read back after being added or updated, so the list holds the repository's own
      // item for each one.
      returnItems.add(repository.getItem(ri.getId(), riDesc));
    }
    // This list replaces the request's returnItems property as a whole, so an item no longer
    // selected drops out of the property.
    item.setPropertyValue("returnItems", returnItems);
    // The request item is written last, after all the return items it refers to are stored.
    if (stored) repository.updateItem(item); else repository.addItem(item);
  }

  /** The return requests whose exchange was balanced by the payment group (their generated store credit). */
  public RepositoryItem[] findReturnRequestsByBalancingPaymentGroupId(String pPaymentGroupId) throws RepositoryException {
    RepositoryView view = getReturnRequestRepository().getView(getReturnRequestItemDescriptorName());
    QueryBuilder qb = view.getQueryBuilder();
    // An equality query on balancingPaymentGroupId; it returns the raw query result array rather
    // than a list.
    return view.executeQuery(qb.createComparisonQuery(qb.createPropertyQueryExpression("balancingPaymentGroupId"),
        qb.createConstantQueryExpression(pPaymentGroupId), QueryBuilder.EQUALS));
  }

  /** The pricing parameters of an exchange's replacement order: the return request and its price lists. */
  public Map addExchangeOrderPricingParameters(Map pParameters, ReturnRequest pReturnRequest) {
    // A passed map is changed in place. A price list is added only when the request has one, so an
    // existing entry under that key is kept otherwise.
    Map params = pParameters == null ? new HashMap() : pParameters;
    params.put("ReturnRequest", pReturnRequest);
    if (pReturnRequest.getPriceList() != null) {
      params.put(atg.commerce.pricing.PricingTools.PRICE_LIST_PARAMETER, pReturnRequest.getPriceList());
    }
    if (pReturnRequest.getSalePriceList() != null) {
      params.put(atg.commerce.pricing.PricingTools.SALE_PRICE_LIST_PARAMETER, pReturnRequest.getSalePriceList());
    }
    return params;
  }

  /** The agent becomes the request's agent (its stored item too, once there is one). */
  public void associateAgentAndReturnRequest(ReturnRequest pReturnRequest, String pAgentId) throws RepositoryException {
    // The in-memory request always gets the agent, even when nothing is stored.
    pReturnRequest.setAgentId(pAgentId);
    // Without a request id or a stored item there is nothing to update, so only the in-memory
    // value changes.
    if (pReturnRequest.getRequestId() == null) return;
    MutableRepository repository = (MutableRepository) getReturnRequestRepository();
    if (repository.getItem(pReturnRequest.getRequestId(), getReturnRequestItemDescriptorName()) == null) return;
    MutableRepositoryItem item = repository.getItemForUpdate(pReturnRequest.getRequestId(),
                                                             getReturnRequestItemDescriptorName());
    item.setPropertyValue("agentId", pAgentId);
    repository.updateItem(item);
  }

  /** A description of the request for the logs: its orders, process, refund and selected items. */
  public String logReturnRequest(ReturnRequest pReturnRequest) {
    // A null request gives a fixed text. Otherwise, for example, "ReturnRequest r1 order o1
    // process Exchange refund 25.0 replacement o2; sku1 x2" lists each item's catalog ref id and
    // quantity to return.
    if (pReturnRequest == null) return "no return request";
    StringBuilder text = new StringBuilder("ReturnRequest " + pReturnRequest.getRequestId() + " order "
        + pReturnRequest.getOrder().getId() + " process " + pReturnRequest.getProcessName() + " refund "
        + pReturnRequest.getTotalRefundAmount());
    if (pReturnRequest.getReplacementOrder() != null) {
      text.append(" replacement ").append(pReturnRequest.getReplacementOrder().getId());
    }
    for (Object o : pReturnRequest.getReturnItemList()) {
      ReturnItem item = (ReturnItem) o;
      text.append("; ").append(item.getCommerceItem().getCatalogRefId()).append(" x").append(item.getQuantityToReturn());
    }
    return text.toString();
  }
}
