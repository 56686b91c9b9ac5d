/* Stand-in for the ATG platform's atg.commerce.order.scheduled.ScheduledOrderTools: scheduled orders: a TEMPLATE
   order and its "scheduledOrder" item (state active|inactive, schedule, startDate, nextScheduledRun) in the
   scheduled order repository; the schedule read from its host string ("every 2 weeks [with catch up]", "calendar
   ..."); the profile, locale and price lists a template order is priced with. */
package atg.commerce.order.scheduled;

import atg.commerce.CommerceException;
import atg.commerce.order.CommerceItem;
import atg.commerce.order.CommerceItemManager;
import atg.commerce.order.Order;
import atg.commerce.order.OrderManager;
import atg.commerce.order.ShippingGroup;
import atg.commerce.pricing.PricingTools;
import atg.commerce.states.StateDefinitions;
import atg.nucleus.GenericService;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.Query;
import atg.repository.QueryBuilder;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.service.scheduler.CalendarSchedule;
import atg.service.scheduler.PeriodicSchedule;
import atg.service.scheduler.Schedule;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ScheduledOrderTools extends GenericService {
  private MutableRepository mScheduledOrderRepository;
  private String mScheduledOrderItemDescriptor = "scheduledOrder";
  private OrderManager mOrderManager;
  private PricingTools mPricingTools;

  public MutableRepository getScheduledOrderRepository() { return mScheduledOrderRepository; }
  public void setScheduledOrderRepository(MutableRepository pRepository) { mScheduledOrderRepository = pRepository; }
  public String getScheduledOrderItemDescriptor() { return mScheduledOrderItemDescriptor; }
  public void setScheduledOrderItemDescriptor(String pName) { mScheduledOrderItemDescriptor = pName; }
  public OrderManager getOrderManager() { return mOrderManager; }
  public void setOrderManager(OrderManager pOrderManager) { mOrderManager = pOrderManager; }
  public PricingTools getPricingTools() { return mPricingTools; }
  public void setPricingTools(PricingTools pPricingTools) { mPricingTools = pPricingTools; }

  public boolean isScheduledOrderTemplate(Order pOrder) {
    return pOrder != null && pOrder.getState() == StateDefinitions.ORDERSTATES.getStateValue("TEMPLATE");
  }

  /** The profile that owns the order. */
  public RepositoryItem getProfileFromOrder(Order pOrder) throws RepositoryException {
    return getOrderManager().getOrderTools().getProfileRepository().getItem(
        pOrder.getProfileId(), getOrderManager().getOrderTools().getDefaultProfileType());
  }

  /** The profile's locale ("locale", e.g. en_US), else the default locale. */
  public Locale getPricingLocale(RepositoryItem pProfile) {
    Object locale = pProfile == null ? null : pProfile.getPropertyValue("locale");
    if (locale == null) return Locale.getDefault();
    String[] parts = locale.toString().split("_");
    return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
  }

  /** The list price list the template order was priced with, else the profile's. */
  public RepositoryItem determineListPriceListForOrderPricing(Order pOrder, RepositoryItem pProfile) {
    RepositoryItem priceList = getPricingTools().getListPriceListFromOrder(pOrder);
    return priceList != null ? priceList : profilePriceList(pProfile, "priceList");
  }

  /** The sale price list the template order was priced with, else the profile's. */
  public RepositoryItem determineSalePriceListForOrderPricing(Order pOrder, RepositoryItem pProfile) {
    RepositoryItem priceList = getPricingTools().getSalePriceListFromOrder(pOrder);
    return priceList != null ? priceList : profilePriceList(pProfile, "salePriceList");
  }

  private RepositoryItem profilePriceList(RepositoryItem pProfile, String pPropertyName) {
    try {
      return getPricingTools().getPriceListManager() == null ? null
          : getPricingTools().getPriceListManager().determinePriceList(pProfile, null, pPropertyName);
    } catch (RepositoryException e) {
      if (isLoggingError()) logError(e);
      return null;
    }
  }

  /** The pricing parameters of a template order: its list and sale price lists. */
  public Map createParameterMapForTemplateOrderPricing(Order pOrder, RepositoryItem pProfile) {
    Map params = new HashMap();
    params.put(PricingTools.PRICE_LIST_PARAMETER, determineListPriceListForOrderPricing(pOrder, pProfile));
    params.put(PricingTools.SALE_PRICE_LIST_PARAMETER, determineSalePriceListForOrderPricing(pOrder, pProfile));
    return params;
  }

  /** Prices the template order's total for the profile and saves it. */
  public void repriceScheduledOrder(Order pOrder, RepositoryItem pProfile, Locale pLocale, Map pParameters)
      throws CommerceException {
    getPricingTools().performPricingOperation("ORDER_TOTAL", pOrder, null, pLocale, pProfile, pParameters);
    getOrderManager().updateOrder(pOrder);
  }

  /** The schedule of the scheduledOrder item (its "schedule" string); null when it has none. No item or a schedule
      string that is not one is a CommerceException. */
  public Schedule getScheduleFromScheduledOrder(RepositoryItem pScheduledOrder) throws CommerceException {
    if (pScheduledOrder == null) throw new CommerceException("No scheduled order");
    String schedule = (String) pScheduledOrder.getPropertyValue("schedule");
    if (schedule == null) return null;
    schedule = schedule.trim();
    try {
      if (schedule.startsWith("calendar")) return new CalendarSchedule(schedule);
      String[] words = schedule.split("\\s+");
      if (!words[0].equals("every")) throw new IllegalArgumentException("not \"every n days|weeks\"");
      long unit = words[2].startsWith("week") ? 7L * 24 * 3600 * 1000 : 24L * 3600 * 1000;
      return new PeriodicSchedule(Long.parseLong(words[1]) * unit, schedule.endsWith("with catch up"));
    } catch (RuntimeException e) {
      throw new CommerceException("Invalid schedule \"" + schedule + "\" of scheduled order "
                                  + pScheduledOrder.getRepositoryId(), e);
    }
  }

  /** The scheduledOrder item of the id; null when there is none. */
  public RepositoryItem getScheduledOrderItem(String pScheduledOrderId) {
    try {
      return pScheduledOrderId == null ? null
          : getScheduledOrderRepository().getItem(pScheduledOrderId, getScheduledOrderItemDescriptor());
    } catch (RepositoryException e) {
      if (isLoggingError()) logError(e);
      return null;
    }
  }

  /** A new INCOMPLETE order of the template's owner and site with the template's items and shipping method. */
  public Order cloneOrderObject(String pTemplateOrderId) throws CommerceException {
    Order template = getOrderManager().loadOrder(pTemplateOrderId);
    Order order = getOrderManager().createOrder(template.getProfileId());
    order.setSiteId(template.getSiteId());
    CommerceItemManager cim = getOrderManager().getCommerceItemManager();
    for (Object o : template.getCommerceItems()) {
      CommerceItem item = (CommerceItem) o;
      cim.addItemToOrder(order, cim.createCommerceItem(item.getCatalogRefId(), item.getAuxiliaryData().getProductId(),
                                                       item.getQuantity()));
    }
    if (template.getShippingGroupCount() > 0) {
      ((ShippingGroup) order.getShippingGroups().get(0)).setShippingMethod(
          ((ShippingGroup) template.getShippingGroups().get(0)).getShippingMethod());
    }
    getOrderManager().updateOrder(order);
    return order;
  }

  /** Prices the order made from the template with the template's price lists, for the profile. */
  public void repriceCloneOrder(Order pOrder, Order pTemplateOrder, RepositoryItem pProfile, Locale pLocale)
      throws CommerceException {
    repriceScheduledOrder(pOrder, pProfile, pLocale, createParameterMapForTemplateOrderPricing(pTemplateOrder, pProfile));
  }

  /** The query of the orders created from the template order. */
  public Query generateQueryForOrdersCreatedByTemplate(String pTemplateOrderId, QueryBuilder pQueryBuilder)
      throws RepositoryException {
    return pQueryBuilder.createComparisonQuery(pQueryBuilder.createPropertyQueryExpression("createdByOrderId"),
        pQueryBuilder.createConstantQueryExpression(pTemplateOrderId), QueryBuilder.EQUALS);
  }

  public void activateSchedule(String pScheduledOrderId) throws CommerceException { setState(pScheduledOrderId, "active"); }
  public void deactivateSchedule(String pScheduledOrderId) throws CommerceException { setState(pScheduledOrderId, "inactive"); }

  private void setState(String pScheduledOrderId, String pState) throws CommerceException {
    try {
      MutableRepositoryItem item = getScheduledOrderRepository().getItemForUpdate(pScheduledOrderId,
                                                                                 getScheduledOrderItemDescriptor());
      if (item == null) throw new CommerceException("No scheduled order " + pScheduledOrderId);
      item.setPropertyValue("state", pState);
      getScheduledOrderRepository().updateItem(item);
    } catch (RepositoryException e) {
      throw new CommerceException(e);
    }
  }

  public boolean areAnyDatesSelected(CalendarSchedule pSchedule) { return any(pSchedule.getAllDates()); }
  public boolean areAnyDaysSelected(CalendarSchedule pSchedule) { return any(pSchedule.getAllDaysOfTheWeek()); }
  public boolean areAnyOccurrencesSelected(CalendarSchedule pSchedule) {
    return any(pSchedule.getAllOccurencesInTheMonth());
  }

  private static boolean any(boolean[] pSelected) {
    for (boolean selected : pSelected) if (selected) return true;
    return false;
  }

  /** The time of the pOccurrences-th run after pStartTime. */
  public long calculateEndTimeForOccurrences(Schedule pSchedule, long pOccurrences, long pStartTime) {
    long time = pStartTime;
    for (long i = 0; i < pOccurrences; i++) time = pSchedule.getNextJobTime(time);
    return time;
  }
}
