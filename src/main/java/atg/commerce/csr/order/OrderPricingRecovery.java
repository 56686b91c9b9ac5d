package atg.commerce.csr.order;

import atg.commerce.CommerceException;
import atg.commerce.csr.CSRPipelineErrorHandler;
import atg.commerce.csr.environment.CSREnvironmentTools;
import atg.commerce.csr.util.CSRAgentTools;
import atg.commerce.order.CommerceItem;
import atg.commerce.order.Order;
import atg.commerce.util.NoLockNameException;
import atg.commerce.util.TransactionLockFactory;
import atg.commerce.util.TransactionLockService;
import atg.dtm.TransactionDemarcation;
import atg.dtm.TransactionDemarcationException;
import atg.service.lockmanager.DeadlockException;
import atg.service.lockmanager.LockManagerException;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.pipeline.InsertableServletImpl;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.transaction.TransactionManager;

/**
 * <b>Functions:</b> Recalculates the pricing information for the 
 * currently displayed order.
 * <P>
 * 
 * <b>Events:</b>
 * <P>
 * No events are logged.
 * <P>
 * 
 * <b>Errors:</b>
 * <P>
 * No errors are generated.  This servlet is used to recover from
 *          an existing error
 **/

public class OrderPricingRecovery extends InsertableServletImpl
{
  public static String CLASS_VERSION =
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/OrderPricingRecovery.java#3 $$Change: 1174351 $";

  /**
   * the transaction manager comon to all CSR 
   */
  
  TransactionManager mTransactionManager;
  
  /**
   * the transaction lock factory
   */
  private TransactionLockFactory mTransactionLockFactory;

  /**
   * the csr agent tools
   */
  protected CSRAgentTools mCSRAgentTools;
  
  /**
   * Set the TransactionManager 
   * 
   * @param pTransactionManager
   *        the transaction manager
   */
  public void setTransactionManager(TransactionManager pTransactionManager) {
    mTransactionManager = pTransactionManager;
  }
  
  /**
   * Return the TransactionManager 
   * 
   * @return the transaction manager
   */
  public TransactionManager getTransactionManager() {
    return mTransactionManager;
  }
  
  /**
   * Sets the value of transactionLockFactory
   * 
   * @param pTransactionLockFactory
   *          the transaction lock factory
   */
  public void setTransactionLockFactory(TransactionLockFactory pTransactionLockFactory) {
    mTransactionLockFactory = pTransactionLockFactory;
  }

  /**
   * Gets the value of transactionLockFactory
   * 
   * @return TransactionLockFactory
   */
  public TransactionLockFactory getTransactionLockFactory() {
    return mTransactionLockFactory;
  }

  
  /**
   * Set the CSRAgentTools
   * 
   * @param pCSRAgentTools
   *          a CSRAgentTools component
   */
  public void setCSRAgentTools(CSRAgentTools pCSRAgentTools) {
    mCSRAgentTools = pCSRAgentTools;
  }
  
  /**
   * Return reference to CSRAgentTools
   * 
   * @return CSRAgentTools component
   */
  public CSRAgentTools getCSRAgentTools() {
    return mCSRAgentTools;
  }

  /**
   * Whether this servlet is enabled or not
   */
  protected boolean mEnabled = true;;


  //-------------------------------------
 /**
   * Return the value of enabled
   * 
   * @return 
   * @beaninfo description: servlet enabled flag
   */
  public boolean isEnabled() {
    return mEnabled;
  }

  /**
   * <p>
   * Sets the value of enabled
   * 
   * @param pEnabled
   *          new value of enabled
   */
  public void setEnabled(boolean pEnabled) {
    mEnabled = pEnabled;
  }

  /**
   * Reprices the current order when its pricing information is missing,
   * then passes the request on.
   * 
   * @param pRequest
   *          The servlet request
   * @param pResponse
   *          The servlet response
   * @exception IOException
   *              if an error occurred while reading the servlet's input data
   *              or writing to the servlet's output
   * @exception ServletException
   *              if an internal error occurred
   */
  public void service(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) 
    throws java.io.IOException, 
           javax.servlet.ServletException
  {
    if (isLoggingDebug()) {
      logDebug("servlet execution started");
    }
    
    // When disabled, the request is passed on with no pricing work.
    if (isEnabled()) {
      CSREnvironmentTools csrenvtools = getCSRAgentTools().getCSREnvironmentTools();

      // Repricing is skipped while the environment reports the transaction as marked for rollback.
      if (! csrenvtools.getEnvironmentTools().isTransactionMarkedAsRollBack()) {
        Order order = csrenvtools.getCurrentOrder();

        if (order != null) {
          recreatePriceInfos(order, pRequest, pResponse);
        }
      }
    }

    // The request is always passed on. recreatePriceInfos logs its failures instead of throwing,
    // so a pricing problem never stops the page.
    passRequest(pRequest, pResponse);
  }

