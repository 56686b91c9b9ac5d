package atg.commerce.csr.util;

import atg.agent.events.AgentMessagingTools;
import atg.commerce.CommerceException;
import atg.commerce.csr.environment.CSREnvironmentTools;
import atg.commerce.csr.events.CSRAgentMessagingTools;
import atg.commerce.csr.pricing.SubmittedOrderPricingModelHolder;
import atg.commerce.csr.returns.ReturnRequest;
import atg.commerce.csr.scenario.MessageDispatcher;
import atg.commerce.order.CommerceItem;
import atg.commerce.order.CommerceItemManager;
import atg.commerce.order.HardgoodShippingGroup;
import atg.commerce.order.Order;
import atg.commerce.order.OrderImpl;
import atg.commerce.order.OrderManager;
import atg.commerce.order.PaymentGroup;
import atg.commerce.order.ShippingGroup;
import atg.commerce.pricing.AmountInfo;
import atg.commerce.pricing.PricingAdjustment;
import atg.commerce.pricing.PricingException;
import atg.commerce.pricing.PricingModelHolder;
import atg.commerce.pricing.PricingTools;
import atg.commerce.pricing.priceLists.PriceListManager;
import atg.commerce.states.ObjectStates;
import atg.commerce.states.StateDefinitions;
import atg.commerce.util.PipelineErrorHandler;
import atg.core.util.Address;
import atg.core.util.StringUtils;
import atg.multisite.SiteManager;
import atg.multisite.access.SiteAccessException;
import atg.nucleus.GenericService;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.svc.agent.environment.EnvironmentTools;
import atg.userprofiling.ProfileRealmManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The agent's tools: the hub through which the CSC code reaches the order manager, pricing,
 * the configuration, the agent environment and agent messaging, and which answers the
 * questions that the screens ask about an order (is it incomplete, submitted, modifiable,
 * supported for update, adjusted ...), each answered from the order's state as the
 * state lists of this component's configuration name them.
 */
public class CSRAgentTools extends GenericService {

  //--------------------------------------------------------------------------
  // components

  protected OrderManager mOrderManager;
  public OrderManager getOrderManager() { return mOrderManager; }
  public void setOrderManager(OrderManager pOrderManager) { mOrderManager = pOrderManager; }

  protected PricingTools mPricingTools;
  public PricingTools getPricingTools() { return mPricingTools; }
  public void setPricingTools(PricingTools pPricingTools) { mPricingTools = pPricingTools; }

  protected CSRConfigurator mCSRConfigurator;
  public CSRConfigurator getCSRConfigurator() { return mCSRConfigurator; }
  public void setCSRConfigurator(CSRConfigurator pCSRConfigurator) { mCSRConfigurator = pCSRConfigurator; }

  protected CSREnvironmentTools mCSREnvironmentTools;
  public CSREnvironmentTools getCSREnvironmentTools() { return mCSREnvironmentTools; }
  public void setCSREnvironmentTools(CSREnvironmentTools pCSREnvironmentTools) { mCSREnvironmentTools = pCSREnvironmentTools; }

  protected AgentMessagingTools mAgentMessagingTools;
  public AgentMessagingTools getAgentMessagingTools() { return mAgentMessagingTools; }
  public void setAgentMessagingTools(AgentMessagingTools pAgentMessagingTools) { mAgentMessagingTools = pAgentMessagingTools; }

  /** The agent messaging tools as the CSC's own, with its send* calls for commerce events. */
  public CSRAgentMessagingTools getCSRAgentMessagingTools() {
    return (CSRAgentMessagingTools) getAgentMessagingTools();
  }

  protected SiteManager mSiteManager;
  public SiteManager getSiteManager() { return mSiteManager; }
  public void setSiteManager(SiteManager pSiteManager) { mSiteManager = pSiteManager; }

  protected MessageDispatcher mScenarioMessageDispatcher;
  public MessageDispatcher getScenarioMessageDispatcher() { return mScenarioMessageDispatcher; }
  public void setScenarioMessageDispatcher(MessageDispatcher pDispatcher) { mScenarioMessageDispatcher = pDispatcher; }

