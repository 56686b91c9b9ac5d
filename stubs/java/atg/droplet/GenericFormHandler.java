/* Stand-in for the ATG platform's atg.droplet.GenericFormHandler: keeps the form exceptions of a submission, chooses
   the success or error redirect in checkFormRedirect, and demarcates the handler's transaction. */
package atg.droplet;

import atg.nucleus.GenericService;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import java.io.IOException;
import java.util.Vector;
import javax.servlet.ServletException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

public class GenericFormHandler extends GenericService {
  private final Vector<DropletException> mFormExceptions = new Vector<>();
  private TransactionManager mTransactionManager;

  public void addFormException(DropletException pException) { mFormExceptions.add(pException); }
  public Vector getFormExceptions() { return mFormExceptions; }
  public boolean getFormError() { return !mFormExceptions.isEmpty(); }
  public void resetFormExceptions() { mFormExceptions.clear(); }

  /** Redirects to pFailureURL when the form has errors, else to pSuccessURL; true when neither applies. */
  public boolean checkFormRedirect(String pSuccessURL, String pFailureURL, DynamoHttpServletRequest pRequest,
                                   DynamoHttpServletResponse pResponse) throws ServletException, IOException {
    String url = getFormError() ? pFailureURL : pSuccessURL;
    if (url == null || url.isEmpty()) return true;
    pResponse.sendLocalRedirect(url, pRequest);
    return false;
  }

  public boolean beforeSet(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws DropletFormException { return true; }
  public boolean afterSet(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws DropletFormException { return true; }

  public TransactionManager getTransactionManager() { return mTransactionManager; }
  public void setTransactionManager(TransactionManager pTransactionManager) { mTransactionManager = pTransactionManager; }

  /** Begins a transaction unless one is active; returns the one this call began, or null. */
  protected Transaction ensureTransaction() {
    try {
      TransactionManager tm = getTransactionManager();
      if (tm == null || tm.getTransaction() != null) return null;
      tm.begin();
      return tm.getTransaction();
    } catch (Exception e) {
      if (isLoggingError()) logError(e);
      return null;
    }
  }

  /** Commits pTransaction, or rolls it back when it is marked for rollback. */
  protected void commitTransaction(Transaction pTransaction) {
    if (pTransaction == null) return;
    try {
      if (isTransactionMarkedAsRollBack()) getTransactionManager().rollback();
      else getTransactionManager().commit();
    } catch (Exception e) {
      if (isLoggingError()) logError(e);
    }
  }

  protected boolean isTransactionMarkedAsRollBack() {
    try {
      Transaction tx = getTransactionManager() == null ? null : getTransactionManager().getTransaction();
      return tx != null && tx.getStatus() == Status.STATUS_MARKED_ROLLBACK;
    } catch (SystemException e) {
      return false;
    }
  }

  /** The locale of the user of the request. */
  public java.util.Locale getUserLocale(atg.servlet.DynamoHttpServletRequest pRequest,
                                        atg.servlet.DynamoHttpServletResponse pResponse) {
    return pRequest.getLocale();
  }
}
