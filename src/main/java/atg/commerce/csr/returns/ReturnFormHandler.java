/*
 * Drives an agent's return and exchange work on an order: starting a return or exchange, selecting
 * items, receiving returned merchandise, confirming, refunding and cancelling. Each public handleX
 * entry point follows one pattern: it blocks a repeat of the same action through the
 * RepeatingRequestMonitor, opens a transaction, runs the pre, action and post steps in turn while
 * no form error exists, redirects to the matching success or error URL, and then commits and
 * releases the monitor entry in finally. The steps share the inherited return request, and several
 * form-bound maps keyed by return item id carry quantities, dispositions and owning request ids
 * into receiveReturnItems. Exchanges load the replacement order into the agent environment as a
 * "changeOrder" change and, once confirmed, start a fresh order. Agent events go out through
 * CSRAgentMessagingTools, and most calls into the return manager carry the active ticket id.
 */
package atg.commerce.csr.returns;

import atg.commerce.CommerceException;
import atg.commerce.csr.environment.CSREnvironmentTools;
import atg.commerce.csr.events.CSRAgentMessagingTools;
import atg.commerce.csr.order.ConfirmationInfo;
import atg.commerce.csr.util.CSRAgentTools;
import atg.commerce.order.Order;
import atg.commerce.pricing.PricingModelHolder;
import atg.commerce.util.RepeatingRequestMonitor;
import atg.core.util.NumberUtils;
import atg.droplet.DropletException;
import atg.droplet.DropletFormException;
import atg.progressbar.ProgressBarItem;
import atg.repository.RepositoryException;
import atg.service.pipeline.PipelineResult;
import atg.service.pipeline.RunProcessException;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.ServletUtil;
import atg.svc.agent.environment.EnvironmentChangeState;
import atg.svc.agent.environment.EnvironmentException;
import atg.svc.agent.environment.EnvironmentTools;
import atg.ticketing.TicketingException;
import atg.userprofiling.Profile;
import atg.userprofiling.email.TemplateEmailException;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.transaction.Transaction;

/**
 * The return request, return manager, transaction helpers and the confirm, cancel, refund and
 * select-items steps overridden here come from the inherited handler and are called through super.
 */
