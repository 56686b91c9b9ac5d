package atg.commerce.csr.approvals.order;

import atg.commerce.CommerceException;
import atg.commerce.csr.approvals.AgentApprovalFormHandler;
import atg.commerce.csr.approvals.Approval;
import atg.commerce.csr.approvals.ApprovalsException;
import atg.commerce.csr.approvals.ApprovalsManager;
import atg.commerce.csr.environment.CSREnvironmentTools;
import atg.commerce.csr.order.ConfirmationInfo;
import atg.commerce.csr.util.CSRAgentTools;
import atg.commerce.order.Order;
import atg.commerce.states.OrderStates;
import atg.commerce.states.StateDefinitions;
import atg.core.util.StringUtils;
import atg.droplet.DropletException;
import atg.repository.RepositoryItem;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.svc.agent.environment.EnvironmentChangeState;
import atg.svc.agent.environment.EnvironmentException;
import atg.userprofiling.email.TemplateEmailException;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;

/**
 * Form handler that approves or rejects orders waiting for approval.
 *
 * <PRE>
 * JavaBean properties:
 *   orderApprovalTools
 *   autoSendApprovalRejectedEmail
 * </PRE>
 *
 **/
public class OrderApprovalFormHandler
  extends AgentApprovalFormHandler
{
  //-------------------------------------
  // Class version string
  public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/approvals/order/OrderApprovalFormHandler.java#4 $$Change: 1179550 $";

  //-------------------------------------
  // member variables
  //-------------------------------------

  // The approval tools object
  protected OrderApprovalTools mOrderApprovalTools;

  //-------------------------------------
  /**
   * Set the OrderApprovalTools component.
   * @param pOrderApprovalTools the OrderApprovalTools object
   **/
  public void setOrderApprovalTools (OrderApprovalTools pOrderApprovalTools) {
    mOrderApprovalTools = pOrderApprovalTools;
  }

  //-------------------------------------
  /**
   * @see #setOrderApprovalTools
   **/
  public OrderApprovalTools getOrderApprovalTools () {
    return mOrderApprovalTools;
  }

  //-------------------------------------
  /**
   * This property determines whether or not to send an
   * "approval has been rejected" email to the customer
   * associated with an approval when an agent rejects it.
   **/
  @Override
  public boolean getAutoSendApprovalRejectedEmail () {
    return mAutoSendApprovalRejectedEmail;
  }
  
// All of the high level logic is handled by the base classes.
// We override just the methods here that are specific to orders  
  
  /**
   * This is implemented by derived class to do any setup of environment
   * change parameters that is specific to the environment
   * @exception EnvironmentException
  */
  @Override
  protected void setupInputParameters(Map pInputParameters, DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
  throws EnvironmentException
  {
    ApprovalsManager approvalsManager = getApprovalsManager();
    
    // A blank id stops here with a form error and no "approval" entry, so the later steps that
    // read "approval" must check getFormError first.
    String approvalId = (String) pInputParameters.get("approvalId");
    if (StringUtils.isBlank(approvalId)) {
      addFormException(new DropletException(approvalsManager.getUserLocalizedResource("approvalFailed", null, getUserLocale()), "approvalFailed"));
      if (isLoggingError()) {
        logError(approvalsManager.getServerLocalizedResource("approvalIdNotProvided", null));
      }
      return;
    }

    // Get the approval with the given approvalId
    Approval approval = null;
    // A load failure is only logged. It then falls through to the null check below and is reported
    // to the agent as a failed approval.
    try {
      approval = approvalsManager.loadApproval(approvalId);
    } catch (ApprovalsException e) {
      if (isLoggingError()) {
        logError(e);
      }
    }

    if (approval == null) {
      addFormException(new DropletException(approvalsManager.getUserLocalizedResource("approvalFailed", null, getUserLocale()), "approvalFailed"));
      if (isLoggingError()) {
        String[] msgArgs = { approvalId };
        logError(approvalsManager.getServerLocalizedResource("approvalDidNotSuccessfullyLoad", msgArgs));
      }
      return;
    }

    // Save the Approval for processing the Reject/Approve operation
    pInputParameters.put("approval", approval);

    // Setup an Order Environment Change that will take us
    // directly to the Order in the approval.

    Order order = (Order) approval.getAttribute("ORDER_TO_APPROVE");
    
    // Switch into the order we should be viewing
    pInputParameters.put("newOrder", order);

    // Turn off repricing when loading the order.
    pInputParameters.put("RepriceOnLoad", Boolean.toString(false));
    
    // Setup the ticket ID for this order, if any
    RepositoryItem ticket = approval.getTicket();
    // "ticketId" is added only when the approval has a ticket, so readers must allow for the key
    // being absent.
    if (ticket != null) {
      pInputParameters.put("ticketId", ticket.getRepositoryId());
    }    
   
  }
  
  /**
   * preApprove
   * Prepare the approve operation
   */
  @Override
  protected boolean preApprove(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
  throws ServletException, IOException
  {  
    // Mark the ticket disposition as approved
    setTicketDispositionChangeHandler("approve");      

    boolean chgenv = preChangeEnvironment(pRequest, pResponse);
    
    if (! chgenv)
      return false;

    // A form error from the environment change still returns true; only a refused change returns
    // false. In both cases the order state is left untouched.
    if (getFormError()) {
      return true;
    }

    // We need to leave the order in INCOMPLETE state so that it
    // can be submitted.
    Approval approval = (Approval) getEnvironmentChangeState().getInputParameters().get("approval"); 
    Order order = (Order) approval.getAttribute("ORDER_TO_APPROVE");
    
    OrderStates orderStates = StateDefinitions.ORDERSTATES;
    // The state is set in memory first and only persisted by updateOrder. If that update fails,
    // the form error is added but the method still returns true.
    order.setState(orderStates.getStateValue("incomplete"));
    
    try {
      getCSRAgentTools().getOrderManager().updateOrder(order);
    } catch (CommerceException e) {
      if (isLoggingError())
        logError(e);
      
      addFormException(new DropletException(getApprovalsManager().getUserLocalizedResource("approvalFailed", null, getUserLocale()), "approvalFailed"));
    }
    
    return true;
  }
  
  /**
   * preReject
   * Prepare the reject operation
   */
  @Override
  protected boolean preReject(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
  throws ServletException, IOException
  {      
    // Mark the ticket disposition as rejected
    setTicketDispositionChangeHandler("reject");
    
    boolean chgenv = preChangeEnvironment(pRequest, pResponse);
    
    if (!chgenv) {
      return false;
    }
    
    if (getFormError()) {
      return true;
    }

    // We need to set the order back to INCOMPLETE
    Approval approval = (Approval) getEnvironmentChangeState().getInputParameters().get("approval"); 
    Order order = (Order) approval.getAttribute("ORDER_TO_APPROVE");
    
    OrderStates orderStates = StateDefinitions.ORDERSTATES;
    // Same as preApprove: reset to incomplete and persist, and a persistence failure becomes a
    // form error rather than a false result.
    order.setState(orderStates.getStateValue("incomplete"));
    
    try {
      getCSRAgentTools().getOrderManager().updateOrder(order);
    } catch (CommerceException e) {
      if (isLoggingError())
        logError(e);
      
      addFormException(new DropletException(getApprovalsManager().getUserLocalizedResource("approvalFailed", null, getUserLocale()), "approvalFailed"));
    }
    
    return true;
  }
  

  /**
   * postApprove
   * Perform the postApprove operation
   */
  @Override
  protected boolean postApprove(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
  throws ServletException, IOException
  {

    // Skips postChangeEnvironment when an earlier step already failed, so a failed approval gets
    // no confirmation message and no new order.
    if (getFormError()) {
      return true;
    }
    
    boolean chenv = postChangeEnvironment(pRequest, pResponse);
    
    if (! chenv) {
      return false;
    }

    if (getFormError()) {
      return true;
    }
    
    CSRAgentTools csrAgentTools = getCSRAgentTools();
    CSREnvironmentTools csrEnvironmentTools = csrAgentTools.getCSREnvironmentTools();

    Approval approval = (Approval)getEnvironmentChangeState().getInputParameter("approval");
    Order order = (Order) approval.getAttribute("ORDER_TO_APPROVE");

    String[] msgArgs = { order.getId() };
    getMessageTools().addMessage(getApprovalsManager().getUserLocalizedResource("orderApprovalSuccessful", msgArgs, getUserLocale()), "confirmation");


    // The send is attempted only if the property is on and a customer email exists. A template
    // failure is logged and rethrown as ServletException, so the view order is not invalidated and
    // no new order is created.
    if (getAutoSendApprovalAcceptedEmail() && initializeConfirmationInfoForApprove(approval)){
      try {
        csrAgentTools.sendAutomaticConfirmation(getConfirmationInfo());

      } catch  (TemplateEmailException te){
        String[] emailMsgArgs = { approval.getId() };
        logError(getApprovalsManager().getServerLocalizedResource("sendingEmailFailed", emailMsgArgs));

        throw new ServletException(getApprovalsManager().getServerLocalizedResource("sendingEmailFailed", emailMsgArgs), te);
      }
    }

    // Now undo whatever view environment we switched into
    csrEnvironmentTools.invalidateViewOrder();

    // Finally, create a new order environment for the agent
    try {
      // A failure to create the new order is only logged; the approval has already been done, so
      // the method still returns true.
      csrEnvironmentTools.createNewOrder("CommerceAssist");
    }
    catch (EnvironmentException e) {
      if (isLoggingError()) {
        logError(e);
      }
    }
    
    return true;
  }
  
  /**
   * Sets up the confirmation info for an accept email. Returns true
   * if the confirmation email can be sent else false. 
   * @param pApproval
   * @return true/false
   */
  @Override
  protected boolean initializeConfirmationInfoForApprove(Approval pApproval){
    // Null or empty email means no accepted email is sent. A whitespace-only address is not caught
    // here.
    String email = (String)pApproval.getAttribute("CUSTOMER_EMAIL");

    if (null == email || email.isEmpty()){
      if (isLoggingError()) {
        String[] msgArgs = { pApproval.getId() };
        logError(getApprovalsManager().getServerLocalizedResource("noEmailForApproval", msgArgs));
      }
      return false;
    }

    ConfirmationInfo confirmationInfo = getConfirmationInfo();
    // The ConfirmationInfo comes from getConfirmationInfo, so it is reset before filling to drop
    // any data from a previous use.
    confirmationInfo.reset();
    confirmationInfo.setToEmailAddress(email);
    confirmationInfo.setOrder((Order)pApproval.getAttribute("ORDER_TO_APPROVE"));
    confirmationInfo.setProfile(getCSRAgentTools().getCustomerProfile(pApproval.getCustomerProfileId()));
    confirmationInfo.setCustomerDisplayLocale(getCSRAgentTools().getActiveCustomerDisplayLocale());
    confirmationInfo.setTemplateName("APPROVAL_ACCEPTED");
    return true;
  }
  
  /**
   * Sets up the confirmation info for a reject email.  Returns true if the
   * email can be sent else false
   * @param pApproval
   * @return true/false
   */
  @Override
  protected boolean initializeConfirmationInfoForReject(Approval pApproval){
    // Send a notification email to the customer
    String email = (String)pApproval.getAttribute("CUSTOMER_EMAIL");

    if (null == email || email.isEmpty()){
      if (isLoggingError()) {
        String[] msgArgs = { pApproval.getId() };
        logError(getApprovalsManager().getServerLocalizedResource("noEmailForApproval", msgArgs));
      }
      return false;
    }

    Order order = (Order) pApproval.getAttribute("ORDER_TO_APPROVE");
    ConfirmationInfo confirmationInfo = getConfirmationInfo();
    confirmationInfo.reset();
    confirmationInfo.setToEmailAddress(email);
    confirmationInfo.setOrder(order);
    confirmationInfo.setProfile(getCSRAgentTools().getCustomerProfile(pApproval.getCustomerProfileId()));
    confirmationInfo.setCustomerDisplayLocale(getCSRAgentTools().getActiveCustomerDisplayLocale());

    // Pass the currency code to the email template, falling back to
    // the active customer's currency
    Map<String, Serializable> extraData = new HashMap<String, Serializable>();
    // The order's own currency wins. The active customer's currency is used only when the order's
    // price info has no currency code.
    String currencyCode = order.getPriceInfo().getCurrencyCode();
    if (null == currencyCode) {
      currencyCode = getCSRAgentTools().getActiveCustomerCurrencyCode();
    }
    extraData.put("currencyCode", currencyCode);
    confirmationInfo.setExtraData(extraData);
    confirmationInfo.setTemplateName("APPROVAL_REJECTED");
    return true;
    }

  /**
   * postReject
   * Perform the postReject operation
   */
  @Override
  protected boolean postReject(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
  throws ServletException, IOException
  {
    if (getFormError()) {
      return true;
    }
      
    boolean chenv = postChangeEnvironment(pRequest, pResponse);
    
    if (!chenv) {
      return false;
    }
    
    if (getFormError()) {
      return true;
    }

    // Now undo whatever view environment we switched into
    getCSRAgentTools().getCSREnvironmentTools().invalidateViewOrder();
    
    Approval approval = (Approval)getEnvironmentChangeState().getInputParameter("approval");
    Order order = (Order) approval.getAttribute("ORDER_TO_APPROVE");

    String[] msgArgs = { order.getId() };
    getMessageTools().addMessage(getApprovalsManager().getUserLocalizedResource("orderRejectionSuccessful", msgArgs, getUserLocale()), "confirmation");


    if (getAutoSendApprovalRejectedEmail() && initializeConfirmationInfoForReject(approval)){      
      try {
        getCSRAgentTools().sendAutomaticConfirmation(getConfirmationInfo());

      } catch  (TemplateEmailException te){
        String[] emailMsgArgs = { approval.getId() };
        logError(getApprovalsManager().getServerLocalizedResource("sendingEmailFailed", emailMsgArgs));

        throw new ServletException(getApprovalsManager().getServerLocalizedResource("sendingEmailFailed", emailMsgArgs), te);
      }
    }

    // Finally, create a new order environment for the agent    
    try {
      getCSRAgentTools().getCSREnvironmentTools().createNewOrder("CommerceAssist");
    }
    catch (EnvironmentException e) {
      if (isLoggingError()) {
        logError(e);
      }
    }
    
    return true;
  }  
  
  /**
   * approve
   * Perform the approve operation
   */
  @Override
  protected boolean approve(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
  throws ServletException, IOException
  { 
    // The approval is decided only after the environment change into the order succeeds without a
    // form error.
    boolean chgenv = changeEnvironment(pRequest, pResponse);
    
    if (! chgenv)
      return false;
    
    if (getFormError()) {
      return true;
    }
    
    EnvironmentChangeState state = getEnvironmentChangeState();
    Approval approval = (Approval)state.getInputParameter("approval");
    RepositoryItem profile = getProfile().getDataSource();

    // Without an agent profile nothing is recorded against the approval, and the error is reported
    // through the form.
    if (null == profile){
      if (isLoggingError()){
        logError("Can't find current user profile");
      }
      addFormException(new DropletException(getApprovalsManager().getUserLocalizedResource("approvalFailed", null, getUserLocale()), "approvalFailed"));
      return true;      
    }

    try {
      // The locale is set on the approval before approve() so it travels with the approval into
      // the manager.
      approval.setAttribute("approverLocale", getUserLocale());
      getApprovalsManager().approve(approval, profile);
    }
    catch (Exception e) {
      if (isLoggingError()) {
        logError(e);
      }

      // Restore state to what it was before the approval started.
      getEnvironmentTools().revertChanges(state);

      addFormException(new DropletException(getApprovalsManager().getUserLocalizedResource("approvalFailed", null, getUserLocale()), "approvalFailed"));
    } 
      
    return true;
  }
  
  /**
   * reject
   * Reject an Approval, and restore things back to the way they were before we started.
   */
  @Override
  protected boolean reject(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
  throws ServletException, IOException
  {
    boolean chgenv = changeEnvironment(pRequest, pResponse);

    if (! chgenv)
      return false;

    if (getFormError()) {
      return true;
    }

    EnvironmentChangeState state = getEnvironmentChangeState();
    Approval approval = (Approval)state.getInputParameter("approval");
    RepositoryItem profile = getProfile().getDataSource();

    if (null == profile){
      if (isLoggingError()){
        logError("Can't find current user profile");
      }
      addFormException(new DropletException(getApprovalsManager().getUserLocalizedResource("approvalFailed", null, getUserLocale()), "approvalFailed"));
      return true;      
    }

    try {
      // As in approve(): the locale goes in first, and any exception from reject() reverts the
      // environment change before the form error is added.
      approval.setAttribute("approverLocale", getUserLocale());
      getApprovalsManager().reject(approval, profile);
    }
    catch (Exception e) {
      if (isLoggingError()) {
        logError(e);
      }

      // Restore state to what it was before the approval started.
      getEnvironmentTools().revertChanges(state);      
      addFormException(new DropletException(getApprovalsManager().getUserLocalizedResource("approvalFailed", null, getUserLocale()), "approvalFailed"));
    }
    
    return true;
  }
  
}
