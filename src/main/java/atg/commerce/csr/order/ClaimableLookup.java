package atg.commerce.csr.order;

import atg.commerce.CommerceException;
import atg.commerce.claimable.ClaimableTools;
import atg.commerce.csr.util.CSRAgentTools;
import atg.commerce.order.GiftCertificate;
import atg.commerce.order.Order;
import atg.commerce.order.PaymentGroup;
import atg.commerce.order.StoreCredit;
import atg.core.util.ResourceUtils;
import atg.nucleus.naming.ParameterName;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.service.dynamo.LangLicense;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.DynamoServlet;

import java.io.IOException;
import java.util.ResourceBundle;

import javax.servlet.ServletException;

/**
 * This component is responsible for receiving a payment
 * group or claimable item and optionally an order. A lookup is done to return the
 * claimable item and its remaining amount.
 *
 */
public class ClaimableLookup extends DynamoServlet {

  public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/ClaimableLookup.java#3 $$Change: 1174351 $";


  /**
   * The resource name for our resources.
   */
  static final String MY_RESOURCE_NAME =
    "atg.commerce.csr.order.UserResources";

  /**
   * The resource bundle for this class
   */
  private static ResourceBundle sResourceBundle =
    ResourceBundle.getBundle(MY_RESOURCE_NAME, LangLicense.getLicensedDefault());

  // the following parameter indicate where the claimable id to lookup up is located
  public static final ParameterName CLAIMABLE_ID = ParameterName.getParameterName("claimableId");
  /**
   * The payment option is read from this parameter. It may hold either a PaymentGroup or a
   * claimable repository item.
   */
  public static final ParameterName PAYMENT_GROUP = ParameterName.getParameterName("paymentGroup");
  public static final ParameterName ORDER = ParameterName.getParameterName("order");

  // the following parameter determine where the
  // ClaimableLookup servlet will look to serve its output (claimable item)
  public static final ParameterName OUTPUT = ParameterName.getParameterName("output");

  // the following parameter determine where the
  // ClaimableLookup servlet will look to serve any error messages
  public static final ParameterName ERROR = ParameterName.getParameterName("error");
  
  // the following parameter defines the name under which the claimable item
  // is put out into the request scope to be used in the output and error branches
  public static final String CLAIMABLE_ITEM = "claimableItem";

  // the following parameter defines the name under which the remaining claimable amount
  // is put out into the request scope to be used in the output and error branches
  public static final String REMAINING_AMOUNT = "remainingAmount";

  // the following parameter defines the name under which the boolean flag indicating
  // if payment type is supported
  public static final String IS_SUPPORTED = "isSupported";

  // the following constant defines name under which an error message is put out
  // into the request scope to be used in the error branch
  public static final String ERROR_MSG = "errorMessage";

  // the following are error message keys corresponding to entries in UserResources.properties
  public static final String MSG_NO_CLAIMABLE_ITEM = "noClaimableItem";
  public static final String MSG_NO_CLAIMABLE_ID = "noClaimableId";
  public static final String MSG_ERROR_WHILE_FETCHING_CLAIMABLE_ITEM = "errorWhileFetchingClaimableItem";
  public static final String MSG_NULL_PAYMENT_GROUP = "nullPaymentGroup";
  
  /**
   * These strings are compared both with the type from getClaimableType and with a payment group's
   * class type. Any other type string reads no amounts from the claimable item.
   */
  protected static final String GIFT_CERTIFICATE_TYPE = "giftCertificate";
  protected static final String STORE_CREDIT_TYPE = "storeCredit";

  /**
   * The claimable id to conduct lookup with.
   */
  String mClaimableId;

  /**
   * The CSR agent tools.
   */
  CSRAgentTools mCSRAgentTools;

  /**
   * The payment group containing the gift certificate or store credit.
   */
  PaymentGroup mPaymentGroup;

  /**
   * An object which is a Claimable type or a PaymentGroup.
   */
  Object mPaymentOption;

  /**
   * The parent Order, where the PaymentGroup lies.
   */
  Order mOrder;

