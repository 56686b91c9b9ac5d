package atg.commerce.csr.order;

import atg.commerce.CommerceException;
import atg.commerce.csr.appeasement.Appeasement;
import atg.commerce.csr.order.edit.CSRCloneEditManager;
import atg.commerce.csr.returns.ProcessName;
import atg.commerce.csr.returns.ReturnRequest;
import atg.commerce.csr.util.CSRAgentTools;
import atg.commerce.order.Order;
import atg.commerce.order.edit.CloneEditState;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;

import java.util.List;

/**
 * This class extends ViewOrderHolder to use the CSRCloneEditManager to work with a clone order.
 *
 */
public class CSROrderHolder extends ViewOrderHolder {
  
  public final static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/CSROrderHolder.java#4 $$Change: 1179550 $";

  /** Property Name **/
  protected List mItemPriceSources;
  /**
   * Get the lists of ItemPriceSources E.G. catalog, CSR
   * 
   * @return List List of ItemPriceSources
   */
  public List getItemPriceSources() {
    return this.mItemPriceSources;
  }

  /**
   * Set the the lists of ItemPriceSources.
   * 
   * @param pItemPriceSources
   */
  public void setItemPriceSources(final List pItemPriceSources) {
    this.mItemPriceSources = pItemPriceSources;
  }
  
  /**
   * Clone edit manager.
   */
  private transient CSRCloneEditManager mCloneEditManager;
  protected CSRCloneEditManager getCloneEditManager() {
    return mCloneEditManager;
  }
  
  public void setCloneEditManager(CSRCloneEditManager pCloneEditManager) {
    mCloneEditManager = pCloneEditManager;
  }
  
  private transient CSRAgentTools mCSRAgentTools;
  public CSRAgentTools getCSRAgentTools() {
    return mCSRAgentTools;
  }
  public void setCSRAgentTools(CSRAgentTools pAgentTools) {
    mCSRAgentTools = pAgentTools;
  }
  
  /**
   * Clone edit state.
   */
  protected CloneEditState mCloneEditState;
  public CloneEditState getCloneEditState() {
    return this.mCloneEditState;
  }
  public void setCloneEditState(CloneEditState pCloneEditState) {
    this.mCloneEditState = pCloneEditState;
  }
  
  /** The time of last load in millis */
  protected long mLoadTime;

  /**
   * Set the load time
   * @param pLoadTime
   */
  public void setLoadTime(long pLoadTime) {
    mLoadTime = pLoadTime;
  }
  
  /**
   * Gets the load time
   * @return time in ms
   */
  public long getLoadTime() {
    return mLoadTime;
  }
  
  /** Return in progress **/
  ReturnRequest mReturnRequest;
  
  public void setReturnRequest(ReturnRequest pReturnRequest) {
    mReturnRequest = pReturnRequest;
  }
  
  public ReturnRequest getReturnRequest() {
    return mReturnRequest;
  }
  
  /**
   * The current appeasement.
   */
  protected Appeasement mAppeasement;

  @Override
  public void setAppeasement(Appeasement pAppeasement) {
    mAppeasement = pAppeasement;
  }
  
  public Appeasement getAppeasement() {
    return mAppeasement;
  }
  
  /**
   * Only a different order triggers the return checks, so restoring a session with the same order
   * keeps the return request. Setting null passes straight through and never clears the request.
   */
  @Override
  public synchronized void setCurrent(final Order pCurrent) {
    // if null, then go ahead and set it.
    // account for the fact a session can be restored in which case current hasn't changed
    if (pCurrent == null) {
      super.setCurrent(pCurrent);
    }
    else if (getCurrent() == null || !pCurrent.equals(getCurrent())) {
      // if this is a cross order return
      // There must be a return request in context.
      ReturnRequest returnRequest = getReturnRequest();
      if (returnRequest != null) {
          ProcessName pname = returnRequest.getCurrentProcessName();
          String currentOrderId = pCurrent.getId();
          // A live return request must carry its order, or this throws NullPointerException.
          String origOrderId = returnRequest.getOrder().getId();
          // A null process name would throw NullPointerException in the switch.
          switch (pname) {
          // do nothing if it is a return as return have to belong to same orders.
          case Return:
              // Ids are compared ignoring case. Moving to any other order abandons a plain return.
              if (!currentOrderId.equalsIgnoreCase(origOrderId)) {
            	  setReturnRequest(null);
              } 
              break;
          // Allow Cross Order Exchange.
          case Exchange:
        	  // We are doing only cross order exchange with a new order creation.
              if(returnRequest.getReplacementOrder() != null) {
            	  String replacementOrderId = returnRequest.getReplacementOrder().getId();

            	  if (!currentOrderId.equalsIgnoreCase(replacementOrderId)) {
            		  setReturnRequest(null);
            	  }
              } else {// Replacement order is null. Invalidate the flow.
            	  setReturnRequest(null);
              }
              break;
          default: // shouldn't happen
              break;
          }
      }
 
      // now set the order.
      super.setCurrent(pCurrent);
    }
  }
  
