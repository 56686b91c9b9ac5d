package atg.commerce.csr.approvals.order;

import atg.commerce.csr.approvals.ApprovalsException;
import atg.droplet.GenericFormHandler;
import atg.dtm.TransactionDemarcation;
import atg.dtm.TransactionDemarcationException;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.ServletUtil;
import atg.web.messaging.MessageTools;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.transaction.TransactionManager;

/**
 * This class updates the customer email in an order approval
 */
public class UpdateOrderApprovalCustomerEmailFormHandler
    extends GenericFormHandler {
  public static String CLASS_VERSION =  "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/approvals/order/UpdateOrderApprovalCustomerEmailFormHandler.java#3 $$Change: 1174351 $";

  // --------------------------------------------------------------------------
  // PROPERTIES
  // --------------------------------------------------------------------------

  /** the approval record id to access the appeasement */
  protected String mApprovalId;

  /** the new email of the customer  */
  protected String mCustomerEmail;

  /** TransactionManager */
  protected TransactionManager mTransactionManager;
  protected OrderApprovalTools mOrderApprovalTools;
  protected MessageTools mMessageTools;

  // --------------------------------------------------------------------------
  // PROPERTY ACCESSOR METHODS
  // --------------------------------------------------------------------------

  /**
  * Set the Approval ID.
  * @param pApprovalId the approval record id to access the appeasement
  */
  public void setApprovalId(String pApprovalId) {
    mApprovalId = pApprovalId;
  }

  /*
   * Get the Approval ID.
   * @return the approval record id to access the appeasement
   */
  public String getApprovalId() {
    return mApprovalId;
  }

  /**
   * Set the new customer email
   * 
   * @param pCustomerEmail new customer email
   */
  public void setCustomerEmail(String pCustomerEmail) {
    mCustomerEmail = pCustomerEmail;
  }

  /**
   * Get the new customer email
   * @return customer email
   */
  public String getCustomerEmail() {
    return mCustomerEmail;
  }

  /**
   * Set the transaction manager
   * @param pTransactionManager  TransactionManager
   */
  public void setTransactionManager(TransactionManager pTransactionManager) {
    mTransactionManager = pTransactionManager;
  }

  /**
   * Get the transaction manager
   * @return TransactionManager
   */
  public TransactionManager getTransactionManager() {
    return mTransactionManager;
  }

  /**
   * Set OrderApprovalTools
   * @param pOrderApprovalTools  OrderApprovalTools 
   */
  public void setOrderApprovalTools(OrderApprovalTools pOrderApprovalTools) {
    mOrderApprovalTools = pOrderApprovalTools;
  }

  /**
   * Get OrderApprovalTools
   * @return  OrderApprovalTools
   */
  public OrderApprovalTools getOrderApprovalTools() {
    return mOrderApprovalTools;
  }

  /**
   * @return MessageTools
   */
  public MessageTools getMessageTools() {
    return mMessageTools;
  }

  /**
   * @param pMessageTools MessageTools
   */
  public void setMessageTools(MessageTools pMessageTools) {
    mMessageTools = pMessageTools;
  }

  //--------------------------------------------------------------------------
  // UTILITY METHODS
  //--------------------------------------------------------------------------

  protected Locale getUserLocale() {
    // The locale falls back to the JVM default when there is no current request or the request has
    // no locale.
    DynamoHttpServletRequest req = ServletUtil.getCurrentRequest();
    Locale loc = null;
    if (req != null && req.getRequestLocale() != null)
        loc = req.getRequestLocale().getLocale();
    if (loc == null)
        loc = Locale.getDefault();
    return loc;
  }

  // --------------------------------------------------------------------------
  // HANDLER LOGIC
  // --------------------------------------------------------------------------

  /**
   * Called before the email update; returns true by default.
   * @param pRequest the servlet's request
   * @param pResponse the servlet's response
   * @return a boolean
   * @exception ServletException
   * @exception IOException
   */
  protected boolean preUpdateCustomerEmail(DynamoHttpServletRequest pRequest, 
                                          DynamoHttpServletResponse pResponse)
    throws ServletException, IOException {


    // Hook for subclasses. Returning false stops the handler before any transaction starts.
    return true;
  }

  // ---------------------------------------

  /**
   * Update the customer email on the order approval.
   * @param pRequest the servlet's request
   * @param pResponse the servlet's response
   * @return a boolean
   * @exception ServletException
   * @exception IOException
   * @exception ApprovalsException
   */
  protected boolean updateCustomerEmail(DynamoHttpServletRequest pRequest, 
                                      DynamoHttpServletResponse pResponse)
    throws ServletException, IOException, ApprovalsException {

    // The approval id and email are passed exactly as submitted on the form.
    getOrderApprovalTools().updateCustomerEmailOnOrderApproval(getApprovalId(), getCustomerEmail());

    return true;
  }
  
  // ---------------------------------------
  
  /**
   * @param pRequest
   * @param pResponse
   * 
   * @return true
   * @throws ServletException
   * @throws IOException
   */
  protected boolean postUpdateCustomerEmail(DynamoHttpServletRequest pRequest, 
                                          DynamoHttpServletResponse pResponse)
    throws ServletException, IOException {

    // add a confirmation message
    String[] msgArgs = new String [] {getCustomerEmail()};
    // The confirmation text is resolved in the user's locale, with the new email as its only
    // argument.
    getMessageTools().addMessage
      (getOrderApprovalTools().getApprovalsManager().
       getUserLocalizedResource
       ("emailChangeSuccessful", msgArgs, getUserLocale()),
       "confirmation");

    return true;
  }

  // --------------------------------------------------------------------------
  // HANDLERS
  // --------------------------------------------------------------------------
  /*
  handleUpdateCustomerEmail
  @param DynamoHttpServletRequest
  @param DynamoHttpServletResponse
  @return true if no errors otherwise false
  @exception ServletException
  @exception IOException
  */

  public boolean handleUpdateCustomerEmail(DynamoHttpServletRequest pRequest, 
                                      DynamoHttpServletResponse pResponse)
    throws ServletException, IOException {

    if (!preUpdateCustomerEmail(pRequest, pResponse)) { return false; }

    TransactionManager tm = getTransactionManager();
    TransactionDemarcation td = new TransactionDemarcation();
    boolean rollback = false;

    try {

      // With no TransactionManager the update runs without demarcation. REQUIRED joins a current
      // transaction or starts a new one.
      if (tm != null) {
        td.begin(tm, TransactionDemarcation.REQUIRED);
      }
      // An early false return still passes through finally, so the transaction is ended before
      // returning.
      if (!updateCustomerEmail(pRequest, pResponse)) { return false; }
    }
    catch (TransactionDemarcationException e) {
      // Both transaction and approval failures reach the caller as ServletException.
      throw new ServletException(e);
    } catch (ApprovalsException ae) {
      throw new ServletException(ae);
    }
    finally {
      try {
        // This is reached on every exit, including exceptions. An error while ending is only
        // logged and never replaces the original outcome.
        if (tm != null && td != null) {
          td.end(rollback);
        }
      }
      catch (TransactionDemarcationException e) {
        if (isLoggingError()) {
          logError("Error ending transaction", e);
        }
      }
    }

    // The post hook runs only after the transaction has ended and the update succeeded.
    if (!postUpdateCustomerEmail(pRequest, pResponse)) { return false; }

    return true;
  }
}
