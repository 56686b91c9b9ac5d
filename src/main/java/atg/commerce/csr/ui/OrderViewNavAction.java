package atg.commerce.csr.ui;

import atg.commerce.csr.util.CSRAgentTools;
import atg.commerce.order.Order;
import atg.commerce.states.OrderStates;
import atg.commerce.states.StateDefinitions;
import atg.svc.agent.ui.NavAction;

import java.text.MessageFormat;

/**
  * CSR UI specialization of a Navigation Action.
  * This Navigation Action opens the current order for viewing or editing,
  * depending on whether the order is modifiable.
  *
  */
public class OrderViewNavAction extends NavAction {

	public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/ui/OrderViewNavAction.java#3 $$Change: 1174351 $";
	
	//----------------------------------------
	/** CSR Agent Tools **/    
    protected CSRAgentTools mCSRAgentTools;
	public void setCSRAgentTools(CSRAgentTools pCSRAgentTools) { mCSRAgentTools = pCSRAgentTools; }
	public CSRAgentTools getCSRAgentTools() { return mCSRAgentTools; }    
    	
	//---------------------------------------    
	/**
	 * The javascript template to use to update the page. MessageFormat is used, so parameters are positional: 
	 * {0} = orderId, {1} = order state name
	 */
	protected String mNonModifiableOrderJavaScriptTemplate;

	public String getNonModifiableOrderJavaScriptTemplate() { return mNonModifiableOrderJavaScriptTemplate; }
	public void setNonModifiableOrderJavaScriptTemplate(String pNonModifiableOrderJavaScriptTemplate) {
		mNonModifiableOrderJavaScriptTemplate   = pNonModifiableOrderJavaScriptTemplate;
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
	   
	
	 /**
	  * Returns the Javascript edit order method. This method invokes
	  * either the edit or view method based on the status of the order
	  *  
	  * @return String function call
	  */

	public String getJavaScriptFunctionCall(){
		
		// A configured call overrides everything. A computed value is not stored, so each call
		// reflects whether the order is modifiable now.
		String function = super.getJavaScriptFunctionCall();
		if(function != null)
			return function;
		  		
		Order currentOrder = getCSRAgentTools().getCSREnvironmentTools().getCurrentOrder();
		
		// With no current order there is nothing to open, so null is returned.
		if(currentOrder == null) {
			return null;
		}
		
		String javascript = null;
		if(getCSRAgentTools().isOrderModifiable(currentOrder)){
			// Returned as is, not passed through MessageFormat, so quotes in this template need no
			// doubling.
			javascript = getModifiableOrderJavaScriptTemplate();
			
		} else {
			// get the string representation of the state
			OrderStates orderStates = StateDefinitions.ORDERSTATES;
			String stateName = orderStates.getStateString(currentOrder.getState());
			
			// {0} is the order id and {1} is the state name. Quotes in the template must be
			// doubled, e.g. ''{0}'' with id "o100" yields 'o100'.
			javascript = MessageFormat.format(getNonModifiableOrderJavaScriptTemplate(), currentOrder.getId(), stateName);    			
		}

		return javascript;
	}							
}
