package atg.commerce.csr.pricing;

import atg.commerce.CommerceException;
import atg.commerce.csr.util.CSRAgentTools;
import atg.commerce.order.Order;
import atg.commerce.order.OrderManager;
import atg.commerce.order.ShippingGroup;
import atg.commerce.pricing.AvailableShippingMethodsDroplet;
import atg.commerce.pricing.PricingModelHolder;
import atg.commerce.pricing.ShippingPriceInfo;
import atg.commerce.util.NoLockNameException;
import atg.commerce.util.TransactionLockFactory;
import atg.commerce.util.TransactionLockService;
import atg.core.util.ResourceUtils;
import atg.dtm.TransactionDemarcation;
import atg.dtm.TransactionDemarcationException;
import atg.nucleus.naming.ParameterName;
import atg.repository.RepositoryItem;
import atg.service.dynamo.LangLicense;
import atg.service.lockmanager.DeadlockException;
import atg.service.lockmanager.LockManagerException;
import atg.service.perfmonitor.PerfStackMismatchException;
import atg.service.perfmonitor.PerformanceMonitor;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.transaction.TransactionManager;

/**
 * This droplet retrieves each shipping method available for a shipping group and
 * ShippingPriceInfo for these shipping methods. &nbsp;
 * Each method is priced by repricing the order's shipping with that method set
 * on the shipping group.
 *
 * <P><B>Input parameters:</B>
 * <BR>The following input parameters are required.
 * <DL>
 * <DD>order - the order containing the shipping group.
 * <DD>shippingGroup - shipping group whose valid shipping methods are needed.
 * <DD>profile - the current profile
 *
 * <P><B>The following input parameters are optional.
 * <DD>locale - the locale with which to price the shipping methods.
 * <DD>pricingModels - a list of pricing models used when determining the available methods.
 *
 * <P><B>Output parameters:</B>
 * <DD>availablePricedShippingMethods - a map of shipping method to its ShippingPriceInfo.
 * <DD>output - OPARAM rendered if </I>getShippingPricingEngine()</I> returns an object.
 * <DD>error - OPARAM rendered when an error is encountered; the message is set in
 * the errorMessage parameter.
 *
 * @see atg.commerce.pricing.AvailableShippingMethodsDroplet
 */
public class AvailablePricedShippingMethodsDroplet extends AvailableShippingMethodsDroplet {


  /**
   * Class version string
   */

  public static final String CLASS_VERSION = 
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/pricing/AvailablePricedShippingMethodsDroplet.java#3 $$Change: 1174351 $";


  // Resource Bundle variables
  //-------------------------------------

  /** Resource bundle name */
  static final String MY_RESOURCE_NAME = 
    "atg.commerce.csr.order.UserResources";

  /** Resource bundle for my resource file (cached for quick lookup) */
  private static ResourceBundle sResourceBundle = 
    ResourceBundle.getBundle(MY_RESOURCE_NAME, LangLicense.getLicensedDefault());

  //-------------------------------------
  // Dynamo Peformance Monitor constant(s)
  //-------------------------------------

  /** Name of operation for dynamo performance monitor */
  private static final String PERFORM_MONITOR_NAME = "AvailablePricedShippingMethodsDroplet";

  //-------------------------------------
  // Input parameter names
  //-------------------------------------

  /** shipping group */
  final static ParameterName SHIPPING_GROUP_PARAM = ParameterName.getParameterName("shippingGroup");

  /** pricing models */
  final static ParameterName PRICING_MODELS_PARAM = ParameterName.getParameterName("pricingModels");

  /** order */
  final static ParameterName ORDER_PARAM = ParameterName.getParameterName("order");

  /** profile */
  final static ParameterName PROFILE_PARAM = ParameterName.getParameterName("profile");

  /** user's locale */
  final static ParameterName LOCALE_PARAM = ParameterName.getParameterName("locale");

  //-------------------------------------
  // Output parameter names
  //-------------------------------------

  /** error parameter for when this droplet encounters an error */
  final static ParameterName ERROR = ParameterName.getParameterName("error");

  /** output parameter when there is no error */
  final static ParameterName OUTPUT = ParameterName.getParameterName("output");