  /** The order states: state numbers to names. */
  protected ObjectStates mOrderStates;
  public ObjectStates getOrderStates() { return mOrderStates; }
  public void setOrderStates(ObjectStates pOrderStates) { mOrderStates = pOrderStates; }

  //--------------------------------------------------------------------------
  // state lists

  protected String[] mIncompleteOrderStates = {"INCOMPLETE"};
  public String[] getIncompleteOrderStates() { return mIncompleteOrderStates; }
  public void setIncompleteOrderStates(String[] pStates) { mIncompleteOrderStates = pStates; }

  protected String[] mSubmittedOrderStates = {};
  public String[] getSubmittedOrderStates() { return mSubmittedOrderStates; }
  public void setSubmittedOrderStates(String[] pStates) { mSubmittedOrderStates = pStates; }

  protected String[] mFulfilledOrderStates = {};
  public String[] getFulfilledOrderStates() { return mFulfilledOrderStates; }
  public void setFulfilledOrderStates(String[] pStates) { mFulfilledOrderStates = pStates; }

  /** The states in which an agent may change an order. */
  protected String[] mModifiableOrderStates = {};
  public String[] getModifiableOrderStates() { return mModifiableOrderStates; }
  public void setModifiableOrderStates(String[] pStates) { mModifiableOrderStates = pStates; }

  /** The states of an order that the CSC no longer updates at all (no edit, no return). */
  protected String[] mNonUpdatableOrderStates = {};
  public String[] getNonUpdatableOrderStates() { return mNonUpdatableOrderStates; }
  public void setNonUpdatableOrderStates(String[] pStates) { mNonUpdatableOrderStates = pStates; }

  /** The states of an order, shipping group or payment group that the screens highlight. */
  protected String[] mHighlightedStates = {};
  public String[] getHighlightedStates() { return mHighlightedStates; }
  public void setHighlightedStates(String[] pStates) { mHighlightedStates = pStates; }

  //--------------------------------------------------------------------------
  // item and property names

  protected String mOrderCommentItemDescriptorName = "orderComment";
  public String getOrderCommentItemDescriptorName() { return mOrderCommentItemDescriptorName; }
  public void setOrderCommentItemDescriptorName(String pName) { mOrderCommentItemDescriptorName = pName; }

  /** The order item's list of its agent comments; blank when the order keeps none. */
  protected String mOrderCommentsPropertyName = "comments";
  public String getOrderCommentsPropertyName() { return mOrderCommentsPropertyName; }
  public void setOrderCommentsPropertyName(String pName) { mOrderCommentsPropertyName = pName; }

  /** The agent profile's property with the agent's default site id. */
  protected String mAgentDefaultSitePropertyName = "defaultSiteId";
  public String getAgentDefaultSitePropertyName() { return mAgentDefaultSitePropertyName; }
  public void setAgentDefaultSitePropertyName(String pName) { mAgentDefaultSitePropertyName = pName; }

  /** The agent profile's property with the ids of the sites the agent may work on. */
  protected String mAgentSitesPropertyName = "allowedSiteIds";
  public String getAgentSitesPropertyName() { return mAgentSitesPropertyName; }
  public void setAgentSitesPropertyName(String pName) { mAgentSitesPropertyName = pName; }

  /** The key of the pricing parameter that names the price list to price with. */
  protected String mPriceListParameterName = "priceList";
  public String getPriceListParameterName() { return mPriceListParameterName; }
  public void setPriceListParameterName(String pName) { mPriceListParameterName = pName; }

  //--------------------------------------------------------------------------
  // order states

  /** The name of the order's state, upper case; null for no order. */
  protected String getStateName(Order pOrder) {
    if (pOrder == null) return null;
    ObjectStates states = getOrderStates() != null ? getOrderStates() : StateDefinitions.ORDERSTATES;
    return states.getStateString(pOrder.getState());
  }

  /** The name of an order item's state ("state" property), upper case; null for no item. */
  protected String getStateName(RepositoryItem pOrderItem) {
    Object state = pOrderItem == null ? null : pOrderItem.getPropertyValue("state");
    return state == null ? null : state.toString().toUpperCase();
  }

