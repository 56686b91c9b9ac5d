/*
 * Enables the save action in the nav bar only when the inherited check passes, no return or
 * exchange is in progress, and the current order exists and is incomplete. The agent tools must be
 * set before isEnabled runs, as they are used without a null check.
 */
package atg.commerce.csr.ui;

import atg.commerce.csr.util.CSRAgentTools;
import atg.commerce.order.Order;
import atg.svc.agent.ui.NavAction;

public class OrderSaveNavAction extends NavAction {

    public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/ui/OrderSaveNavAction.java#3 $$Change: 1174351 $";
    //----------------------------------------
	/** CSR Agent Tools */
    protected CSRAgentTools mCSRAgentTools;
	public void setCSRAgentTools(CSRAgentTools pCSRAgentTools) { mCSRAgentTools = pCSRAgentTools; }
	public CSRAgentTools getCSRAgentTools() { return mCSRAgentTools; }    	
                                    
	/**
	 * Determine if the Save Nav Action is to be enabled in the Nav Bar
	 * 
	 **/
	public boolean isEnabled() {
    
        if(super.isEnabled() == false)
        	return false;
        
        CSRAgentTools agentTools = getCSRAgentTools();

        Order currentOrder = agentTools.getCSREnvironmentTools().getCurrentOrder();
        
        // A return or exchange disables saving even when the order is incomplete.
        if (agentTools.getCSREnvironmentTools().isReturnExchange()){
        	return false;
        } 

        	
        // A missing current order disables the action instead of failing.
        if(!(currentOrder != null && (agentTools.isOrderIncomplete(currentOrder)))){
        	return false;
        }
        
        return true;
	}   
	
}