  /** parameter holding the priced shipping methods */
  final static String AVAILABLE_PRICED_SHIPPING_METHODS = "availablePricedShippingMethods";

  /** errorString parameter for when this droplet encounters an error */
  final static String ERROR_MSG = "errorMessage";

  //-------------------------------------
  // Error code constant(s)
  //-------------------------------------

  /** undefinedParameter error message constant */
  final static String UNDEFINED_PARAM = "undefinedParameter";

  /** badConfiguration error message constant */
  final static String BAD_CONFIG = "badConfiguration";

  //-------------------------------------
  // Member variables
  //-------------------------------------

  /** OrderManager handle */
  OrderManager mOrderManager;

  /**
   * Sets the orderManager property.
   *
   * @param pOrderManager a <code>OrderManager</code> value
   */
  public void setOrderManager(OrderManager pOrderManager) {
    mOrderManager = pOrderManager;
  }

  /**
   * Returns the orderManager property.
   *
   * @return a <code>OrderManager</code> value
   */
  public OrderManager getOrderManager() {
    return mOrderManager;
  }

  /** Transaction lock factory handle */
  private TransactionLockFactory mTransactionLockFactory;

  /**
   * Sets the transactionLockFactory property.
   *
   * @param pTransactionLockFactory a <code>TransactionLockFactory</code> value
   */
  public void setTransactionLockFactory(TransactionLockFactory pTransactionLockFactory) {
    mTransactionLockFactory = pTransactionLockFactory;
  }

  /**
   * Returns the transactionLockFactory property.
   *
   * @return a <code>TransactionLockFactory</code> value
   */
  public TransactionLockFactory getTransactionLockFactory() {
    return mTransactionLockFactory;
  }

  /** Transaction manager handle */
  private TransactionManager mTransactionManager;

  /**
   * Sets the transactionManager property.
   *
   * @param pTransactionManager a <code>TransactionManager</code> value
   */
  public void setTransactionManager(TransactionManager pTransactionManager) {
    mTransactionManager = pTransactionManager;
  }

  /**
   * Returns the transactionManager property.
   *
   * @return a <code>TransactionManager</code> value
   */
  public TransactionManager getTransactionManager() {
    return mTransactionManager;
  }

  /** CSRAgentTools handle */
  CSRAgentTools mCSRAgentTools;

  /**
   * Sets the CSRAgentTools property.
   *
   * @param pCSRAgentTools a <code>CSRAgentTools</code> value
   */
  public void setCSRAgentTools(CSRAgentTools pCSRAgentTools) {
    mCSRAgentTools = pCSRAgentTools;
  }

  /**
   * Returns the CSRAgentTools property.
   *
   * @return a <code>CSRAgentTools</code> value
   */
  public CSRAgentTools getCSRAgentTools() {
    return mCSRAgentTools;
  }

  //-------------------------------------
  // Droplet methods
  //-------------------------------------