  protected static boolean inStates(String pStateName, String[] pStates) {
    if (pStateName == null || pStates == null) return false;
    for (String state : pStates) {
      if (pStateName.equalsIgnoreCase(state.trim())) return true;
    }
    return false;
  }

  public boolean isOrderIncomplete(Order pOrder) {
    return inStates(getStateName(pOrder), getIncompleteOrderStates());
  }

  public boolean isOrderIncomplete(RepositoryItem pOrderItem) {
    return inStates(getStateName(pOrderItem), getIncompleteOrderStates());
  }

  public boolean isOrderSubmitted(Order pOrder) {
    return inStates(getStateName(pOrder), getSubmittedOrderStates());
  }

  public boolean isOrderSubmitted(RepositoryItem pOrderItem) {
    return inStates(getStateName(pOrderItem), getSubmittedOrderStates());
  }

  /** True when an agent may change the order: its state is one of the modifiable states. */
  public boolean isOrderModifiable(Order pOrder) {
    return inStates(getStateName(pOrder), getModifiableOrderStates());
  }

  /** True when the CSC can still update the order (edit it, take a return): not in a non-updatable state. */
  public boolean isOrderSupportedforUpdate(Order pOrder) {
    String state = getStateName(pOrder);
    return state != null && !inStates(state, getNonUpdatableOrderStates());
  }

  public boolean isOrderSupportedforUpdate(RepositoryItem pOrderItem) {
    String state = getStateName(pOrderItem);
    return state != null && !inStates(state, getNonUpdatableOrderStates());
  }

  /** True when a change to the order is made on a clone of it: a submitted order that may still change. */
  public boolean isCloneEditState(Order pOrder) {
    return isOrderSubmitted(pOrder) && isOrderModifiable(pOrder);
  }

  /** True when an agent has adjusted the order's price by hand. */
  public boolean isOrderAdjusted(Order pOrder) {
    if (pOrder == null) return false;
    List adjustments = pOrder.getManualAdjustments();
    return adjustments != null && !adjustments.isEmpty();
  }

  /** True when the order, shipping group or payment group is in one of the highlighted states. */
  public boolean isHighlightedState(Object pCommerceObject) {
    String state = null;
    if (pCommerceObject instanceof Order) {
      state = getStateName((Order) pCommerceObject);
    } else if (pCommerceObject instanceof ShippingGroup) {
      state = StateDefinitions.SHIPPINGGROUPSTATES.getStateString(((ShippingGroup) pCommerceObject).getState());
    } else if (pCommerceObject instanceof PaymentGroup) {
      state = StateDefinitions.PAYMENTGROUPSTATES.getStateString(((PaymentGroup) pCommerceObject).getState());
    }
    return inStates(state, getHighlightedStates());
  }

  //--------------------------------------------------------------------------
  // environment

  public CommerceItemManager getCommerceItemManager() {
    return getOrderManager().getCommerceItemManager();
  }

  /** The return or exchange the agent is working on, from the current order holder; null when none. */
  public ReturnRequest getCurrentReturnRequest() {
    return getCSREnvironmentTools().getOrderHolder() == null ? null
        : getCSREnvironmentTools().getCurrentReturnRequest();
  }

  public ProfileRealmManager getProfileRealmManager() {
    return getCSREnvironmentTools().getEnvironmentTools().getProfileTools().getProfileRealmManager();
  }

  /** True when the site manager knows of an active site. */
  public boolean isMultiSiteEnabled() {
    if (getSiteManager() == null) return false;
    try {
      RepositoryItem[] sites = getSiteManager().getActiveSites();
      return sites != null && sites.length > 0;
    } catch (RepositoryException e) {
      if (isLoggingError()) logError(e);
      return false;
    }
  }

  /** The agent's own default site, else the CSC's default site. */
  public String getAgentDefaultSiteId() {
    RepositoryItem agent = getAgentProfile();
    Object siteId = agent == null ? null : agent.getPropertyValue(getAgentDefaultSitePropertyName());
    return siteId != null ? siteId.toString() : getCSRConfigurator().getDefaultSiteId();
  }