  /**
   * Initializes the input parameters of the request.
   *
   * @param pRequest HTTP servlet request
   *
   */
  public void initializeRequestParameters(DynamoHttpServletRequest pRequest) {

    // lookup the claimable id and set property value
    setClaimableId((String) getInputParameter(pRequest, CLAIMABLE_ID));

    // lookup the payment group and set property value
    setPaymentOption(getInputParameter(pRequest, PAYMENT_GROUP));

    // Set the order if it exists
    try {
      // Only a non-null order replaces the current value. A request without one keeps whatever
      // order this component already holds, while claimable id and payment option are always
      // overwritten.
      Order order = (Order) pRequest.getObjectParameter(ORDER);
      if (order != null) {
        setOrder(order);
      }
    } catch (ClassCastException cce) {
      // A parameter that is not an Order is logged and ignored, and the lookup carries on with the
      // order already set.
      if (isLoggingError()) {
        logError(ResourceUtils.getMsgResource("typeNotOrder", MY_RESOURCE_NAME, sResourceBundle));
        logError(cce);
      }
    }
  }

  /**
   * Looks up and returns the input parameter from the request.
   *
   * @param pReq HTTP servlet request
   * @param pInputParamter parameter name
   *
   * @return input parameter
   *
   */
  public Object getInputParameter(DynamoHttpServletRequest pReq, ParameterName pInputParamter) {
    return pReq.getObjectParameter(pInputParamter);
  }

  /**
   * This method returns the type of claimable. Note that this method can be extended to include
   * logic to determine the type of claimable service.
   *
   * @param pClaimableItem the claimable repository item
   *
   * @return the claimable type, or null if the item is neither a gift certificate nor a store credit
   *
   */
  public String getClaimableType(RepositoryItem pClaimableItem) {
    String claimableType = null;
    // The descriptor names compared below come from the claimable tools, so CSRAgentTools must be
    // configured.
    ClaimableTools ct = getCSRAgentTools().getClaimableManager().getClaimableTools();
    try {
      // Gift certificate is checked first. A descriptor matching neither name gives null, and so
      // does a RepositoryException after logging. A null item throws NullPointerException.
      if (pClaimableItem.getItemDescriptor().getItemDescriptorName().equals(ct.getGiftCertificateItemDescriptorName())) {
        claimableType = GIFT_CERTIFICATE_TYPE;
      } else if (pClaimableItem.getItemDescriptor().getItemDescriptorName().equals(ct.getStoreCreditItemDescriptorName())) {
        claimableType = STORE_CREDIT_TYPE;
      }
    } catch (RepositoryException re) {
      if (isLoggingError()) {
        logError("Error while looking up store credit or gift certificate", re);
      }
    }

    return claimableType;
  }

