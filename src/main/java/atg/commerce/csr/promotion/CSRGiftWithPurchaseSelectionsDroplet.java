package atg.commerce.csr.promotion;

import atg.commerce.CommerceException;
import atg.commerce.csr.returns.ReturnException;
import atg.commerce.csr.returns.ReturnManager;
import atg.commerce.csr.returns.ReturnRequest;
import atg.commerce.csr.util.CSRAgentTools;
import atg.commerce.order.Order;
import atg.commerce.promotion.GiftWithPurchaseSelection;
import atg.commerce.promotion.GiftWithPurchaseSelectionsDroplet;

import java.util.Collection;

/**
 * A specialized subclass of GiftWithPurchaseSelectionsDroplet that handles
 * potential gifts selections per order for gifts added
 * to a return request 
 *
 */
public class CSRGiftWithPurchaseSelectionsDroplet 
  extends GiftWithPurchaseSelectionsDroplet
{
  public static final String CLASS_VERSION =
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/promotion/CSRGiftWithPurchaseSelectionsDroplet.java#3 $$Change: 1174351 $";
 
  /**
   * The CSRAgentTools instance.
   */
  protected CSRAgentTools mCSRAgentTools;

  /**
   * The Return Manager to use.
   */
  protected ReturnManager mReturnManager;

  /**
   * Get the CSRAgent tools instance to use.
   * @return The CSRAgentTools instance to use.
   */
  public CSRAgentTools getCSRAgentTools() {
    return mCSRAgentTools;
  }
  
  /**
   * Set the return Manager instance to use. 
   * @param pReturnManager The ReturnManager to get return gift with purchase selections
   * eligible to be added to the return request.
   */
  public void setReturnManager(ReturnManager pReturnManager) {
    mReturnManager = pReturnManager;
  }

  /**
   * @return The ReturnManager instance to use.
   */
  public ReturnManager getReturnManager() {
    return mReturnManager;
  }

  /**
   * Sets the CSRAgentTools instance.
   * @param pAgentTools The CSRAgentTools instance to use.
   */
  public void setCSRAgentTools(CSRAgentTools pAgentTools) {
    mCSRAgentTools = pAgentTools;
  }

  /**
   * This method overrides the base class and adds the ability to query the 
   * CSRAgentTools for the current return request. If one is active, then it
   * queries the Return Manager for eligble selections to add to a return request.
   * 
   * @param pOrder Given order to fetch selections for.
   * @param pOnlyOutputAvailableSelections Flag to output only available selections.
   * @return A collection of selections based on the order.
   * @throws CommerceException if there are any errors when looking up reward selections
   */
  @Override
  protected Collection<GiftWithPurchaseSelection> getSelections(Order pOrder, boolean pOnlyOutputAvailableSelections)
    throws CommerceException {
  
    Collection selections = null;
    ReturnRequest returnRequest = getCSRAgentTools().getCurrentReturnRequest();
    
    // Selections come from the return manager only when a return request is active and its
    // replacement order has the same id as pOrder. Any other order goes to the base class.
    if (returnRequest != null && 
        returnRequest.getReplacementOrder().getId().equals(pOrder.getId())) {
      try 
      {  
         // pOnlyOutputAvailableSelections is not passed on here, so this branch ignores it.
         selections = getReturnManager().generateFilteredReturnRequestSelections(returnRequest);
      }
      catch (ReturnException e)   {
        if (isLoggingError()) {
          logError(e);
        }
        return null;
      }
      catch (CommerceException e) {
        if (isLoggingError()) {
          logError(e);
        }
        return null;
      }
    }
    else {
      // Get the selections from the base class
      selections = super.getSelections(pOrder, pOnlyOutputAvailableSelections);
    }    
    return (selections);
  }

}
