package atg.commerce.csr.returns;

import atg.commerce.csr.util.CSRAgentTools;
import atg.core.i18n.LayeredResourceBundle;
import atg.core.util.ResourceUtils;
import atg.core.util.StringUtils;
import atg.droplet.DropletException;
import atg.droplet.GenericFormHandler;
import atg.dtm.TransactionDemarcation;
import atg.dtm.TransactionDemarcationException;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;

import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.transaction.TransactionManager;

/**
 * 
 * This is the class which is serves as the FormHandler for
 * modifying refund values.  It is responsible for the
 * update and reset of the return refund custom values used for
 * this page
 * 
 * Properties:
 * <br>
 * paymentPageURL - String which contains the URL that
 * gets returned to the client if we want to be redirected to
 * the payment page <br><br>
 * refundPageURL - String which contains the URL that
 * gets returned to the client if we want to be redirected to
 * the refund page <br><br>
 * washPageURL - String which contains the URL that
 * gets returned to the client if we want to be redirected to
 * the wash page <br><br>
 * returnRequest - ReturnRequest object property for the return request
 * associated to the order we are processing <br><br>
 * modifyRefundValuesErrorURL - String which contains the URL that
 * gets returned to the client if we want to be redirected to
 * the same page because of a form error. <br><br>
 * modifyRefundValuesSuccessURL - String which contains the URL that
 * gets returned to the client if we want to be redirected to
 * the next page because of a successful form execution. <br><br>
 * resetRefundValuesErrorURL - String which contains the URL that
 * gets returned to the client if we want to be redirected to
 * the same page because of a reset refund values form error. <br><br>
 * resetRefundValuesSuccessURL - String which contains the URL that
 * gets returned to the client if we want to be redirected to
 * the next page because of a successful reset refund values form execution. <br><br>
 * transactionManager - the transaction manager to use for the
 * handle functions of this form handler <br><br>
 * CSRAgentTools - the CSRAgentTools component used to parse and
 * format amounts and to look up the agent's locale <br><br>
 * returnManager - the ReturnManager used to calculate the refunds <br><br>
 * returnItemRefunds - Map containing a list of the refund values
 * values that the agent has entered on this form page - in String
 * format.  The key is a String representing the index of
 * the ReturnItemList which is associated to the value.  The
 * value is the return item list's refund amount in String
 * format <br><br>
 * shippingAdjustment - String that hold the shipping refund
 * adjustment value that the agent has entered on the
 * form page <br><br>
 * otherAdjustment - String that holds the other refund
 * adjustment value that the agent has entered on the
 * form page <br><br>
 * 
 *
 * @version $Revision: #3 $
 */
public class ModifyRefundValuesFormHandler extends GenericFormHandler {
  /**
   * Version stamp kept as a public static string; nothing in this class reads it.
   */
  public static String CLASS_VERSION =
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/returns/ModifyRefundValuesFormHandler.java#3 $$Change: 1174351 $";
    /**
     * Base name of the bundle that getUserLocalizedResource loads for every form error in this
     * class.
     */
    static final String USER_RESOURCE_NAME =
      "atg.commerce.csr.returns.ModifyRefundMessages";

  
  /**
   * Null means "not loaded yet": the getter then fills it from the return request. Once the form
   * sets it, even to a blank string, it is not reloaded.
   */
  protected  String mOtherAdjustment;
  public String getOtherAdjustment()
  {
    // Loaded only once per value. A blank submitted value is kept, and applyOtherAdjustment then
    // leaves the request's other refund unchanged.
    if(mOtherAdjustment == null)
    {
      double otherAdjustment = getReturnRequest().getOtherRefund();
      // The field is always the negation of the stored value. A stored 12.50 shows as the
      // order-currency form of -12.50, and applyOtherAdjustment negates it back.
      otherAdjustment = -otherAdjustment; //invert to show agent it as debit
      mOtherAdjustment =  formatAmount(otherAdjustment);
    }
    return mOtherAdjustment;
  }

