/*
 * Holds the configurable names of approval repository item properties. ApprovalsManager uses these
 * getters for every read, write and query on approval items, so renaming a property in the
 * repository only needs a new configured value here. Each name field starts as null until it is
 * set, and a name left unset is passed as null to the repository calls that use it.
 */
package atg.commerce.csr.approvals;

import atg.nucleus.GenericService;

public class ApprovalsPropertyManager
     extends GenericService
{
  public static final String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/approvals/ApprovalsPropertyManager.java#3 $$Change: 1174351 $";


  /**
   * Written only when the approval has a ticket, and on load a non-null value is resolved through
   * the ticketing manager.
   */
  protected String mTicketIdPropertyName;

  public void setTicketIdPropertyName(String mTicketIdPropertyName)
  {
    this.mTicketIdPropertyName = mTicketIdPropertyName;
  }
  public String getTicketIdPropertyName()
  {
    return mTicketIdPropertyName;
  }


  /**
   * Holds the creating agent's repository id, which loading looks up in the internal profile
   * repository's default view.
   */
  protected String mAgentIdPropertyName;
  public void setAgentIdPropertyName(String mAgentIdPropertyName)
  {
    this.mAgentIdPropertyName = mAgentIdPropertyName;
  }
  public String getAgentIdPropertyName()
  {
    return mAgentIdPropertyName;
  }
  
  /**
   * Set by both approve and reject to the acting agent's id, so it records whoever completed the
   * approval either way.
   */
  protected String mApproverIdPropertyName;
  
  public void setApproverIdPropertyName(String mApproverIdPropertyName)
  {
    this.mApproverIdPropertyName = mApproverIdPropertyName;
  }
  public String getApproverIdPropertyName()
  {
    return mApproverIdPropertyName;
  }
  
  protected String mSiteIdPropertyName;
  public void setSiteIdPropertyName(String mSiteIdPropertyName)
  {
    this.mSiteIdPropertyName = mSiteIdPropertyName;
  }
  public String getSiteIdPropertyName()
  {
    return mSiteIdPropertyName;
  }

  /**
   * Stores PENDING, APPROVED or REJECTED, and createApprovalsQuery builds its equality comparisons
   * against this property.
   */
  protected String mApprovalStatePropertyName;
  public void setApprovalStatePropertyName(String mApprovalStatePropertyName)
  {
    this.mApprovalStatePropertyName = mApprovalStatePropertyName;
  }
  public String getApprovalStatePropertyName()
  {
    return mApprovalStatePropertyName;
  }

  protected String mCustomerProfilePropertyName;
  public void setCustomerProfilePropertyName(String pCustomerProfilePropertyName)
  {
    mCustomerProfilePropertyName = pCustomerProfilePropertyName;
  }
  public String getCustomerProfilePropertyName()
  {
    return mCustomerProfilePropertyName;
  }
  //creation date
  protected String mCreationDatePropertyName;  
  public String getCreationDatePropertyName() {
    return mCreationDatePropertyName;
  }

  public void setCreationDatePropertyName(String pCreationDatePropertyName) {
    mCreationDatePropertyName = pCreationDatePropertyName;
  }

  //completion date
  private String mCompletionDatePropertyName; 
  /**
   * Stamped with the current time by approve and reject, and left unset by saveApproval.
   */
  public String getCompletionDatePropertyName() {
    return mCompletionDatePropertyName;
  }

  public void setCompletionDatePropertyName(String pCompletionDatePropertyName) {
    mCompletionDatePropertyName = pCompletionDatePropertyName;
  }


  protected String mApprovalItemDescriptorName;

}
