package atg.commerce.csr.ui;

import atg.commerce.csr.approvals.ApprovalsException;
import atg.commerce.csr.approvals.ApprovalsManager;
import atg.commerce.csr.util.CSRAgentTools;
import atg.core.util.ResourceUtils;
import atg.core.util.StringUtils;
import atg.repository.RepositoryItem;
import atg.svc.agent.ui.NavAction;

import java.util.ResourceBundle;

/**
  * Navigation Action that determines the number of approvals in the given
  * required state, and what kind of approvals to search for. This class extends
  * NavAction and overrides the getLabel() method to pass the number of
  * approvals found to the label text as a parameter.
  *
  */
public class OrderApprovalsNavAction extends NavAction {

	public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/ui/OrderApprovalsNavAction.java#4 $$Change: 1179550 $";
	
	//----------------------------------------
	/** Approvals Manager used to find approvals by the required state **/
	protected ApprovalsManager mApprovalsManager;
	
	//----------------------------------------
	/** CSR Agent Tools*/
	protected CSRAgentTools mCSRAgentTools;
	public void setCSRAgentTools(CSRAgentTools pCSRAgentTools) { mCSRAgentTools = pCSRAgentTools; }
	public CSRAgentTools getCSRAgentTools() { return mCSRAgentTools; }
	//----------------------------------------
	
	public void setApprovalsManager(ApprovalsManager pApprovalsManager) { mApprovalsManager = pApprovalsManager; }
	/**
	 * @return an instance of an ApprovalsManager
	 */
	public ApprovalsManager getApprovalsManager() { return mApprovalsManager; }
	/** The approval state to search for */

	protected String mRequiredState;
	public void setRequiredState(String pRequiredState) { mRequiredState = pRequiredState; }
	/**
	 * @return the required state
	 */
	public String getRequiredState() { return mRequiredState; }
	
	/**
	 * Holds string array of approvals item descriptor
	 * names used for searching approvals 
	 */
	protected String[] mItemDescriptors;
	public void setItemDescriptors(String[] pItemDescriptors) { mItemDescriptors = pItemDescriptors; }
	/**
	 * @return item descriptors to search for
	 */
	public String[] getItemDescriptors() { return mItemDescriptors; }

	/**
	  * Retrieves the label based on the Resource Bundle and the Label Resource Key 
	  * set for this object. It uses the resource to create a user-displayable string, which 
	  * is used for the content of a button or link.
	  *
	  * <p>It may contain an "{0}" parameter, which will be replaced by the number of records
	  * that match this approval type and the required state.
	  *
	  * @return a user-displayable string. 
	  * 
	  * @see NavAction#getLabel()
      */
    public String getLabel() {

		String label = null;

		// Find the total number of approvals for this NavAction with the
		// required state and pass it to the label resource.
		if (!StringUtils.isBlank(getLabelResourceKey()) && !StringUtils.isBlank(getResourceBundleName())) {	
			
			ResourceBundle bundle = getResourceBundle();														
				
				try {
					// The count sums matches across every item descriptor. For example, 3 and 2
					// results give {0} = 5. A null descriptor array or a null result counts as
					// zero.
					int totalApprovals = 0;
					if (getItemDescriptors() != null) {
//						 for each itemDescriptor check to see if any approvals exist.
						for (int i=0; i<getItemDescriptors().length; i++) {
							// One search per descriptor on every label request, each limited to
							// the single required state. Nothing is cached.
							RepositoryItem[] results = getApprovalsManager().findAllApprovals(new String[] { getRequiredState() }, getItemDescriptors()[i]); 
							if (results != null) {
								totalApprovals += results.length;
							}						
						}
					}
					label = ResourceUtils.getUserMsgResource(getLabelResourceKey(), 
							 												 null, 
																			 bundle,
																	  		 new Object[]{Integer.valueOf(totalApprovals)});
				} catch (ApprovalsException e) {				
					// If any search fails, the whole label stays null and counts already gathered
					// are discarded. The error is only printed to standard error.
					e.printStackTrace();
				}

		}				
					
			return label;
    }
}