  /**
   * Retrieves each shipping method available for a shipping group and
   * ShippingPriceInfo for these shipping methods. 
   * If getShippingPricingEngine() returns null, the ERROR oparam
   * is rendered indicating the bad configuration.  Otherwise the OUTPUT
   * oparam is rendered with the map of priced methods, which is empty
   * when no methods are available.
   *
   * @param pRequest - the servlet's request
   * @param pResponse - the servlet's response
   * @throws ServletException - an error occurred processing the servlet action
   * @throws IOException - an error occurred reading or writing the request/response
   */
  public void service(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {

    // The monitor operation started here is ended once in the outer finally. On a
    // CommerceException it is cancelled instead, and perfCancelled keeps it from being closed
    // twice.
    final String perfName = "service";
    PerformanceMonitor.startOperation(PERFORM_MONITOR_NAME, perfName);

    TransactionLockFactory tlf = getTransactionLockFactory();
    //-------------------------------------
    // Acquire transaction lock if a TransactionLockFactory is active
    //-------------------------------------

    TransactionLockService lockService = null;
    // Without a lock factory the request proceeds without a transaction lock, and only a warning
    // is logged.
    if (tlf != null) {

       lockService = tlf.getServiceInstance(this);

    } else if (isLoggingWarning()) {

      logWarning(ResourceUtils.getMsgResource("missingTransactionLockFactory",
                                              MY_RESOURCE_NAME, sResourceBundle));

    }

    // Neither exception ends the request. NoLockNameException renders the error oparam and
    // DeadlockException is only logged, and processing continues below in both cases.
    try {

      if (lockService != null) {

        // Released in the outer finally, after the transaction has ended and the order monitor has
        // been released.
        lockService.acquireTransactionLock();

      }

    } catch (NoLockNameException exc) {

      if (isLoggingError()) {
        logError(exc);
      }

      serviceError(pRequest, pResponse, exc.getLocalizedMessage());

    } catch (DeadlockException de) {

      if (isLoggingError()) {
        logError(de);
      }

    }

    //-------------------------------------
    // Acquire locks and process request
    //-------------------------------------

    boolean perfCancelled = false;
    // This try makes the lock release and the monitor end run on every path, including the
    // null-order path.
    try {

      Order order = getOrder(pRequest, pResponse);

      if (order != null) {

        // The loop below temporarily changes the shipping group's method and reprices the order.
        // Synchronizing on the order stops another thread holding the same Order instance from
        // seeing or mixing in those changes.
        synchronized (order) {

          TransactionManager tm = getTransactionManager();
          // With no transaction manager, the work runs without demarcation. td.end in the finally
          // is guarded by the same null check, so end is never called without begin.
          TransactionDemarcation td = new TransactionDemarcation();
          try {

            if (tm != null) {
              // REQUIRED joins a transaction already in progress or starts a new one.
              td.begin(tm, TransactionDemarcation.REQUIRED);
            }

            // LinkedHashMap keeps the methods in the order the pricing engine returned them.
            Map<String, ShippingPriceInfo> pricedMethods = new LinkedHashMap<String, ShippingPriceInfo>();

            // Make sure there is an avaliable shipping pricing engine
            if (getShippingPricingEngine() != null) {


              ShippingGroup shippingGroup = getShippingGroup(pRequest, pResponse);
              RepositoryItem profile = getProfile(pRequest, pResponse);
              Collection pricingModels = getPricingModels(pRequest, pResponse);
              Locale locale = getUserLocale(pRequest, pResponse);

              if (shippingGroup != null) {
                List availableMethods = getShippingPricingEngine().getAvailableMethods(shippingGroup, pricingModels, locale, profile, null);
                String currentMethod = shippingGroup.getShippingMethod();
                CSRAgentTools agenttools = getCSRAgentTools();
                // Repricing uses the current order's pricing model holder. The pricingModels
                // parameter only affects which methods are available.
                PricingModelHolder holder = agenttools.getCSREnvironmentTools().getCurrentOrderPricingModelHolder();
                Iterator<String> it = availableMethods.iterator();
                while(it.hasNext()) {
                  String method = it.next();
                  // The current method only gets a null placeholder here. It is priced after the
                  // loop, once it has been restored on the shipping group.
                  if ((currentMethod != null) && (currentMethod.equals(method))){


                    // Set the price to null if the current shipping method matches an available shipping method
                     pricedMethods.put(method, null);

                   } else {

                    // The shipping group's shipping cost should always match the appropriate shipping method 
                    shippingGroup.setShippingMethod(method);
                    // Each pass sets the method and reprices the shipping, so the price info read
                    // next reflects that method.
                    agenttools.repriceOrder("SHIPPING", order, holder, locale, profile, null, null, null);
                    pricedMethods.put(method, ((ShippingGroup)shippingGroup).getPriceInfo());
                  }
                }

                // This must follow the loop. The last reprice used the final method tried, so the
                // original method is put back before repricing.
                shippingGroup.setShippingMethod(currentMethod);
                // This should always be true unless the user's selected shipping method no longer fits the selected shipping address.  
                // This indicates to the user that the shipping cost is out of date for the chosen shipping method is not avaliable.
                // The OUTPUT oparam handles this case. 
                if ((currentMethod != null) && (pricedMethods.containsKey(currentMethod))) {
                  agenttools.repriceOrder("SHIPPING", order, holder, locale, profile, null, null, null);
                  pricedMethods.put(currentMethod, ((ShippingGroup)shippingGroup).getPriceInfo());
                }

                // Persists the shipping group and repricing changes inside the demarcated
                // transaction.
                getOrderManager().updateOrder(order);
              }
              else {
                // After the error oparam, control falls through and renders "output" with an empty
                // map.
                String args[] = { SHIPPING_GROUP_PARAM.getName()};
                serviceError(pRequest, pResponse, ResourceUtils.getMsgResource(UNDEFINED_PARAM, MY_RESOURCE_NAME,
                                                                               sResourceBundle, args));
              }

              pRequest.setParameter(AVAILABLE_PRICED_SHIPPING_METHODS, pricedMethods);
              pRequest.serviceLocalParameter(OUTPUT, pRequest, pResponse);

            } else {

              String args[] = {"ShippingPricingEngine"};
              serviceError(pRequest, pResponse, ResourceUtils.getMsgResource(BAD_CONFIG, MY_RESOURCE_NAME, 
                                                                             sResourceBundle, args));

            } // getShippingPricingEngine


          } catch (CommerceException exc) {

            // The monitor operation is cancelled rather than ended. perfCancelled tells the outer
            // finally not to end it again.
            try {
              if (!perfCancelled) {
                PerformanceMonitor.cancelOperation(PERFORM_MONITOR_NAME, perfName);
                perfCancelled = true;
              }
            }
            catch (PerfStackMismatchException psm) {
              if (isLoggingWarning()) logWarning(psm);
            }

            if (isLoggingError()) {
              logError(exc);
            }

            serviceError(pRequest, pResponse, exc.getLocalizedMessage());

          } catch (TransactionDemarcationException tde) {

              if (isLoggingError()) {
              logError(tde);
            }

            serviceError(pRequest, pResponse, tde.getLocalizedMessage());

          } finally {

            try {

              // The transaction is ended even after an exception. A failure to end it is logged
              // and rendered through the error oparam.
              if (tm != null) {
                td.end();
              }

            } catch (TransactionDemarcationException tde) {

              if (isLoggingError()) {
                logError("Exception caught trying to end the transaction", tde);
              }

              serviceError(pRequest, pResponse, tde.getLocalizedMessage());

            }

          }

        } // End synchronized (order)

      } else {

        String args[] = { ORDER_PARAM.getName() };
        serviceError(pRequest, pResponse, ResourceUtils.getMsgResource(UNDEFINED_PARAM, MY_RESOURCE_NAME, 
                                                                       sResourceBundle, args));

      }

    } finally {
      // The lock is released before the monitor is ended. A LockManagerException here is logged
      // only, and it does not skip the monitor end.
      try {
        if (lockService != null) {
          lockService.releaseTransactionLock();
        }
      } catch (LockManagerException lme) {
        if (isLoggingError()) {
          logError(lme);
        }
      } finally {
        try {
          if (!perfCancelled) {
            PerformanceMonitor.endOperation(PERFORM_MONITOR_NAME, perfName);
            perfCancelled = true;
          }
        } catch (PerfStackMismatchException psm) {
          if (isLoggingWarning()) logWarning(psm);
        }
      }
    }

  }

  /**
   * This method is used to get the order from the droplet parameter.
   *
   * @param pRequest - the servlet's request
   * @param pResponse - the servlet's response
   * @return Order reference from the order parameter
   * @throws ServletException - an error occurred processing the servlet action
   * @throws IOException - an error occurred reading or writing the request/response
   */
  protected Order getOrder(DynamoHttpServletRequest pRequest,
                           DynamoHttpServletResponse pResponse)
    throws ServletException, IOException {

    // Get the order
    return (Order) pRequest.getObjectParameter(ORDER_PARAM);

  }

  /**
   * Sets the error message parameter and renders the error oparam.
   *
   * @param pRequest - the servlet's request
   * @param pResponse - the servlet's response
   * @param pMsg - the error message
   * @throws ServletException - an error occurred processing the servlet action
   * @throws IOException - an error occurred reading or writing the request/response
   */
  protected void serviceError(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse,
                              String pMsg)
    throws ServletException, IOException {

    // errorMessage is set before the error oparam is rendered so that the oparam can read it.
    pRequest.setParameter(ERROR_MSG, pMsg);
    pRequest.serviceLocalParameter(ERROR, pRequest, pResponse);

  }



}