  /** The ids of the active sites that the agent may work on: those of the agent profile, else all active sites. */
  public Set<String> getAgentAccessibleSites() throws SiteAccessException {
    Set<String> sites = new LinkedHashSet<String>();
    try {
      RepositoryItem[] active = getSiteManager() == null ? null : getSiteManager().getActiveSites();
      if (active == null) return sites;
      RepositoryItem agent = getAgentProfile();
      Object allowed = agent == null ? null : agent.getPropertyValue(getAgentSitesPropertyName());
      for (RepositoryItem site : active) {
        if (allowed == null || ((Collection) allowed).contains(site.getRepositoryId())) {
          sites.add(site.getRepositoryId());
        }
      }
    } catch (RepositoryException e) {
      throw new SiteAccessException(e);
    }
    return sites;
  }

  /**
   * The ids of the profile realms of the sites that the agent may work on, each once; null stands for the
   * default realm (a site without a realm, or profile realms not in use).
   */
  public List<String> getAgentAccessibleRealmIds() throws SiteAccessException, RepositoryException {
    List<String> realmIds = new ArrayList<String>();
    ProfileRealmManager realms = getProfileRealmManager();
    for (String siteId : getAgentAccessibleSites()) {
      RepositoryItem realm = realms != null && realms.isProfileRealmsEnabled() ? realms.getRealmForSite(siteId) : null;
      String realmId = realm == null ? null : realm.getRepositoryId();
      if (!realmIds.contains(realmId)) realmIds.add(realmId);
    }
    if (realmIds.isEmpty()) realmIds.add(null);
    return realmIds;
  }

  /** True when the agent may see the order: site access is off, the order has no site, or its site is the agent's. */
  public boolean agentCanAccessOrder(String pOrderId) throws CommerceException, SiteAccessException {
    if (!getCSREnvironmentTools().isSiteAccessControlOn()) return true;
    Order order = getOrderManager().loadOrder(pOrderId);
    return StringUtils.isBlank(order.getSiteId()) || getAgentAccessibleSites().contains(order.getSiteId());
  }

  protected RepositoryItem getAgentProfile() {
    EnvironmentTools envtools = getCSREnvironmentTools() == null ? null : getCSREnvironmentTools().getEnvironmentTools();
    return envtools == null ? null : envtools.getAgentProfile();
  }

  /** Fills an anonymous customer's profile with the name on the order's first shipping address. */
  public void populateAnonymousCustomerProfileFromOrder(RepositoryItem pProfile, Order pOrder)
      throws RepositoryException {
    if (!(pProfile instanceof MutableRepositoryItem)) return;
    for (Object group : pOrder.getShippingGroups()) {
      if (group instanceof HardgoodShippingGroup) {
        Address address = ((HardgoodShippingGroup) group).getShippingAddress();
        if (address != null) {
          ((MutableRepositoryItem) pProfile).setPropertyValue("firstName", address.getFirstName());
          ((MutableRepositoryItem) pProfile).setPropertyValue("lastName", address.getLastName());
          return;
        }
      }
    }
  }

  //--------------------------------------------------------------------------
  // pricing

  /**
   * Prices the order with the pricing operation (e.g. ORDER_TOTAL) and the pricing models given;
   * a pricing error goes to pErrorHandler under the key "pricingError".
   */
  public void repriceOrder(String pPricingOperation, Order pOrder, PricingModelHolder pPricingModels,
                           Locale pLocale, RepositoryItem pProfile, RepositoryItem pAgentProfile,
                           Map pExtraParameters, PipelineErrorHandler pErrorHandler) throws CommerceException {
    try {
      getPricingTools().performPricingOperation(pPricingOperation, pOrder, pPricingModels, pLocale,
                                                pProfile, pExtraParameters);
    } catch (PricingException e) {
      if (isLoggingDebug()) logDebug("repriceOrder " + pOrder.getId() + ": " + e);
      pErrorHandler.handlePipelineError(e.getMessage(), "pricingError");
    }
  }

