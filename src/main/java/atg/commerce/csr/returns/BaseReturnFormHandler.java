/*
 * Handles the agent's return form submits by sending each one through handleStep. handleStep
 * guards against a repeated submit, makes sure a transaction exists, checks that there is a return
 * request, then runs the step's pre, main and post hooks in order, skipping the rest once a form
 * error appears. Main methods call the ReturnManager; on failure they mark the transaction
 * rollback-only and turn exceptions or chain errors into form errors. Subclasses fill in the empty
 * hooks and extra-parameter maps, and runProcess adds the return request to every chain's
 * parameters.
 */
package atg.commerce.csr.returns;

import atg.commerce.csr.order.CSROrderHolder;
import atg.commerce.order.Order;
import atg.commerce.order.purchase.PurchaseProcessFormHandler;
import atg.commerce.pricing.PricingModelHolder;
import atg.commerce.util.RepeatingRequestMonitor;
import atg.repository.RepositoryItem;
import atg.service.pipeline.PipelineResult;
import atg.service.pipeline.RunProcessException;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;
import javax.transaction.Transaction;

/**
 * The base of the return form handlers: the return request the agent works on (the cart's, a CSROrderHolder's, unless
 * set), the return manager, and the steps of a return that a page submits, each running its pre, main and post
 * methods: select the items (handleSelectItems), share out the refunds (handleApplyRefunds), confirm the return
 * (handleConfirmReturn) and cancel it (handleCancelReturnRequest).
 */
public class BaseReturnFormHandler extends PurchaseProcessFormHandler {
  /**
   * Every main step delegates to this manager, so it must be set before any step is submitted.
   */
  protected ReturnManager mReturnManager;
  public ReturnManager getReturnManager() { return mReturnManager; }
  public void setReturnManager(ReturnManager pReturnManager) { mReturnManager = pReturnManager; }

  /**
   * Null means the request is read from the shopping cart when that is a CSROrderHolder; a request
   * set here takes precedence over the cart's.
   */
  protected ReturnRequest mReturnRequest;
  public ReturnRequest getReturnRequest() {
    if (mReturnRequest == null && getShoppingCart() instanceof CSROrderHolder) {
      return ((CSROrderHolder) getShoppingCart()).getReturnRequest();
    }
    return mReturnRequest;
  }
  public void setReturnRequest(ReturnRequest pReturnRequest) { mReturnRequest = pReturnRequest; }

  /**
   * Each handle method passes its pair of these to handleStep as the redirect targets; each stays
   * null unless configured.
   */
  protected String mSelectItemsSuccessURL, mSelectItemsErrorURL, mApplyRefundsSuccessURL, mApplyRefundsErrorURL,
      mConfirmReturnSuccessURL, mConfirmReturnErrorURL, mCancelReturnRequestSuccessURL, mCancelReturnRequestErrorURL;
  public void setSelectItemsSuccessURL(String pURL) { mSelectItemsSuccessURL = pURL; }
  public void setSelectItemsErrorURL(String pURL) { mSelectItemsErrorURL = pURL; }
  public void setApplyRefundsSuccessURL(String pURL) { mApplyRefundsSuccessURL = pURL; }
  public void setApplyRefundsErrorURL(String pURL) { mApplyRefundsErrorURL = pURL; }
  public void setConfirmReturnSuccessURL(String pURL) { mConfirmReturnSuccessURL = pURL; }
  public void setConfirmReturnErrorURL(String pURL) { mConfirmReturnErrorURL = pURL; }
  public void setCancelReturnRequestSuccessURL(String pURL) { mCancelReturnRequestSuccessURL = pURL; }
  public void setCancelReturnRequestErrorURL(String pURL) { mCancelReturnRequestErrorURL = pURL; }

