package atg.commerce.csr.approvals;

import atg.repository.RepositoryItem;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Bean representing arbitrary approvals.
 *
 * @see ApprovalsManager
 *
 */
public class Approval implements Serializable {

  public static final String CLASS_VERSION =
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/approvals/Approval.java#3 $$Change: 1174351 $";
  
  /**
   * Generated serial version UID
   */
  private static final long serialVersionUID = -1169321264734409214L;

  // -----------------------------------------------------------------------
  // Instance variables
  // -----------------------------------------------------------------------
  
  /** the approval type */
  protected String mApprovalType;
  /**
   * The agent profile is read by the approvals handler for the persona lookup and the appeasement
   * limit.
   */
  protected RepositoryItem mAgentProfile;
  protected RepositoryItem mTicket;
  
  /** General purpose map that can be used to store data in this bean to
   * preserve it during the process. */
  protected Map<String, Serializable> mExtraData;
  
  /** Repository item representing this approval */
  protected RepositoryItem mRepositoryItem;
  
  /** the site id of the order needing approval */
  protected String mSiteId;
  
  /** the profile id of the customer for this order needing approval */
  protected String mCustomerProfileId;
  
  /** the agent (by profile id) that approved this order if it has been approved */
  protected String mApproverId;
  
  // the approval/rejection state
  protected String mState;
  
  /** the date the order was created that needs approval */
  protected Date mCreationDate;
  
  /** the date the manager either approves or rejects the order */
  protected Date mCompletionDate;

  // -----------------------------------------------------------------------
  // Initialization
  // -----------------------------------------------------------------------
  /**
   * Create an Approval instance. 
   * <p>
   * NOTE: the extraData map will only be allocated if {@link #setAttribute(String, Serializable)} is called.
   * 
   * @param pApprovalType
   * @param pAgentProfile
   * @param pTicket
   * @param pSiteId
   * @param pCustomerProfileId
   */
  public Approval(String pApprovalType, RepositoryItem pAgentProfile, RepositoryItem pTicket, 
                  String pSiteId, String pCustomerProfileId) {
    // State, approver id and both dates stay null. The extraData map is not allocated.
    mApprovalType = pApprovalType;
    mAgentProfile = pAgentProfile;
    mTicket = pTicket;
    mSiteId = pSiteId;
    mCustomerProfileId = pCustomerProfileId;
  } // Approval
  
  
  /**
   * Create an Approval instance. 
   * <p>
   * NOTE: the extraData map will only be allocated if {@link #setAttribute(String, Serializable)} is called.
   */
  public Approval() {
  } // Approval
  
  // -----------------------------------------------------------------------
  // Instance methods
  // -----------------------------------------------------------------------
  
  /**
   * Set the name of the approval type.
   * 
   * @param pApprovalKey - name of approval type
   */
  public void setApprovalType(String pApprovalKey) { 
    this.mApprovalType = pApprovalKey;
  } // setApprovalType
  
  
  /**
   * Get the approval type
   * 
   * @return approval type
   */
  public String getApprovalType() { 
    return mApprovalType;
  } // getApprovalType
  
  
  /**
   * Set the agent repository item 
   * @param pAgentProfile the agent
   */
  public void setAgentProfile(RepositoryItem pAgentProfile) { 
    this.mAgentProfile = pAgentProfile;
  } // setAgentProfile
  
  
  /**
   * Get the agent who is performing actions
   * @return the agent profile
   */
  public RepositoryItem getAgentProfile() { 
    return mAgentProfile;
  } // getAgentProfile
  
  
  /**
   * Set the CSR Ticket Repository Item
   * @param pTicket the ticket
   */
  public void setTicket(RepositoryItem pTicket) { 
    this.mTicket = pTicket;
  } // setTicket
  
  
  /**
   * Get the CSR ticket
   * @return the ticket
   */
  public RepositoryItem getTicket() { 
    return mTicket;
  } // getTicket
  
  /**
   * @param pSiteId site id of the order needing approval
   */
  public void setSiteId(String pSiteId) {
    mSiteId = pSiteId;
  }
  