  public void setOtherAdjustment(String pOtherAdjustment)
  {
    this.mOtherAdjustment = pOtherAdjustment;
  }

  protected String mShippingAdjustment;
  public String getShippingAdjustment()
  {
    // Same lazy rule as the other adjustment: a stored shipping refund of 8.00 is shown as -8.00
    // until the form supplies its own string.
    if(mShippingAdjustment == null)
    {
      double shippingAdjument = getReturnRequest().getActualShippingRefund();
      shippingAdjument = -shippingAdjument;  //invert to show agent it as debit
      mShippingAdjustment = formatAmount(shippingAdjument);
    }
    
    return mShippingAdjustment;
  }

  public void setShippingAdjustment(String pShippingAdjustment)
  {
    mShippingAdjustment = pShippingAdjustment;
  }

  protected Map mReturnItemRefunds = null;
  protected String mRefundPageURL;
  protected String mPaymentPageURL;
  protected String mWashPageURL;
  protected ReturnRequest mReturnRequest;
  protected String mModifyRefundValuesErrorURL;
  protected String mModifyRefundValuesSuccessURL;
  protected String mResetRefundValuesErrorURL;
  protected String mResetRefundValuesSuccessURL;
  protected TransactionManager mTransactionManager;
  
  public String getRefundPageURL()
  {
    return mRefundPageURL;
  }

  public void setRefundPageURL(String pRefundPageURL)
  {
    mRefundPageURL = pRefundPageURL;
  }

  public String getPaymentPageURL()
  {
    return mPaymentPageURL;
  }

  public void setPaymentPageURL(String pPaymentPageURL)
  {
    mPaymentPageURL = pPaymentPageURL;
  }
  
  public String getWashPageURL()
  {
    return mWashPageURL;
  }

  public void setWashPageURL(String pWashURL)
  {
    mWashPageURL = pWashURL;
  }
  
  /**
   * Keys are list positions as strings ("0", "1", ...) matching getReturnItemList order.
   * getItemRefundAmount and applyReturnItemRefunds look values up by those keys.
   */
  public Map getReturnItemRefunds()
  {
    if(mReturnItemRefunds == null)
    {
      mReturnItemRefunds = new HashMap();
      java.util.List returnItemList = getReturnRequest().getReturnItemList();
      // With no return item list, the map stays empty and is still cached, so later calls do not
      // rebuild it.
      if (returnItemList != null) {
        for(int i = 0; i < returnItemList.size(); i++) {
          double amount = ((ReturnItem)returnItemList.get(i)).getRefundAmount();
          // Stored as the negated, formatted amount. A stored refund of 30.00 at index 2 becomes
          // "2" -> formatted -30.00.
          amount = -amount;
          mReturnItemRefunds.put(Integer.toString(i), formatAmount(amount));
        }
      }
    }
    return mReturnItemRefunds; 
  }
  
  /**
   * Replaces the whole map. Indexes missing from the new map give null from getItemRefundAmount.
   */
  public void setReturnItemRefunds(Map pReturnItemRefunds)
  {
    mReturnItemRefunds = pReturnItemRefunds;
  }
  
  public ReturnRequest getReturnRequest()
  {
    return mReturnRequest;
  }
  
  public void setReturnRequest(ReturnRequest pReturnRequest)
  {
    mReturnRequest = pReturnRequest;
  }

  public void setModifyRefundValuesErrorURL(String pModifyRefundValuesErrorURL)
  {
    mModifyRefundValuesErrorURL = pModifyRefundValuesErrorURL;
  }

  public String getModifyRefundValuesErrorURL()
  {
    return mModifyRefundValuesErrorURL;
  }

  public void setModifyRefundValuesSuccessURL(
      String pModifyRefundValuesSuccessURL)
  {
    mModifyRefundValuesSuccessURL = pModifyRefundValuesSuccessURL;
  }