  /** One step of a return: the repeating-request guard, a transaction, pre, main and post while no error, redirect. */
  protected interface Step { void run() throws ServletException, IOException; }
  /**
   * Returns false without doing anything when the monitor refuses the entry; otherwise returns
   * whatever checkFormRedirect decides.
   */
  protected boolean handleStep(String pName, Step pPre, Step pMain, Step pPost, String pSuccessURL, String pErrorURL,
                               DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    // The monitor may be unconfigured, and then no guard against repeated submits applies.
    RepeatingRequestMonitor rrm = getRepeatingRequestMonitor();
    String method = "BaseReturnFormHandler." + pName;
    // The key includes the step name, so only a repeat of the same step is refused, while
    // different steps don't block each other.
    if (rrm != null && !rrm.isUniqueRequestEntry(method)) return false;
    Transaction tr = null;
    try {
      // Only a non-null transaction from ensureTransaction is committed in the finally block,
      // after the redirect decision.
      tr = ensureTransaction();
      // A missing return request becomes a form error but does not return early; the checks below
      // then skip all three hooks, and checkFormRedirect sees the error.
      if (getReturnRequest() == null) {
        addFormException(new atg.droplet.DropletFormException(formatUserMessage("noReturnRequest", pRequest, pResponse),
                                                              generatePropertyPath(pName), "noReturnRequest"));
      }
      // Each hook runs only while there is no form error, so an error in pre skips main and post;
      // for example, a failed validateSelectedItems leaves the return manager uncalled.
      if (!getFormError()) pPre.run();
      if (!getFormError()) pMain.run();
      if (!getFormError()) pPost.run();
      return checkFormRedirect(pSuccessURL, pErrorURL, pRequest, pResponse);
    } finally {
      if (tr != null) commitTransaction(tr);
      if (rrm != null) rrm.removeRequestEntry(method);
    }
  }

  public boolean handleSelectItems(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    // The lambdas defer each hook so that handleStep decides whether it runs.
    return handleStep("selectItems", () -> preSelectItems(pRequest, pResponse), () -> selectItems(pRequest, pResponse),
        () -> postSelectItems(pRequest, pResponse), mSelectItemsSuccessURL, mSelectItemsErrorURL, pRequest, pResponse);
  }

