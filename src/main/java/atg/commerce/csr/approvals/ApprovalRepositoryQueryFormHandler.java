package atg.commerce.csr.approvals;

import atg.repository.Query;
import atg.repository.QueryBuilder;
import atg.repository.RepositoryException;
import atg.repository.RepositoryView;
import atg.svc.search.RepositoryQueryTableFormHandler;

/**
 * This class is a form handler to search approvals repository items
 * using the QueryBuilder.
 *
 */
public class ApprovalRepositoryQueryFormHandler extends RepositoryQueryTableFormHandler {

  public static final String CLASS_VERSION =
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/approvals/ApprovalRepositoryQueryFormHandler.java#3 $$Change: 1174351 $";
  
  /**
   * Constructor
   */
  public ApprovalRepositoryQueryFormHandler() {
    
  } // ApprovalRepositoryQueryFormHandler
  
  //-------------------------------------
  // properties
  //-------------------------------------
  
  //-------------------------------------
  // property: approvalsManager
  //-------------------------------------
  
  /** the Approvals Manager reference */
  protected ApprovalsManager mApprovalsManager;
  
  /**
   * Set the ApprovalsManager reference
   * @param pApprovalsManager a reference to the ApprovalsManager
   */
  public void setApprovalsManager(ApprovalsManager pApprovalsManager) {
    mApprovalsManager = pApprovalsManager;
  }
  
  /**
   * Get the approvalsManager
   * @return the ApprovalsManager reference
   */
  public ApprovalsManager getApprovalsManager() {
    return mApprovalsManager;
  }
  
  //-------------------------------------
  // property: approvalType
  //-------------------------------------
  
  /** the approval type */
  protected String mApprovalType;
  
  /**
   * Set the approval type (this corresponds to the repository item descriptor name of the approvals)
   * @param pApprovalType the approval type
   */
  public void setApprovalType(String pApprovalType) {
    mApprovalType = pApprovalType;
  }
  
  /**
   * Get the approval type
   * @return the approval type
   */
  public String getApprovalType() {
    return mApprovalType;
  }
  
  
  //-------------------------------------
  // property: approvalStates
  //-------------------------------------
  
  /** the possible approval states to search on.  */
  protected String[] mApprovalStates;
  
  /**
   * Set the various approvals states that can be searched on
   * @param pApprovalStates the various approvals states that can be searched on
   */
  public void setApprovalStates(String[] pApprovalStates) {
    // The array is kept as given, so later changes to it by the caller show up in later searches.
    mApprovalStates = pApprovalStates;
  }
  
  /**
   * Get the various approvals states that can be searched on
   * @return the various approvals states that can be searched on
   */
  public String[] getApprovalStates() {
    return mApprovalStates;
  }

  
  //-------------------------------------
  // methods
  //-------------------------------------
    
  /**
   * Returns the RepositoryView for executing that query against.
   */
  protected RepositoryView getRepositoryView() {
    // Any RepositoryException is logged, when error logging is on, and null is returned instead of
    // throwing.
    try {
      // The approval type is used as the item descriptor name, so it must match one in the
      // approvals repository.
      return getApprovalsManager().getRepositoryViewForItemDescriptor(getApprovalType());
    } catch (RepositoryException e) {
      if (isLoggingError()) {
        logError(e);
      } 
    } // catch
    return null;
  } // getRepositoryView
  

  /**
   * Create and return a Query to run against the most recently retrieved RepositoryView.
   * @param pQueryBuilder the QueryBuilder for this query
   * @return the query for the query builder
   */
  protected Query createSearchQuery(QueryBuilder pQueryBuilder)
    throws RepositoryException {
    // Filtering by the configured states is done by ApprovalsManager. The states array is passed
    // as is, and is null if it was never set.
    return getApprovalsManager().createApprovalsQuery(getApprovalStates(),pQueryBuilder);
  } // createSearchQuery
 
}
