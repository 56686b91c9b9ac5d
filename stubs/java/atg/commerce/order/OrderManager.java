/* Stand-in for the ATG platform's atg.commerce.order.OrderManager: creates orders and keeps them in memory by id
   (the same object for every job that loads it), and mirrors each order it adds or updates as an "order" item of
   the order repository (OrderTools.saveOrderItem). */
package atg.commerce.order;

import atg.commerce.CommerceException;
import atg.commerce.states.StateDefinitions;
import atg.nucleus.GenericService;
import atg.service.pipeline.PipelineManager;
import java.util.LinkedHashMap;
import java.util.Map;

public class OrderManager extends GenericService {
  private final Map<String, Order> mOrders = new LinkedHashMap<>();
  private OrderTools mOrderTools;
  private PipelineManager mPipelineManager;
  private CommerceItemManager mCommerceItemManager;
  private ShippingGroupManager mShippingGroupManager;
  private PaymentGroupManager mPaymentGroupManager;

  public OrderTools getOrderTools() { return mOrderTools; }
  public void setOrderTools(OrderTools pOrderTools) { mOrderTools = pOrderTools; }
  public PipelineManager getPipelineManager() { return mPipelineManager; }
  public void setPipelineManager(PipelineManager pPipelineManager) { mPipelineManager = pPipelineManager; }
  public CommerceItemManager getCommerceItemManager() { return mCommerceItemManager; }
  public void setCommerceItemManager(CommerceItemManager pManager) { mCommerceItemManager = pManager; }
  public ShippingGroupManager getShippingGroupManager() { return mShippingGroupManager; }
  public void setShippingGroupManager(ShippingGroupManager pManager) { mShippingGroupManager = pManager; }
  public PaymentGroupManager getPaymentGroupManager() { return mPaymentGroupManager; }
  public void setPaymentGroupManager(PaymentGroupManager pManager) { mPaymentGroupManager = pManager; }

  /** A new INCOMPLETE order of the default type for the profile (see below). */
  public Order createOrder(String pProfileId) throws CommerceException {
    return createOrder(pProfileId, getOrderTools().getDefaultOrderType());
  }

  /** A new INCOMPLETE order of pOrderType for the profile, with an empty price, shipping group and payment group of
      the default types (as the host makes it); it is kept. */
  public Order createOrder(String pProfileId, String pOrderType) throws CommerceException {
    if (pProfileId == null) throw new InvalidParameterException("No profile id for a new order");
    Order order = (Order) getOrderTools().createCommerceObject(getOrderTools().getOrderTypeClassMap(), pOrderType);
    order.setId(getOrderTools().generateId("o"));
    order.setProfileId(pProfileId);
    order.setState(StateDefinitions.ORDERSTATES.getStateValue("INCOMPLETE"));
    order.setPriceInfo(new atg.commerce.pricing.OrderPriceInfo());
    getShippingGroupManager().addShippingGroupToOrder(order, getShippingGroupManager().createShippingGroup());
    getPaymentGroupManager().addPaymentGroupToOrder(order, getPaymentGroupManager().createPaymentGroup());
    addOrder(order);
    return order;
  }

  /** Keeps the order under its id and writes its repository item; a transient order is not kept. */
  public void addOrder(Order pOrder) throws CommerceException {
    if (pOrder == null || pOrder.getId() == null) throw new InvalidParameterException("No order to add");
    if (pOrder.isTransient()) return;
    synchronized (mOrders) { mOrders.put(pOrder.getId(), pOrder); }
    getOrderTools().saveOrderItem(pOrder);
  }

  /** The order kept under pOrderId. */
  public Order loadOrder(String pOrderId) throws CommerceException {
    if (pOrderId == null || pOrderId.trim().isEmpty()) throw new InvalidParameterException("No order id");
    Order order;
    synchronized (mOrders) { order = mOrders.get(pOrderId); }
    if (order == null) throw new InvalidParameterException("No order " + pOrderId);
    if (order instanceof OrderImpl) ((OrderImpl) order).setInvalid(false);
    return order;
  }

  public boolean orderExists(String pOrderId) throws CommerceException {
    if (pOrderId == null) throw new InvalidParameterException("No order id");
    synchronized (mOrders) { return mOrders.containsKey(pOrderId); }
  }

  /** The parameters for processOrder: the locale ("Locale", when given) and the extra parameters. */
  public java.util.HashMap getProcessOrderMap(java.util.Locale pLocale, java.util.Map pExtraParameters)
      throws CommerceException {
    java.util.HashMap params = new java.util.HashMap();
    if (pLocale != null) params.put("Locale", pLocale);
    if (pExtraParameters != null) params.putAll(pExtraParameters);
    return params;
  }

  /** Submits the order: runs the processOrder chain with the order, this manager and pExtraParams. */
  public atg.service.pipeline.PipelineResult processOrder(Order pOrder, java.util.HashMap pExtraParams)
      throws CommerceException {
    if (pOrder == null) throw new InvalidParameterException("No order to process");
    java.util.HashMap params = pExtraParams == null ? new java.util.HashMap() : pExtraParams;
    params.put("Order", pOrder);
    params.put("OrderManager", this);
    try {
      return getPipelineManager().runProcess("processOrder", params);
    } catch (atg.service.pipeline.RunProcessException e) {
      throw new CommerceException(e);
    }
  }

  /** The payment group pPaymentGroupId of the order pays pAmount of the order. */
  public void addOrderAmountToPaymentGroup(Order pOrder, String pPaymentGroupId, double pAmount) throws CommerceException {
    pOrder.getPaymentGroup(pPaymentGroupId).setAmount(pAmount);
  }

  /** Saves the order's changes: it is kept (again) under its id, and its repository item is rewritten. */
  public void updateOrder(Order pOrder) throws CommerceException {
    if (pOrder == null) throw new InvalidParameterException("No order to update");
    pOrder.setLastModifiedTime(System.currentTimeMillis());
    addOrder(pOrder);
  }
}