  /** Adds the promotions applied to the order (its items, shipping and the order itself) to the holder. */
  public void addOrderPromotionsToHolder(Order pOrder, SubmittedOrderPricingModelHolder pHolder) {
    Set<RepositoryItem> promotions = new LinkedHashSet<RepositoryItem>();
    addPromotions(pOrder.getPriceInfo(), promotions);
    for (Object item : pOrder.getCommerceItems()) {
      addPromotions(((CommerceItem) item).getPriceInfo(), promotions);
    }
    for (Object group : pOrder.getShippingGroups()) {
      addPromotions(((ShippingGroup) group).getPriceInfo(), promotions);
    }
    for (RepositoryItem promotion : promotions) {
      pHolder.addPromotion(promotion);
    }
  }

  private void addPromotions(AmountInfo pPriceInfo, Set<RepositoryItem> pPromotions) {
    if (pPriceInfo == null || pPriceInfo.getAdjustments() == null) return;
    for (Object adjustment : pPriceInfo.getAdjustments()) {
      RepositoryItem promotion = ((PricingAdjustment) adjustment).getPricingModel();
      if (promotion != null) pPromotions.add(promotion);
    }
  }

  /** A Locale, or a locale's string form (en_US), as a Locale. */
  public Locale convertLocale(Object pLocale) {
    if (pLocale instanceof Locale) return (Locale) pLocale;
    String[] parts = pLocale.toString().split("_");
    return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
  }

  /** The pricing parameters with the price list to price with (a new map when pParams is null). */
  public Map addListPriceListParameter(Map pParams, RepositoryItem pPriceList) {
    Map params = pParams == null ? new HashMap() : pParams;
    params.put(getPriceListParameterName(), pPriceList);
    return params;
  }

  /** True when the price list's locale has the currency that the order is priced in. */
  public boolean isPriceListSameCurrencyAsOrder(Order pOrder, RepositoryItem pPriceList) {
    if (pOrder.getPriceInfo() == null || pPriceList == null) return true;
    Object locale = pPriceList.getPropertyValue(PriceListManager.LOCALE_PROPERTY_NAME);
    if (locale == null) return true;
    String currency = Currency.getInstance(convertLocale(locale)).getCurrencyCode();
    return currency.equals(pOrder.getPriceInfo().getCurrencyCode());
  }

  //--------------------------------------------------------------------------
  // order comments, cards

  /** Creates an agent's comment on the order in the order repository and adds it to the order's comments. */
  public RepositoryItem createOrderComment(Order pOrder, RepositoryItem pCustomerProfile, RepositoryItem pAgent,
                                           String pComment, String pTicketId) throws RepositoryException {
    MutableRepository repository = (MutableRepository) getOrderManager().getOrderTools().getOrderRepository();
    MutableRepositoryItem comment = repository.createItem(getOrderCommentItemDescriptorName());
    comment.setPropertyValue("owner", pOrder.getId());
    comment.setPropertyValue("comment", pComment);
    comment.setPropertyValue("agent", pAgent == null ? null : pAgent.getRepositoryId());
    comment.setPropertyValue("profile", pCustomerProfile == null ? null : pCustomerProfile.getRepositoryId());
    comment.setPropertyValue("ticket", pTicketId);
    comment.setPropertyValue("creationDate", new Date());
    RepositoryItem added = repository.addItem(comment);
    if (pOrder instanceof OrderImpl && !StringUtils.isBlank(getOrderCommentsPropertyName())) {
      MutableRepositoryItem orderItem = (MutableRepositoryItem) ((OrderImpl) pOrder).getRepositoryItem();
      if (orderItem != null) {
        Object current = orderItem.getPropertyValue(getOrderCommentsPropertyName());
        List comments = current == null ? new ArrayList() : new ArrayList((Collection) current);
        comments.add(added);
        orderItem.setPropertyValue(getOrderCommentsPropertyName(), comments);
      }
    }
    return added;
  }

  /** The card number with all but its last four digits masked. */
  public String maskCreditCardNumber(String pCreditCardNumber) {
    if (pCreditCardNumber == null || pCreditCardNumber.length() <= 4) return pCreditCardNumber;
    int masked = pCreditCardNumber.length() - 4;
    return "*".repeat(masked) + pCreditCardNumber.substring(masked);
  }
}
