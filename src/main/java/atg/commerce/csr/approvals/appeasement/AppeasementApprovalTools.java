package atg.commerce.csr.approvals.appeasement;

import atg.commerce.csr.appeasement.Appeasement;
import atg.commerce.csr.approvals.AgentApprovalTools;
import atg.commerce.csr.approvals.Approval;
import atg.commerce.csr.approvals.ApprovalsException;
import atg.commerce.csr.approvals.ApprovalsManager;
import atg.commerce.order.Order;
import atg.repository.RepositoryItem;

import java.util.Map;

/**
 * This class builds appeasement approvals. The appeasement id property name is only held as
 * configuration here.
 */
public class AppeasementApprovalTools extends AgentApprovalTools {
	
	/** Class version string */
	public static final String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/approvals/appeasement/AppeasementApprovalTools.java#2 $$Change: 1180288 $";
	
	/** The name of the property referring to the appeasement id. */
	protected String mAppeasementIdPropertyName;

	/**
	 * Sets the name of the property referring to the appeasement id.
	 * 
	 * @param pAppeasementIdPropertyName the name of the property referring to the appeasement id.
	 */
	public void setAppeasementIdPropertyName(String pAppeasementIdPropertyName) {
		mAppeasementIdPropertyName = pAppeasementIdPropertyName;
	}

	/**
	 * Gets the name of the property referring to the appeasement id.
	 * 
	 * @return the name of the property referring to the appeasement id.
	 */
	public String getAppeasementIdPropertyName() {
		return mAppeasementIdPropertyName;
	}
	
	/**
	 * The approval is created under this tools' item descriptor for the order's customer profile.
	 * pOrder only supplies that profile id.
	 */
	public Approval createAppeasementApproval(Appeasement pAppeasement, 
			Order pOrder, 
			RepositoryItem pAgentProfile,
			RepositoryItem pTicket,
			String pSiteId,
			Map pExtraParameters) throws ApprovalsException {
		
		ApprovalsManager approvalsManager = getApprovalsManager();
		
		Approval approval = approvalsManager.createApproval(
				getApprovalItemDescriptorName(), 
				pAgentProfile, 
				pTicket,
				pSiteId,
				pOrder.getProfileId()
			);
		
		approval.setAttribute("APPEASEMENT", pAppeasement);
		// ORDER_TO_APPROVE is taken from the appeasement's originating order, not from pOrder. The
		// form handler later reads this key as the order.
		approval.setAttribute("ORDER_TO_APPROVE", pAppeasement.getOriginatingOrder());
		
		return approval;
	}

	
}