  public String getModifyRefundValuesSuccessURL()
  {
    return mModifyRefundValuesSuccessURL;
  }

  public void setResetRefundValuesErrorURL(String pResetRefundValuesErrorURL)
  {
    mResetRefundValuesErrorURL = pResetRefundValuesErrorURL;
  }

  public String getResetRefundValuesErrorURL()
  {
    return mResetRefundValuesErrorURL;
  }

  public void setResetRefundValuesSuccessURL(
      String pResetRefundValuesSuccessURL)
  {
    mResetRefundValuesSuccessURL = pResetRefundValuesSuccessURL;
  }

  public String getResetRefundValuesSuccessURL()
  {
    return mResetRefundValuesSuccessURL;
  }

  public void setTransactionManager(TransactionManager pTransactionManager)
  {
    mTransactionManager = pTransactionManager;
  }

  public TransactionManager getTransactionManager()
  {
    return mTransactionManager;
  }
  
  protected CSRAgentTools mCSRAgentTools;
  public void setCSRAgentTools(CSRAgentTools pCSRAgentTools)
  {
    this.mCSRAgentTools = pCSRAgentTools;
  }
  
  public CSRAgentTools getCSRAgentTools()
  {
    return this.mCSRAgentTools;
  }
  
  protected ReturnManager mReturnManager;
  public void setReturnManager(ReturnManager pReturnManager)
  {
    this.mReturnManager = pReturnManager;
  }
  
  public ReturnManager getReturnManager()
  {
    return this.mReturnManager;
  }

  /**
   * validateReturnItemRefund
   * 
   * This method checks to see if the refund value the agent
   * entered for a return item was in a correct amount -
   * would check to see that return credits were not mistakenly
   * shown as a debit. 
   * 
   * @param pReturnItem a return item
   * @param pRefundValue a refund amount
   */
  protected boolean validateReturnItemRefund(ReturnItem pReturnItem, 
    double pRefundValue)
  {    
    // Only amounts of zero or less pass. With the display negation, a stored refund of 25.00 shows
    // as -25.00 and passes unchanged, while an entered 5 is rejected. The message argument is
    // Double.toString, e.g. "5.0", not the currency format.
    if(pRefundValue > 0)
    {
      String msgArgs[] = {Double.toString(pRefundValue)};
      addFormException(new DropletException(getUserLocalizedResource(
          "returnItemRefundCannotBeDebit", msgArgs, getUserLocale())));
      return false;
    }

    return true;
  }

  /**
   * validateShippingAdjustment
   * 
   * Hook to check whether the shipping adjustment the
   * agent entered is a correct amount. The default
   * implementation accepts any value.
   * 
   * @param pShippingAdjustment a shipping adjustment amount
   */
  protected boolean 
    validateShippingAdjustment(double pShippingAdjustment)
  {
    return true;
  }

