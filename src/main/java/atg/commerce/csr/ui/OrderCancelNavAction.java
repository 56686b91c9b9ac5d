package atg.commerce.csr.ui;

import atg.commerce.csr.order.scheduled.CSRScheduledOrderTools;
import atg.commerce.csr.util.CSRAgentTools;
import atg.commerce.order.Order;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.ServletUtil;
import atg.svc.agent.ui.NavAction;
import atg.svc.ui.FrameworkURLEncoder;
import atg.web.PageFragment;

import java.text.MessageFormat;

/**
 * Opens the cancel order popup. Enabled only for a current order that is modifiable and is not a
 * scheduled order template.
 */
public class OrderCancelNavAction extends NavAction {

    public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/ui/OrderCancelNavAction.java#3 $$Change: 1174351 $";
    
	//----------------------------------------
	/** CSR Agent Tools*/
    protected CSRAgentTools mCSRAgentTools;
	public void setCSRAgentTools(CSRAgentTools pCSRAgentTools) { mCSRAgentTools = pCSRAgentTools; }
	public CSRAgentTools getCSRAgentTools() { return mCSRAgentTools; }    
    
	//----------------------------------------
	/** CSR Scheduled Order Tools **/
   protected CSRScheduledOrderTools mCSRScheduledOrderTools;   
	/** Get the CSR Scheduled Order Tools **/
	public CSRScheduledOrderTools getCSRScheduledOrderTools() { return mCSRScheduledOrderTools; }
	/** Set the CSR Scheduled Order Tools **/
   public void setCSRScheduledOrderTools(CSRScheduledOrderTools pCSRScheduledOrderTools) { mCSRScheduledOrderTools = pCSRScheduledOrderTools; }  

   
	//----------------------------------------   
	/**
	 * The javascript template for the javascript function call used to cancel the order. Parameterized with the cancel order popup page url
	 */
	protected String mJavaScriptFunctionCallTemplate;
	public String getJavaScriptFunctionCallTemplate() { return mJavaScriptFunctionCallTemplate; }
	public void setJavaScriptFunctionCallTemplate(String pJavaScriptFunctionCallTemplate) {
		mJavaScriptFunctionCallTemplate  = pJavaScriptFunctionCallTemplate;
	}
	
	//----------------------------------------
	/** Page fragment of the cancel order popup and the fragment encoding */
	protected PageFragment mCancelOrderPopupPage;
	public void setCancelOrderPopupPage(PageFragment pCancelOrderPopupPage) { mCancelOrderPopupPage = pCancelOrderPopupPage; }
	public PageFragment getCancelOrderPopupPage() { return mCancelOrderPopupPage; }

	/**
	 * Returns the cancel order popup URL.
	 * @return the cancel order popup URL.
	 */
	protected String getCancelOrderPopupURL() {
		DynamoHttpServletRequest currentRequest = ServletUtil.getCurrentRequest();
		// Encoding needs the current request. With none, null is returned, and MessageFormat
		// renders that argument as the text "null".
		if (currentRequest == null) {
			return null;
		}
		FrameworkURLEncoder popupEncoder = new FrameworkURLEncoder(currentRequest);
		// Context path plus page URL, e.g. "/agent" + "/cancel.jsp" gives "/agent/cancel.jsp"
		// before encoding.
		String url = getCancelOrderPopupPage().getServletContext() + getCancelOrderPopupPage().getURL();
		popupEncoder.setUrl(url);
		url = popupEncoder.getEncodedURL();
		return url;
	}

    public String getJavaScriptFunctionCall() {
    	
    	// A configured or previously computed call wins. The first computed call is stored below,
    	// so the popup URL is encoded once and reused on later requests.
    	String function = super.getJavaScriptFunctionCall();
    	if(function != null)
    		return function;
    	
		function = MessageFormat.format(getJavaScriptFunctionCallTemplate(), this.getCancelOrderPopupURL());
		setJavaScriptFunctionCall(function);
		
		return function;
    }
                                    
	/**
	 * Determine if the Cancel Nav Action is to be enabled in the Nav Bar
	 * 
	 **/
	public boolean isEnabled() {
		
		// The base check runs first so order lookups are skipped when already disabled.
		if(super.isEnabled() == false)
			return false;
		
		CSRAgentTools agentTools = getCSRAgentTools();
		
		Order currentOrder = agentTools.getCSREnvironmentTools().getCurrentOrder();
		
        // The null check must come first because the scheduled-template and modifiable checks both
        // use the order.
        if (!(currentOrder  != null &&
        		!getCSRScheduledOrderTools().isScheduledOrderTemplate(currentOrder) &&
        		agentTools.isOrderModifiable(currentOrder))) {        	
        	
        	return false;
        }
		
		return true;        
	}
}