public class ReturnFormHandler
  extends BaseReturnFormHandler
{
  public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/returns/ReturnFormHandler.java#5 $$Change: 1199632 $";
  /**
   * Resource keys for formatUserMessage that also serve as DropletFormException error codes; the
   * methods below pass the same literal strings, so changing a value means changing those literals
   * too.
   */
  public static final String MSG_ERROR_PROCESSING_SELECTED_ITEMS = "errorProcessingSelectedItems";
  public static final String MSG_INVALID_QUANTITY = "invalidQuantityToReturn";
  public static final String MSG_RETURN_QUANTITY_CANT_BE_NEGATIVE = "returnQuantityCantBeNegative";
  public static final String MSG_NO_RETURN_REASON = "noReturnReason";
  public static final String MSG_NO_SELECTED_ITEMS = "noSelectedItems";
  public static final String MSG_NO_SELECTED_TO_RECEIVE_ITEMS = "noSelectedToReceiveItems";
  /**
   * Template names chosen by initializeConfirmationInfoReturn: the exchange template when the
   * request has a replacement order, the return template otherwise.
   */
  public static final String ORDER_EXCHANGE_TEMPLATE_NAME = "ORDER_EXCHANGE";
  public static final String ORDER_RETURN_TEMPLATE_NAME = "ORDER_RETURN";
  /**
   * Key under which initializeConfirmationInfoReturn stores the return request in the confirmation
   * info's extra data.
   */
  public static final String RETURN_REQUEST_PARAM_NAME = "returnRequest";
  public static final String NO_CURRENT_ORDER = "noCurrentOrder";
  public static final String NO_RETURN_REQUEST = "noReturnRequest";
  public static final String MSG_ERROR_WHILE_CHANGING_ORDER = "errorWhileChangingOrder";
  public static final String MSG_ERROR_WHILE_BUILDING_REFUND_METHODS = "errorWhileBuildingRefundMethods";
  public static final String MSG_ERROR_WHILE_CREATING_NEW_ORDER = "errorWhileCreatingNewOrder";
  public static final String MSG_ERROR_DURING_PAYMENT_GROUPS_VALIDATION = "errorDuringPaymentGroupsValidation";
  public static final String MSG_ERROR_SENDING_RETURN_EMAIL_CONFIRM = "errorSendingReturnEmailConfirm";
  public static final String MSG_ERROR_RECEIVING_RETURN_ITEM = "errorWhileReceivingItem";
  public static final String MSG_NO_RETURN_QUANTITY = "noReturnQuantity";
  public static final String MSG_NO_RETURN_QUANTITY_FOR_ITEM = "noReturnQuantityForItem";
  public static final String MSG_ERROR_QUANTITY_FOR_ITEM = "errorReturnQuantity";
  public static final String MSG_NO_DISPOSITION = "noDisposition";
  public static final String MSG_UNABLE_TO_CREATE_ORDER = "unableToCreateReplacementOrder";
  public static final String MSG_SET_RETURN_SHIPMENT_REQUIRED = "setReturnShipmentRequired";
  /**
   * Redirect targets for handleStartReturnProcess; checkFormRedirect uses the success URL only
   * when no step raised a form error.
   */
  String mStartReturnProcessSuccessURL;
  String mStartReturnProcessErrorURL;
  String mStartExchangeProcessSuccessURL;
  String mStartExchangeProcessErrorURL;
  /**
   * Maps a progress bar key to a component path; the keys read here are "NewOrder" and the name of
   * ProcessName.Exchange.
   */
  Map mProgressBarItems;
  CSRAgentTools mCSRAgentTools;
  /**
   * Name resolved against the current request each time getReturnsDataHolder is called.
   */
  String mReturnsDataHolderPath;
  protected ConfirmationInfo mConfirmationInfo;
  protected String mSelectItemsAndStartReturnErrorURL;
  protected String mSelectItemsAndStartReturnSuccessURL;
  CSRAgentMessagingTools mAgentMessagingTools;
  Profile mAgentProfile;
  /**
   * When true, postConfirmReturn sends the confirmation through CSRAgentTools right after filling
   * the confirmation info.
   */
  protected boolean mAutoSendEmail;
  /**
   * Single-item receive inputs read by receiveReturnItem; a zero quantity or a blank disposition
   * raises a form error there.
   */
  String mDisposition;
  long mQuantityReceived;
  /**
   * Filled from ReturnTools on the first call to getDispositionCodes and then kept for the life of
   * this handler.
   */
  List mDispositionCodes;
  /**
   * Return item id to the quantity text entered for it; receiveReturnItems parses each value as a
   * double.
   */
  Map mReceiveItemQuantities;
  /**
   * Return item id to the id of the return request that owns it; the values decide which requests
   * are received, and the keys decide which items.
   */
  Map mReturnItemsRequests;
  /**
   * Return item id to the disposition code chosen for it, copied per item into the map handed to
   * recordMerchandiseReturn.
   */
  Map mReturnItemDispositions;
  String mReceiveReturnItemsErrorURL;
  String mReceiveReturnItemsSuccessURL;
  ReturnItem mReturnItem;
  /**
   * Identify the request and item that receiveReturnItem loads and records.
   */
  String mReturnItemId;
  String mReturnRequestId;
  String mSelectReturnItemsErrorURL;
  String mSelectReturnItemsSuccessURL;
  
  public ConfirmationInfo getConfirmationInfo()
  {
    return this.mConfirmationInfo;
  }
  
  public void setConfirmationInfo(ConfirmationInfo pConfirmationInfo)
  {
    this.mConfirmationInfo = pConfirmationInfo;
  }
  
  public String getReturnsDataHolderPath()
  {
    return this.mReturnsDataHolderPath;
  }
  
  public void setReturnsDataHolderPath(String pReturnsDataHolderPath)
  {
    this.mReturnsDataHolderPath = pReturnsDataHolderPath;
  }
  
  public CSRAgentTools getCSRAgentTools()
  {
    return this.mCSRAgentTools;
  }
  
  public void setCSRAgentTools(CSRAgentTools pAgentTools)
  {
    this.mCSRAgentTools = pAgentTools;
  }
  
  public Map getProgressBarItems()
  {
    return this.mProgressBarItems;
  }
  
  public void setProgressBarItems(Map pProgressBarItems)
  {
    this.mProgressBarItems = pProgressBarItems;
  }
  
  public String getStartExchangeProcessErrorURL()
  {
    return this.mStartExchangeProcessErrorURL;
  }
  
  public void setStartExchangeProcessErrorURL(String pStartExchangeProcessErrorURL)
  {
    this.mStartExchangeProcessErrorURL = pStartExchangeProcessErrorURL;
  }
  
  public String getStartExchangeProcessSuccessURL()
  {
    return this.mStartExchangeProcessSuccessURL;
  }
  
  public void setStartExchangeProcessSuccessURL(String pStartExchangeProcessSuccessURL)
  {
    this.mStartExchangeProcessSuccessURL = pStartExchangeProcessSuccessURL;
  }
  
  public String getStartReturnProcessErrorURL()
  {
    return this.mStartReturnProcessErrorURL;
  }
  
  public void setStartReturnProcessErrorURL(String pStartReturnProcessErrorURL)
  {
    this.mStartReturnProcessErrorURL = pStartReturnProcessErrorURL;
  }
  
  public String getStartReturnProcessSuccessURL()
  {
    return this.mStartReturnProcessSuccessURL;
  }
  
  public void setStartReturnProcessSuccessURL(String pStartReturnProcessSuccessURL)
  {
    this.mStartReturnProcessSuccessURL = pStartReturnProcessSuccessURL;
  }
  
  public void setSelectItemsAndStartReturnErrorURL(String pSelectItemsAndStartReturnErrorURL)
  {
    this.mSelectItemsAndStartReturnErrorURL = pSelectItemsAndStartReturnErrorURL;
  }
  
  public String getSelectItemsAndStartReturnErrorURL()
  {
    return this.mSelectItemsAndStartReturnErrorURL;
  }
  
  public void setSelectItemsAndStartReturnSuccessURL(String pSelectItemsAndStartReturnSuccessURL)
  {
    this.mSelectItemsAndStartReturnSuccessURL = pSelectItemsAndStartReturnSuccessURL;
  }
  
  public String getSelectItemsAndStartReturnSuccessURL()
  {
    return this.mSelectItemsAndStartReturnSuccessURL;
  }
  
  public void setAgentMessagingTools(CSRAgentMessagingTools pAgentMessagingTools)
  {
    this.mAgentMessagingTools = pAgentMessagingTools;
  }
  
  public CSRAgentMessagingTools getAgentMessagingTools()
  {
    return this.mAgentMessagingTools;
  }
  
  public void setAgentProfile(Profile pAgentProfile)
  {
    this.mAgentProfile = pAgentProfile;
  }
  
  public Profile getAgentProfile()
  {
    return this.mAgentProfile;
  }
  
  public boolean isAutoSendEmail()
  {
    return this.mAutoSendEmail;
  }
  
  public void setAutoSendEmail(boolean pAutoSendEmail)
  {
    this.mAutoSendEmail = pAutoSendEmail;
  }
  
  public void setDisposition(String pDisposition)
  {
    this.mDisposition = pDisposition;
  }
  
  public String getDisposition()
  {
    return this.mDisposition;
  }
  
  public void setQuantityReceived(long pQuantityReceived)
  {
    this.mQuantityReceived = pQuantityReceived;
  }
  
  public long getQuantityReceived()
  {
    return this.mQuantityReceived;
  }
  
  /**
   * Loads the codes only while the cached list is null, so later changes in ReturnTools are not
   * picked up by this handler.
   */
  public List getDispositionCodes()
  {
    if (this.mDispositionCodes == null) {
      this.mDispositionCodes = getReturnTools().getDispositionCodes();
    }
    return this.mDispositionCodes;
  }
  
  public void setReceiveItemQuantities(Map pReceiveItemQuantities)
  {
    this.mReceiveItemQuantities = pReceiveItemQuantities;
  }
  
  /**
   * Created on first access so callers never get null; after postReceiveReturnItems sets the field
   * to null, the next call returns a new empty map.
   */
  public Map getReceiveItemQuantities()
  {
    if (this.mReceiveItemQuantities == null) {
      this.mReceiveItemQuantities = new HashMap();
    }
    return this.mReceiveItemQuantities;
  }
  
  public void setReturnItemsRequests(Map pReturnItemsRequests)
  {
    this.mReturnItemsRequests = pReturnItemsRequests;
  }
  
  public Map getReturnItemsRequests()
  {
    if (this.mReturnItemsRequests == null) {
      this.mReturnItemsRequests = new HashMap();
    }
    return this.mReturnItemsRequests;
  }
  
  public void setReturnItemDispositions(Map pReturnItemDispositions)
  {
    this.mReturnItemDispositions = pReturnItemDispositions;
  }
  
  public Map getReturnItemDispositions()
  {
    if (this.mReturnItemDispositions == null) {
      this.mReturnItemDispositions = new HashMap();
    }
    return this.mReturnItemDispositions;
  }
  
  public void setReceiveReturnItemsErrorURL(String pReceiveReturnItemsErrorURL)
  {
    this.mReceiveReturnItemsErrorURL = pReceiveReturnItemsErrorURL;
  }
  
  public String getReceiveReturnItemsErrorURL()
  {
    return this.mReceiveReturnItemsErrorURL;
  }
  
  public void setReceiveReturnItemsSuccessURL(String pReceiveReturnItemsSuccessURL)
  {
    this.mReceiveReturnItemsSuccessURL = pReceiveReturnItemsSuccessURL;
  }
  
  public String getReceiveReturnItemsSuccessURL()
  {
    return this.mReceiveReturnItemsSuccessURL;
  }
  
  public void setReturnItem(ReturnItem pReturnItem)
  {
    this.mReturnItem = pReturnItem;
  }
  
  public ReturnItem getReturnItem()
  {
    return this.mReturnItem;
  }
  
  public void setReturnItemId(String pReturnItemId)
  {
    this.mReturnItemId = pReturnItemId;
  }
  
  public String getReturnItemId()
  {
    return this.mReturnItemId;
  }
  
  public void setReturnRequestId(String pReturnRequestId)
  {
    this.mReturnRequestId = pReturnRequestId;
  }
  
  public String getReturnRequestId()
  {
    return this.mReturnRequestId;
  }
  
  /**
   * Nothing is cached: each call asks the return manager for its tools.
   */
  public ReturnTools getReturnTools()
  {
    return getReturnManager().getReturnTools();
  }
  
  public void setSelectReturnItemsErrorURL(String pSelectReturnItemsErrorURL)
  {
    this.mSelectReturnItemsErrorURL = pSelectReturnItemsErrorURL;
  }
  
  public String getSelectReturnItemsErrorURL()
  {
    return this.mSelectReturnItemsErrorURL;
  }
  
  public void setSelectReturnItemsSuccessURL(String pSelectReturnItemsSuccessURL)
  {
    this.mSelectReturnItemsSuccessURL = pSelectReturnItemsSuccessURL;
  }
  
  public String getSelectReturnItemsSuccessURL()
  {
    return this.mSelectReturnItemsSuccessURL;
  }
  
  /**
   * Publishes the confirmed request to the returns data holder, sends the return or exchange
   * event, fills the confirmation info and, if configured, emails it. For an exchange it also
   * links the replacement order to the active ticket and starts a new order. A template email
   * failure becomes a form error, but super.postConfirmReturn still runs because it sits outside
   * the try.
   */
  public void postConfirmReturn(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException
  {
    try
    {
      ReturnRequest returnRequest = getReturnRequest();
      ReturnsDataHolder rdh = getReturnsDataHolder();
      rdh.setReturnRequest(returnRequest);
      sendReturnEventMessage(returnRequest);
      // Has to run before sendAutomaticConfirmation, which sends the confirmation info filled
      // here.
      initializeConfirmationInfoReturn(pRequest, pResponse);
      if (isAutoSendEmail()) {
        getCSRAgentTools().sendAutomaticConfirmation(getConfirmationInfo());
      }
      ProcessName pname = getReturnRequest().getCurrentProcessName();
      // Only an exchange has a replacement order to link to the ticket and then replace with a new
      // order.
      if ((pname != null) && (ProcessName.Exchange.equals(pname))) {
        try
        {
          getCSRAgentTools().associateTicketAndOrder(getReturnRequest().getReplacementOrder().getId(), null);
        }
        catch (TicketingException te)
        {
          // A ticketing failure is only logged, so the new order is still created below.
          if (isLoggingError()) {
            logError(te);
          }
        }
        // createNewOrder handles its own failures, reporting or logging them, so nothing from it
        // reaches the TemplateEmailException handler here.
        createNewOrder();
      }
    }
    catch (TemplateEmailException e)
    {
      processException(e, "errorSendingReturnEmailConfirm", pRequest, pResponse);
    }
    super.postConfirmReturn(pRequest, pResponse);
  }
  
  /**
   * Clears the shared confirmation info and refills it for the request. The replacement order
   * takes precedence: an exchange uses the exchange template with the new order, while a request
   * with no replacement order uses its original order and the return template.
   */
  protected void initializeConfirmationInfoReturn(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
  {
    EnvironmentTools envtools = getCSRAgentTools().getCSREnvironmentTools().getEnvironmentTools();
    ConfirmationInfo ci = getConfirmationInfo();
    // reset clears whatever an earlier use left in this object before the new values are set.
    ci.reset();
    Order order = getReturnRequest().getReplacementOrder();
    String templateName = "ORDER_EXCHANGE";
    if (null == order)
    {
      order = getReturnRequest().getOrder();
      templateName = "ORDER_RETURN";
    }
    ci.setTemplateName(templateName);
    ci.setOrder(order);
    ci.setProfile(envtools.getActiveCustomerProfile());
    // Lets the email template read the whole return request under the returnRequest key.
    ci.getExtraData().put("returnRequest", getReturnRequest());
    
    // The customer's display locale, not the agent's, is stored for rendering.
    ci.setCustomerDisplayLocale(getCSRAgentTools().getActiveCustomerDisplayLocale());
  }
  
  /**
   * Sends exactly one event: a return event when there is no replacement order, otherwise an
   * exchange event that also carries the replacement order id. Both carry the original order's
   * profile id and order id, the request id, the total refund amount and the active ticket id.
   */
  public void sendReturnEventMessage(ReturnRequest pReturnRequest)
  {
    Order replacementOrder = pReturnRequest.getReplacementOrder();
    Order order = pReturnRequest.getOrder();
    double refundAmount = pReturnRequest.getTotalRefundAmount();
    if (replacementOrder == null) {
      getAgentMessagingTools().sendReturnOrderEvent(order
        .getProfileId(), order
        .getId(), pReturnRequest
        .getRequestId(), refundAmount, 
        getTicketId());
    } else {
      getAgentMessagingTools().sendExchangeOrderEvent(order
        .getProfileId(), order
        .getId(), pReturnRequest
        .getRequestId(), refundAmount, replacementOrder
        .getId(), getTicketId());
    }
  }
  
  /**
   * Empty hook for subclasses; a form error added here stops receiveReturnItems from running.
   */
  public void preReceiveReturnItems(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException
  {}
  
  /**
   * Reached only after a receive without form errors. Clearing the maps and the disposition keeps
   * entries from this submission from being received again, because the lazy getters then start
   * from empty maps.
   */
  public void postReceiveReturnItems(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException
  {
    setReceiveItemQuantities(null);
    setReturnItemDispositions(null);
    setReturnItemsRequests(null);
    setDisposition(null);
  }
  
  public boolean handleReceiveReturnItems(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException
  {
    RepeatingRequestMonitor rrm = getRepeatingRequestMonitor();
    // Key for the repeating request monitor; a second submission holding the same key returns
    // false at once, before any transaction is opened.
    String myHandleMethod = "ReturnFormHandler.handleReceiveReturnItems";
    if ((rrm != null) && (!rrm.isUniqueRequestEntry(myHandleMethod))) {
      return false;
    }
    Transaction tr = null;
    try
    {
      // When ensureTransaction returns null, the finally block commits nothing.
      tr = ensureTransaction();
      if (!getFormError()) {
        preReceiveReturnItems(pRequest, pResponse);
      }
      if (!getFormError()) {
        receiveReturnItems(pRequest, pResponse);
      }
      if (!getFormError()) {
        postReceiveReturnItems(pRequest, pResponse);
      }
      // checkFormRedirect takes the error URL as soon as any step has added a form exception.
      return checkFormRedirect(getReceiveReturnItemsSuccessURL(), getReceiveReturnItemsErrorURL(), pRequest, pResponse);
    }
    finally
    {
      // Runs on every path, including errors; the receive step calls rollbackTransaction on its
      // failure paths before this point.
      if (tr != null) {
        commitTransaction(tr);
      }
      // Releasing the entry in finally lets the next submission through even if a step threw.
      if (rrm != null) {
        rrm.removeRequestEntry(myHandleMethod);
      }
    }
  }
  
  /**
   * For each distinct return request id among the selected items, collects the items with a
   * positive quantity, checks each against what is still outstanding, then records the merchandise
   * return and sends one event per item. Whole-unit items go into a long map and fractional items
   * into a double map. The first over-quantity or lookup failure rolls back and leaves the method,
   * so requests not yet reached are not processed.
   */
  public void receiveReturnItems(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException
  {
    if (isLoggingDebug()) {
      logDebug("entered receiveReturnItems");
    }
    // Items are received per return request, so group the selected items by request id
    Set returnRequestIds = new HashSet();
    // The set removes duplicates, so a request with several selected items is handled once;
    // HashSet gives no fixed order across requests.
    returnRequestIds.addAll(getReturnItemsRequests().values());
    Iterator returnRequestIterator = returnRequestIds.iterator();
    double totalQuantityToReceive = 0.0D;
    // Set once any item in any request passes validation; if it stays false the method ends with
    // noSelectedToReceiveItems.
    boolean bAnyItemsSelected = false;
    while (returnRequestIterator.hasNext())
    {
      // Restarts at zero for each request, so a request whose items were all skipped records
      // nothing.
      totalQuantityToReceive = 0.0D;
      String returnRequestId = (String)returnRequestIterator.next();
      // New maps for each request, all keyed by return item id: whole-unit quantity, fractional
      // quantity, and disposition code.
      Map<String, Long> returnItemToQuantity = new HashMap();
      Map<String, Double> returnItemToQuantityWithFraction = new HashMap();
      Map<String, String> returnItemToDisposition = new HashMap();
      // The full item map is scanned again for every request and filtered by owning request id, so
      // the work grows with requests times items.
      Collection returnItemEntries = getReturnItemsRequests().entrySet();
      Iterator returnItemEntryIterator = returnItemEntries.iterator();
      while (returnItemEntryIterator.hasNext())
      {
        Map.Entry entry = (Map.Entry)returnItemEntryIterator.next();
        if (entry.getValue().equals(returnRequestId))
        {
          // Needs a quantity string for every item in returnItemsRequests: parseDouble throws on
          // null or non-numeric text, and nothing in this method catches that.
          Double quantity = Double.valueOf(Double.parseDouble((String)getReceiveItemQuantities().get(entry.getKey())));
          // Zero and negative quantities are skipped without an error, so an item left at 0 is
          // simply not received.
          if (quantity.doubleValue() > 0.0D)
          {
            try
            {
              // The item is looked up against the handler's current order; a null result skips it
              // without an error.
              ReturnItem returnItem = getReturnTools().getReturnItem((String)entry.getKey(), getOrder());
              if (returnItem != null)
              {
                // Decides which pair of quantity fields applies and which map the item goes into.
                boolean isReturnItemFractional = getCSRAgentTools().isFractional(returnItem);
                
                Double amountToReturn = null;
                if (isReturnItemFractional)
                {
                  returnItemToQuantityWithFraction.put((String)entry
                    .getKey(), quantity.doubleValue());
                  // Outstanding amount is the quantity to return minus the quantity already
                  // received, e.g. 2.5 to return with 1.0 received leaves 1.5.
                  amountToReturn = Double.valueOf(NumberUtils.subtract(Double.valueOf(returnItem.getQuantityWithFractionToReturn()), Double.valueOf(returnItem.getQuantityWithFractionReceived())).doubleValue());
                }
                else
                {
                  // longValue truncates, so 2.7 entered for a whole-unit item is stored as 2,
                  // while the full 2.7 is compared below and added to the total.
                  returnItemToQuantity.put((String)entry
                    .getKey(), quantity.longValue());
                  amountToReturn = Double.valueOf(NumberUtils.subtract(Long.valueOf(returnItem.getQuantityToReturn()), Long.valueOf(returnItem.getQuantityReceived())).doubleValue());
                }
                // Receiving more than is outstanding fails: e.g. 3 to return with 1 received
                // leaves 2, so 2.5 or 3 raises errorReturnQuantity with the quantity, item id and
                // outstanding amount as message arguments.
                if (amountToReturn.doubleValue() < quantity.doubleValue())
                {
                  String propertyPath = generatePropertyPath("quantity");
                  addFormException(new DropletFormException(formatUserMessage("errorReturnQuantity", new Object[] { quantity, entry.getKey(), amountToReturn }, pRequest, pResponse), propertyPath, "errorReturnQuantity"));
                  // Rolls back and returns at once, so later items and requests are not processed
                  // and no events are sent.
                  rollbackTransaction();
                  return;
                }
                // The lookup yields null when no disposition was submitted for this item, and that
                // null is stored unchanged.
                returnItemToDisposition.put((String)entry.getKey(), (String)getReturnItemDispositions().get(entry.getKey()));
                totalQuantityToReceive += quantity.doubleValue();
                bAnyItemsSelected = true;
              }
            }
            catch (RepositoryException e)
            {
              // A failed item lookup rolls back and ends the whole receive with
              // errorWhileReceivingItem.
              rollbackTransaction();
              processException(e, "errorWhileReceivingItem", pRequest, pResponse);
              return;
            }
            catch (CommerceException e)
            {
              rollbackTransaction();
              processException(e, "errorWhileReceivingItem", pRequest, pResponse);
              return;
            }
          }
        }
      }
      try
      {
        // Nothing is recorded for a request whose selected items were all skipped.
        if (totalQuantityToReceive > 0.0D) {
          // The fractional overload is used when at least one item is fractional; it also takes
          // the whole-unit map, so a mixed request is recorded in one call.
          if (returnItemToQuantityWithFraction.size() > 0)
          {
            getReturnManager().recordMerchandiseReturn(returnRequestId, returnItemToQuantity, returnItemToQuantityWithFraction, returnItemToDisposition, null);
            
            // Events go out only after recordMerchandiseReturn returns without throwing.
            sendAgentEventsForReceiveItems(returnRequestId, returnItemToQuantity, returnItemToQuantityWithFraction, returnItemToDisposition);
          }
          else
          {
            getReturnManager().recordMerchandiseReturn(returnRequestId, returnItemToQuantity, returnItemToDisposition, null);
            
            sendAgentEventsForReceiveItems(returnRequestId, returnItemToQuantity, returnItemToDisposition);
          }
        }
      }
      catch (PipelineErrorReturnException e)
      {
        // Pipeline errors are also copied into form exceptions, on top of the general message.
        rollbackTransaction();
        processException(e, "errorWhileReceivingItem", pRequest, pResponse);
        processPipelineErrors(e.getPipelineResult());
        return;
      }
      catch (ReturnException e)
      {
        // Other return failures roll back and report errorWhileReceivingItem.
        rollbackTransaction();
        processException(e, "errorWhileReceivingItem", pRequest, pResponse);
      }
    }
    // Reached only when no step returned early; flags a submission in which no item had a positive
    // quantity and was found in the order.
    if (!bAnyItemsSelected)
    {
      String propertyPath = generatePropertyPath("receiveItemQuantities");
      addFormException(new DropletFormException(formatUserMessage("noSelectedToReceiveItems", pRequest, pResponse), propertyPath, "noSelectedToReceiveItems"));
    }
  }
  
  /**
   * Sends events for the fractional items first and then for the whole-unit items, both through
   * the generic overload.
   */
  protected void sendAgentEventsForReceiveItems(String pReturnRequestId, Map<String, Long> pQuantityBeingReceived, Map<String, Double> pQuantityWithFractionBeingReceived, Map<String, String> pDispositionReceived)
  {
    sendAgentEventsForReceiveItems(pReturnRequestId, pQuantityWithFractionBeingReceived);
    
    sendAgentEventsForReceiveItems(pReturnRequestId, pQuantityBeingReceived);
  }
  
  /**
   * Reloads the return request by id and sends one receive event per entry, picking the double or
   * long event overload by the runtime type of the value; values of any other Number type send
   * nothing. A failed lookup is only logged, so an event failure does not undo the receipt already
   * recorded.
   */
  protected <T extends Number> void sendAgentEventsForReceiveItems(String pReturnRequestId, Map<String, T> pQuantityBeingReceived)
  {
    Iterator quantityReceivedEntries = pQuantityBeingReceived.entrySet().iterator();
    try
    {
      ReturnRequest returnRequest = getReturnTools().getReturnRequest(pReturnRequestId);
      while (quantityReceivedEntries.hasNext())
      {
        Map.Entry quantityReceivedEntry = (Map.Entry)quantityReceivedEntries.next();
        
        String returnItemId = (String)quantityReceivedEntry.getKey();
        T quantity = (T)quantityReceivedEntry.getValue();
        ReturnItem returnItem = (ReturnItem)returnRequest.getReturnItemMap().get(returnItemId);
        if ((quantity instanceof Double)) {
          sendReceiveReturnItemEvent(returnRequest, returnItem.getCommerceItem().getId(), ((Double)quantity).doubleValue());
        } else if ((quantity instanceof Long)) {
          sendReceiveReturnItemEvent(returnRequest, returnItem.getCommerceItem().getId(), ((Long)quantity).longValue());
        }
      }
    }
    catch (RepositoryException e)
    {
      if (isLoggingError()) {
        logError(e);
      }
    }
    catch (CommerceException e)
    {
      if (isLoggingError()) {
        logError(e);
      }
    }
  }
  
  /**
   * Fractional-only entry point that passes the quantities straight to the generic overload.
   */
  protected void sendAgentEventsForReceiveItemsWithFraction(String pReturnRequestId, Map<String, Double> pQuantityBeingReceived, Map<String, String> pDispositionReceived)
  {
    sendAgentEventsForReceiveItems(pReturnRequestId, pQuantityBeingReceived);
  }
  
  /**
   * Whole-unit entry point that passes the quantities straight to the generic overload.
   */
  protected void sendAgentEventsForReceiveItems(String pReturnRequestId, Map<String, Long> pQuantityBeingReceived, Map<String, String> pDispositionReceived)
  {
    sendAgentEventsForReceiveItems(pReturnRequestId, pQuantityBeingReceived);
  }
  
  /**
   * Receives the single item named by returnRequestId and returnItemId, using the quantityReceived
   * and disposition properties. Validation problems are counted as errors added by this call
   * alone, so an unrelated earlier form error does not block the receipt. Returns true only when
   * the receipt was recorded and its event sent.
   */
  public boolean receiveReturnItem(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException
  {
    if (isLoggingDebug()) {
      logDebug("entered receiveReturnItem");
    }
    // Baseline error count: with 2 existing errors and 3 after validation, 1 error is new and the
    // receipt is skipped.
    int errors = getFormError() ? getFormExceptions().size() : 0;
    
    Long quantityReceived = Long.valueOf(getQuantityReceived());
    if (isLoggingDebug()) {
      logDebug("quantity is " + quantityReceived);
    }
    // Only a zero quantity is rejected here.
    if (quantityReceived.longValue() == 0L)
    {
      if (isLoggingDebug()) {
        logDebug("No quantity was provided");
      }
      ReturnItem returnItem = null;
      // The request is loaded only to put the item's catalog ref id in the message; any failure
      // falls back to the generic noReturnQuantity message.
      try
      {
        ReturnRequest returnRequest = getReturnTools().getReturnRequest(getReturnRequestId());
        returnItem = (ReturnItem)returnRequest.getReturnItemMap().get(getReturnItemId());
      }
      catch (Exception e)
      {
        if (isLoggingDebug()) {
          logDebug("Failed to get the ReturnRequest", e);
        }
        returnItem = null;
      }
      String propertyPath = generatePropertyPath("quantity");
      if (returnItem != null) {
        addFormException(new DropletFormException(formatUserMessage("noReturnQuantityForItem", returnItem.getCommerceItem().getCatalogRefId(), pRequest, pResponse), propertyPath, "noReturnQuantityForItem"));
      } else {
        addFormException(new DropletFormException(formatUserMessage("noReturnQuantity", pRequest, pResponse), propertyPath, "noReturnQuantity"));
      }
    }
    String disposition = getDisposition();
    if (isLoggingDebug()) {
      logDebug("disposition is " + disposition);
    }
    // A null, empty or whitespace-only disposition is rejected.
    if ((disposition == null) || (disposition.trim().length() == 0))
    {
      if (isLoggingDebug()) {
        logDebug("No disposition was provided");
      }
      String propertyPath = generatePropertyPath("disposition");
      addFormException(new DropletFormException(formatUserMessage("noDisposition", pRequest, pResponse), propertyPath, "noDisposition"));
    }
    if (isLoggingDebug()) {
      logDebug("getFormError is " + getFormError());
    }
    int newErrors = getFormError() ? getFormExceptions().size() - errors : 0;
    // Both checks above run before this test, so a missing quantity and a missing disposition are
    // reported together.
    if (newErrors == 0) {
      try
      {
        ReturnRequest returnRequest = getReturnTools().getReturnRequest(getReturnRequestId());
        
        ReturnItem returnItem = (ReturnItem)returnRequest.getReturnItemMap().get(getReturnItemId());
        
        // The extra parameters built for this receipt include the active ticket id.
        getReturnManager().recordMerchandiseReturn(returnRequest, returnItem, quantityReceived.longValue(), disposition, generateReceiveItemExtraParameters(returnRequest, returnItem, quantityReceived.longValue(), disposition));
        
        sendReceiveReturnItemEvent(returnRequest, returnItem.getCommerceItem().getId(), quantityReceived.longValue());
        return true;
      }
      catch (PipelineErrorReturnException e)
      {
        rollbackTransaction();
        processException(e, "errorWhileReceivingItem", pRequest, pResponse);
        processPipelineErrors(e.getPipelineResult());
        return false;
      }
      catch (Exception e)
      {
        rollbackTransaction();
        processException(e, "errorWhileReceivingItem", pRequest, pResponse);
        return false;
      }
    }
    return false;
  }
  
  /**
   * Extra parameters for recording a single receipt: a new map holding only the active ticket id
   * under ticketId.
   */
  protected Map generateReceiveItemExtraParameters(ReturnRequest pReturnRequest, ReturnItem pReturnItem, long pQuantityReceived, String pDisposition)
  {
    Map params = new HashMap();
    params.put("ticketId", getTicketId());
    return params;
  }
  
  /**
   * Whole-unit event naming the original order's profile id and order id, the commerce item, the
   * quantity, the request id and the active ticket.
   */
  public void sendReceiveReturnItemEvent(ReturnRequest pReturnRequest, String pCommerceItemId, long pQuantity)
  {
    Order order = pReturnRequest.getOrder();
    
    getAgentMessagingTools().sendReceiveReturnItemEvent(order
      .getProfileId(), order.getId(), pCommerceItemId, pQuantity, pReturnRequest
      .getRequestId(), getTicketId());
  }
  
  /**
   * Same event as above for fractional quantities.
   */
  public void sendReceiveReturnItemEvent(ReturnRequest pReturnRequest, String pCommerceItemId, double pQuantity)
  {
    Order order = pReturnRequest.getOrder();
    
    getAgentMessagingTools().sendReceiveReturnItemEvent(order
      .getProfileId(), order.getId(), pCommerceItemId, pQuantity, pReturnRequest
      .getRequestId(), getTicketId());
  }
  
  /**
   * Empty hook; a form error added here keeps selectReturnItems from running.
   */
  public void preSelectReturnItems(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException
  {}
  
  public void postSelectReturnItems(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException
  {}
  
  public boolean handleSelectReturnItems(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException
  {
    RepeatingRequestMonitor rrm = getRepeatingRequestMonitor();
    // Every handler uses a different key, so this blocks only a repeat of the same action; the key
    // text need not match the method name.
    String myHandleMethod = "ReturnFormHandler.handleSelectReturnItems";
    if ((rrm != null) && (!rrm.isUniqueRequestEntry(myHandleMethod))) {
      return false;
    }
    Transaction tr = null;
    try
    {
      tr = ensureTransaction();
      if (!getFormError()) {
        preSelectReturnItems(pRequest, pResponse);
      }
      if (!getFormError()) {
        selectReturnItems(pRequest, pResponse);
      }
      if (!getFormError()) {
        postSelectReturnItems(pRequest, pResponse);
      }
      return checkFormRedirect(getSelectReturnItemsSuccessURL(), getSelectReturnItemsErrorURL(), pRequest, pResponse);
    }
    finally
    {
      if (tr != null) {
        commitTransaction(tr);
      }
      if (rrm != null) {
        rrm.removeRequestEntry(myHandleMethod);
      }
    }
  }
  
  /**
   * Rebuilds the request's selected item list and map from the items in all of its shipping
   * groups, checking each item's quantity and return reason. Errors accumulate instead of stopping
   * at the first one, except that a failure to set the return shipment flag returns at once. Only
   * when no error exists and the total is positive does processSelectedReturnItems run on the
   * rebuilt selection.
   */
  public void selectReturnItems(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws IOException, ServletException
  {
    // One-based position of the shipping group, shown in messages so the agent can find the item,
    // e.g. the second group is reported as 2.
    int shippingGroupIndex = 1;
    // Sum of the non-negative quantities across all groups, narrowed from long to int.
    int quantityToProcess = 0;
    long itemCount = 0L;
    
    ReturnRequest returnRequest = getReturnRequest();
    
    // Clearing first makes a resubmission replace the earlier selection instead of adding to it.
    returnRequest.getReturnItemList().clear();
    returnRequest.getReturnItemMap().clear();
    
    Iterator shipGroupIterator = returnRequest.getShippingGroupList().iterator();
    while (shipGroupIterator.hasNext())
    {
      ReturnShippingGroup returnShipGroup = (ReturnShippingGroup)shipGroupIterator.next();
      
      Iterator itemIterator = returnShipGroup.getItemList().iterator();
      while (itemIterator.hasNext())
      {
        ReturnItem returnItem = (ReturnItem)itemIterator.next();
        // A negative quantity is reported and left out of the total, but the checks below still
        // run for that item.
        if (returnItem.getQuantityToProcess() < 0L)
        {
          if (isLoggingDebug()) {
            logDebug("A negative quantity to return was found in shipping group " + returnShipGroup.getShippingGroup().getId() + ", item " + returnItem.getCommerceItem().getId());
          }
          String propertyPath = generatePropertyPath("orderId");
          addFormException(new DropletFormException(formatUserMessage("returnQuantityCantBeNegative", returnItem.getCommerceItem().getCatalogRefId(), Integer.valueOf(shippingGroupIndex), pRequest, pResponse), propertyPath, "returnQuantityCantBeNegative"));
        }
        else
        {
          quantityToProcess = (int)(quantityToProcess + returnItem.getQuantityToProcess());
        }
        // Asking for more than is available is rejected, e.g. 3 requested when 2 remain.
        if (returnItem.getQuantityToProcess() > returnItem.getQuantityAvailable())
        {
          if (isLoggingDebug()) {
            logDebug("An invalid quantity was found in shipping group " + returnShipGroup.getShippingGroup().getId() + ", item " + returnItem.getCommerceItem().getId());
          }
          String propertyPath = generatePropertyPath("orderId");
          addFormException(new DropletFormException(formatUserMessage("invalidQuantityToReturn", returnItem.getCommerceItem().getCatalogRefId(), Integer.valueOf(shippingGroupIndex), pRequest, pResponse), propertyPath, "invalidQuantityToReturn"));
        }
        // A reason is required only for items actually being returned; items with zero quantity
        // are passed over.
        if (returnItem.getQuantityToProcess() > 0L) {
          if ((returnItem.getReturnReason() == null) || (returnItem.getReturnReason().trim().length() == 0))
          {
            if (isLoggingDebug()) {
              logDebug("A return reason was not provided for item " + returnItem.getCommerceItem().getId() + " in shipping group " + returnShipGroup.getShippingGroup().getId());
            }
            String propertyPath = generatePropertyPath("orderId");
            addFormException(new DropletFormException(formatUserMessage("noReturnReason", returnItem.getCommerceItem().getCatalogRefId(), Integer.valueOf(shippingGroupIndex), pRequest, pResponse), propertyPath, "noReturnReason"));
          }
          else if (!getFormError())
          {
            itemCount += 1L;
            try
            {
              // Sets whether this item needs a return shipment; a failure ends selection at once
              // with setReturnShipmentRequired.
              getReturnManager().setReturnShipmentRequiredForReturnItem(returnItem, returnRequest);
            }
            catch (ReturnException e)
            {
              addFormException(new DropletException(formatUserMessage("setReturnShipmentRequired", pRequest, pResponse), e));
            }
            if (getFormError()) {
              return;
            }
            // The item goes into both the list and the map keyed by its id, keeping the two in
            // step.
            returnRequest.getReturnItemList().add(returnItem);
            returnRequest.getReturnItemMap().put(returnItem.getId(), returnItem);
          }
        }
      }
      shippingGroupIndex++;
    }
    // A zero total means nothing was selected, e.g. every item left at 0; items with only negative
    // quantities also end here, on top of their own errors.
    if (quantityToProcess == 0)
    {
      if (isLoggingDebug()) {
        logDebug("No items were selected");
      }
      String propertyPath = generatePropertyPath("orderId");
      addFormException(new DropletFormException(formatUserMessage("noSelectedItems", pRequest, pResponse), propertyPath, "noSelectedItems"));
    }
    else if (!getFormError())
    {
      try
      {
        getReturnManager().processSelectedReturnItems(returnRequest);
      }
      catch (ReturnException e)
      {
        if (isLoggingError()) {
          logError(e);
        }
        addFormException(new DropletException(formatUserMessage("errorProcessingSelectedItems", pRequest, pResponse), e));
      }
    }
  }
  
  /**
   * Reads the active ticket id from the EnvironmentTools singleton on every call, not through this
   * handler's CSRAgentTools.
   */
  public String getTicketId()
  {
    return EnvironmentTools.getInstance().getActiveTicketId();
  }
  
  public void preStartReturnProcess(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException
  {}
  
  public void postStartReturnProcess(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException
  {}
  
  public boolean handleStartReturnProcess(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException
  {
    RepeatingRequestMonitor rrm = getRepeatingRequestMonitor();
    // This key differs from the method name; it only has to be distinct from the other handlers'
    // keys.
    String myHandleMethod = "ReturnFormHandler.handleProcessReturn";
    if ((rrm != null) && (!rrm.isUniqueRequestEntry(myHandleMethod))) {
      return false;
    }
    Transaction tr = null;
    try
    {
      tr = ensureTransaction();
      if (!getFormError()) {
        preStartReturnProcess(pRequest, pResponse);
      }
      if (!getFormError()) {
        startReturnProcess(pRequest, pResponse);
      }
      if (!getFormError()) {
        postStartReturnProcess(pRequest, pResponse);
      }
      return checkFormRedirect(getStartReturnProcessSuccessURL(), getStartReturnProcessErrorURL(), pRequest, pResponse);
    }
    finally
    {
      if (tr != null) {
        commitTransaction(tr);
      }
      if (rrm != null) {
        rrm.removeRequestEntry(myHandleMethod);
      }
    }
  }
  
  /**
   * Switches the request to the return process, makes the request's order the agent's current
   * order if it is not already, then builds the refund methods and computes refunds per item. Any
   * replacement order and generated store credit are cleared at the end, so a request that had
   * been in an exchange drops its replacement order; an error returns before that clearing.
   */
  public void startReturnProcess(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException
  {
    if (isLoggingDebug()) {
      logDebug("Entering startReturnProcess()");
    }
    ReturnRequest returnRequest = getReturnRequest();
    if (returnRequest == null)
    {
      addFormException(new DropletFormException(formatUserMessage("noReturnRequest", pRequest, pResponse), getAbsoluteName() + ".startReturnProcess", "noReturnRequest"));
      
      return;
    }
    ProcessName rp = ProcessName.Return;
    // The process name is set before the current-order check, so it stays Return even if that
    // check fails.
    returnRequest.setProcessName(rp);
    Order currentOrder = getShoppingCart().getCurrent();
    if (currentOrder == null)
    {
      addFormException(new DropletFormException(formatUserMessage("noCurrentOrder", pRequest, pResponse), getAbsoluteName() + ".startReturnProcess", "noCurrentOrder"));
      
      return;
    }
    try
    {
      // Order ids are compared ignoring case; the environment switch happens only when they
      // differ.
      if (!currentOrder.getId().equalsIgnoreCase(returnRequest.getOrder().getId()))
      {
        CSREnvironmentTools et = getCSRAgentTools().getCSREnvironmentTools();
        
        et.changeOrder(et.getCSRApplicationName(), returnRequest.getOrder(), null);
      }
      getReturnManager().buildRefundMethodList(returnRequest, 0.0D);
      
      getReturnManager().calculateActualRefundsForReturnItems(returnRequest);
    }
    catch (ReturnException re)
    {
      processException(re, "errorWhileBuildingRefundMethods", pRequest, pResponse);
      return;
    }
    catch (EnvironmentException ee)
    {
      processException(ee, "errorWhileChangingOrder", pRequest, pResponse);
      return;
    }
    // Cleared only after refunds were computed without error.
    getReturnRequest().setReplacementOrder(null);
    
    getReturnRequest().setGeneratedStoreCredit(null);
  }
  
  public void preStartExchangeProcess(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException
  {}
  
  public void postStartExchangeProcess(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException
  {}
  
  public boolean handleStartExchangeProcess(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException
  {
    RepeatingRequestMonitor rrm = getRepeatingRequestMonitor();
    // The monitor key for the exchange start, distinct from the return start's key.
    String myHandleMethod = "ReturnFormHandler.handleExchangeProcess";
    if ((rrm != null) && (!rrm.isUniqueRequestEntry(myHandleMethod))) {
      return false;
    }
    Transaction tr = null;
    try
    {
      tr = ensureTransaction();
      if (!getFormError()) {
        preStartExchangeProcess(pRequest, pResponse);
      }
      if (!getFormError()) {
        startExchangeProcess(pRequest, pResponse);
      }
      if (!getFormError()) {
        postStartExchangeProcess(pRequest, pResponse);
      }
      return checkFormRedirect(getStartExchangeProcessSuccessURL(), getStartExchangeProcessErrorURL(), pRequest, pResponse);
    }
    finally
    {
      if (tr != null) {
        commitTransaction(tr);
      }
      if (rrm != null) {
        rrm.removeRequestEntry(myHandleMethod);
      }
    }
  }
  
  /**
   * Switches the request to the exchange process and prepares a replacement order once, if the
   * request has none. The replacement order is loaded into the agent environment when it differs
   * from the current order, and refunds are recalculated. A failure to prepare the replacement
   * order is reported but the method goes on, recalculating refunds without loading a replacement
   * order.
   */
  public void startExchangeProcess(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException
  {
    if (isLoggingDebug()) {
      logDebug("Entering startExchangeProcess()");
    }
    ReturnRequest returnRequest = getReturnRequest();
    if (returnRequest == null)
    {
      addFormException(new DropletFormException(formatUserMessage("noReturnRequest", pRequest, pResponse), getAbsoluteName() + ".startExchangeProcess", "noReturnRequest"));
      
      return;
    }
    ProcessName ep = ProcessName.Exchange;
    returnRequest.setProcessName(ep);
    Order currentOrder = getShoppingCart().getCurrent();
    if (currentOrder == null)
    {
      addFormException(new DropletFormException(formatUserMessage("noCurrentOrder", pRequest, pResponse), getAbsoluteName() + ".startExchangeProcess", "noCurrentOrder"));
      
      return;
    }
    Order replacementOrder = null;
    // An existing replacement order is reused, so starting the exchange again keeps the same
    // order.
    if (returnRequest.getReplacementOrder() == null)
    {
      try
      {
        if (isLoggingDebug()) {
          logDebug("about to prepare replacement order");
        }
        getReturnManager().prepareReplacementOrder(returnRequest);
        
        replacementOrder = returnRequest.getReplacementOrder();
        if (isLoggingDebug()) {
          logDebug("successfully prepared replacement order");
        }
      }
      catch (CommerceException ce)
      {
        processException(ce, "unableToCreateReplacementOrder", pRequest, pResponse);
      }
    }
    else
    {
      if (isLoggingDebug()) {
        logDebug("Currently there is a replacement order in place. This method does not need to create a new replacement order.");
      }
      replacementOrder = returnRequest.getReplacementOrder();
    }
    try
    {
      // Loading is skipped when no replacement order could be prepared or it already is the
      // current order.
      if ((replacementOrder != null) && (!currentOrder.getId().equalsIgnoreCase(replacementOrder.getId()))) {
        loadReplacementOrder(returnRequest);
      }
      getReturnManager().calculateActualRefundsForReturnItems(returnRequest);
    }
    catch (ReturnException ee)
    {
      // Failures from loading or from the refund calculation are both reported as
      // errorWhileChangingOrder.
      processException(ee, "errorWhileChangingOrder", pRequest, pResponse);
    }
  }
  
  /**
   * Makes the replacement order the agent's current order through a "changeOrder" environment
   * change, passing the exchange pricing parameters from ReturnTools under repriceExtraParams.
   * Environment failures are rethrown wrapped in ReturnException, so callers handle one exception
   * type.
   */
  public void loadReplacementOrder(ReturnRequest pReturnRequest)
    throws ReturnException
  {
    CSREnvironmentTools csret = getCSRAgentTools().getCSREnvironmentTools();
    
    Map input = new HashMap();
    input.put("newOrder", pReturnRequest.getReplacementOrder());
    
    Map pricingExtraParameters = getReturnTools().addExchangeOrderPricingParameters(null, pReturnRequest);
    
    input.put("repriceExtraParams", pricingExtraParameters);
    try
    {
      // initializeChange builds the change state from the input map and applyChanges performs it;
      // they must run in that order.
      EnvironmentChangeState ecs = 
      
        csret.getEnvironmentTools().initializeChange(csret.getCSRApplicationName(), "changeOrder", input, null, false);
      
      csret.getEnvironmentTools().applyChanges(ecs);
    }
    catch (EnvironmentException e)
    {
      throw new ReturnException(e);
    }
  }
  
  /**
   * Resolves the holder against the request bound to the current thread, so it only works while a
   * request is being served.
   */
  public ReturnsDataHolder getReturnsDataHolder()
  {
    DynamoHttpServletRequest request = ServletUtil.getCurrentRequest();
    ReturnsDataHolder rdh = (ReturnsDataHolder)request.resolveName(getReturnsDataHolderPath());
    
    return rdh;
  }
  
  /**
   * Runs the payment group validation chain named by CSRAgentTools on the given order, with the
   * current order's pricing models, the given locale, the profile and the merged pricing
   * parameters. Any pipeline errors in the result become form errors.
   */
  public void runProcessValidatePaymentGroups(Order pOrder, Locale pLocale, Map pExtraParameters)
    throws RunProcessException
  {
    PricingModelHolder pricingModelHolder = null;
    
    pricingModelHolder = getCSRAgentTools().getCSREnvironmentTools().getCurrentOrderPricingModelHolder();
    
    Map parameters = getCSRAgentTools().addCurrentOrderPricingParameters(pExtraParameters);
    
    PipelineResult result = runProcess(getCSRAgentTools().getValidatePaymentGroupsChainId(), pOrder, pricingModelHolder, pLocale, getProfile(), parameters);
    
    processPipelineErrors(result);
  }
  
  /**
   * Creates a new order in the agent environment and marks the NewOrder progress bar item as
   * current. Environment failures are reported as errorWhileCreatingNewOrder against the current
   * request; any other exception, including one thrown while reporting, is only logged.
   */
  public void createNewOrder()
  {
    try
    {
      try
      {
        CSREnvironmentTools tools = getCSRAgentTools().getCSREnvironmentTools();
        
        tools.createNewOrder(tools.getCSRApplicationName());
        

        // The NewOrder key selects the progress bar component path; if no item is found, the flag
        // update is skipped.
        String pbarItemPath = (String)getProgressBarItems().get("NewOrder");
        ProgressBarItem nopi = getCSRAgentTools().getProgressBar(pbarItemPath);
        if (nopi != null) {
          nopi.setCurrent(true);
        }
      }
      catch (EnvironmentException e)
      {
        processException(e, "errorWhileCreatingNewOrder", ServletUtil.getCurrentRequest(), ServletUtil.getCurrentRequest().getResponse());
      }
    }
    catch (Exception exception)
    {
      if (isLoggingError()) {
        logError(exception);
      }
    }
  }
  
  /**
   * After items are applied, makes the right order current: the request's original order for a
   * return, or its replacement order for an exchange. Any other process name does nothing.
   */
  public void postSelectItemsAndStartReturn(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException
  {
    // Returns at once if an earlier step has already raised a form error.
    if (getFormError()) {
      return;
    }
    Order currentOrder = getShoppingCart().getCurrent();
    
    ReturnRequest returnRequest = getReturnRequest();
    // Needs a process name on the request, since equals is called on it.
    if (returnRequest.getProcessName().equals(ProcessName.Return))
    {
      if (currentOrder == null)
      {
        addFormException(new DropletFormException(formatUserMessage("noCurrentOrder", pRequest, pResponse), getAbsoluteName() + ".postSelectItemsAndStartReturn", "noCurrentOrder"));
        
        return;
      }
      try
      {
        if (!currentOrder.getId().equalsIgnoreCase(returnRequest.getOrder().getId()))
        {
          CSREnvironmentTools et = getCSRAgentTools().getCSREnvironmentTools();
          
          et.changeOrder(et.getCSRApplicationName(), returnRequest.getOrder(), null);
        }
      }
      catch (EnvironmentException ee)
      {
        processException(ee, "errorWhileChangingOrder", pRequest, pResponse);
        return;
      }
    }
    else if (returnRequest.getProcessName().equals(ProcessName.Exchange))
    {
      // Loads the replacement order only when it exists and is not already the current order, the
      // same rule as in startExchangeProcess.
      Order replacementOrder = returnRequest.getReplacementOrder();
      try
      {
        if ((replacementOrder != null) && (!currentOrder.getId().equalsIgnoreCase(replacementOrder.getId()))) {
          loadReplacementOrder(returnRequest);
        }
      }
      catch (ReturnException ee)
      {
        processException(ee, "errorWhileChangingOrder", pRequest, pResponse);
      }
    }
  }
  
  /**
   * Runs the inherited checks first, then records the agent's repository id on the request. A
   * repository failure rolls back and is reported as errorConfirmingReturnRequest.
   */
  public void preConfirmReturn(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException
  {
    super.preConfirmReturn(pRequest, pResponse);
    
    ReturnRequest returnRequest = getReturnRequest();
    try
    {
      getReturnTools().associateAgentAndReturnRequest(returnRequest, getAgentProfile().getRepositoryId());
    }
    catch (RepositoryException e)
    {
      rollbackTransaction();
      processException(e, "errorConfirmingReturnRequest", pRequest, pResponse);
    }
  }
  
  /**
   * Uses the inherited parameters, or a new map when the parent returns null, and adds the active
   * ticket id.
   */
  protected Map generateConfirmExtraParameters()
  {
    Map params = super.generateConfirmExtraParameters();
    if (params == null) {
      params = new HashMap();
    }
    params.put("ticketId", getTicketId());
    return params;
  }
  
  /**
   * After the inherited refund step succeeds, an exchange in the Refund payment state has its
   * replacement order's payment groups recalculated, emptied groups removed, and the result
   * validated through the pipeline. Any failure in that sequence becomes
   * errorDuringPaymentGroupsValidation.
   */
  public void applyRefunds(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException
  {
    super.applyRefunds(pRequest, pResponse);
    if (getFormError()) {
      return;
    }
    if (getReturnRequest() != null)
    {
      ProcessName pname = getReturnRequest().getCurrentProcessName();
      ReturnPaymentState rps = getReturnRequest().getReturnPaymentState();
      if ((pname != null) && (ProcessName.Exchange.equals(pname)) && 
        (rps != null) && (ReturnPaymentState.Refund.equals(rps))) {
        try
        {
          // Order matters: amounts are recalculated before empty groups are removed, and
          // validation sees the final set of groups.
          getPaymentGroupManager().recalculatePaymentGroupAmounts(getReturnRequest().getReplacementOrder());
          
          getPaymentGroupManager().removeEmptyPaymentGroups(getReturnRequest().getReplacementOrder());
          
          runProcessValidatePaymentGroups(getReturnRequest().getReplacementOrder(), getUserLocale(), null);
        }
        catch (Exception e)
        {
          processException(e, "errorDuringPaymentGroupsValidation", pRequest, pResponse);
        }
      }
    }
  }
  
  /**
   * After a cancel with no form errors, clears the current flag on the progress bar item stored
   * for the exchange process.
   */
  public void postCancelReturnRequest(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException
  {
    super.postCancelReturnRequest(pRequest, pResponse);
    if (getFormError()) {
      return;
    }
    ProcessName pname = ProcessName.Exchange;
    // The map is keyed by the enum constant name, so ProcessName.Exchange looks up the key
    // Exchange.
    String pbarItemPath = (String)getProgressBarItems().get(pname.name());
    
    ProgressBarItem exchgpi = getCSRAgentTools().getProgressBar(pbarItemPath);
    if (exchgpi != null) {
      exchgpi.setCurrent(false);
    }
  }
  
  /**
   * Adds the active ticket id to the inherited parameters, which must not be null here.
   */
  protected Map generateCreateReturnRequestExtraParameters()
  {
    Map params = super.generateCreateReturnRequestExtraParameters();
    
    params.put("ticketId", getTicketId());
    
    return params;
  }
  
  /**
   * Applies the same order switching as postSelectItemsAndStartReturn, run once the inherited
   * postSelectItems step has finished without a form error.
   */
  public void postSelectItems(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException
  {
    super.postSelectItems(pRequest, pResponse);
    if (getFormError()) {
      return;
    }
    Order currentOrder = getShoppingCart().getCurrent();
    
    ReturnRequest returnRequest = getReturnRequest();
    if (returnRequest.getProcessName().equals(ProcessName.Return))
    {
      if (currentOrder == null)
      {
        addFormException(new DropletFormException(formatUserMessage("noCurrentOrder", pRequest, pResponse), getAbsoluteName() + ".postSelectItemsAndStartReturn", "noCurrentOrder"));
        
        return;
      }
      try
      {
        if (!currentOrder.getId().equalsIgnoreCase(returnRequest.getOrder().getId()))
        {
          CSREnvironmentTools et = getCSRAgentTools().getCSREnvironmentTools();
          
          et.changeOrder(et.getCSRApplicationName(), returnRequest.getOrder(), null);
        }
      }
      catch (EnvironmentException ee)
      {
        processException(ee, "errorWhileChangingOrder", pRequest, pResponse);
        return;
      }
    }
    else if (returnRequest.getProcessName().equals(ProcessName.Exchange))
    {
      Order replacementOrder = returnRequest.getReplacementOrder();
      try
      {
        if ((replacementOrder != null) && (!currentOrder.getId().equalsIgnoreCase(replacementOrder.getId()))) {
          loadReplacementOrder(returnRequest);
        }
      }
      catch (ReturnException ee)
      {
        processException(ee, "errorWhileChangingOrder", pRequest, pResponse);
      }
    }
  }
  
  /**
   * Applies the selected items to the request through the return manager, with extra parameters
   * that disable return total validation and carry the ticket id. Any failure rolls back and
   * reports errorApplySelectedItems; pipeline errors are also copied into form exceptions.
   */
  public void selectItemsAndStartReturn(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws IOException, ServletException
  {
    ReturnRequest returnRequest = getReturnRequest();
    if (isLoggingDebug()) {
      logDebug("entered selectItemsAndStartReturn");
    }
    try
    {
      getReturnManager().applySelectedItems(returnRequest, null, generateSelectItemsAndStartReturnExtraParameters());
    }
    catch (PipelineErrorReturnException e)
    {
      rollbackTransaction();
      processException(e, "errorApplySelectedItems", pRequest, pResponse);
      processPipelineErrors(e.getPipelineResult());
      return;
    }
    catch (Exception e)
    {
      rollbackTransaction();
      processException(e, "errorApplySelectedItems", pRequest, pResponse);
    }
  }
  
  public void preSelectItemsAndStartReturn(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException
  {}
  
  public boolean handleSelectItemsAndStartReturn(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException
  {
    RepeatingRequestMonitor rrm = getRepeatingRequestMonitor();
    String myHandleMethod = "ReturnFormHandler.handleSelectItemsAndStartReturn";
    if ((rrm != null) && (!rrm.isUniqueRequestEntry(myHandleMethod))) {
      return false;
    }
    Transaction tr = null;
    try
    {
      tr = ensureTransaction();
      if (!getFormError()) {
        preSelectItemsAndStartReturn(pRequest, pResponse);
      }
      if (!getFormError()) {
        selectItemsAndStartReturn(pRequest, pResponse);
      }
      if (!getFormError()) {
        // The post step switches the current order, so it runs only after the items were applied
        // without error.
        postSelectItemsAndStartReturn(pRequest, pResponse);
      }
      return checkFormRedirect(getSelectItemsAndStartReturnSuccessURL(), getSelectItemsAndStartReturnErrorURL(), pRequest, pResponse);
    }
    finally
    {
      if (tr != null) {
        commitTransaction(tr);
      }
      if (rrm != null) {
        rrm.removeRequestEntry(myHandleMethod);
      }
    }
  }
  
  /**
   * Starts from a new map instead of inherited parameters;
   * addDisableReturnTotalValidationParameter returns the map to use, which replaces the local
   * reference.
   */
  protected Map generateSelectItemsAndStartReturnExtraParameters()
  {
    Map params = new HashMap();
    
    params = getReturnTools().addDisableReturnTotalValidationParameter(params);
    params.put("ticketId", getTicketId());
    return params;
  }
  
  /**
   * Unlike the start-return variant, this builds on the inherited parameters before adding the
   * validation flag and the ticket id.
   */
  protected Map generateSelectItemsExtraParameters()
  {
    Map params = super.generateSelectItemsExtraParameters();
    
    params = getReturnTools().addDisableReturnTotalValidationParameter(params);
    params.put("ticketId", getTicketId());
    return params;
  }
  
  /**
   * Runs the same per-item checks as selectReturnItems: negative quantity, quantity above what is
   * available, missing reason, nothing selected. It only raises form errors, neither rebuilding
   * the request's selection nor calling the return manager.
   */
  protected void validateSelectedItems(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException
  {
    int shippingGroupIndex = 1;
    int quantityToProcess = 0;
    
    ReturnRequest returnRequest = getReturnRequest();
    
    Iterator shipGroupIterator = returnRequest.getShippingGroupList().iterator();
    while (shipGroupIterator.hasNext())
    {
      ReturnShippingGroup returnShipGroup = (ReturnShippingGroup)shipGroupIterator.next();
      
      Iterator itemIterator = returnShipGroup.getItemList().iterator();
      while (itemIterator.hasNext())
      {
        ReturnItem returnItem = (ReturnItem)itemIterator.next();
        if (returnItem.getQuantityToProcess() < 0L)
        {
          if (isLoggingDebug()) {
            logDebug("A negative quantity to return was found in shipping group " + returnShipGroup.getShippingGroup().getId() + ", item " + returnItem.getCommerceItem().getId());
          }
          String propertyPath = generatePropertyPath("orderId");
          addFormException(new DropletFormException(formatUserMessage("returnQuantityCantBeNegative", returnItem.getCommerceItem().getCatalogRefId(), Integer.valueOf(shippingGroupIndex), pRequest, pResponse), propertyPath, "returnQuantityCantBeNegative"));
        }
        else {
          // Only non-negative quantities count toward the total, e.g. quantities 2, -1 and 0 give
          // a total of 2 plus one negative-quantity error.
          quantityToProcess = (int)(quantityToProcess + returnItem.getQuantityToProcess());
        }
        if (returnItem.getQuantityToProcess() > returnItem.getQuantityAvailable())
        {
          if (isLoggingDebug()) {
            logDebug("An invalid quantity was found in shipping group " + returnShipGroup.getShippingGroup().getId() + ", item " + returnItem.getCommerceItem().getId());
          }
          String propertyPath = generatePropertyPath("orderId");
          addFormException(new DropletFormException(formatUserMessage("invalidQuantityToReturn", returnItem.getCommerceItem().getCatalogRefId(), Integer.valueOf(shippingGroupIndex), pRequest, pResponse), propertyPath, "invalidQuantityToReturn"));
        }
        if (returnItem.getQuantityToProcess() > 0L) {
          if ((returnItem.getReturnReason() == null) || (returnItem.getReturnReason().trim().length() == 0))
          {
            if (isLoggingDebug()) {
              logDebug("A return reason was not provided for item " + returnItem.getCommerceItem().getId() + " in shipping group " + returnShipGroup.getShippingGroup().getId());
            }
            String propertyPath = generatePropertyPath("orderId");
            addFormException(new DropletFormException(formatUserMessage("noReturnReason", returnItem.getCommerceItem().getCatalogRefId(), Integer.valueOf(shippingGroupIndex), pRequest, pResponse), propertyPath, "noReturnReason"));
          }
        }
      }
      shippingGroupIndex++;
    }
    // A zero total raises noSelectedItems even when other errors were already added.
    if (quantityToProcess == 0)
    {
      if (isLoggingDebug()) {
        logDebug("No items were selected");
      }
      String propertyPath = generatePropertyPath("orderId");
      addFormException(new DropletFormException(formatUserMessage("noSelectedItems", pRequest, pResponse), propertyPath, "noSelectedItems"));
    }
  }
}