  public void preSelectItems(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {}

  /** The agent's quantities are checked (validateSelectedItems), then applied to the request by the return manager. */
  public void selectItems(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    // Form errors added by this hook stop the method before the return manager changes the
    // request.
    validateSelectedItems(pRequest, pResponse);
    if (getFormError()) return;
    try {
      getReturnManager().applySelectedItems(getReturnRequest(), null, generateSelectItemsExtraParameters());
    } catch (ReturnException e) {
      // Marks the transaction rollback-only so that changes made before the failure are undone
      // when handleStep ends the transaction.
      rollbackTransaction();
      processException(e, "errorApplySelectedItems", pRequest, pResponse);
    }
  }

  /**
   * Empty here; a subclass adds form errors to block the selection.
   */
  protected void validateSelectedItems(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {}

  public void postSelectItems(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {}

  /**
   * Passed to applySelectedItems; it is empty unless a subclass overrides it to add entries.
   */
  protected Map generateSelectItemsExtraParameters() { return new HashMap(); }

  protected Map generateCreateReturnRequestExtraParameters() { return new HashMap(); }

  public boolean handleApplyRefunds(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    // This step has no pre or post hook; the empty lambdas keep handleStep's sequence unchanged.
    return handleStep("applyRefunds", () -> {}, () -> applyRefunds(pRequest, pResponse), () -> {},
                      mApplyRefundsSuccessURL, mApplyRefundsErrorURL, pRequest, pResponse);
  }

  /** The refund is shared out over the refund methods and what is left to settle is determined. */
  public void applyRefunds(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    try {
      // Runs in this order, so determineReturnPaymentValues sees the request after the refund
      // amounts are allocated.
      getReturnManager().allocateRefundAmounts(getReturnRequest());
      getReturnManager().determineReturnPaymentValues(getReturnRequest());
    } catch (ReturnException e) {
      // This step does not mark the transaction rollback-only; the form error alone sends the
      // agent to the error URL.
      processException(e, "errorApplyRefunds", pRequest, pResponse);
    }
  }

  public boolean handleConfirmReturn(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    return handleStep("confirmReturn", () -> preConfirmReturn(pRequest, pResponse),
        () -> confirmReturn(pRequest, pResponse), () -> postConfirmReturn(pRequest, pResponse),
        mConfirmReturnSuccessURL, mConfirmReturnErrorURL, pRequest, pResponse);
  }

  public void preConfirmReturn(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {}

  /** The return manager confirms the request; a chain's errors become form errors. */
  public void confirmReturn(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    try {
      getReturnManager().confirmReturn(getReturnRequest(), generateConfirmExtraParameters());
    } catch (PipelineErrorReturnException e) {
      rollbackTransaction();
      processPipelineErrors(e.getPipelineResult());
    } catch (ReturnException e) {
      rollbackTransaction();
      processException(e, "errorConfirmingReturnRequest", pRequest, pResponse);
    }
  }

  public void postConfirmReturn(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {}

  protected Map generateConfirmExtraParameters() { return new HashMap(); }

  public boolean handleCancelReturnRequest(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    // There is no pre hook; postCancelReturnRequest still runs after the request is cleared.
    return handleStep("cancelReturnRequest", () -> {}, () -> cancelReturnRequest(pRequest, pResponse),
        () -> postCancelReturnRequest(pRequest, pResponse), mCancelReturnRequestSuccessURL,
        mCancelReturnRequestErrorURL, pRequest, pResponse);
  }

  /** The agent leaves the return: the cart holds no return request any more. */
  public void cancelReturnRequest(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    // Clears both places getReturnRequest reads from; clearing only the field would let the getter
    // fall back to the cart's request.
    if (getShoppingCart() instanceof CSROrderHolder) ((CSROrderHolder) getShoppingCart()).setReturnRequest(null);
    setReturnRequest(null);
  }

  public void postCancelReturnRequest(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {}

  /** Runs the chain with the return request among its parameters (the chains of an exchange look for it). */
  protected PipelineResult runProcess(String pChainId, Order pOrder, PricingModelHolder pPricingModels, Locale pLocale,
                                      RepositoryItem pProfile, Map pExtraParameters) throws RunProcessException {
    // Copies the caller's map, so adding ReturnRequest never changes it; a null map becomes an
    // empty one.
    Map params = pExtraParameters == null ? new HashMap() : new HashMap(pExtraParameters);
    // Left out when there is no return request, and the chain then gets only the caller's
    // parameters.
    if (getReturnRequest() != null) params.put("ReturnRequest", getReturnRequest());
    return super.runProcess(pChainId, pOrder, pPricingModels, pLocale, pProfile, params);
  }

  /** The current transaction is only rolled back when it ends. */
  protected void rollbackTransaction() {
    try {
      // With no current transaction there is nothing to mark, so the call is skipped. Any
      // exception is only logged, so the caller goes on to report its own form error.
      if (getTransactionManager() != null && getTransactionManager().getTransaction() != null) {
        getTransactionManager().setRollbackOnly();
      }
    } catch (Exception e) {
      if (isLoggingError()) logError(e);
    }
  }

  /** The path of a property of this form handler, which a form error names. */
  public String generatePropertyPath(String pProperty) { return getAbsoluteName() + "." + pProperty; }

  /**
   * Wraps the two arguments as {0} and {1}; for example, 3 and 5 with the pattern "Only {0} of {1}
   * can be returned" give "Only 3 of 5 can be returned".
   */
  public String formatUserMessage(String pKey, Object pArgument1, Object pArgument2, DynamoHttpServletRequest pRequest,
                                  DynamoHttpServletResponse pResponse) throws ServletException, IOException {
    return formatUserMessage(pKey, new Object[] {pArgument1, pArgument2}, pRequest, pResponse);
  }

  public String formatUserMessage(String pKey, Object[] pArguments, DynamoHttpServletRequest pRequest,
                                  DynamoHttpServletResponse pResponse) throws ServletException, IOException {
    // Looks up the pattern by key first, then fills in the arguments with MessageFormat, so quotes
    // and braces in the pattern follow MessageFormat's escaping rules.
    return MessageFormat.format(formatUserMessage(pKey, pRequest, pResponse), pArguments);
  }
}
