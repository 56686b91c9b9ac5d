package atg.commerce.csr.order;

import atg.commerce.csr.util.CSRAgentTools;
import atg.nucleus.naming.ParameterName;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.DynamoServlet;

import java.io.IOException;

import javax.servlet.ServletException;

//-------------------------------------------------------------------------
/**
 *
 * This class returns true if a commerce object is in a highlighted state.
 *
 * <p>
 * Class Version:  $Change: 1174351 $<br>
 *
 */
public class IsHighlightedState extends DynamoServlet {
	//-----------------------
	// CONSTANTS
	//-----------------------
	public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/IsHighlightedState.java#3 $$Change: 1174351 $";
	/** The String constant for the 'obj' input parameter */
	public static final ParameterName COMMERCEOBJ = ParameterName.getParameterName("obj");
	/** The String constant for the 'true' output parameter*/
	public static final ParameterName TRUE = ParameterName.getParameterName("true");
	/** The String constant for the 'false' output parameter*/
	public static final ParameterName FALSE = ParameterName.getParameterName("false");
	
    public CSRAgentTools getCSRAgentTools() {
    	return mCSRAgentTools;
    }
    public void setCSRAgentTools(CSRAgentTools mCSRAgentTools) {
    	this.mCSRAgentTools = mCSRAgentTools;
    }
	
	/** The AgentTools */
    protected CSRAgentTools mCSRAgentTools;
    
	//-------------------------------------
	/*
	 * Service method checks to see if the commerce object is in a highlightedState
	 * If it is it output true parameter. If not, it outputs the false parameter
	 *
	 * @param pRequest - DynamoHttpServletRequest
	 * @param pResponse - DynamoHttpServletResponse
	 */
	public void service(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) throws ServletException, IOException {
		
		// The object may be of any type; whether it counts as highlighted is decided entirely by
		// the agent tools.
		Object commerceObject = pRequest.getObjectParameter(COMMERCEOBJ);
		// With no object, nothing is rendered at all: neither the true nor the false oparam is
		// serviced.
		if(commerceObject == null) {
			if (isLoggingDebug()) {
				logDebug("No commerce object provided");
			}
			return;
		}
		
		// The CSRAgentTools property must be configured, otherwise this call throws a
		// NullPointerException for every non-null object.
		if(!getCSRAgentTools().isHighlightedState(commerceObject)) {
			pRequest.serviceLocalParameter(FALSE,pRequest,pResponse);
			return;
		}
		
		// Reached only when the agent tools report a highlighted state.
		pRequest.serviceLocalParameter(TRUE,pRequest,pResponse);
		
	}
}
