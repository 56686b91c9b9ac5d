package atg.commerce.csr.approvals;

import atg.nucleus.naming.ParameterName;
import atg.repository.RepositoryItem;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.DynamoServlet;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * This servlet bean can be used to get the total number of approvals for a
 * particular item descriptor and state.
 * <code><pre>
 * 
 * PROPERTIES:
 * 		requiredState - The state of the approvals for which to find the total.
 * 		itemDescriptor - The item descriptor in which the approvals are stored.
 * 
 * INPUT PARAMS:
 * 		elementName - The name to use for the total; defaults to "element".
 * 
 * OPARAMS:
 * 		output - Rendered once with the total.
 * 
 * OUTPUT PARAMS:
 * 		element - The total number of approvals in the given state.
 * 
 * </pre></code>
 */
public class GetTotalApprovalsForStateDroplet extends DynamoServlet {
	public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/approvals/GetTotalApprovalsForStateDroplet.java#3 $$Change: 1174351 $";

	// Input parameters
	/**
	 * This parameter tells the {@link GetTotalApprovalsForStateDroplet} which
	 * element name to use for the total approvals value.
	 */
	static final ParameterName ELEMENT_NAME = ParameterName.getParameterName("elementName");

	// Open parameters
	/**
	 * This parameter indicates the default element name should be used for
	 * the total approvals value.
	 */
	static final String ELEMENT = "element";
	
	/** The error parameter name. */
	static final String ERROR = "error";

	/** The output parameter name. */
	static final String OUTPUT_OPARAM = "output";

	/** The empty parameter name. */
	static final String EMPTY_OPARAM = "empty";

	// Properties

	/**
	 * The {@link ApprovalsManager} component.
	 */
	protected ApprovalsManager mApprovalsManager;

	/**
	 * Repository state representing approvals to be considered.
	 */
	protected String mRequiredState;
	
	/**
	 * The item descriptor where the approvals are stored.
	 */
	protected String mItemDescriptor;

	//-------------------------------------
	//
	/**
	 * ******************************************************************
	 * 
	 * Property Getters/Setters
	 * 
	 * ******************************************************************
	 * 
	 */
	//-------------------------------------

	/**
	 * Sets the {@link ApprovalsManager} component.
	 *
	 * @param pApprovalsManager		The ApprovalsManager service.
	 */
	public void setApprovalsManager(ApprovalsManager pApprovalsManager) {
		mApprovalsManager = pApprovalsManager;
	}

	/**
	 * Gets the {@link ApprovalsManager} component.
	 *
	 * @return	The ApprovalsManager service.
	 */
	public ApprovalsManager getApprovalsManager() {
		return mApprovalsManager;
	}

	/**
	 * Sets the required state
	 * @param pRequiredState
	 */
	public void setRequiredState(String pRequiredState) {
		mRequiredState = pRequiredState;
	}
	
	/**
	 * Gets the required state
	 * @return the required state
	 */
	public String getRequiredState() {
		return mRequiredState;
	}

	/**
	 * Sets the item descriptor that is used to persist the approvals data.
	 * @param pItemDescriptor
	 */
	public void setItemDescriptor(String pItemDescriptor) {
		mItemDescriptor = pItemDescriptor;
	}

	/**
	 * Returns the item descriptor that is used to persist the approvals data.
	 */
	public String getItemDescriptor() {
		return mItemDescriptor;
	}

	//-------------------------------------
	//
	/**
	 * ------------------------------------------------------------------
	 * 
	 * The main service method
	 * 
	 * ------------------------------------------------------------------
	 */
	//-------------------------------------

	@Override
	public void service(DynamoHttpServletRequest pRequest,
			DynamoHttpServletResponse pResponse) throws ServletException, IOException {
		// This stays null if the manager returns no array; the total then falls back to zero.
		RepositoryItem results[] = null;
		
		if (isLoggingDebug()) {
			logDebug("Looking for total approvals of type:" + getItemDescriptor() + " and state " +getRequiredState());
		}

		try {
			// The required state is wrapped in a one-element array, so only approvals in that
			// single state are counted.
			results = getApprovalsManager().findAllApprovals(
					new String[] {getRequiredState()},
					getItemDescriptor()
			);
		} catch (ApprovalsException ae) {
			// A lookup failure aborts rendering with a localized message that names the item
			// descriptor and state. The output oparam is then not rendered.
			throw new ServletException(getApprovalsManager().getServerLocalizedResource("errorGettingTotalApprovals", 
					new String[] {getItemDescriptor(), getRequiredState()}), ae);
		}

		// A null or empty result gives "0", and three matching items give "3". The total is set as
		// a String, not a number.
		String total = results != null ? Integer.toString(results.length) : "0";
		
		if (isLoggingDebug()) {
			logDebug("results:" + total);
		}
		
		// Only an absent elementName parameter falls back to "element"; any value that is present
		// is used as the parameter name.
		String elementName = pRequest.getParameter("elementName");
		if (elementName == null) {
			elementName = ELEMENT;
		}
		
		pRequest.setParameter(elementName, total);

		// The output is rendered exactly once, including when the total is zero.
		pRequest.serviceLocalParameter(OUTPUT_OPARAM, pRequest, pResponse);
	}
}
