package atg.commerce.csr.order;

import atg.commerce.CommerceException;
import atg.commerce.csr.environment.CSREnvironmentTools;
import atg.commerce.csr.events.CSRAgentMessagingTools;
import atg.commerce.csr.util.CSRAgentTools;
import atg.commerce.order.Order;
import atg.commerce.order.OrderManager;
import atg.droplet.DropletException;
import atg.droplet.GenericFormHandler;
import atg.dtm.TransactionDemarcation;
import atg.dtm.TransactionDemarcationException;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.svc.agent.environment.EnvironmentTools;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.transaction.TransactionManager;

/**
 * <b>Functions:</b> The OrderNoteFormHandler adds notes to an
 * order. Notes are simply comments attached to a specific order.
 * <P>
 * 
 * <b>Events:</b>
 * <P>
 * A create order comment event is sent when a note is added.
 * <P>
 * 
 * <b>Errors:</b>
 * <P>
 * Repository and commerce errors are added as form exceptions.
 **/

public class OrderNoteFormHandler
  extends GenericFormHandler
{
  public static String CLASS_VERSION =
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/OrderNoteFormHandler.java#3 $$Change: 1174351 $";

  /**
   * This property stores the comment text for a particular order
   */
  protected String       mComment;

  /**
   * The property stores the error URL, the page to which users are sent if an error occurs.
   */
  protected String       mErrorURL;

  /**
   * The property stores the success URL, the page to which users are sent if everything is OK
   */
  protected String       mSuccessURL;

  /**
   * The order the note is attached to. It must be set before handleAddComment runs, because
   * addComment reads its id for the event without a null check.
   */
  protected Order        mOrder;

  protected OrderManager mOrderManager;

  protected CSRAgentTools mCSRAgentTools;
  protected CSRAgentMessagingTools mAgentMessagingTools;
  
  /**
   * This is optional. When it is null, handleAddComment neither begins nor ends a transaction and
   * runs in whatever transaction the caller already has.
   */
  protected TransactionManager mTransactionManager;
  
  /**
   * Returns the comment
   */
  public String getComment() {
    return mComment;
  }

  /**
   * <p>
   * Sets the comment
   * 
   * @param pComment
   *          new value of comment
   */
  public void setComment(String pComment) {
    mComment = pComment;
  }

  /**
   * Error URL getter.
   * 
   * @return String
   * @beaninfo description: The error page to which the agent is sent if an
   *           error occurs.
   */
  public String getErrorURL() {
    return mErrorURL;
  }

  /**
   * Error URL setter.
   * 
   * @param pErrorURL
   */
  public void setErrorURL(String pErrorURL) {
    mErrorURL = pErrorURL;
  }

  /**
   * Success URL getter.
   * 
   * @return String
   * @beaninfo description: The success page to which the agent is sent if an no
   *           error occurs.
   */
  public String getSuccessURL() {
    return mSuccessURL;
  }

  /**
   * Success URL setter.
   * 
   * @param pSuccessURL
   */
  public void setSuccessURL(String pSuccessURL) {
    mSuccessURL = pSuccessURL;
  }

  /**
   * Returns the order item associated with the comments thread.
   * 
   * @return the order item
   */
  public Order getOrder() {
    return mOrder;
  }

  /**
   * Sets the order item associated with the comments thread
   * 
   * @param pOrder
   *          the order item
   */
  public void setOrder(Order pOrder) {
    mOrder = pOrder;
  }

  /**
   * Return a reference to the order manager
   * 
   * @return OrderManager
   */
  public OrderManager getOrderManager() {
    return mOrderManager;
  }

  /**
   * Sets the reference to the order manager
   * 
   * @param pOrderManager
   *          a reference to the OrderManager
   */
  public void setOrderManager(OrderManager pOrderManager) {
    mOrderManager = pOrderManager;
  }

  /**
   * Return a reference to the CSRAgentTools component
   * 
   * @return CSRAgentTools component
   */
  public CSRAgentTools getCSRAgentTools() {
    return mCSRAgentTools;
  }

  /**
   * Sets the reference to the CSRAgentTools component
   * 
   * @param pCSRAgentTools
   *          a reference to the CSRAgentTools
   */
  public void setCSRAgentTools(CSRAgentTools pCSRAgentTools) {
    mCSRAgentTools = pCSRAgentTools;
  }
  
  public CSRAgentMessagingTools getAgentMessagingTools() {
    return mAgentMessagingTools;
  }

  public void setAgentMessagingTools(CSRAgentMessagingTools pAgentMessagingTools) {
    mAgentMessagingTools = pAgentMessagingTools;
  }
  
  
  /**
   * Sets the TransactionManager
   * 
   * @param pTransactionManager
   *            The new value for mTransactionManager
   */
  public void setTransactionManager(TransactionManager pTransactionManager) {
    mTransactionManager = pTransactionManager;
  }
  
  /**
   * Returns the TransactionManager
   * 
   * @return the transaction manager
   */
  public TransactionManager getTransactionManager() {
    return mTransactionManager;
  }

  /**
   * Adds a note (a comment thread) to an order.
   * 
   * @param pRequest the request
   * @param pResponse the response
   * @return Whether to continue processing the page
   * @throws IOException if there there is an error with the servlet output
   * @throws ServletException if there is an error with the servlet
   */
  public boolean handleAddComment(DynamoHttpServletRequest pRequest, 
                                  DynamoHttpServletResponse pResponse)
    throws IOException, 
           ServletException {

    // A transaction is begun only when a transaction manager is configured. REQUIRED joins a
    // transaction already in progress instead of starting a second one.
    TransactionManager tm = getTransactionManager();
    TransactionDemarcation td = new TransactionDemarcation();

    try { 
      // Begin Transaction
      if (tm != null) {
        td.begin(tm, TransactionDemarcation.REQUIRED);
      }   
      preAddComment(pRequest, pResponse);
      // With a null success URL this check only acts on errors. If preAddComment added form
      // exceptions, the agent is sent to the error URL and the comment is never created.
      if(!checkFormRedirect(null, getErrorURL(), pRequest, pResponse)) {
        return false;
      }
      addComment(pRequest, pResponse);
      // addComment turns repository and commerce failures into form exceptions instead of throwing
      // them. This check is what routes those failures to the error URL and keeps postAddComment
      // from running.
      if(!checkFormRedirect(null, getErrorURL(), pRequest, pResponse)) {
        return false;
      }      

      postAddComment(pRequest, pResponse);
      // The success URL is used only when no step, including postAddComment, left a form
      // exception.
      return checkFormRedirect(getSuccessURL(), getErrorURL(), pRequest, pResponse);
    } catch (TransactionDemarcationException e) {
      // Only a failure to begin the transaction escapes as a ServletException; form errors never
      // do.
      throw new ServletException(e);
    } finally {
      // The transaction is ended on every path, including the early returns after an error
      // redirect. A failure to end it is only logged, so the result already returned stands.
      try {
        if (tm != null && td != null) {
          td.end();
        }
      } catch (TransactionDemarcationException e) {
        // ignore error
        if (isLoggingError()) {
          logError("Exception caught trying to end the transaction", e);
        }
      }
    }
      
  }
   
  /**
   * Override me for pre-processing.
   * 
   * @param pRequest
   *          a <code>DynamoHttpServletRequest</code> value
   * @param pResponse
   *          a <code>DynamoHttpServletResponse</code> value
   */
  protected void preAddComment(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) {}

  /**
   * This called addComment function is the main business logic for this form
   * handler
   * 
   * @param pRequest the request
   * @param pResponse the response
   */
  private void addComment(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) {

    // The CSRAgentTools property must be configured, since it is dereferenced without a check.
    CSREnvironmentTools envtools = getCSRAgentTools().getCSREnvironmentTools();
    EnvironmentTools tools = envtools.getEnvironmentTools();

    if (isLoggingDebug()) {
      logDebug("Log comment if they exist");
    }

    String comment = getComment();

    // A null, empty or whitespace-only comment is skipped silently: no item, no order update, no
    // event and no form error. For "  " nothing happens; for " ok " the text is stored untrimmed.
    if (comment != null && comment.trim().length() != 0) {
      if (isLoggingDebug()) {
        logDebug("Logging the comment");
      }

      try {
        Order order = getOrder();
        // The comment item is created first because its repository id is carried by the event sent
        // below.
        RepositoryItem commentItem = getCSRAgentTools().createOrderComment( order,
                                                                            tools.getActiveCustomerProfile(),
                                                                            tools.getAgentProfile().getDataSource(),                                                                      
                                                                            comment,                                                                      
                                                                            tools.getActiveTicketId());
        getOrderManager().updateOrder(order);

        // This is reached only when both the comment creation and updateOrder succeeded, so a
        // failed save never produces an event.
        getAgentMessagingTools().sendCreateOrderCommentEvent( tools.getActiveCustomerProfile().getRepositoryId(), 
                                                              order.getId(), 
                                                              commentItem.getRepositoryId(), 
                                                              tools.getActiveTicketId());        
  
      } catch (RepositoryException e) {
        addFormException(new DropletException(e.getLocalizedMessage(), e));
      } catch (CommerceException e) {
        addFormException(new DropletException(e.getLocalizedMessage(), e));
      }    
    }

  }

  /**
   * Override me for post-processing.
   * 
   * @param pRequest
   *          a <code>DynamoHttpServletRequest</code> value
   * @param pResponse
   *          a <code>DynamoHttpServletResponse</code> value
   */
  protected void postAddComment(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) {}

}
