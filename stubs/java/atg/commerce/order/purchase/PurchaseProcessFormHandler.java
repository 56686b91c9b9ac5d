/* Stand-in for the ATG platform's atg.commerce.order.purchase.PurchaseProcessFormHandler: the base of the purchase
   process form handlers: the shopper's order (the cart's current one unless set), profile, pricing models and locale,
   the purchase containers, repricing, pipeline runs, and the form errors made from exceptions and user messages. */
package atg.commerce.order.purchase;

import atg.commerce.order.Order;
import atg.commerce.order.OrderHolder;
import atg.commerce.order.OrderManager;
import atg.commerce.order.PaymentGroupManager;
import atg.commerce.order.ShippingGroupManager;
import atg.commerce.pricing.PricingModelHolder;
import atg.commerce.pricing.PricingTools;
import atg.commerce.profile.CommerceProfileTools;
import atg.commerce.util.PipelineErrorHandler;
import atg.commerce.util.RepeatingRequestMonitor;
import atg.droplet.DropletFormException;
import atg.droplet.GenericFormHandler;
import atg.repository.RepositoryItem;
import atg.service.pipeline.PipelineResult;
import atg.service.pipeline.RunProcessException;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.userprofiling.PropertyManager;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import javax.servlet.ServletException;

public class PurchaseProcessFormHandler extends GenericFormHandler implements PipelineErrorHandler {
  public static final String HOST_RESOURCES = "atg.commerce.order.purchase.PurchaseProcessResources";
  private OrderManager mOrderManager;
  private OrderHolder mShoppingCart;
  private Order mOrder;
  private RepositoryItem mProfile;
  private PricingModelHolder mUserPricingModels;
  private PricingTools mPricingTools;
  private Locale mUserLocale;
  private RepeatingRequestMonitor mRepeatingRequestMonitor;
  private PurchaseProcessHelper mPurchaseProcessHelper;
  private PurchaseProcessConfiguration mConfiguration;
  private CommerceProfileTools mCommerceProfileTools;
  private String mResourceBundleName;
  private ShippingGroupMapContainer mShippingGroupMapContainer;
  private CommerceItemShippingInfoContainer mCommerceItemShippingInfoContainer;
  private PaymentGroupMapContainer mPaymentGroupMapContainer;
  private CommerceIdentifierPaymentInfoContainer mCommerceIdentifierPaymentInfoContainer;

  public OrderManager getOrderManager() { return mOrderManager; }
  public void setOrderManager(OrderManager pOrderManager) { mOrderManager = pOrderManager; }
  public OrderHolder getShoppingCart() { return mShoppingCart; }
  public void setShoppingCart(OrderHolder pShoppingCart) { mShoppingCart = pShoppingCart; }
  /** The order set on the handler, else the cart's current order. */
  public Order getOrder() {
    if (mOrder != null) return mOrder;
    return mShoppingCart == null ? null : mShoppingCart.getCurrent();
  }
  public void setOrder(Order pOrder) { mOrder = pOrder; }
  public RepositoryItem getProfile() { return mProfile; }
  public void setProfile(RepositoryItem pProfile) { mProfile = pProfile; }
  public PricingModelHolder getUserPricingModels() { return mUserPricingModels; }
  public void setUserPricingModels(PricingModelHolder pHolder) { mUserPricingModels = pHolder; }
  public PricingTools getPricingTools() { return mPricingTools; }
  public void setPricingTools(PricingTools pPricingTools) { mPricingTools = pPricingTools; }
  public Locale getUserLocale() { return mUserLocale; }
  public void setUserLocale(Locale pLocale) { mUserLocale = pLocale; }
  /** The locale of the request. */
  public Locale getUserLocale(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) {
    return pRequest == null ? Locale.getDefault() : pRequest.getLocale();
  }
  /** The user's locale, else the default one. */
  public Locale getLocale() { return mUserLocale == null ? Locale.getDefault() : mUserLocale; }
  public RepeatingRequestMonitor getRepeatingRequestMonitor() { return mRepeatingRequestMonitor; }
  public void setRepeatingRequestMonitor(RepeatingRequestMonitor pMonitor) { mRepeatingRequestMonitor = pMonitor; }
  public PurchaseProcessHelper getPurchaseProcessHelper() { return mPurchaseProcessHelper; }
  public void setPurchaseProcessHelper(PurchaseProcessHelper pHelper) { mPurchaseProcessHelper = pHelper; }
  public PurchaseProcessConfiguration getConfiguration() { return mConfiguration; }
  public void setConfiguration(PurchaseProcessConfiguration pConfiguration) { mConfiguration = pConfiguration; }
  public CommerceProfileTools getCommerceProfileTools() { return mCommerceProfileTools; }
  public void setCommerceProfileTools(CommerceProfileTools pTools) { mCommerceProfileTools = pTools; }
  public PropertyManager getCommercePropertyManager() {
    return mCommerceProfileTools == null ? null : mCommerceProfileTools.getPropertyManager();
  }
  /** The bundle searched for user messages before the host's PurchaseProcessResources. */
  public String getResourceBundleName() { return mResourceBundleName; }
  public void setResourceBundleName(String pName) { mResourceBundleName = pName; }
  public ShippingGroupManager getShippingGroupManager() { return getOrderManager().getShippingGroupManager(); }
  public PaymentGroupManager getPaymentGroupManager() { return getOrderManager().getPaymentGroupManager(); }