  /**
   * This method kicks off the execution of the component. It first extracts the parameters from
   * the request and then proceeds to find the claimable item. If
   * successful, the claimable item is put out into the request scope to be used within the OUTPUT
   * branch. If unsuccessful, the ERROR branch is serviced.
   *
   * @param pRequest HTTP servlet request
   * @param pResponse HTTP servlet response
   *
   * @throws ServletException if an error occurs
   * @throws IOException if an error occurs
   *
   */
  public void service(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) throws ServletException, IOException {

    if (isLoggingDebug()) {
      logDebug("Entering service() ::");
    }

    // initialize request parameters
    initializeRequestParameters(pRequest);
    String msg = null;
    
    // With no payment option there is nothing to look up. The ERROR branch is served with the
    // message, and OUTPUT never runs.
    if (getPaymentOption() == null) {
      msg = ResourceUtils.getMsgResource(MSG_NULL_PAYMENT_GROUP, MY_RESOURCE_NAME, sResourceBundle);
      pRequest.setParameter(ERROR_MSG, msg);
      pRequest.serviceLocalParameter(ERROR, pRequest, pResponse);
      return;
    }

    // A CommerceException from any step routes to ERROR, but parameters already set on the request
    // stay there.
    try {
      // now get the remaining claimable amount and make it available as an output parameter
      pRequest.setParameter(REMAINING_AMOUNT, Double.valueOf(getRemainingAmount(getPaymentOption(), getOrder())));

      // now get the claimable item and make it available as an output parameter
      if (getPaymentOption() instanceof RepositoryItem) {
        pRequest.setParameter(CLAIMABLE_ITEM, getPaymentOption());
      } else {
    	  // Anything that is not a repository item is treated as a PaymentGroup. Any other type
    	  // fails this cast with ClassCastException, which is not caught here.
    	  pRequest.setParameter(CLAIMABLE_ITEM, getClaimableItem((PaymentGroup) getPaymentOption(), getOrder()));  
      }
      
      // An unknown claimable item still reaches OUTPUT, with isSupported false.
      pRequest.setParameter(IS_SUPPORTED, isSupportedPaymentType(getPaymentOption(), getOrder()));

      // now service the local parameter OUTPUT
      pRequest.serviceLocalParameter(OUTPUT, pRequest, pResponse);
    } catch (CommerceException e) {
      if (isLoggingError()) {
        logError(e.getMessage());
      }
      pRequest.serviceLocalParameter(ERROR, pRequest, pResponse);
    }
  }
  
  
  /**
   * Returns the unauthorized amount left on the claimable item. When the order is being edited,
   * the amount of the current payment group is added back.
   *
   * @param pClaimable the claimable repository item
   *
   * @param pClaimableType the claimable type
   *
   * @return the rounded remaining amount
   *
   */
  public double getRemainingAmount(RepositoryItem pClaimable, String pClaimableType) {
    ClaimableTools ct = getCSRAgentTools().getClaimableManager().getClaimableTools();
    double total = 0.0; 
    double amountAuthorized = 0.0;
    // An unknown type leaves both amounts at 0. Each property value must be a Double, and a null
    // value throws NullPointerException on unboxing.
    if (STORE_CREDIT_TYPE.equals(pClaimableType)) {
      total = ((Double) pClaimable.getPropertyValue(ct.getStoreCreditAmountPropertyName())).doubleValue();
      amountAuthorized = ((Double) pClaimable.getPropertyValue(ct.getStoreCreditAmountAuthorizedPropertyName())).doubleValue();
    } else  if (GIFT_CERTIFICATE_TYPE.equals(pClaimableType)) { 
      total = ((Double) pClaimable.getPropertyValue(ct.getGiftCertificateAmountPropertyName())).doubleValue();
      amountAuthorized = ((Double) pClaimable.getPropertyValue(ct.getGiftCertificateAmountAuthorizedPropertyName())).doubleValue();     
    }
    // Example: an amount of 50.0 with 20.0 authorized leaves 30.0.
    double maxAmount = total - amountAuthorized;
    // While the order is in clone edit state, the current payment group's amount is added back:
    // 30.0 plus a group amount of 15.0 gives 45.0. A repository item option never gets this
    // addition.
    if (getCSRAgentTools().isCloneEditState(getOrder()) && getPaymentOption() instanceof PaymentGroup) {
      maxAmount += ((PaymentGroup)getPaymentOption()).getAmount();
    }
    
    // Rounded by the pricing tools, so the result can differ slightly from the raw subtraction.
    return getCSRAgentTools().getPricingTools().round(maxAmount);
  }

  /**
   * This method returns the remaining amount for the input payment option.
   *
   * @param pPaymentOption a payment group or a claimable repository item
   * 
   * @param pOrder The parent order.
   *
   * @return double The remaining claimable amount.
   * 
   * @throws CommerceException
   *
   */
  public double getRemainingAmount(Object pPaymentOption, Order pOrder) throws CommerceException {
    // The payment group class type stands in as the claimable type here. It must equal storeCredit
    // or giftCertificate for any amount to be read.
    if (pPaymentOption instanceof PaymentGroup) {
      PaymentGroup pg = (PaymentGroup) pPaymentOption;
      RepositoryItem claimableItem = getClaimableItem(pg, pOrder);
      // Groups that are neither store credit nor gift certificate, or whose number finds no item,
      // give 0.0.
      if (claimableItem != null) {
        return getRemainingAmount(claimableItem, pg.getPaymentGroupClassType());
      }
    } else if (pPaymentOption instanceof RepositoryItem){
      RepositoryItem ri = (RepositoryItem) pPaymentOption;
      return getRemainingAmount(ri, getClaimableType(ri));
    }
    
    // Also reached for a null option and for objects of any other type.
    return 0.0d;
  }