  /**
   * <p>
   * This method will reprice an order
   */

  protected void recreatePriceInfos(Order pOrder,
                                  DynamoHttpServletRequest pRequest,
                                  DynamoHttpServletResponse pResponse) {

    CSRAgentTools     agentTools  = getCSRAgentTools();
    CSREnvironmentTools csrenvtools = getCSRAgentTools().getCSREnvironmentTools();   


    // Orders that are not incomplete are left as they are.
    if (! agentTools.isOrderIncomplete(pOrder)) {
      return;
    }

    // Missing pricing is detected from the first commerce item only, and an order with no items is
    // never repriced.
    if (pOrder != null && pOrder.getCommerceItemCount() > 0 &&
        ((CommerceItem)pOrder.getCommerceItems().get(0)).getPriceInfo() == null) {

      boolean lockAcquired = false;
      // The lock is named by the order's profile id, so repricing of orders belonging to one
      // profile is serialized.
      String lockName = pOrder.getProfileId();
      TransactionLockService service = getTransactionLockFactory().getServiceInstance(this);

      try {
        // Repricing still goes ahead unlocked when there is no lock service, or after a deadlock
        // or a missing lock name. In those cases lockAcquired stays false, so no release is
        // attempted.
        if (service != null) {
          service.acquireTransactionLock(lockName);
          lockAcquired = true;
        }
      }
       catch (DeadlockException de) {
        if (isLoggingError()) {
          logError(de);
        }
      }
      catch (NoLockNameException exc) {
        if (isLoggingError()) {
          logError(exc);
        }
      }

      TransactionDemarcation txDem = null;

      try {

        txDem = new TransactionDemarcation();

        // REQUIRED joins the request's transaction if one is already open.
        txDem.begin(this.getTransactionManager(), TransactionDemarcation.REQUIRED);
        CSRPipelineErrorHandler eer = new CSRPipelineErrorHandler();

        // The code also synchronizes on the Order instance, so threads sharing this object in one
        // JVM do not reprice it at the same time.
        synchronized (pOrder) {
          agentTools.repriceOrder("ORDER_TOTAL", pOrder,
                               csrenvtools.getOrderPricingModelHolder(pOrder),
                               csrenvtools.getEnvironmentTools().getUserLocale(),
                               csrenvtools.getEnvironmentTools().getActiveCustomerProfile(),
                               csrenvtools.getEnvironmentTools().getAgentProfile(), 
                               null, eer);

          // On pricing errors each error is logged and the order is not saved. updateOrder runs
          // only after a clean repricing.
          if (eer.hasErrors()) {

            if (isLoggingError()) {
              Map m = eer.getErrors();

              Collection errors = m.values();
              Iterator erroreartor = errors.iterator();
              while (erroreartor.hasNext()) {
                logError(erroreartor.next().toString());
              }
            }
          }
          else {
            agentTools.getOrderManager().updateOrder(pOrder);
          }
        }
      }
      catch (TransactionDemarcationException e) {
        if (isLoggingError()) {
          logError(e);
        }
      }
      catch (CommerceException e) {
        // if a CommerceException occurs...log it but continue.
        if (isLoggingError()) {
          logError(e);
        }
      }
      finally {
        try {
          // The lock is released only if this call acquired it, and the release happens before the
          // transaction is ended.
          if (lockAcquired) {
            service.releaseTransactionLock(lockName);
          }

          if (txDem != null) txDem.end();

        }
          catch (LockManagerException exc) {
          if (isLoggingError()) {
            logError(exc);
          }
        }
          catch (TransactionDemarcationException exc) {
          if (isLoggingError()) {
            logError(exc);
          }
        }
      }
    }
  }

}




 
// End of OrderPricingRecovery