  /**
   * validateOtherAdjustment
   * 
   * Hook to check whether the other adjustment the
   * agent entered is a correct amount. The default
   * implementation accepts any value.
   * 
   * @param pOtherAdjustment an other adjustment amount
   */
  protected boolean validateOtherAdjustment(double pOtherAdjustment)
  {
    return true;
  }
  
  
  /**
   * validateAdjustmentValues
   * 
   * This method checks to see if this return
   * request and associated return items refund adjustments
   * were left in a proper state
   * - used for order validation on leaving the page
   * 
   */
  protected boolean validateAdjustmentValues() {
    java.util.List returnItemList = getReturnRequest().getReturnItemList();
    // Declared outside the try so the catch can put the failing text into the message.
    String refundvalue = null;
    try {
      // Stops at the first rejected or unparsable item, so at most one item error is reported per
      // submit.
      for(int i = 0; i < returnItemList.size(); i++) {
        ReturnItem returnItem = (ReturnItem)returnItemList.get(i);
        refundvalue = getItemRefundAmount(i);
        double amount = parseAmount(refundvalue);
        if (validateReturnItemRefund(returnItem, amount) == false){
          return false;
        }
      }
    } catch (ParseException e) {
      String msgArgs[] = {refundvalue};
      addFormException(new DropletException(getUserLocalizedResource(
          "returnItemRefundInvalidFormat", msgArgs, getUserLocale())));
      return false;
    }

    try{
      // A blank adjustment is neither parsed nor validated; the apply step skips it too.
      if((StringUtils.isBlank(getShippingAdjustment()) == false) && 
    	 (validateShippingAdjustment(parseAmount(getShippingAdjustment())) == false))
      {
        return false;
      }
    }
    catch(ParseException e)
    {
      addFormException(new DropletException(getUserLocalizedResource(
          "shippingRefundInvalidFormat", null, getUserLocale())));
      return false;
    }  
      
    
    try {
      if((StringUtils.isBlank(getOtherAdjustment()) == false )  && 
        (validateOtherAdjustment(parseAmount(getOtherAdjustment())) == false)) {
         return false;
         }
    }
    catch(ParseException e)
    {
      addFormException(new DropletException(getUserLocalizedResource(
          "otherRefundInvalidFormat", null, getUserLocale())));
      return false;
    }
  
    return true;    
  }  

  /**
   * getItemRefundAmount
   * 
   * This method returns the user entered refund amount 
   * value for the index of the return item list. 
   * The value is in String format
   * 
   * @param pReturnItemIndex returnItemList index
   */
  protected String getItemRefundAmount(int pReturnItemIndex)
  {
    // Same string key form that getReturnItemRefunds builds; returns null if the form sent no
    // value for this index.
    String index = Integer.toString(pReturnItemIndex);
    return (String)getReturnItemRefunds().get(index);
  }
  