  /**
   * This method returns the claimable repository item based on the gift certificate/store credit number
   * in the payment group.
   *
   * @param pPaymentGroup the payment group potentially containing the gift certificate/store credit
   * 
   * @param pOrder The parent order.
   *
   * @return claimable repository item
   * 
   * @throws CommerceException
   *
   */
  public RepositoryItem getClaimableItem(PaymentGroup pPaymentGroup, Order pOrder) throws CommerceException {
    RepositoryItem claimableItem = null;
    try {
      // only look for a claimable item if the payment group is a store credit or gift certificate
      if (pPaymentGroup instanceof StoreCredit) {
        claimableItem = getCSRAgentTools().getClaimableItem(((StoreCredit)pPaymentGroup).getStoreCreditNumber());
      } else if (pPaymentGroup instanceof GiftCertificate){
        claimableItem = getCSRAgentTools().getClaimableItem(((GiftCertificate) pPaymentGroup).getGiftCertificateNumber());
      }
      
      // Null for any other payment group type.
      return claimableItem;
    } catch (RepositoryException re) {
      if (isLoggingError()) {
        logError("The following error has occurred :: " + re.getMessage());
      }

      // Wrapped so that service routes the failure to the ERROR branch instead of failing the
      // request.
      throw new CommerceException("The following error has occurred :: ", re);
    }
  }

  
  /**
   * Returns true if object passed is supported.
   * 
   * @param pPaymentOption
   * 
   * @param pOrder
   *
   * @return true for store credits, gift certificates and claimable items of a known type
   * 
   * @throws CommerceException
   *
   */
  public boolean isSupportedPaymentType(Object pPaymentOption, Order pOrder) throws CommerceException {
    // && binds tighter than ||. A repository item therefore counts only when its claimable type is
    // known, while StoreCredit and GiftCertificate groups always count. pOrder is not used.
    if (pPaymentOption instanceof StoreCredit || pPaymentOption instanceof GiftCertificate 
        || pPaymentOption instanceof RepositoryItem && getClaimableType((RepositoryItem) pPaymentOption) != null) {
      return true;
    }
    
    return false;
  }


  /**
   * Output parameter: getter for property claimableId.
   *
   * @return The claimable id
   *
   */
  public String getClaimableId() {
    return mClaimableId;
  }

  /**
   * Output parameter: setter for property claimableId.
   *
   * @param pClaimableId the claimable id
   *
   */
  public void setClaimableId(String pClaimableId) {
    mClaimableId = pClaimableId;
  }

  /**
   * Input parameter: setter for property order.
   *
   * @param pOrder order
   *
   */
  public void setOrder(Order pOrder) {
    mOrder = pOrder;
  }

  /**
   * Input parameter: getter for property order
   *
   * @return Order
   *
   */
  public Order getOrder() {
    return mOrder;
  }


  /**
   * Getter of the CSR agent tools.
   *
   * @return The CSR agent tools
   *
   */
  public CSRAgentTools getCSRAgentTools() {
    return mCSRAgentTools;
  }

  /**
   * Setter of the CSR agent tools.
   *
   * @param pAgentTools The CSR agent tools
   *
   */
  public void setCSRAgentTools(CSRAgentTools pAgentTools) {
    mCSRAgentTools = pAgentTools;
  }

  /**
   * Getter of the payment group.
   *
   * @return The payment group
   *
   */
  public PaymentGroup getPaymentGroup() {
    return mPaymentGroup;
  }

  /**
   * Setter of the payment group.
   *
   * @param pPaymentGroup The payment group
   *
   */
  public void setPaymentGroup(PaymentGroup pPaymentGroup) {
    mPaymentGroup = pPaymentGroup;
  }

  /**
   * Getter for PaymentOption property.
   * 
   * @return a payment group or a claimable repository item
   *
   */
  public Object getPaymentOption() {
    return mPaymentOption;
  }

  /**
   * Setter for PaymentOption property.
   * 
   * @param pPaymentOption a payment group or a claimable repository item
   *
   */
  public void setPaymentOption(Object pPaymentOption) {
    mPaymentOption = pPaymentOption;
  }
}