  /**
   * @return site id of the order needing approval
   */
  public String getSiteId() {
    return mSiteId;
  }
  
  /**
   * Set the RepositoryItem for this persisted Approval.
   * 
   * @param pRepositoryItem the RepositoryItem for this approval
   **/
  public void setRepositoryItem(RepositoryItem pRepositoryItem) {
    mRepositoryItem = pRepositoryItem;
  } // setRepositoryItem
  
  
  /**
   * Get the RepositoryItem for this Approval
   * 
   * @return the RepositoryItem for this approval
   **/
  public RepositoryItem getRepositoryItem() {
    return mRepositoryItem;
  } // getRepositoryItem
  
  
  /**
   * This is a convenience method to extract the approval ID.
   * @return the approval id, which is the repository ID of this approval
   */
  public String getId()
  {
    // Null until a repository item has been set, so an approval that was never persisted has no
    // id.
    if(getRepositoryItem() != null)
      return getRepositoryItem().getRepositoryId();
    
    return null;
  } // getId
  
  
  /**
   * Set data on this copy of the Approval.  This data is only carried along
   * in the Approval object.
   * 
   * @param pKey name of data
   * @param pValue data
   */
  public void setAttribute(String pKey, Serializable pValue) {
    // The map is created on first write, which is why getAttribute must handle a null map.
    if (mExtraData == null) {
      mExtraData = new HashMap<String, Serializable>();
    }
    // A second value for the same key replaces the first. Values must be Serializable so the map
    // can travel with the bean when it is serialized.
    mExtraData.put(pKey, pValue);
  } // setAttribute
 
  
  /**
   * Get data from this copy of the Approval.  It's really just a carrier of data not
   * persistent fields.
   * 
   * @param pKey name of data
   * @return data, or null if no data has been set
   */
  public Serializable getAttribute(String pKey) {
    // Returns null both when nothing was ever set and when the key is missing; the two cases
    // cannot be told apart.
    if (mExtraData == null) {
      return null;
    }
    return mExtraData.get(pKey);
  } // getAttribute
  
  /**
   * @param pCustomerProfileId profile id of the customer needing approval
   */
  public void setCustomerProfileId(String pCustomerProfileId) {
    mCustomerProfileId = pCustomerProfileId;
  }
  
  /**
   * @return profile id of the customer needing approval
   */
  public String getCustomerProfileId() {
    return mCustomerProfileId;
  }
  
  /**
   * Set the approver id
   * @param pApproverId the approver id who has approved the order
   */
  public void setApproverId(String pApproverId) {
    // The approver id is not checked against the state.
    mApproverId = pApproverId;
  }
  
  /**
   * Get the approver id
   * @return the approver id who has approved the order
   */
  public String getApproverId() {
    return mApproverId;
  }
  
  /**
   * Get the creation date
   * @return the date when the order is created that requires approval
   */
  public Date getCreationDate() {
    return mCreationDate;
  }
  
  /**
   * Set the creation date
   * @param pCreationDate the date when the order is created that requires approval
   */
  public void setCreationDate(Date pCreationDate) {
    mCreationDate = pCreationDate;
  }
  
  /**
   * Get the approval/rejection date
   * @return the date when the order has been approved or rejected
   */
  public Date getCompletionDate() {
    return mCompletionDate;
  }
  
  /**
   * Set the approval/rejection date
   * @param pCompletionDate the date when the approval/rejection for an order has taken place
   */
  public void setCompletionDate(Date pCompletionDate) {
    mCompletionDate = pCompletionDate;
  }
  
  /**
   * Set the approval/rejection state of the approval.
   * 
   * @param pState - the state of the approval
   */
  public void setState(String pState) {
    // Any string is accepted; no state transition is checked here.
    mState = pState;
  } // setState
  
  /**
   * Get the approval/rejection state
   * @return the approval/rejection state
   */
  public String getState() {
    return mState;
  } // getState
  
} // Approval
