package atg.commerce.csr.approvals;

import atg.commerce.csr.events.ApprovalEvent;
import atg.commerce.csr.events.CSRAgentMessagingTools;
import atg.nucleus.GenericService;
import atg.repository.MutableRepositoryItem;

/**
 * This is an abstract class that represents a set of methods that must be implemented of a class that can persist, load, and perform
 * the actions that are necessary to process a particular type of approval.
 */
public abstract class GenericApprovalsHandler extends GenericService {

	public static final String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/approvals/GenericApprovalsHandler.java#3 $$Change: 1174351 $";
	
	//-------------------------------------
	//
	// Various fields.
	//
	//----------------------------------------------------------------

	/** item descriptor name */ 
	protected String mApprovalItemDescriptorName;
	
	/** String message type for approval created event */
	protected String mApprovalCreatedJMSType;

	/** String message type for approval accepted event */
	protected String mApprovalAcceptedJMSType;

	/** String message type for approval rejected event */
	protected String mApprovalRejectedJMSType;
	
	/** {@link CSRAgentMessagingTools} component */
	protected CSRAgentMessagingTools mCSRAgentMessagingTools;

	//----------------------------------------------------------------

	//-------------------------------------
	//
	// Various constructors.
	//
	//----------------------------------------------------------------
	public GenericApprovalsHandler() {
		// Nucleus builds components through this no-argument constructor and then sets their
		// properties through the setters below.
		super();
	}

	/**
	 * Returns true if an approval is required.
	 * 
	 * @param pApproval The approval
	 * @return True if approval is required.
	 * @throws ApprovalsException 
	 */
	public abstract boolean isApprovalRequired(Approval pApproval) throws ApprovalsException;

	/**
	 * Saves the approval data specified in the approval to the given repository item.
	 * 
	 * @param pApproval The approval.
	 * @param pRepositoryItem The repository item.
	 * @throws ApprovalsException 
	 */
	public abstract void saveApproval(Approval pApproval, MutableRepositoryItem pRepositoryItem) throws ApprovalsException;

	/**
	 * Loads the approval data from the persistent store into the approval.
	 * 
	 * @param pApproval The approval.
	 * @throws ApprovalsException 
	 */
	public abstract void loadApproval(Approval pApproval) throws ApprovalsException;

	/**
	 * Performs the necessary actions to process the approval.
	 * 
	 * @param pApproval The approval.
	 * @throws ApprovalsException 
	 */
	public abstract void approve(Approval pApproval)  throws ApprovalsException;

	/**
	 * Performs the necessary actions to process the reject.
	 * 
	 * @param pApproval The approval.
	 * @throws ApprovalsException 
	 */
	public abstract void reject(Approval pApproval)  throws ApprovalsException;

	/**
	 * Returns the approval event that is to be sent when an approval is created.
	 * 
	 * @param pApproval The approval.
	 * @return The approval event or null if there is no approval created event. 
	 */
	public abstract ApprovalEvent getApprovalCreatedEvent(Approval pApproval);

	/**
	 * Returns the approval event that is to be sent when an approval is accepted.
	 * 
	 * @param pApproval The approval.
	 * @return The approval event or null if there is no approval accepted event. 
	 */
	public abstract ApprovalEvent getApprovalAcceptedEvent(Approval pApproval);

	/**
	 * Returns the approval event that is to be sent when an approval is rejected.
	 * 
	 * @param pApproval The approval.
	 * @return The approval event or null if there is no approval rejected event. 
	 */
	public abstract ApprovalEvent getApprovalRejectedEvent(Approval pApproval);

	/**
	 * Returns the name of the item descriptor where the approvals are stored.
	 *
	 * @return The item descriptor name.
	 */
	public String getApprovalItemDescriptorName() {
		// Returns null until the property is configured; this class supplies no default.
		return mApprovalItemDescriptorName;
	}

	/**
	 * Sets the item descriptor name where approvals are stored.
	 *
	 * @param pApprovalItemDescriptor The item descriptor name.
	 */
	public void setApprovalItemDescriptorName(String pApprovalItemDescriptor) {
		// The name is only stored here and is not checked against any repository.
		mApprovalItemDescriptorName = pApprovalItemDescriptor;
	}

	/**
	 * ********************************************************************
	 * 
	 * Getter/Setter Methods
	 * 
	 * ********************************************************************
	 */
	
	
	
	/**
	 * Sets the JMS message type for the approval created events.
	 * @param pApprovalCreatedJMSType the Approval created JMS message type
	 * 		  to set
	 */
	
	public void setApprovalCreatedJMSType(String pApprovalCreatedJMSType) {
		// The three JMS types are plain configuration. The event getters above are abstract, so
		// each subclass decides whether and how these types are used.
		mApprovalCreatedJMSType = pApprovalCreatedJMSType;
	}

	/**
	 * Returns the JMS message type for the approval created events.
	 * @return the Approval created JMS message type
	 */
	
	public String getApprovalCreatedJMSType() {
		// Returns null if the property was never set.
		return mApprovalCreatedJMSType;
	}
		
	/**
	 * Sets the JMS message type for the approval accepted event.
	 * @param pApprovalAcceptedJMSType the Approval accepted JMS message
	 * 		  type to set
	 */
	
	public void setApprovalAcceptedJMSType(String pApprovalAcceptedJMSType) {
		mApprovalAcceptedJMSType = pApprovalAcceptedJMSType;
	}

	/**
	 * Returns the JMS message type for the approval accepted event.
	 * @return the Approval accepted JMS message type
	 */
	
	public String getApprovalAcceptedJMSType() {
		return mApprovalAcceptedJMSType;
	}
	
	/**
	 * Sets the JMS message type for the approval rejected event.
	 * @param pApprovalRejectedJMSType the Approval rejected JMS message
	 * 		  type to set
	 */
	
	public void setApprovalRejectedJMSType(String pApprovalRejectedJMSType) {
		mApprovalRejectedJMSType = pApprovalRejectedJMSType;
	}

	/**
	 * Returns the JMS message type for the approval rejected event.
	 * @return the Approval rejected JMS message type
	 */
	
	public String getApprovalRejectedJMSType() {
		return mApprovalRejectedJMSType;
	}	

	/**
	 * @param mCSRAgentMessagingTools the {@link CSRAgentMessagingTools} to set
	 */
	public void setCSRAgentMessagingTools(
			CSRAgentMessagingTools mCSRAgentMessagingTools) {
		// The reference is stored as given, and null is accepted. Every caller of the getter
		// shares this one messaging component.
		this.mCSRAgentMessagingTools = mCSRAgentMessagingTools;
	}

	/**
	 * @return the {@link CSRAgentMessagingTools}
	 */
	public CSRAgentMessagingTools getCSRAgentMessagingTools() {
		// Returns null until the messaging component has been configured.
		return mCSRAgentMessagingTools;
	}

	

}
