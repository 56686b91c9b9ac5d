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
    // The configured messaging tools must be a CSRAgentMessagingTools, or this cast throws.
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
    // When no order states are configured, the standard order states name the state numbers.
    ObjectStates states = getOrderStates() != null ? getOrderStates() : StateDefinitions.ORDERSTATES;
    return states.getStateString(pOrder.getState());
  }

  /** The name of an order item's state ("state" property), upper case; null for no item. */
  protected String getStateName(RepositoryItem pOrderItem) {
    Object state = pOrderItem == null ? null : pOrderItem.getPropertyValue("state");
    // An order item's state is read as stored and upper-cased. inStates ignores case anyway.
    return state == null ? null : state.toString().toUpperCase();
  }

  /**
   * Configured entries are trimmed and compared ignoring case, so " submitted" matches SUBMITTED.
   * A null name or list, and an empty list, match nothing.
   */
  protected static boolean inStates(String pStateName, String[] pStates) {
    if (pStateName == null || pStates == null) return false;
    for (String state : pStates) {
      if (pStateName.equalsIgnoreCase(state.trim())) return true;
    }
    return false;
  }

  public boolean isOrderIncomplete(Order pOrder) {
    // Only the incomplete list has a default, INCOMPLETE. The other lists match nothing until they
    // are configured.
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
    // No order, or an order item without a state, is never supported. With the non-updatable list
    // empty, every order that has a state is supported.
    return state != null && !inStates(state, getNonUpdatableOrderStates());
  }

  public boolean isOrderSupportedforUpdate(RepositoryItem pOrderItem) {
    String state = getStateName(pOrderItem);
    return state != null && !inStates(state, getNonUpdatableOrderStates());
  }

  /** True when a change to the order is made on a clone of it: a submitted order that may still change. */
  public boolean isCloneEditState(Order pOrder) {
    // With the default empty lists this is always false.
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
      // Shipping group and payment group states always come from the standard definitions. The
      // configured order states apply to orders only.
      state = StateDefinitions.SHIPPINGGROUPSTATES.getStateString(((ShippingGroup) pCommerceObject).getState());
    } else if (pCommerceObject instanceof PaymentGroup) {
      state = StateDefinitions.PAYMENTGROUPSTATES.getStateString(((PaymentGroup) pCommerceObject).getState());
    }
    // Any other object, and null, has no state and is never highlighted.
    return inStates(state, getHighlightedStates());
  }

  //--------------------------------------------------------------------------
  // environment

  public CommerceItemManager getCommerceItemManager() {
    return getOrderManager().getCommerceItemManager();
  }

  /** The return or exchange the agent is working on, from the current order holder; null when none. */
  public ReturnRequest getCurrentReturnRequest() {
    // With no order holder this is null, whatever the environment tools hold.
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
      // No site manager, no active site, or a repository error all mean a single-site install. The
      // error is logged.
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
    // The agent's value is used in its string form. The configured default site applies only when
    // the agent profile or its property is missing.
    return siteId != null ? siteId.toString() : getCSRConfigurator().getDefaultSiteId();
  }

  /** The ids of the active sites that the agent may work on: those of the agent profile, else all active sites. */
  public Set<String> getAgentAccessibleSites() throws SiteAccessException {
    Set<String> sites = new LinkedHashSet<String>();
    try {
      RepositoryItem[] active = getSiteManager() == null ? null : getSiteManager().getActiveSites();
      // No site manager, or no active sites, gives an empty set.
      if (active == null) return sites;
      RepositoryItem agent = getAgentProfile();
      Collection allowed = agent == null ? null : (Collection) agent.getPropertyValue(getAgentSitesPropertyName());
      for (RepositoryItem site : active) {
        // An agent with no list of sites, or an empty one, may work on every active site. Allowed
        // ids of inactive sites are dropped. The result keeps the order of the active sites.
        if (allowed == null || allowed.isEmpty() || allowed.contains(site.getRepositoryId())) {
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
      // When profile realms are off, every site maps to null, so the result collapses to a single
      // null.
      RepositoryItem realm = realms != null && realms.isProfileRealmsEnabled() ? realms.getRealmForSite(siteId) : null;
      String realmId = realm == null ? null : realm.getRepositoryId();
      // contains also matches null, so the default realm is listed once at most.
      if (!realmIds.contains(realmId)) realmIds.add(realmId);
    }
    // Even an agent without sites gets the default realm, so the list is never empty.
    if (realmIds.isEmpty()) realmIds.add(null);
    return realmIds;
  }

  /** True when the agent may see the order: site access is off, the order has no site, or its site is the agent's. */
  public boolean agentCanAccessOrder(String pOrderId) throws CommerceException, SiteAccessException {
    // With site access control off, the order is not even loaded.
    if (!getCSREnvironmentTools().isSiteAccessControlOn()) return true;
    Order order = getOrderManager().loadOrder(pOrderId);
    // An order without a site id is open to every agent.
    return StringUtils.isBlank(order.getSiteId()) || getAgentAccessibleSites().contains(order.getSiteId());
  }

  protected RepositoryItem getAgentProfile() {
    EnvironmentTools envtools = getCSREnvironmentTools() == null ? null : getCSREnvironmentTools().getEnvironmentTools();
    return envtools == null ? null : envtools.getAgentProfile();
  }

  /** Fills an anonymous customer's profile with the name on the order's first shipping address. */
  public void populateAnonymousCustomerProfileFromOrder(RepositoryItem pProfile, Order pOrder)
      throws RepositoryException {
    // A profile that cannot be changed is left as it is, without an error.
    if (!(pProfile instanceof MutableRepositoryItem)) return;
    for (Object group : pOrder.getShippingGroups()) {
      // Only hardgood groups carry an address. The first one that has an address fills the name
      // and ends the loop, so the other groups are ignored.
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
      // A pricing error is reported to the handler, not thrown. The order is left as pricing left
      // it. pErrorHandler must be set whenever pricing can fail.
      if (isLoggingDebug()) logDebug("repriceOrder " + pOrder.getId() + ": " + e);
      pErrorHandler.handlePipelineError(e.getMessage(), "pricingError");
    }
  }

  /** Adds the promotions applied to the order (its items, shipping and the order itself) to the holder. */
  public void addOrderPromotionsToHolder(Order pOrder, SubmittedOrderPricingModelHolder pHolder) {
    // The set adds each promotion once even when it adjusted several prices. The order, then its
    // items, then its shipping groups give the order they are added in.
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
    // The string's parts before and after the first underscore become the language and country.
    // "en_US" gives en and US, a third part is dropped, and "en" gives a locale without a country.
    String[] parts = pLocale.toString().split("_");
    return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
  }

  /** The pricing parameters with the price list to price with (a new map when pParams is null). */
  public Map addListPriceListParameter(Map pParams, RepositoryItem pPriceList) {
    // A map that is passed in is changed in place and returned.
    Map params = pParams == null ? new HashMap() : pParams;
    params.put(getPriceListParameterName(), pPriceList);
    return params;
  }

  /** True when the price list's locale has the currency that the order is priced in. */
  public boolean isPriceListSameCurrencyAsOrder(Order pOrder, RepositoryItem pPriceList) {
    // A missing order price, price list or price list locale counts as the same currency.
    if (pOrder.getPriceInfo() == null || pPriceList == null) return true;
    Object locale = pPriceList.getPropertyValue(PriceListManager.LOCALE_PROPERTY_NAME);
    if (locale == null) return true;
    // Currency.getInstance needs a locale with a country. A price list locale such as "en" throws
    // IllegalArgumentException.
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
    // The comment is stored in any case. Only the link from the order's comments list needs an
    // OrderImpl and a configured property name.
    if (pOrder instanceof OrderImpl && !StringUtils.isBlank(getOrderCommentsPropertyName())) {
      MutableRepositoryItem orderItem = (MutableRepositoryItem) ((OrderImpl) pOrder).getRepositoryItem();
      if (orderItem != null) {
        Object current = orderItem.getPropertyValue(getOrderCommentsPropertyName());
        // A new list is set, so the order item sees a changed value rather than the same
        // collection.
        List comments = current == null ? new ArrayList() : new ArrayList((Collection) current);
        comments.add(added);
        orderItem.setPropertyValue(getOrderCommentsPropertyName(), comments);
      }
    }
    return added;
  }

  /** The card number with all but its last four digits masked. */
  public String maskCreditCardNumber(String pCreditCardNumber) {
    // A number of 4 characters or fewer, and null, are returned as they are. "123456789" becomes
    // "*****6789".
    if (pCreditCardNumber == null || pCreditCardNumber.length() <= 4) return pCreditCardNumber;
    int masked = pCreditCardNumber.length() - 4;
    return "*".repeat(masked) + pCreditCardNumber.substring(masked);
  }

  //--------------------------------------------------------------------------
  // customers, confirmations and appeasements (approvals)

  /** The stored customer profile pProfileId, or null when there is none. */
  public RepositoryItem getCustomerProfile(String pProfileId) {
    if (pProfileId == null) return null;
    atg.userprofiling.ProfileTools tools = getCSREnvironmentTools().getEnvironmentTools().getProfileTools();
    try {
      return tools.getProfileRepository().getItem(pProfileId, tools.getDefaultProfileType());
    } catch (RepositoryException e) {
      if (isLoggingError()) logError(e);
      return null;
    }
  }

  /** The locale to show the active customer things in: the customer's "locale", else the agent's. */
  public Locale getActiveCustomerDisplayLocale() {
    EnvironmentTools tools = getCSREnvironmentTools().getEnvironmentTools();
    RepositoryItem customer = tools.getActiveCustomerProfile();
    Object locale = customer == null ? null : customer.getPropertyValue("locale");
    // An empty locale property counts as none, and the agent's locale is used.
    return locale == null || locale.toString().isEmpty() ? tools.getUserLocale() : convertLocale(locale);
  }

  /** The currency of the current order's prices, else of the active customer's display locale. */
  public String getActiveCustomerCurrencyCode() {
    Order order = getCSREnvironmentTools().getCurrentOrder();
    if (order != null && order.getPriceInfo() != null && order.getPriceInfo().getCurrencyCode() != null) {
      return order.getPriceInfo().getCurrencyCode();
    }
    // The display locale must have a country for Currency.getInstance to give its currency.
    return Currency.getInstance(getActiveCustomerDisplayLocale()).getCurrencyCode();
  }

  /** The value of the appeasements granted on the order: its manual adjustments, an amount off counting as
      negative and an increase as positive. */
  public double getTotalAppeasementValue(Order pOrder) {
    double total = 0;
    for (Object a : pOrder.getManualAdjustments()) {
      RepositoryItem adjustment = (RepositoryItem) a;
      // Every manual adjustment must carry an amount.
      double amount = ((Number) adjustment.getPropertyValue("amount")).doubleValue();
      // Only amountIncrease adds. Any other type, null included, takes the amount off. An amount
      // off of 10 with an increase of 3 gives -7.00.
      total += "amountIncrease".equals(adjustment.getPropertyValue("adjustmentType")) ? amount : -amount;
    }
    return PricingTools.round(total);
  }

  protected atg.userprofiling.email.TemplateEmailSender mTemplateEmailSender;
  /** The sender of the confirmation e-mails. */
  public atg.userprofiling.email.TemplateEmailSender getTemplateEmailSender() { return mTemplateEmailSender; }
  public void setTemplateEmailSender(atg.userprofiling.email.TemplateEmailSender pSender) { mTemplateEmailSender = pSender; }

  protected java.util.Properties mConfirmationTemplates;
  /** The e-mail template of each confirmation: templateName=templateURL (APPROVAL_ACCEPTED=..., ...). */
  public java.util.Properties getConfirmationTemplates() { return mConfirmationTemplates; }
  public void setConfirmationTemplates(java.util.Properties pTemplates) { mConfirmationTemplates = pTemplates; }

  /** Sends the confirmation e-mail that pInfo describes (its template, recipient - else the profile's e-mail -, order,
      profile, locale and extra data) and notes on pInfo that it was sent and to whom. */
  public void sendAutomaticConfirmation(atg.commerce.csr.order.ConfirmationInfo pInfo)
      throws atg.userprofiling.email.TemplateEmailException {
    // The template is looked up by the template name's string form.
    String templateURL = getConfirmationTemplates() == null ? null
        : getConfirmationTemplates().getProperty(String.valueOf(pInfo.getTemplateName()));
    if (templateURL == null) {
      throw new atg.userprofiling.email.TemplateEmailException("No e-mail template " + pInfo.getTemplateName());
    }
    Map params = new HashMap();
    // Extra data goes in first, so the four fixed keys override entries of the same name.
    if (pInfo.getExtraData() != null) params.putAll(pInfo.getExtraData());
    params.put(atg.commerce.csr.order.ConfirmationInfo.CONFIRMATIONINFO_PARAM_NAME, pInfo);
    params.put("order", pInfo.getOrder());
    params.put("profile", pInfo.getProfile());
    params.put("locale", pInfo.getCustomerDisplayLocale());
    String to = pInfo.getToEmailAddress();
    // An explicit recipient wins over the profile's e-mail.
    if (to == null && pInfo.getProfile() != null) to = (String) pInfo.getProfile().getPropertyValue("email");
    if (to == null) throw new atg.userprofiling.email.TemplateEmailException("No e-mail address for the confirmation");
    atg.userprofiling.email.TemplateEmailInfoImpl email = new atg.userprofiling.email.TemplateEmailInfoImpl();
    email.setTemplateURL(templateURL);
    email.setTemplateParameters(params);
    getTemplateEmailSender().sendEmailMessage(email, new Object[] { to });
    // The flags are set only after the send returns, so a failed send leaves pInfo unchanged.
    pInfo.setAutoConfirmationSent(true);
    pInfo.setAutoConfirmationEmailAddress(to);
  }

  //--------------------------------------------------------------------------
  // the customer's profile items

  protected atg.commerce.profile.CommerceProfileTools mProfileTools;
  /** The commerce profile tools. */
  public atg.commerce.profile.CommerceProfileTools getProfileTools() { return mProfileTools; }
  public void setProfileTools(atg.commerce.profile.CommerceProfileTools pProfileTools) { mProfileTools = pProfileTools; }

  protected String mProfileCommentItemDescriptorName = "profileComment";
  /** The profile repository's item descriptor of an agent's comment on a customer. */
  public String getProfileCommentItemDescriptorName() { return mProfileCommentItemDescriptorName; }
  public void setProfileCommentItemDescriptorName(String pName) { mProfileCommentItemDescriptorName = pName; }

  /** Stores an agent's comment on the customer pProfileId in the profile repository. */
  public RepositoryItem createProfileComment(String pProfileId, RepositoryItem pAgent, String pComment)
      throws RepositoryException {
    MutableRepository repository = getProfileTools().getProfileRepository();
    MutableRepositoryItem comment = repository.createItem(getProfileCommentItemDescriptorName());
    comment.setPropertyValue("profileId", pProfileId);
    comment.setPropertyValue("agent", pAgent == null ? null : pAgent.getRepositoryId());
    comment.setPropertyValue("comment", pComment);
    comment.setPropertyValue("creationDate", new Date());
    return repository.addItem(comment);
  }

  /** Puts pValue under pKey in the map property pPropertyName of pItem, and stores pItem. */
  public void addItemToMap(RepositoryItem pItem, RepositoryItem pValue, String pKey, String pPropertyName)
      throws RepositoryException, atg.beans.PropertyNotFoundException {
    MutableRepositoryItem item = itemForUpdate(pItem);
    // The property must hold a map. A copy is changed and stored, so the item gets a new value, in
    // the same key order.
    Map map = new java.util.LinkedHashMap((Map) atg.beans.DynamicBeans.getPropertyValue(item, pPropertyName));
    map.put(pKey, pValue);
    storeProperty(item, pPropertyName, map);
  }

  /** Adds pValue to the list or set property pPropertyName of pItem, and stores pItem. */
  public void addItemToCollection(RepositoryItem pItem, RepositoryItem pValue, String pPropertyName)
      throws RepositoryException, atg.beans.PropertyNotFoundException {
    MutableRepositoryItem item = itemForUpdate(pItem);
    // The property must hold a collection. copyOf keeps a set a set, so adding a value already in
    // a set property changes nothing, while a list gets a second entry.
    Collection values = copyOf((Collection) atg.beans.DynamicBeans.getPropertyValue(item, pPropertyName));
    values.add(pValue);
    storeProperty(item, pPropertyName, values);
  }

  /** Sets the item property pPropertyName of pItem to pValue, and stores pItem. */
  public void addItemToProperty(RepositoryItem pItem, RepositoryItem pValue, String pPropertyName)
      throws RepositoryException, atg.beans.PropertyNotFoundException {
    storeProperty(itemForUpdate(pItem), pPropertyName, pValue);
  }

  /** Removes the entry pKey of the map property pPropertyName of pItem, and stores pItem. */
  public void removeItemFromMap(RepositoryItem pItem, String pPropertyName, String pKey)
      throws RepositoryException, atg.beans.PropertyNotFoundException {
    MutableRepositoryItem item = itemForUpdate(pItem);
    Map map = new java.util.LinkedHashMap((Map) atg.beans.DynamicBeans.getPropertyValue(item, pPropertyName));
    map.remove(pKey);
    storeProperty(item, pPropertyName, map);
  }

  /** Removes pValue (by id) from the list or set property pPropertyName of pItem, and stores pItem. */
  public void removeItemFromCollection(RepositoryItem pItem, String pPropertyName, RepositoryItem pValue)
      throws RepositoryException, atg.beans.PropertyNotFoundException {
    MutableRepositoryItem item = itemForUpdate(pItem);
    Collection values = copyOf((Collection) atg.beans.DynamicBeans.getPropertyValue(item, pPropertyName));
    // Values are matched by repository id, so another instance of the same item is removed too.
    // Entries that are not items stay. pValue must not be null.
    values.removeIf(v -> v instanceof RepositoryItem
        && ((RepositoryItem) v).getRepositoryId().equals(pValue.getRepositoryId()));
    storeProperty(item, pPropertyName, values);
  }

  /** Clears the item property pPropertyName of pItem, and stores pItem. */
  public void removeItemFromProperty(RepositoryItem pItem, String pPropertyName)
      throws RepositoryException, atg.beans.PropertyNotFoundException {
    storeProperty(itemForUpdate(pItem), pPropertyName, null);
  }

  private static MutableRepositoryItem itemForUpdate(RepositoryItem pItem) throws RepositoryException {
    // The item is fetched again for update by its id and descriptor, so the item passed in need
    // not be mutable.
    return ((MutableRepository) pItem.getRepository()).getItemForUpdate(pItem.getRepositoryId(),
        pItem.getItemDescriptor().getItemDescriptorName());
  }

  private static Collection copyOf(Collection pValues) {
    return pValues instanceof Set ? new LinkedHashSet(pValues) : new ArrayList(pValues);
  }

  private static void storeProperty(MutableRepositoryItem pItem, String pPropertyName, Object pValue)
      throws RepositoryException, atg.beans.PropertyNotFoundException {
    // Each change is written to the repository at once.
    atg.beans.DynamicBeans.setPropertyValue(pItem, pPropertyName, pValue);
    ((MutableRepository) pItem.getRepository()).updateItem(pItem);
  }

  //--------------------------------------------------------------------------
  // tickets

  /**
   * Adds the stored order pOrderId (its item of the order repository) to the "orders" of pTicket (the agent's active
   * ticket when null). False when there is no ticket or the order is not stored (a transient order).
   */
  public boolean associateTicketAndOrder(String pOrderId, RepositoryItem pTicket)
      throws atg.ticketing.TicketingException {
    RepositoryItem ticket = pTicket != null ? pTicket : getCSREnvironmentTools().getEnvironmentTools().getActiveTicket();
    // A blank order id gives false before the repository is asked.
    if (ticket == null || StringUtils.isBlank(pOrderId)) return false;
    try {
      RepositoryItem order = getOrderManager().getOrderTools().getOrderRepository()
          .getItem(pOrderId, getOrderManager().getOrderTools().getOrderItemDescriptorName());
      if (order == null) return false;
      // The ticket's orders collection must exist. The order is added to it in place, and at most
      // once.
      Collection orders = (Collection) ticket.getPropertyValue("orders");
      if (!orders.contains(order)) orders.add(order);
      return true;
    } catch (RepositoryException e) {
      throw new atg.ticketing.TicketingException(e);
    }
  }

  //--------------------------------------------------------------------------
  // appeasements

  /** The currency of the current order's prices; null when it has none (amounts are then rounded to cents). */
  public String getCurrencyCodeForCurrentOrder() {
    Order order = getCSREnvironmentTools().getCurrentOrder();
    return order == null || order.getPriceInfo() == null ? null : order.getPriceInfo().getCurrencyCode();
  }

  /** The CSC user message pKey, formatted with pMsgArgs, in pLocale. */
  public String getUserResource(String pKey, Object[] pMsgArgs, Locale pLocale) {
    return getCSREnvironmentTools().getUserResource(pKey, pMsgArgs, pLocale);
  }

  /** The page messages. */
  public atg.web.messaging.MessageTools getMessageTools() {
    return getCSREnvironmentTools().getMessageTools();
  }

  /** Sends the confirmation e-mail that pInfo describes when the agent asks for it (as the automatic one). */
  public void sendConfirmationEmail(atg.commerce.csr.order.ConfirmationInfo pInfo)
      throws atg.userprofiling.email.TemplateEmailException {
    sendAutomaticConfirmation(pInfo);
  }

  //--------------------------------------------------------------------------
  // gift lists

  /** Adds to pUpdates a PropertyUpdate (set) for each of pPropertyNames whose value in pNewValues (a map, item or
      bean) differs from its value in pOldValues. */
  public void findPropertyChanges(Object pNewValues, Object pOldValues, String[] pPropertyNames, List pUpdates) {
    for (String name : pPropertyNames) {
      Object newValue, oldValue;
      try {
        newValue = atg.beans.DynamicBeans.getPropertyValue(pNewValues, name);
        oldValue = atg.beans.DynamicBeans.getPropertyValue(pOldValues, name);
      } catch (atg.beans.PropertyNotFoundException e) {
        if (isLoggingDebug()) logDebug(e);
        continue;
      }
      // The compare handles nulls: two nulls are equal and make no update. A name missing on
      // either side is skipped.
      if (newValue == null ? oldValue != null : !newValue.equals(oldValue)) {
        pUpdates.add(new atg.userprofiling.PropertyUpdate(0, name, oldValue, newValue));
      }
    }
  }

  /** True when the product's SKU is sold in fractional quantities (its "fractionalQuantitiesAllowed"); false for an
      unknown SKU. */
  public boolean isFractionalQuantityAllowed(String pProductId, String pSkuId) throws RepositoryException {
    RepositoryItem sku = getCSREnvironmentTools().getCatalogTools().findSKU(pSkuId);
    // Only a stored Boolean true counts. Any other value, or an unknown SKU, gives false.
    return sku != null && Boolean.TRUE.equals(sku.getPropertyValue("fractionalQuantitiesAllowed"));
  }

  /**
   * The catalogs of the customer pProfile on each of the sites, each once (the customer's own catalog, else the
   * site's default catalog, else the CSC's default catalog).
   */
  public Collection<RepositoryItem> getSiteCatalogs(Collection<atg.multisite.Site> pSites, RepositoryItem pProfile)
      throws atg.svc.agent.environment.EnvironmentException, atg.multisite.SiteContextException {
    Set<RepositoryItem> catalogs = new LinkedHashSet<RepositoryItem>();
    for (atg.multisite.Site site : pSites) {
      RepositoryItem catalog = getCSREnvironmentTools().getUsersCatalog(pProfile, site);
      // Sites without a catalog add nothing. The set lists a catalog shared by several sites once.
      if (catalog != null) catalogs.add(catalog);
    }
    return catalogs;
  }

  /** As getSiteCatalogs for the sites of the ids; with no ids, the customer's catalog on no site. */
  public Collection<RepositoryItem> getSiteCatalogs(String[] pSiteIds, RepositoryItem pProfile)
      throws atg.svc.agent.environment.EnvironmentException, atg.multisite.SiteContextException {
    List<atg.multisite.Site> sites = new ArrayList<atg.multisite.Site>();
    // A single null site stands for no site.
    if (pSiteIds == null || pSiteIds.length == 0) sites.add(null);
    try {
      for (String siteId : pSiteIds == null ? new String[0] : pSiteIds) {
        RepositoryItem site = getSiteManager().getSite(siteId);
        // One unknown site id fails the whole call.
        if (site == null) throw new atg.multisite.SiteContextException("No site " + siteId);
        sites.add(new atg.multisite.Site(site));
      }
    } catch (RepositoryException e) {
      throw new atg.multisite.SiteContextException(e);
    }
    return getSiteCatalogs(sites, pProfile);
  }

  // ---- the purchase process ----

  protected atg.commerce.claimable.ClaimableManager mClaimableManager;
  /** The claimable manager (gift certificates, store credits, coupons). */
  public atg.commerce.claimable.ClaimableManager getClaimableManager() { return mClaimableManager; }
  public void setClaimableManager(atg.commerce.claimable.ClaimableManager pManager) { mClaimableManager = pManager; }

  /** The claimable (gift certificate, store credit, coupon) of the claim code, or null. */
  public RepositoryItem getClaimableItem(String pClaimCode) throws RepositoryException {
    return getClaimableManager().getClaimableTools().getClaimableItem(pClaimCode);
  }

  protected String mValidatePaymentGroupsChainId = "validatePaymentGroups";
  /** The pipeline chain that checks an order's payment groups. */
  public String getValidatePaymentGroupsChainId() { return mValidatePaymentGroupsChainId; }
  public void setValidatePaymentGroupsChainId(String pChainId) { mValidatePaymentGroupsChainId = pChainId; }

  /**
   * Claims a coupon for the current order: the coupon must exist and have uses left (maxUses -1 is no limit); a use
   * is counted and the current order is repriced with pPricingOp. Granting the coupon's promotions to the customer
   * is CSRClaimableManager.claimCoupon's part.
   */
  public void claimCoupon(String pCouponCode, String pPricingOp, Map pExtraParameters)
      throws CommerceException, RepositoryException {
    atg.commerce.claimable.ClaimableTools tools = getClaimableManager().getClaimableTools();
    // The CSC's claimable manager takes another path, and no use is counted on this one.
    if (getClaimableManager() instanceof atg.commerce.csr.claimable.CSRClaimableManager) {
      claimCouponPromotions(pCouponCode, pPricingOp, pExtraParameters);
      return;
    }
    try {
      RepositoryItem coupon = tools.getClaimableRepository().getItem(pCouponCode, "coupon");
      if (coupon == null) throw new atg.commerce.claimable.ClaimableException("noSuchCoupon", "No coupon " + pCouponCode);
      // Both counts must be set on the coupon.
      int uses = ((Number) coupon.getPropertyValue(tools.getUsesPropertyName())).intValue();
      int maxUses = ((Number) coupon.getPropertyValue(tools.getMaxUsesPropertyName())).intValue();
      // Any maxUses below 0 means no limit. Uses of 3 with a maxUses of 3 are refused.
      if (maxUses > -1 && uses >= maxUses) {
        throw new atg.commerce.claimable.ClaimableException("noCouponUses", "The coupon " + pCouponCode + " has no uses left");
      }
      MutableRepository repository = (MutableRepository) tools.getClaimableRepository();
      MutableRepositoryItem item = repository.getItemForUpdate(pCouponCode, "coupon");
      // The use is counted before repricing. A pricing failure, or the absence of a current order,
      // leaves it counted.
      item.setPropertyValue(tools.getUsesPropertyName(), uses + 1);
      repository.updateItem(item);
    } catch (RepositoryException e) {
      throw new atg.commerce.claimable.ClaimableException(e);
    }
    CSREnvironmentTools env = getCSREnvironmentTools();
    Order order = env.getCurrentOrder();
    if (order != null) {
      try {
        getPricingTools().performPricingOperation(pPricingOp, order, env.getCurrentOrderPricingModelHolder(),
            env.getEnvironmentTools().getUserLocale(), env.getEnvironmentTools().getActiveCustomerProfile(),
            pExtraParameters);
      } catch (PricingException e) {
        throw new CommerceException(e);
      }
    }
  }

  /** Saves the agent's current order. */
  public void persistCurrentOrder() throws CommerceException {
    Order order = getCSREnvironmentTools().getCurrentOrder();
    if (order != null) getOrderManager().updateOrder(order);
  }

  /**
   * In an edit of a submitted order, items priced before the edit keep their details: the items are priced again
   * (ITEMS) so that each has its price details for the edited quantities. An incomplete order has no such items.
   */
  public void recreateInitialDetailsForItemsMarkedAsFinal(Order pOrder, Locale pLocale, RepositoryItem pProfile)
      throws CommerceException {
    // Only a submitted order being edited on a clone is priced again. Any other order is left
    // alone.
    if (!isCloneEditState(pOrder)) return;
    try {
      getPricingTools().performPricingOperation("ITEMS", pOrder, getCSREnvironmentTools().getOrderPricingModelHolder(pOrder),
                                                pLocale, pProfile, addCurrentOrderPricingParameters(null));
    } catch (PricingException e) {
      throw new CommerceException(e);
    }
  }

  /** The pricing parameters with the current order's list and sale price lists (a new map when pParams is null). */
  public Map addCurrentOrderPricingParameters(Map pParams) {
    Map params = pParams == null ? new HashMap() : pParams;
    CSREnvironmentTools env = getCSREnvironmentTools();
    // Only the price lists that are set are put into the map. A map that is passed in is changed
    // in place.
    if (env.getCurrentPriceList() != null) params.put(PricingTools.PRICE_LIST_PARAMETER, env.getCurrentPriceList());
    if (env.getCurrentSalePriceList() != null) {
      params.put(PricingTools.SALE_PRICE_LIST_PARAMETER, env.getCurrentSalePriceList());
    }
    return params;
  }

  private static final String[] CONTACT_PROPERTIES = {"firstName", "middleName", "lastName", "address1", "address2",
      "city", "state", "postalCode", "country"};

  /** Copies the name and address of pAddress (an Address or a contactInfo item) into the card's billing address. */
  public void copyContactInfoToCreditCard(Object pAddress, atg.commerce.order.CreditCard pCreditCard)
      throws CommerceException {
    if (pAddress == null || pCreditCard == null) throw new CommerceException("No address or no credit card");
    // A card without a billing address gets a new one to copy into.
    if (pCreditCard.getBillingAddress() == null) pCreditCard.setBillingAddress(new Address());
    try {
      // All nine properties are copied, nulls included, so the billing address takes pAddress's
      // values exactly. A property missing on pAddress throws, and the properties copied before it
      // stay changed.
      for (String p : CONTACT_PROPERTIES) {
        atg.beans.DynamicBeans.setPropertyValue(pCreditCard.getBillingAddress(), p,
                                                atg.beans.DynamicBeans.getPropertyValue(pAddress, p));
      }
    } catch (atg.beans.PropertyNotFoundException e) {
      throw new CommerceException(e);
    }
  }

  /** The addresses the agent may pick again: those of the hardgood shipping groups kept for the order, then the
      billing addresses of its credit cards, each once. */
  public List collectUniqueExistingAddresses(atg.commerce.order.purchase.ShippingGroupMapContainer pShippingGroups,
                                             atg.commerce.order.purchase.PaymentGroupMapContainer pPaymentGroups,
                                             Order pOrder) {
    List addresses = new ArrayList();
    if (pShippingGroups != null) {
      for (Object g : pShippingGroups.getShippingGroupMap().values()) {
        if (g instanceof HardgoodShippingGroup) addUnique(((HardgoodShippingGroup) g).getShippingAddress(), addresses);
      }
    }
    if (pPaymentGroups != null) {
      for (Object g : pPaymentGroups.getPaymentGroupMap().values()) {
        if (g instanceof atg.commerce.order.CreditCard) {
          addUnique(((atg.commerce.order.CreditCard) g).getBillingAddress(), addresses);
        }
      }
    }
    return addresses;
  }

  private void addUnique(Address pAddress, List pAddresses) {
    // Addresses without address1 are left out. The first of several matching addresses is kept,
    // and shipping addresses come before billing addresses.
    if (pAddress != null && pAddress.getAddress1() != null && findMatchingAddress(pAddress, pAddresses) == -1) {
      pAddresses.add(pAddress);
    }
  }

  /** The index in pAddresses of the address with the same name, street, city and postal code (case ignored); -1. */
  public int findMatchingAddress(Object pAddress, List pAddresses) {
    if (pAddress == null || pAddresses == null) return -1;
    for (int i = 0; i < pAddresses.size(); i++) {
      boolean same = true;
      for (String p : new String[] {"firstName", "lastName", "address1", "city", "postalCode"}) {
        Object a, b;
        try {
          a = atg.beans.DynamicBeans.getPropertyValue(pAddress, p);
          b = atg.beans.DynamicBeans.getPropertyValue(pAddresses.get(i), p);
        } catch (atg.beans.PropertyNotFoundException e) {
          // A property missing on either side is treated as null on both, so it counts as
          // matching.
          a = b = null;
        }
        // Values are compared in their string form, ignoring case, and two nulls match. Middle
        // name, address2, state and country are not compared, so addresses that differ only there
        // count as the same.
        if (a == null ? b != null : b == null || !a.toString().equalsIgnoreCase(b.toString())) same = false;
      }
      if (same) return i;
    }
    return -1;
  }

  /** Makes sure that something pays what remains of the current order: with no payment info, one for the default
      payment group; else, when none pays the remainder, the last one does. */
  public void ensureOrderAmountRemainingType(atg.commerce.order.purchase.CommerceIdentifierPaymentInfoContainer pInfos,
                                             atg.commerce.order.purchase.PaymentGroupMapContainer pPaymentGroups) {
    List infos = pInfos.getAllCommerceIdentifierPaymentInfos();
    if (infos.isEmpty()) {
      Order order = getCSREnvironmentTools().getCurrentOrder();
      // Without a current order or a default payment group name, nothing is added.
      if (order == null || pPaymentGroups.getDefaultPaymentGroupName() == null) return;
      atg.commerce.order.purchase.CommerceIdentifierPaymentInfo info =
          new atg.commerce.order.purchase.CommerceIdentifierPaymentInfo();
      info.setCommerceIdentifier(order);
      info.setPaymentMethod(pPaymentGroups.getDefaultPaymentGroupName());
      info.setRelationshipType(info.getAmountRemainingType());
      pInfos.addCommerceIdentifierPaymentInfo(order.getId(), info);
      return;
    }
    for (Object o : infos) {
      atg.commerce.order.purchase.CommerceIdentifierPaymentInfo info =
          (atg.commerce.order.purchase.CommerceIdentifierPaymentInfo) o;
      // When some info already pays the remainder, nothing changes.
      if (info.getAmountRemainingType().equals(info.getRelationshipType())) return;
    }
    atg.commerce.order.purchase.CommerceIdentifierPaymentInfo last =
        (atg.commerce.order.purchase.CommerceIdentifierPaymentInfo) infos.get(infos.size() - 1);
    // The last info takes the remainder in place of its own relationship type.
    last.setRelationshipType(last.getAmountRemainingType());
  }

  /** The amount written in the active customer's locale, in the currency (e.g. $1,234.50). */
  public String formatAmount(double pAmount, String pCurrencyCode) {
    java.text.NumberFormat format = java.text.NumberFormat.getCurrencyInstance(getActiveCustomerDisplayLocale());
    // The currency replaces the locale's own, while the locale still decides the format.
    if (pCurrencyCode != null) format.setCurrency(Currency.getInstance(pCurrencyCode));
    return format.format(pAmount);
  }

  /** The amount that the agent typed, read in the active customer's locale (a currency sign may lead). */
  public double parseAmount(String pAmount, String pCurrencyCode) throws java.text.ParseException {
    String text = pAmount.trim();
    String sign = text.startsWith("-") ? "-" : "";
    if (pCurrencyCode != null) {
      String symbol = Currency.getInstance(pCurrencyCode).getSymbol(getActiveCustomerDisplayLocale());
      // A leading minus is kept in front of the stripped symbol, so "-$12.50" is read as "-12.50".
      // The symbol is the currency's in the display locale. Without a currency code, no symbol is
      // stripped.
      if (text.startsWith(sign + symbol)) text = sign + text.substring(sign.length() + symbol.length()).trim();
    }
    java.text.ParsePosition position = new java.text.ParsePosition(0);
    Number number = java.text.NumberFormat.getNumberInstance(getActiveCustomerDisplayLocale()).parse(text, position);
    // The whole text must be read. "12abc" is refused although "12" could be parsed.
    if (number == null || position.getIndex() != text.length()) {
      throw new java.text.ParseException("Not an amount: " + pAmount, position.getErrorIndex());
    }
    return number.doubleValue();
  }

  protected atg.commerce.csr.returns.ReturnTools mReturnTools;
  /** The return requests' tools (the appeasements read the order's refunds from it). */
  public atg.commerce.csr.returns.ReturnTools getReturnTools() { return mReturnTools; }
  public void setReturnTools(atg.commerce.csr.returns.ReturnTools pReturnTools) { mReturnTools = pReturnTools; }
  /** True when the return item's commerce item is sold in fractional units. */
  public boolean isFractional(atg.commerce.csr.returns.ReturnItem pReturnItem) {
    return pReturnItem.getCommerceItem().isFractional();
  }

  /** The progress bar item at the path (a step of the agent's progress bar), or null when there is none. */
  public atg.progressbar.ProgressBarItem getProgressBar(String pPath) {
    // Outside a request there is no progress bar.
    if (pPath == null || atg.servlet.ServletUtil.getCurrentRequest() == null) return null;
    return (atg.progressbar.ProgressBarItem) atg.servlet.ServletUtil.getCurrentRequest().resolveName(pPath);
  }

  // ---- promotions ----

  protected atg.commerce.csr.promotion.PromotionWalletTools mPromotionWalletTools;
  /** The promotion wallet's tools (a claimed coupon's promotions join the agent's promotion states). */
  public atg.commerce.csr.promotion.PromotionWalletTools getPromotionWalletTools() { return mPromotionWalletTools; }
  public void setPromotionWalletTools(atg.commerce.csr.promotion.PromotionWalletTools pTools) { mPromotionWalletTools = pTools; }

  protected atg.commerce.csr.promotion.CurrentPromotionStates mCurrentPromotionStates;
  /** The promotion states of the agent's current order. */
  public atg.commerce.csr.promotion.CurrentPromotionStates getCurrentPromotionStates() { return mCurrentPromotionStates; }
  public void setCurrentPromotionStates(atg.commerce.csr.promotion.CurrentPromotionStates pStates) { mCurrentPromotionStates = pStates; }

  protected atg.commerce.csr.order.edit.CSRCloneEditManager mCloneEditManager;
  /** The edit manager of submitted orders (a coupon claimed in an edit is consumed when the edit is reconciled). */
  public atg.commerce.csr.order.edit.CSRCloneEditManager getCloneEditManager() { return mCloneEditManager; }
  public void setCloneEditManager(atg.commerce.csr.order.edit.CSRCloneEditManager pManager) { mCloneEditManager = pManager; }

  /**
   * The CSC's claim of a coupon (CSRClaimableManager): its promotions are granted to the active customer and join the
   * current promotion states; in an edit of a submitted order each becomes a consumable promotion of the edit (with
   * the number of the clone's adjustments it made so far); then the current order is repriced with pPricingOp.
   */
  protected void claimCouponPromotions(String pCouponCode, String pPricingOp, Map pExtraParameters)
      throws CommerceException {
    CSREnvironmentTools env = getCSREnvironmentTools();
    Order order = env.getCurrentOrder();
    atg.userprofiling.Profile customer = env.getEnvironmentTools().getActiveCustomerProfile();
    // A profile without a data source counts as no active customer.
    if (customer == null || customer.getDataSource() == null) {
      throw new atg.commerce.claimable.ClaimableException("nullProfile", "There is no active customer");
    }
    ((atg.commerce.csr.claimable.CSRClaimableManager) getClaimableManager()).claimCoupon(customer, pCouponCode, order,
        env.getCurrentOrderPricingModelHolder(), getCurrentPromotionStates(), getPromotionWalletTools());
    atg.commerce.order.edit.CloneEditState edit = env.getOrderHolder() == null ? null : env.getOrderHolder().getCloneEditState();
    // Consumable promotions are recorded only in an edit that is not yet reconciled, and only when
    // a clone edit manager is configured.
    if (order != null && edit != null && !edit.isAlreadyReconciled() && getCloneEditManager() != null) {
      try {
        RepositoryItem coupon = getClaimableManager().getClaimableTools().getClaimableRepository().getItem(pCouponCode, "coupon");
        for (Object promotion : (Collection) coupon.getPropertyValue(getClaimableManager().getClaimableTools().getPromotionsPropertyName())) {
          // The count is taken before the reprice below, so it is what the promotion had adjusted
          // on the clone before this claim.
          getCloneEditManager().addConsumablePromotion(edit, (RepositoryItem) promotion,
              countPromotionAdjustments(order, (RepositoryItem) promotion));
        }
      } catch (RepositoryException e) {
        throw new CommerceException(e);
      }
    }
    if (order != null) {
      try {
        getPricingTools().performPricingOperation(pPricingOp, order, env.getCurrentOrderPricingModelHolder(),
            env.getEnvironmentTools().getUserLocale(), customer, pExtraParameters);
      } catch (PricingException e) {
        throw new CommerceException(e);
      }
    }
  }

  /** How many of the order's adjustments (order, items, shipping groups) the promotion made. */
  public int countPromotionAdjustments(Order pOrder, RepositoryItem pPromotion) {
    List<AmountInfo> infos = new ArrayList<AmountInfo>();
    infos.add(pOrder.getPriceInfo());
    for (Object item : pOrder.getCommerceItems()) infos.add(((CommerceItem) item).getPriceInfo());
    for (Object group : pOrder.getShippingGroups()) infos.add(((ShippingGroup) group).getPriceInfo());
    int count = 0;
    for (AmountInfo info : infos) {
      // Missing price infos are skipped. Each adjustment counts, so a promotion that adjusted
      // three items gives 3.
      if (info == null) continue;
      for (Object a : info.getAdjustments()) if (pPromotion.equals(((PricingAdjustment) a).getPricingModel())) count++;
    }
    return count;
  }

  /** The sites where the promotion can be given that the agent may work on (the promotion's siteIds, all when it
      names none). */
  public List<String> getAvailableSitesForPromotion(RepositoryItem pPromotion) throws SiteAccessException {
    Collection promotionSites = (Collection) pPromotion.getPropertyValue("siteIds");
    List<String> sites = new ArrayList<String>();
    for (String siteId : getAgentAccessibleSites()) {
      // A promotion without site ids is open on every site the agent may work on. The result keeps
      // the order of the agent's sites.
      if (promotionSites == null || promotionSites.isEmpty() || promotionSites.contains(siteId)) sites.add(siteId);
    }
    return sites;
  }
}