  /**
   * @see ViewOrderHolder#getCurrent()
   */
  @Override
  public synchronized Order getCurrent() {
    Order current = super.getCurrent();
    if (current != null) {
      // see if the order is incomplete/corrupted and reload it.
      if (getCSRAgentTools().isOrderIncomplete(current)) {
        recreatePriceInfos(current);
      }
    }
    return current;
  }
  
  /**
   * This method is called if Order has incomplete pricing info during a new Order load.
   * Order objects may contain incomplete or invalid data if a lock is not obtained
   * on the order prior to modifications (e.g., DBProfile/Order update from another
   * application). Note that this is not a concern during order edits as the locks
   * are obtained during order load.
   *
   * INTENDED FOR SUBCLASS OVERRIDE
   */
  protected void recreatePriceInfos(final Order pCurrent) {
  }

  /**
   * This is to be called only if this is a valid active shopping cart.
   * @param pOrder
   * @return false if the shopping cart isn't to be used anymore, true if it is valid.
   */
  protected boolean validActiveShoppingCart(Order pOrder) {
    
    // The base always accepts the cart. Subclasses narrow this.
    return true;
  }
  
  /**
   * Determine whether the order clone is being edited.
   * @return
   */
  public boolean isCloneEditMode() {
    
    CloneEditState ces = getCloneEditState();
    if (ces == null)
      return false;
    
    // A reconciled clone no longer counts as being edited, even though its state is still held.
    if (ces.isAlreadyReconciled()) {
      return false;
    }

    return true;
  }
  
  /**
   * Retrieve the original oder, which may be different from the current order.
   * @return
   */  
  public Order getOriginalOrder() {
    
    // While a clone is edited, the current order is the clone, so the original has to come from
    // the clone edit state.
    if (isCloneEditMode()) {
      return getCloneEditState().getOriginalOrder();
    }
    return getCurrent();
  }
  
  
  /**
   * This method is called to load a new order in order to work with a clone order.  It should be
   * overridden in order for the CSROrderHolder to use the correct CloneEditManager for working with a clone
   * order.
   * @param pOrder
   */
  public void loadOrder(final Order pOrder) throws RepositoryException, CommerceException {
    if (shouldCloneOrder(pOrder)) {
      CSRCloneEditManager cloneEditManager = getCloneEditManager();
      CloneEditState cloneState = cloneEditManager.initializeOrderEdit(pOrder);
      if (cloneState == null) {
        // Failing here leaves the holder's current order and clone state as they were.
        throw new CommerceException("CSROrderHolder Failed to initialize the clone edit state for order edit.");
      }
      // The clone becomes current, while the state keeps the original order for getOriginalOrder.
      setCloneEditState(cloneState);
      setCurrent(cloneState.getCloneOrder());
    } else {
      setCurrent(pOrder);
      // Clears any earlier clone state so isCloneEditMode reports false for a directly loaded
      // order.
      setCloneEditState(null);
    }
  }
  
  /**
   * Determines whether or not the order should be cloned, based on its order state and whether or not it is
   * modifiable.
   * @param pOrder
   * @return
   */
  protected boolean shouldCloneOrder(Order pOrder) {
    // Both conditions are required: an order in a clone-edit state that is not modifiable is
    // loaded directly.
    if (getCSRAgentTools().isCloneEditState(pOrder) && getCSRAgentTools().isOrderModifiable(pOrder)) {
      return true;
    }
    return false;
  }  

  /**
   * This method is called to create an order for the profile if and when needed.
   *
   * @param pProfile - a RepositoryItem representing the profile.
   * @return an Order.
   * @exception CommerceException if there was an error getting the current Order.
   */
  @Override
  protected Order createInitialOrder(final RepositoryItem pProfile) throws CommerceException {
    Order previous = super.createInitialOrder(pProfile);
    
    // The contact center origin is stored right away through updateOrder, so the marker is
    // persisted with the new order.
    previous.setOriginOfOrder("contactCenter");
    
    getOrderManager().updateOrder(previous);
    return previous;
  }
  
  @Override
  public synchronized void sessionRestored() {
    if (isLoggingDebug()) {
      logDebug("sessionRestored started");
    }
    super.sessionRestored();
    
    if (isCloneEditMode()) {
      if (isLoggingDebug()) {
        logDebug("sessionRestored resetting clone order to current order");
      }
      // After restore, points the clone edit state at the restored current order, so both refer to
      // the same object.
      getCloneEditState().setCloneOrder(getCurrent());
      // touch it to load its property.
      getCloneEditState().getOriginalOrder().getCommerceItems();
    }
    if (isLoggingDebug()) {
      logDebug("sessionRestored finished");
    }
  }
}
