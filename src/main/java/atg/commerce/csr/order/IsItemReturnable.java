package atg.commerce.csr.order;

import atg.commerce.csr.returns.IsReturnable;
import atg.commerce.csr.util.CSRAgentTools;
import atg.repository.RepositoryItem;

//-------------------------------------------------------------------------
/**
 * This class determines if an item in an order is 'returnable'.<p>
 * By extending IsReturnable, this class additionally requires the order to be
 * supported for update by the agent, as determined by the agent tools; all other
 * conditions are left to IsReturnable.
 * 
 * <p>
 * Class Version:  $Change: 1174351 $<br>
 * 
 */
public class IsItemReturnable extends IsReturnable {
	//-----------------------
	// CONSTANTS
	//-----------------------
	
	/* Class version string */
	public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/IsItemReturnable.java#3 $$Change: 1174351 $";
	
	//-----------------------
	// ACCESS METHODS
	//-----------------------

	/**
   * CSRAgentTools property
   */

  /** @see getCSRAgentTools() */
  protected CSRAgentTools mCSRAgentTools;
	
	/**
	 * Set the agent tools.
	 * @param pCSRAgentTools - The CSRAgentTools
	 */
	public void setCSRAgentTools(CSRAgentTools pCSRAgentTools) {
		mCSRAgentTools = pCSRAgentTools;
	}
	
	/**
	 * Returns agent tools.
	 * @return AgentTools - The CSRAgent Tools
	 */
	public CSRAgentTools getCSRAgentTools() {
		return mCSRAgentTools;
	}
	
	
	//-----------------------
	// Overridable Methods
	//-----------------------
	
	/**
	 * Returns whether the order is returnable. The order is not returnable
	 * if it is not supported for update by the agent; otherwise the
	 * decision is left to the superclass.
	 * @return boolean
	 */
	@Override
	protected boolean isOrderReturnable(RepositoryItem pOrder){
		// The agent-tools check runs first, so an order not supported for update is never passed
		// to the superclass checks.
		if (!getCSRAgentTools().isOrderSupportedforUpdate(pOrder)) {
			return false;
		}
		return super.isOrderReturnable(pOrder);
	}
	
	/**
	 * Return returnable state for the order
	 * @return String
	 */
	@Override
	protected String getOrderReturnableState(RepositoryItem pOrder) {
		// Keep this check identical to the one in isOrderReturnable so the boolean and the state
		// string agree; here the superclass state is replaced by ORDER_NOT_RETURNABLE.
		if (!getCSRAgentTools().isOrderSupportedforUpdate(pOrder)) {
			return "ORDER_NOT_RETURNABLE";
		}
		return super.getOrderReturnableState(pOrder);
	}
}