  /**
   * handleModifyRefundValues
   * 
   * Calls the forms validation and processing methods and
   * redirect the agent according to the return 
   * that is returned
   * 
   */
  public boolean handleModifyRefundValues(
      DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {

    TransactionManager tm = getTransactionManager();
    TransactionDemarcation td = new TransactionDemarcation();
    boolean rollback = false;
    try {
      // Without a transaction manager the steps run with no demarcation, and rollback is never
      // applied. REQUIRED joins a transaction already in progress.
      if (tm != null) {
        td.begin(tm, TransactionDemarcation.REQUIRED);
      }
      

      // A false hook result ends the request with no redirect. Unless a form error was already
      // flagged, rollback stays false and the finally block ends the transaction normally.
      if(preModifyRefundValues(pRequest, pResponse) == false)
        return false;
    
      // Checked after every step so that any form exception added so far rolls back the
      // transaction ended in the finally block.
      if (getFormError()) 
        rollback = true;   

      // With a null success URL this only redirects, to the error URL, when form errors exist; a
      // false result means the response is already handled.
      if(checkFormRedirect(null, getModifyRefundValuesErrorURL(), 
        pRequest, pResponse) == false)
          return false;

      // modifyRefundValues reports problems as form exceptions and still returns true, so the
      // following getFormError check is what catches them.
      if(modifyRefundValues(pRequest, pResponse) == false)
        return false;
 
      if (getFormError()) {
        rollback = true;
      }    

      if(checkFormRedirect(null, getModifyRefundValuesErrorURL(), 
        pRequest, pResponse) == false)
          return false;
  
      if(postModifyRefundValues(pRequest, pResponse)==false)
        return false;

      if (getFormError()) {
        rollback = true;
      }    

      // Must follow modifyRefundValues, which may have just chosen the success URL from the
      // payment state.
      return checkFormRedirect(getModifyRefundValuesSuccessURL(), 
        getModifyRefundValuesErrorURL(), pRequest, pResponse);
      
    } catch (TransactionDemarcationException e) {
      throw new ServletException(e);
    } finally {
      try {
        // Runs on every exit path, including the early returns, so a transaction begun above is
        // always ended.
        if(tm != null && td != null)
          td.end(rollback);
      } catch (TransactionDemarcationException e) {
        if (isLoggingError()) {
          logError("Error ending transaction", e);
        }
      }
    }    
  }
  
  
  /**
   * preModifyRefundValues
   * 
   * Hook called before modifyRefundValues; returning false stops processing.
   */  
  protected boolean preModifyRefundValues(
    DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse
    ) throws ServletException, IOException
  {
    return true;
  }
  
  /**
   * postModifyRefundValues
   * 
   * Hook called after modifyRefundValues; returning false stops processing.
   */    
  protected boolean postModifyRefundValues(
    DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse
    ) throws ServletException, IOException
  {
    return true;
  }

  /**
   * modifyRefundValues
   * 
   * This method checks to see if the agent left the return
   * items and the refund adjustment values associated 
   * to the order return request to be in an appropriate state
   * - checks if the agent inadvertently left the values with
   * debits instead of credits - and informs the agent of
   * this - if the validation passed the entered values are
   * applied, the refunds for this return request are recalculated
   * and the agent is redirected to the correct page
   * - either Payment/Refund or Wash needs to be processed
   * based on the return payment state.  Either Payment/Refund
   * page is redirected or the Wash page.
   * 
   */
  protected boolean modifyRefundValues(
      DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException
  {
    // All values are validated before any is applied, so a rejected value leaves the return
    // request untouched.
    if(validateAdjustmentValues() == false)
      addFormException(new DropletException(getUserLocalizedResource(
          "refundValidationFailed", null, getUserLocale())));

    if (getFormError()) {
       return true;
    }
  
    applyReturnItemRefunds();
    applyShippingAdjustment();
    applyOtherAdjustment();
  
    // The apply methods can still add parse errors. If one does, refunds are not recalculated and
    // the caller rolls back.
    if (getFormError()) {
      return true;
    }
  
    // now call the return manager 
      
    ReturnManager returnManager = getReturnManager();
    try {
      ReturnRequest rr = getReturnRequest();
      // Item refunds must be recalculated from the applied values before the payment state is
      // derived from them.
      returnManager.calculateActualRefundsForReturnItems(rr);
      ReturnPaymentState state = 
        returnManager.determineReturnPaymentValues(rr);
      
      // A configured success URL always wins. A chosen URL is stored in the property, so later
      // submits on the same instance keep it.
      if(StringUtils.isBlank(getModifyRefundValuesSuccessURL()))
        {
          if (ReturnPaymentState.Refund.equals(state)) {  
                      this.setModifyRefundValuesSuccessURL(getRefundPageURL());
                    } else if (ReturnPaymentState.Due.equals(state)) {
                      this.setModifyRefundValuesSuccessURL(getPaymentPageURL());
                    } else {
                      // neither a refund nor a payment is due
                      this.setModifyRefundValuesSuccessURL(getWashPageURL());
                    }  
          
        }
        
    } catch (ReturnException e) {
       if (isLoggingError()) {
         logError(e);  
       }
      // Reported as a form error and still returning true, so the handler rolls back and redirects
      // to the error URL.
      addFormException(new DropletException(getUserLocalizedResource(
          "errorModifyRefundValues", null, getUserLocale())));
    }
  
    return true;
  }
  
  /**
   * applyReturnItemRefunds
   *  
   * Loops through the returnItems associated to the ReturnRequest 
   * and sets the related refund values which were added by the agent 
   * on the page
   * 
   */
  protected void applyReturnItemRefunds() {
    
    java.util.List returnItemList = getReturnRequest().getReturnItemList();
    for(int i = 0; i < returnItemList.size(); i++) {
      ReturnItem returnItem = (ReturnItem)returnItemList.get(i);
      // Index-keyed lookup; the value is the agent's text, which parseAmount interprets in the
      // order's currency.
      String refundvalue = getItemRefundAmount(i);
      double amount = 0.0;
      try {
        amount = parseAmount(refundvalue);
      } catch (ParseException e) {
          String msgArgs[] = {refundvalue};
          addFormException(new DropletException(getUserLocalizedResource(
              "returnItemRefundInvalidFormat", msgArgs, getUserLocale())));
          // Stops at the first bad value. Items before it already carry their new refund amounts.
          return;
      }
      // Reverses the display negation: an entered -25.00 is stored as 25.00.
      amount = -amount;  //invert value was entered as credit - 
      //internally credit would be negative value
      returnItem.setRefundAmount(amount);
    }
  }
  
  /**
   * applyShippingAdjustment
   * 
   * sets the shipping adjustment value added by the agent
   * on the page
   * 
   */
  protected void applyShippingAdjustment() {
  
    double amount = 0.0;
    // A blank field leaves the shipping refund as it is rather than setting it to zero.
    if (StringUtils.isBlank(getShippingAdjustment())) return;
      try {
        amount = parseAmount(getShippingAdjustment());
      } catch (ParseException e) {
          addFormException(new DropletException(getUserLocalizedResource(
            "shippingRefundInvalidFormat", null, getUserLocale())));
          return;
      }
  
      amount = -amount;  //invert value was entered as credit - 
      //internally credit would be negative value
      this.getReturnRequest().setActualShippingRefund(amount);
  }
  
  /**
   * applyOtherAdjustment
   * 
   * sets the other adjustment value added by the agent
   * on the page
   * 
   */  
  protected void applyOtherAdjustment() {
  
    double amount = 0.0;
    // A blank field leaves the other refund as it is rather than setting it to zero.
    if (StringUtils.isBlank(getOtherAdjustment())) 
      return;
      try {
        amount = parseAmount(getOtherAdjustment());
      } catch (ParseException e) {
           addFormException(new DropletException(getUserLocalizedResource(
            "otherRefundInvalidFormat", null, getUserLocale())));
          return;
      }
  
      amount = -amount;  //invert value was entered as credit - 
      //internally credit would be negative value
      this.getReturnRequest().setOtherRefund(amount);
  }

  /**
   * parseAmount
   * 
   * parses a String amount which will contain the currency
   * and returns only a double 
   * 
   */  
  protected double parseAmount(String pAmount) throws ParseException {
    // Requires the return request to have an order with price info; parsing and formatting both
    // use that order's currency.
    String currencyCode =
      getReturnRequest().getOrder().getPriceInfo().getCurrencyCode();
    CSRAgentTools agentTools = getCSRAgentTools();

    return agentTools.parseAmount(pAmount, currencyCode);   
  }

  /**
   * formatAmount
   * 
   * Formats a double amount with the currency of the order
   * and returns a String
   * 
   */  
  protected String formatAmount(double pAmount) {
    String currencyCode =
      getReturnRequest().getOrder().getPriceInfo().getCurrencyCode();
    CSRAgentTools agentTools = getCSRAgentTools();

    return agentTools.formatAmount(pAmount, currencyCode);
       
  }

  /**
   * getUserLocale
   * 
   * returns the locale of agent accessing the page 
   * 
   */
  protected Locale getUserLocale()
  {
    CSRAgentTools agentTools = getCSRAgentTools();
    // Locale of the current agent environment; used for every message built in this class.
    return
      agentTools.getCSREnvironmentTools().getEnvironmentTools().getUserLocale();
  }

  /**
   * getUserLocalizedResource
   * 
   * Returns localized resource message corresponding to
   * pKey and pLocale in the properties file USER_RESOURCE_NAME 
   * @param pKey This is used to look up the resource bundle string.
   * @param pMsgArgs This is used as the message params
   * @param pLocale Generate the message according to this
   * @return String localized resource message
   * 
   */
  public String getUserLocalizedResource(String pKey, Object[] pMsgArgs,
      Locale pLocale)
  {
    ResourceBundle bundle = LayeredResourceBundle.getBundle(
                                USER_RESOURCE_NAME, pLocale);
    // The null second argument gives no default text for a missing key.
    return ResourceUtils.getUserMsgResource(pKey, null, bundle, pMsgArgs);       

  }

  /**
   * handleResetRefundValues
   * 
   * Calls the forms validation and processing methods and
   * redirect the agent according to the return 
   * that is returned
   * 
   */  
  public boolean handleResetRefundValues(
      DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    
    TransactionManager tm = getTransactionManager();
    TransactionDemarcation td = new TransactionDemarcation();
    boolean rollback = false;
    try {
      if (tm != null) {
        // Same transaction rules as handleModifyRefundValues: REQUIRED demarcation only when a
        // manager is configured, with rollback on any form error.
        td.begin(tm, TransactionDemarcation.REQUIRED);
      }
      

      if(preResetRefundValues(pRequest, pResponse) == false)
        return false;
    
      if (getFormError()) 
        rollback = true;   

      if(checkFormRedirect(null, getResetRefundValuesErrorURL(), 
        pRequest, pResponse) == false)
          return false;

      // resetRefundValues returns true on failure too; its errors surface through the following
      // getFormError check.
      if(resetRefundValues(pRequest, pResponse) == false)
        return false;
 
      if (getFormError()) {
        rollback = true;
      }    

      if(checkFormRedirect(null, getResetRefundValuesErrorURL(), 
        pRequest, pResponse) == false)
          return false;
  
      if(postResetRefundValues(pRequest, pResponse)==false)
        return false;

      if (getFormError()) {
        rollback = true;
      }    

      return checkFormRedirect(getResetRefundValuesSuccessURL(), 
        getResetRefundValuesErrorURL(), pRequest, pResponse);
      
    } catch (TransactionDemarcationException e) {
      throw new ServletException(e);
    } finally {
      try {
        if(tm != null && td != null)
          td.end(rollback);
      } catch (TransactionDemarcationException e) {
        if (isLoggingError()) {
          logError("Error ending transaction", e);
        }
      }
    }    
  }  

  /**
   * preResetRefundValues
   * 
   * Hook called before resetRefundValues; returning false stops processing.
   */  
  protected boolean preResetRefundValues(
    DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse
    ) throws ServletException, IOException
  {
    return true;
  }
  
  /**
   * postResetRefundValues
   * 
   * Hook called after resetRefundValues; returning false stops processing.
   */    
  protected boolean postResetRefundValues(
    DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse
    ) throws ServletException, IOException
  {
    return true;
  }
  
  /**
   * resetRefundValues
   * 
   * recalculates all the refund values
   * (return item/taxes adjustments) - refund the values back
   * to default
   * 
   */  
  protected boolean resetRefundValues(
      DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException
  {
   
    ReturnManager returnManager = getReturnManager();

      ReturnRequest rr = getReturnRequest();
      try {
        // Recalculates refunds from the request itself. The values the agent typed into this
        // handler are not used.
        returnManager.calculateRefundAmounts(rr, null);

        ReturnPaymentState state = 
          returnManager.determineReturnPaymentValues(rr);
  
        // As in modifyRefundValues, only an unset success URL is replaced, and the choice then
        // stays in the property.
        if(StringUtils.isBlank(getResetRefundValuesSuccessURL()))
        {
            if (ReturnPaymentState.Refund.equals(state)) {  
                        this.setResetRefundValuesSuccessURL(getRefundPageURL());
                      } else if (ReturnPaymentState.Due.equals(state)) {
                        this.setResetRefundValuesSuccessURL(getPaymentPageURL());
                      } else {
                        // neither a refund nor a payment is due
                        this.setResetRefundValuesSuccessURL(getWashPageURL());
                      }            
        }
      } catch (ReturnException e) {
        if (isLoggingError()) {
          logError(e);  
        }
        addFormException(new DropletException(getUserLocalizedResource(
            "errorModifyRefundValues", null, getUserLocale())));
      }

    return true;
  }

}
