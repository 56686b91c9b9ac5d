package atg.commerce.csr.ui;

import atg.commerce.csr.order.CSROrderHolder;
import atg.commerce.csr.util.CSRAgentTools;
import atg.commerce.order.Order;
import atg.commerce.states.OrderStates;
import atg.commerce.states.StateDefinitions;
import atg.svc.agent.ui.NavContext;

import java.text.MessageFormat;

/**
 * Navigation context that is responsible for determining the name of the current order context.
 * <P>
 * @version $Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/ui/OrderNavContext.java#3 $
 * 
 */
public class OrderNavContext extends NavContext {

	public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/ui/OrderNavContext.java#3 $$Change: 1174351 $";
	
	//----------------------------------------
	/** CSR Agent Tools **/
	protected CSRAgentTools mCSRAgentTools;
	/**
	 * Set the CSR Agent Tools property
	 * @param pCSRAgentTools
	 */
	public void setCSRAgentTools(CSRAgentTools pCSRAgentTools) { mCSRAgentTools = pCSRAgentTools; }
	/**
	 * Get the CSR Agent Tools property
	 * @return CSRAgentTools
	 */	
	public CSRAgentTools getCSRAgentTools() { return mCSRAgentTools; }
	
	//---------------------------------------    
	/**
	 * The javascript template to use to update the page. MessageFormat is used, so parameters are positional: 
	 * {0} = orderId, {1} = order state name
	 */
	protected String mNonModifiableOrderJavaScriptTemplate;

	public String getNonModifiableOrderJavaScriptTemplate() { return mNonModifiableOrderJavaScriptTemplate; }
	public void setNonModifiableOrderJavaScriptTemplate(String pNonModifiableOrderJavaScriptTemplate) {
		mNonModifiableOrderJavaScriptTemplate  = pNonModifiableOrderJavaScriptTemplate;
	}
	
	//---------------------------------------    
	/**
	 * The javascript to use to update the page for a modifiable order. It is used as is.
	 */
	protected String mModifiableOrderJavaScriptTemplate;

	public String getModifiableOrderJavaScriptTemplate() { return mModifiableOrderJavaScriptTemplate; }
	public void setModifiableOrderJavaScriptTemplate(String pModifiableOrderJavaScriptTemplate) {
		mModifiableOrderJavaScriptTemplate  = pModifiableOrderJavaScriptTemplate;
	}	
	   
	
	//----------------------------------------
	 /**
	  * Returns the Javascript edit order method. This method invokes
	  * either the edit or view method based on the status of the order
	  *  
	  * @return String function call
	  */

	public String getJavaScriptFunctionCall(){
		// A configured call overrides everything. A computed value is not stored, so each call
		// reflects the current order's modifiability and state.
		String function = super.getJavaScriptFunctionCall();
		if(function != null){
			return function;
		}
		  		
		Order currentOrder = getCSRAgentTools().getCSREnvironmentTools().getCurrentOrder();
		String javascript = null;
		// Without a current order there is no call to make, and null is returned.
		if(currentOrder == null){
			return null;
		} 
		
		if(getCSRAgentTools().isOrderModifiable(currentOrder)){
			// Returned as is, not passed through MessageFormat, so quotes in this template need no
			// doubling.
			javascript = getModifiableOrderJavaScriptTemplate();			
		} else {
			// get the string representation of the state
			OrderStates orderStates = StateDefinitions.ORDERSTATES;
			// The numeric state is mapped to its name for {1}, and {0} takes the order id. For
			// example, ''{0}'' with id "o100" yields 'o100'.
			String stateName = orderStates.getStateString(currentOrder.getState());			
			javascript = MessageFormat.format(getNonModifiableOrderJavaScriptTemplate(), currentOrder.getId(), stateName);    
		}

		return javascript;
	}				

	
	/**
	 * returns the appropriate order label
	 * @return the order label
	 */
	public String getLabel() {
		

		// if we are in add or edit transient order flow - show default label for the navContext
		CSROrderHolder orderHolder = getCSRAgentTools().getCSREnvironmentTools().getOrderHolder();
		// The label uses the holder's original order, not the current order the function call
		// uses. The holder must be non-null.
		Order currentOrder = orderHolder.getOriginalOrder();
		if (currentOrder == null) {
			// An empty label is returned when there is no order, rather than the base label.
			return "";
		}
		
		String label = null;
		
		// A transient order outside clone-edit mode is being added, so the generic label shows.
		// Persisted orders and transient clones under edit show the order id.
		if ((currentOrder.isTransient() && !orderHolder.isCloneEditMode())) {   

			label = super.getLabel();
			
		} else {

			label = currentOrder.getId();
			
		}

		return label;
	}
	
	
}