  // The purchase containers: set on the handler, else the configuration's.
  public ShippingGroupMapContainer getShippingGroupMapContainer() {
    return mShippingGroupMapContainer != null || mConfiguration == null ? mShippingGroupMapContainer
        : mConfiguration.getShippingGroupMapContainer();
  }
  public void setShippingGroupMapContainer(ShippingGroupMapContainer pContainer) { mShippingGroupMapContainer = pContainer; }
  public CommerceItemShippingInfoContainer getCommerceItemShippingInfoContainer() {
    return mCommerceItemShippingInfoContainer != null || mConfiguration == null ? mCommerceItemShippingInfoContainer
        : mConfiguration.getCommerceItemShippingInfoContainer();
  }
  public void setCommerceItemShippingInfoContainer(CommerceItemShippingInfoContainer pContainer) {
    mCommerceItemShippingInfoContainer = pContainer;
  }
  public PaymentGroupMapContainer getPaymentGroupMapContainer() {
    return mPaymentGroupMapContainer != null || mConfiguration == null ? mPaymentGroupMapContainer
        : mConfiguration.getPaymentGroupMapContainer();
  }
  public void setPaymentGroupMapContainer(PaymentGroupMapContainer pContainer) { mPaymentGroupMapContainer = pContainer; }
  public CommerceIdentifierPaymentInfoContainer getCommerceIdentifierPaymentInfoContainer() {
    return mCommerceIdentifierPaymentInfoContainer != null || mConfiguration == null
        ? mCommerceIdentifierPaymentInfoContainer : mConfiguration.getCommerceIdentifierPaymentInfoContainer();
  }
  public void setCommerceIdentifierPaymentInfoContainer(CommerceIdentifierPaymentInfoContainer pContainer) {
    mCommerceIdentifierPaymentInfoContainer = pContainer;
  }

  /** The user message for pKey (from resourceBundleName, else the host's bundle; else the key itself). */
  public String formatUserMessage(String pKey, DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    Locale locale = getUserLocale(pRequest, pResponse);
    for (String name : new String[] {getResourceBundleName(), HOST_RESOURCES}) {
      if (name == null) continue;
      try {
        return ResourceBundle.getBundle(name, locale).getString(pKey);
      } catch (MissingResourceException e) {
        // next bundle
      }
    }
    return pKey;
  }

  /** The user message for pKey with pArgument put in its {0}. */
  public String formatUserMessage(String pKey, Object pArgument, DynamoHttpServletRequest pRequest,
                                  DynamoHttpServletResponse pResponse) throws ServletException, IOException {
    return MessageFormat.format(formatUserMessage(pKey, pRequest, pResponse), pArgument);
  }

  /** Adds a form error whose message is pMsgKey's user message, caused by pException. */
  public void processException(Throwable pException, String pMsgKey, DynamoHttpServletRequest pRequest,
                               DynamoHttpServletResponse pResponse) throws ServletException, IOException {
    if (isLoggingError()) logError(pException);
    addFormException(new DropletFormException(formatUserMessage(pMsgKey, pRequest, pResponse), pException,
                                              getAbsoluteName(), pMsgKey));
  }

  /** The extra parameters of a repricing (none by default). */
  protected Map createRepriceParameterMap() { return new HashMap(); }

  /** Prices the order with pricingTools; a pricing error becomes a form error. */
  protected void runProcessRepriceOrder(String pPricingOperation, Order pOrder, PricingModelHolder pPricingModels,
                                        Locale pLocale, RepositoryItem pProfile, Map pExtraParameters)
      throws RunProcessException {
    try {
      // This stub prices the order by calling pricingTools directly, so no pipeline chain runs;
      // ATG's handler instead reprices by running the pipeline chain that reprices the order.
      getPricingTools().performPricingOperation(pPricingOperation, pOrder, pPricingModels, pLocale, pProfile,
                                                pExtraParameters);
    } catch (Exception e) {
      throw new RunProcessException(e);
    }
  }

  /** Runs the chain of the order manager's pipeline manager on the order and what prices it. */
  protected PipelineResult runProcess(String pChainId, Order pOrder, PricingModelHolder pPricingModels, Locale pLocale,
                                      RepositoryItem pProfile, Map pExtraParameters) throws RunProcessException {
    Map params = new HashMap();
    if (pExtraParameters != null) params.putAll(pExtraParameters);
    params.put("Order", pOrder);
    params.put("OrderManager", getOrderManager());
    params.put("PricingModels", pPricingModels);
    params.put("Locale", pLocale);
    params.put("Profile", pProfile);
    return getOrderManager().getPipelineManager().runProcess(pChainId, params);
  }

  /** Makes a form error of each error the pipeline left; true when there was one. */
  protected boolean processPipelineErrors(PipelineResult pResult) {
    if (pResult == null || !pResult.hasErrors()) return false;
    for (Object key : pResult.getErrorKeys()) handlePipelineError(pResult.getError(key), String.valueOf(key));
    return true;
  }

  public void handlePipelineError(Object pError, String pErrorKey) {
    addFormException(new DropletFormException(String.valueOf(pError), getAbsoluteName(), pErrorKey));
  }
}
