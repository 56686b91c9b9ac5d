package atg.commerce.csr.order.appeasement;

import atg.beans.DynamicBeans;
import atg.beans.PropertyNotFoundException;
import atg.commerce.CommerceException;
import atg.commerce.claimable.ClaimableTools;
import atg.commerce.csr.appeasement.Appeasement;
import atg.commerce.csr.appeasement.AppeasementEvent;
import atg.commerce.csr.appeasement.AppeasementEventMessageSource;
import atg.commerce.csr.appeasement.AppeasementStates;
import atg.commerce.csr.events.CSRAgentMessagingTools;
import atg.commerce.csr.order.ConfirmationInfo;
import atg.commerce.csr.returns.ReturnException;
import atg.commerce.csr.returns.ReturnRequest;
import atg.commerce.csr.returns.ReturnTools;
import atg.commerce.csr.util.CSRAgentTools;
import atg.commerce.order.CreditCardRefund;
import atg.commerce.order.Order;
import atg.commerce.order.PaymentGroup;
import atg.commerce.order.PaymentGroupManager;
import atg.commerce.order.Refund;
import atg.commerce.order.ShippingGroup;
import atg.commerce.order.StoreCredit;
import atg.commerce.order.StoreCreditRefund;
import atg.commerce.payment.PaymentManager;
import atg.commerce.pricing.PricingTools;
import atg.commerce.util.PipelineUtils;
import atg.core.i18n.LayeredResourceBundle;
import atg.core.util.ResourceUtils;
import atg.dtm.TransactionDemarcation;
import atg.dtm.TransactionDemarcationException;
import atg.nucleus.GenericService;
import atg.payment.creditcard.CreditCardInfo;
import atg.payment.creditcard.CreditCardTools;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.service.dynamo.LangLicense;
import atg.service.pipeline.PipelineResult;
import atg.service.pipeline.RunProcessException;
import atg.svc.agent.environment.EnvironmentTools;
import atg.userprofiling.Profile;
import atg.userprofiling.ProfileTools;
import atg.userprofiling.email.TemplateEmailException;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.SystemException;
import javax.transaction.TransactionManager;

/**
 * <p>
 * This class represents a "starting point" for appeasement handling in the CSR
 * application. All actual operations relating to distribution of the appeasement
 * refund to different refund methods are handled here. The calculateRefundAdjustedTotal
 * method in this class is a core method that represents the remaining amount the
 * order can be reduced by, taking into account returns and completed appeasements.
 * </p>    
 * 
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class AppeasementManager extends GenericService {

  //-------------------------------------
  /** Class version string     */

  public static final String CLASS_VERSION =
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/appeasement/AppeasementManager.java#2 $$Change: 1180288 $";

  //-------------------------------------
  
  /** User messages **/
  static final String RESOURCE_NAME = "atg.commerce.csr.order.appeasement.UserMessages";

  /** User messages **/
  protected static ResourceBundle sResourceBundle = ResourceUtils.getBundle(
    RESOURCE_NAME, LangLicense.getLicensedDefault());
  
  //-------------------------------------
  /** String to describing the appeasement type for shipping   */
  public final String SHIPPING_TYPE                   = "shipping";
  /** String to describing the appeasement type for order      */
  public final String ORDER_TYPE                      = "items";
  /** String to describing the property for order      */
  public final String ORDER_PROPERTY                  = "order";
  /** String to describing the property for state   */
  public final String STATE_PROPERTY                  = "state";
  /** String to describing the property for the profile item   */
  public final String PROFILE_ITEM_PROPERTY           = "user";
  
  public final String APPEASEMENT_PARAM_NAME 				= "appeasement";           
  
  //-------------------------------------

  /** JNDI Context variable.           */
  private InitialContext mJNDIContext = null;
  /** ReturnTools component            */
  protected ReturnTools mReturnTools;
  /** CSRAppeasementTools              */
  protected CSRAppeasementTools mCSRAppeasementTools;
  /** AppeasementStates                */
  protected AppeasementStates mAppeasementStates;
  /** CSRAgentTools                    */
  protected CSRAgentTools mCSRAgentTools;
  /** CSRAgentMessagingTools           */
  protected CSRAgentMessagingTools mAgentMessagingTools;
  /** PricingTools component           */
  protected PricingTools mPricingTools;
  /** Property for internal profile tools component.  */
  protected ProfileTools mInternalProfileTools;
  /**
   * Property for appeasement event message source.
   */
  protected AppeasementEventMessageSource mAppeasementEventMessageSource;
  /** PaymentGroupManager                 */
  protected PaymentGroupManager mPaymentGroupManager;
  /** PaymentManager                      */
  protected PaymentManager mPaymentManager;
  /** TransactionManager                  */
  protected TransactionManager mTransactionManager;
  /** StoreCredit info class              */
  protected String mStoreCreditInfoClass;

  /** Property for the descriptor name */
  protected String mAppeasementItemDescriptorName;
  /** Property for the appeasement type */
  protected String mApeasementTypePropertyName;
  /** Property for the string amount     */
  protected String mAppeasementAmountPropertyName;
  /** Property for the origin of the appeasement    */
  protected String mOriginOfAppeasementPropertyName;
  /** Property for the code of the appeasement      */
  protected String mAppeasementReasonCodePropertyName;
  /** Property for the appeasement comments         */
  protected String mAppeasementCommentsPropertyName;
  /** Property for the appeasement state            */
  protected String mAppeasementStatePropertyName;
  /** Property for the appeasement creation date    */
  protected String mAppeasementCreationDatePropertyName;
  /** Property for the agent id                     */
  protected String mAgentIdPropertyName;
  /** Property for the order id                     */
  protected String mOrderIdPropertyName;
  /** Property for the payment group id             */
  protected String mPaymentGroupIdPropertyName;
  /** Property for the created date                 */
  protected String mCreatedDatePropertyName;
  /** Property for the amount credited              */
  protected String mAmountCreditedPropertyName;
  /** Property for the store credit type           */
  protected String mStoreCreditType;
  /** Property for the credit card type            */
  protected String mCreditCardType;
  
  //-------------------------------------
  /** Origin of the appeasement    */
  protected String mOriginOfAppeasement;
  /** Property name for the descriptor name */
  protected String mAppeasementRefundItemDescriptorName;
  /** Property name for the appeasement refund string amount   */
  protected String mAppeasementRefundAmountPropertyName;
  /** Property name for the appeasement refund type            */
  protected String mAppeasementRefundTypePropertyName;
  /** Property name for the payment group id for the refund    */
  protected String mAppeasementRefundPaymentGroupIdPropertyName;
  
  /** Contains the pipeline chain used to populate refund settlement amounts */
  protected String mApplyRefundAmountsPipelineChainId;
  
  /** Contains the pipeline chain used to create an appeasement */
  protected String mCreateAppeasementPipelineChainId;
  
  /** Contains the pipeline chain used to submit an appeasement */
  protected String mSubmitAppeasementPipelineChainId;
  
  /** Contains the pipeline chain used to submit an approved appeasement */
  protected String mSubmitApprovedAppeasementPipelineChainId;
  
  /** Contains the pipeline chain used to process an appeasement */
  protected String mProcessAppeasementPipelineChainId;
  
  /** The class of Appeasement to create */
  protected Class<Appeasement> mAppeasementClass;
  
  public static final String EMAIL_PROPERTY = "email";
	// The value is matched ignoring case against stored states, so pending_approval also matches.
	public static final String PENDING_APPROVAL = "PENDING_APPROVAL";

  /**
   * Default Constructor.
   */
  public AppeasementManager() {
    // A failed JNDI lookup does not stop construction. getJNDIContext tries again on first use and
    // throws at that point.
    try {
      mJNDIContext = new InitialContext();
    } catch (NamingException ne) {
      mJNDIContext = null;
    }
  }

  /**
   * Utility method to get the JNDI Context.
   * @return an InitialContext
   */
  public InitialContext getJNDIContext() throws NamingException {
    // The context is created lazily here only when the constructor could not create it.
    if(mJNDIContext == null)
      mJNDIContext = new InitialContext();
    return mJNDIContext;
  }

  
  /**
   * Sets the ReturnTools component.
   * @param pReturnTools
   */
  public void setReturnTools(ReturnTools pReturnTools) {
    mReturnTools = pReturnTools;
  }
  /**
   * Gets the ReturnTools component.
   */
  public ReturnTools getReturnTools() {
    return mReturnTools;
  }

  /**
   * Sets the CSRAppeasementTools component.
   * @param pCSRAppeasementTools
   */
  public void setCSRAppeasementTools(
    CSRAppeasementTools pCSRAppeasementTools) {
    mCSRAppeasementTools = pCSRAppeasementTools;
  }
  /**
   * Gets the CSRAppeasementTools component.
   */
  public CSRAppeasementTools getCSRAppeasementTools() {
    return mCSRAppeasementTools;
  }
  
  /**
   * Sets the AppeasementStates property
   * @param pAppeasementStates
   */
  public void setAppeasementStates(
    AppeasementStates pAppeasementStates ) {
      mAppeasementStates = pAppeasementStates;
  }
  /**
   * Gets the AppeasementStates property
   * @return AppeasementStates
   */
  public AppeasementStates getAppeasementStates() {
    return mAppeasementStates;
  }

  /**
   * Sets the CSRAgentTools component.
   * @param pCSRAgentTools
   */
  public void setCSRAgentTools(CSRAgentTools pCSRAgentTools) {
    mCSRAgentTools = pCSRAgentTools;
  }
  /**
   * Gets the CSRAgentTools component.
   */
  public CSRAgentTools getCSRAgentTools() {
    return mCSRAgentTools;
  }

  /**
   * Sets the CSRAgentMessagingTools component.
   * @param pAgentMessagingTools
   */
  public void setAgentMessagingTools(CSRAgentMessagingTools pAgentMessagingTools) {
    mAgentMessagingTools = pAgentMessagingTools;
  }
  /**
   * Gets the CSRAgentMessagingTools component.
   */
  public CSRAgentMessagingTools getAgentMessagingTools() {
    return mAgentMessagingTools;
  }

  /**
   * Sets the PricingTools component.
   * @param pPricingTools
   */
  public void setPricingTools(PricingTools pPricingTools) {
    mPricingTools = pPricingTools;
  }
  /**
   * Gets the PricingTools component.
   */
  public PricingTools getPricingTools() {
    return mPricingTools;
  }

  /**
   * Returns the property for the internal profile tools repository.
   * @return a <code>ProfileTools</code> value
   */
  public ProfileTools getInternalProfileTools() {
    return mInternalProfileTools;
  }

  /**
   * Sets the property for the internal profile tools repository.
   * @param pInternalProfileTools a <code>ProfileTools</code> value
   */
  public void setInternalProfileTools(ProfileTools pInternalProfileTools) {
    mInternalProfileTools = pInternalProfileTools;
  }

  //---------------------------------------------
  // getters/setters for AppeasementEventMessageSource
  //---------------------------------------------


  /**
   * Gets the AppeasementEventMessageSource used by this AppeasementManager instance
   * @return AppeasementEventMessageSource
   */
  public AppeasementEventMessageSource getAppeasementEventMessageSource() {
    return mAppeasementEventMessageSource;
  }

  /**
   * Sets the AppeasementEventMessageSource used by this AppeasementManager instance
   * @param pAppeasementEventMessageSource
   */
  public void setAppeasementEventMessageSource( AppeasementEventMessageSource pAppeasementEventMessageSource ){
     mAppeasementEventMessageSource = pAppeasementEventMessageSource;
  }
  // Getters and setters for payment group manager
  public void setPaymentGroupManager(PaymentGroupManager pPaymentGroupManager) {
    mPaymentGroupManager = pPaymentGroupManager;
  }

  public PaymentGroupManager getPaymentGroupManager() {
    return mPaymentGroupManager;
  }

  // Getters and setters for payment manager
  public void setPaymentManager(PaymentManager pPaymentManager) {
    mPaymentManager = pPaymentManager;
  }

  public PaymentManager getPaymentManager() {
    return mPaymentManager;
  }

  public void setTransactionManager(TransactionManager pTransactionManager) {
    mTransactionManager = pTransactionManager;
  }

  public TransactionManager getTransactionManager() {
    return mTransactionManager;
  }

  // Getters and setters for store credit info class
  public String getStoreCreditInfoClass() {
    return mStoreCreditInfoClass;
  }

  public void setStoreCreditInfoClass(String pStoreCreditInfoClass) {
    mStoreCreditInfoClass = pStoreCreditInfoClass;
  }
  //-------------------------------------
  /**
   * Sets the appeasement item descriptor name
   * @param pAppeasementItemDescriptorName
   */
  public void setAppeasementItemDescriptorName(String pAppeasementItemDescriptorName) {
    mAppeasementItemDescriptorName = pAppeasementItemDescriptorName;
  }
  /**
   * Gets the appeasement item descriptor name
   * @return String
   */
  public String getAppeasementItemDescriptorName() {
    return mAppeasementItemDescriptorName;
  }

  /**
   * Sets the type of appeasement
   * @param pApeasementTypePropertyName
   */
  public void setAppeasementTypePropertyName(String pApeasementTypePropertyName) {
    mApeasementTypePropertyName = pApeasementTypePropertyName;
  }
  /**
   * Gets the type of appeasement
   * @return String
   */
  public String getAppeasementTypePropertyName() {
    return mApeasementTypePropertyName;
  }

  /**
   * Sets the created amount of appeasement property name
   * @param pAppeasementAmountPropertyName
   */
  public void setAppeasementAmountPropertyName(String pAppeasementAmountPropertyName) {
    mAppeasementAmountPropertyName = pAppeasementAmountPropertyName;
  }
  /**
   * Gets the created amount of appeasement property name
   * @return String
   */
  public String getAppeasementAmountPropertyName() {
    return mAppeasementAmountPropertyName;
  }

  /**
   * Sets the created origin of appeasement property name
   * @param pOriginOfAppeasementPropertyName
   */
  public void setOriginOfAppeasementPropertyName(String pOriginOfAppeasementPropertyName) {
    mOriginOfAppeasementPropertyName = pOriginOfAppeasementPropertyName;
  }
  /**
   * Gets the created origin of appeasement property name
   * @return String
   */
  public String getOriginOfAppeasementPropertyName() {
    return mOriginOfAppeasementPropertyName;
  }

  /**
   * Sets the appeasement reason code property name
   * @param pAppeasementReasonCodePropertyName
   */
  public void setAppeasementReasonCodePropertyName(String pAppeasementReasonCodePropertyName) {
    mAppeasementReasonCodePropertyName = pAppeasementReasonCodePropertyName;
  }
  /**
   * Gets the appeasement reason code property name
   * @return String
   */
  public String getAppeasementReasonCodePropertyName() {
    return mAppeasementReasonCodePropertyName;
  }

  /**
   * Sets the appeasement comments property name
   * @param pAppeasementCommentsPropertyName
   */
  public void setAppeasementCommentsPropertyName(String pAppeasementCommentsPropertyName) {
    mAppeasementCommentsPropertyName = pAppeasementCommentsPropertyName;
  }
  /**
   * Gets the appeasement comments property name
   * @return String
   */
  public String getAppeasementCommentsPropertyName() {
    return mAppeasementCommentsPropertyName;
  }

  /**
   * Sets the state of appeasement property name
   * @param pAppeasementStatePropertyName
   */
  public void setAppeasementStatePropertyName(String pAppeasementStatePropertyName) {
    mAppeasementStatePropertyName = pAppeasementStatePropertyName;
  }
  /**
   * Gets the state of appeasement property name
   * @return String
   */
  public String getAppeasementStatePropertyName() {
    return mAppeasementStatePropertyName;
  }

  /**
   * Sets the appeasement creation date property name
   * @param pAppeasementCreationDatePropertyName
   */
  public void setAppeasementCreationDatePropertyName(String pAppeasementCreationDatePropertyName) {
    mAppeasementCreationDatePropertyName = pAppeasementCreationDatePropertyName;
  }
  /**
   * Gets the appeasement creation date property name
   * @return String
   */
  public String getAppeasementCreationDatePropertyName() {
    return mAppeasementCreationDatePropertyName;
  }

  /**
   * Sets the agent id property name
   * @param pAgentIdPropertyName
   */
  public void setAgentIdPropertyName(String pAgentIdPropertyName) {
    mAgentIdPropertyName = pAgentIdPropertyName;
  }
  /**
   * Gets the agent id property name
   * @return String
   */
  public String getAgentIdPropertyName() {
    return mAgentIdPropertyName;
  }

  /**
   * Sets the order id property name
   * @param pOrderIdPropertyName
   */
  public void setOrderIdPropertyName(String pOrderIdPropertyName) {
    mOrderIdPropertyName = pOrderIdPropertyName;
  }
  /**
   * Gets the order id property name
   * @return String
   */
  public String getOrderIdPropertyName() {
    return mOrderIdPropertyName;
  }

  /**
   * Sets the payment group id property name
   * @param pPaymentGroupIdPropertyName
   */
  public void setPaymentGroupIdPropertyName(String pPaymentGroupIdPropertyName) {
    mPaymentGroupIdPropertyName = pPaymentGroupIdPropertyName;
  }
  /**
   * Gets the payment group id property name
   * @return String
   */
  public String getPaymentGroupIdPropertyName() {
    return mPaymentGroupIdPropertyName;
  }

  /**
   * Sets the created date property name
   * @param pCreatedDatePropertyName
   */
  public void setCreatedDatePropertyName(String pCreatedDatePropertyName) {
    mCreatedDatePropertyName = pCreatedDatePropertyName;
  }
  /**
   * Gets the created date property name
   * @return String
   */
  public String getCreatedDatePropertyName() {
    return mCreatedDatePropertyName;
  }


  /**
   * Sets the amount credited property name
   * @param pAmountCreditedPropertyName
   */
  public void setAmountCreditedPropertyName(String pAmountCreditedPropertyName) {
    mAmountCreditedPropertyName = pAmountCreditedPropertyName;
  }
  /**
   * Gets the amount credited property name
   * @return String
   */
  public String getAmountCreditedPropertyName() {
    return mAmountCreditedPropertyName;
  }
  /**
   * Sets the StoreCredit Payment Group type
   * @param pStoreCreditType
   */
  public void setStoreCreditType(String pStoreCreditType) {
    mStoreCreditType = pStoreCreditType;
  }
  /**
   * Gets the StoreCredit Payment Group type
   * @return String
   */
  public String getStoreCreditType() {
    return mStoreCreditType;
  }
  /**
   * Sets the CreditCard Payment Group type
   * @param pCreditCardType
   */
  public void setCreditCardType(String pCreditCardType) {
    mCreditCardType = pCreditCardType;
  }
  /**
   * Gets the CreditCard Payment Group type
   * @return String
   */
  public String getCreditCardType()
  {
    return mCreditCardType;
  }
  /**
   * Sets the origin of appeasement describing where within the itemdescriptor hierarchy it came from
   * e.g. shipping, whole order etc.
   * @param pOriginOfAppeasement the type of descriptor within the 'returns' namespace
   */
  public void setOriginOfAppeasement(String pOriginOfAppeasement) {
    mOriginOfAppeasement = pOriginOfAppeasement;
  }
  /**
   * Gets the origin of appeasement describing where within the itemdescriptor hierarchy it came from
   * @return String
   */
  public String getOriginOfAppeasement()
  {
    return mOriginOfAppeasement;
  }
  /**
   * Gets the name of the item descriptor to use in the repository for appeasement refund information   
   * @return String
   */
  public String getAppeasementRefundItemDescriptorName() {
    return mAppeasementRefundItemDescriptorName;
  }
  /**
   * Sets the name of the item descriptor to use in the repository for appeasement refund information   
   * @param pAppeasementRefundItemDescriptorName Appeasement refund item descriptor
   */
  public void setAppeasementRefundItemDescriptorName(String pAppeasementRefundItemDescriptorName) {
    mAppeasementRefundItemDescriptorName = pAppeasementRefundItemDescriptorName;
  }
  /**
   * Gets the name of the repository property to use for a refunds Amount attribute
   * @return String
   */
  public String getAppeasementRefundAmountPropertyName() {
    return mAppeasementRefundAmountPropertyName;
  }
  /**
   * Sets the name of the repository property to use for a refunds Amount attribute
   * @param pAppeasementRefundAmountPropertyName Refund amount property name
   */
  public void setAppeasementRefundAmountPropertyName(String pAppeasementRefundAmountPropertyName) {
    mAppeasementRefundAmountPropertyName = pAppeasementRefundAmountPropertyName;
  }
  /**
   * Gets the name of the repository property to use for a refunds type attribute
   * @return String
   */
  public String getAppeasementRefundTypePropertyName() {
    return mAppeasementRefundTypePropertyName;
  }
  /**
   * Sets the name of the repository property to use for a refunds type attribute
   * @param pAppeasementRefundTypePropertyName Appeasement refund type property name
   */
  public void setAppeasementRefundTypePropertyName(String pAppeasementRefundTypePropertyName) {
    mAppeasementRefundTypePropertyName = pAppeasementRefundTypePropertyName;
  }

  /**
   * Gets the name of the repository property to use for the corresponding payment group id associated with this 
   * appeasement refund
   * @return String
   */
  public String getAppeasementRefundPaymentGroupIdPropertyName() {
    return mAppeasementRefundPaymentGroupIdPropertyName;
  }
  /**
   * Sets the name of the repository property to use for the corresponding payment group id associated with this 
   * refund
   * @param pAppeasementRefundPaymentGroupIdPropertyName Refund payment group ID
   */
  public void setAppeasementRefundPaymentGroupIdPropertyName(String pAppeasementRefundPaymentGroupIdPropertyName) {
    mAppeasementRefundPaymentGroupIdPropertyName = pAppeasementRefundPaymentGroupIdPropertyName;
  }
  /**
   * Gets the name of the pipeline chain used to distribute the refund amounts
   * @return String
   */
  public String getApplyRefundAmountsPipelineChainId() {
    return mApplyRefundAmountsPipelineChainId;
  }
  /**
   * Sets the name of the pipeline chain used to distribute the appeasement amounts
   * @param pApplyRefundAmountsPipelineChainId Name of the pipeline chain used to
   * set the amounts taken against the different payment groups found in the refund
   * methods of an appeasement
   */
  public void setApplyRefundAmountsPipelineChainId(String pApplyRefundAmountsPipelineChainId) {
    mApplyRefundAmountsPipelineChainId = pApplyRefundAmountsPipelineChainId;
  }
  /**
   * Gets the name of the pipeline chain used to create the appeasement
   * @return String
   */
  public String getCreateAppeasementPipelineChainId() {
    return mCreateAppeasementPipelineChainId;
  }
  /**
   * Sets the name of the pipeline chain used to the create appeasement
   * @param pCreateAppeasementPipelineChainId Name of the pipeline chain
   */
  public void setCreateAppeasementPipelineChainId(String pCreateAppeasementPipelineChainId) {
    mCreateAppeasementPipelineChainId = pCreateAppeasementPipelineChainId;
  }
  
  /**
   * Gets the name of the pipeline chain used to submit the appeasement
   * @return String
   */
  public String getSubmitAppeasementPipelineChainId() {
    return mSubmitAppeasementPipelineChainId;
  }
  /**
   * Sets the name of the pipeline chain used to submit the appeasement
   * @param pSubmitAppeasementPipelineChainId Name of the pipeline chain
   */
  public void setSubmitAppeasementPipelineChainId(String pSubmitAppeasementPipelineChainId) {
    mSubmitAppeasementPipelineChainId = pSubmitAppeasementPipelineChainId;
  }
  
  /**
   * Gets the name of the pipeline chain used to submit the approved appeasement
   * @return String
   */
  public String getSubmitApprovedAppeasementPipelineChainId() {
    return mSubmitApprovedAppeasementPipelineChainId;
  }
  /**
   * Sets the name of the pipeline chain used to submit the approved appeasement
   * @param pSubmitApprovedAppeasementPipelineChainId Name of the pipeline chain
   */
  public void setSubmitApprovedAppeasementPipelineChainId(String pSubmitApprovedAppeasementPipelineChainId) {
    mSubmitApprovedAppeasementPipelineChainId = pSubmitApprovedAppeasementPipelineChainId;
  }
  
  /**
   * Gets the name of the pipeline chain used to process the appeasement
   * @return String
   */
  public String getProcessAppeasementPipelineChainId() {
    return mProcessAppeasementPipelineChainId;
  }
  /**
   * Sets the name of the pipeline chain used to process the appeasement
   * @param pProcessAppeasementPipelineChainId Name of the pipeline chain
   */
  public void setProcessAppeasementPipelineChainId(String pProcessAppeasementPipelineChainId) {
    mProcessAppeasementPipelineChainId = pProcessAppeasementPipelineChainId;
  }
  
  /**
   * Gets the class of Appeasement to create
   * @return the Appeasement class
   */
  public Class<Appeasement> getAppeasementClass() {
  	return mAppeasementClass;
  }
  
  /**
   * Sets the class of Appeasement to create
   * @param pAppeasementClass
   */
  public void setAppeasementClass( Class<Appeasement> pAppeasementClass ) {
  	mAppeasementClass = pAppeasementClass;
  }
  
  /**
   * Calculates the order total (for type "items") or the shipping total (for type "shipping")
   * reduced by the refunds of return requests and by completed appeasements of that type.
   * @param pOrderId
   * @param pType
   * @return the rounded refund adjusted total
   * @throws CommerceException
   * @throws RepositoryException
   */
  public double calculateRefundAdjustedTotal(String pOrderId, String pType) throws CommerceException, RepositoryException {

    if (isLoggingDebug()){
      logDebug("calculateRefundAdjustedTotal for order: " + pOrderId);
    }

    Order order = getCSRAgentTools().getOrderManager().loadOrder(pOrderId);

    double refundAdjustedOrderTotal = 0.0;
    double refundAdjustedShippingTotal = 0.0;
    double returnsRefundAmountTotal = 0.0;
    double orderAppeasementsTotal = 0.0;
    double shippingAppeasementsTotal = 0.0;
    double returnsShippingRefundAmountTotal = 0.0;

    List<RepositoryItem> returnRequests = null;
    
    
    try
    {
        returnRequests = getReturnTools().getReturnRequestsByOrderId(pOrderId);
        if (returnRequests != null) 
        {
          Iterator<RepositoryItem> iterator = returnRequests.iterator();
          while (iterator.hasNext()) 
          {
            RepositoryItem returnRequestItem = iterator.next();
            ReturnRequest returnRequest = getReturnTools().loadReturnRequest(returnRequestItem); 
            
            // Types are compared ignoring case. Any type other than items falls through to the
            // shipping result at the end of the method.
            if (pType.equalsIgnoreCase(ORDER_TYPE))
            {
              // Only the item part of a return counts for the items total. Shipping and tax
              // refunds are taken out, so an allocated 50 with 5 shipping and 3 tax refunded
              // counts 42.
              double allocatedOrderRefund = returnRequest.getAllocatedAmount() - returnRequest.getActualShippingRefund() - returnRequest.getActualTaxRefund();        
              returnsRefundAmountTotal = returnsRefundAmountTotal + allocatedOrderRefund;
            }
            if (pType.equalsIgnoreCase(SHIPPING_TYPE))
            {
              double shippingRefund = returnRequest.getActualShippingRefund();
              returnsShippingRefundAmountTotal = returnsShippingRefundAmountTotal + shippingRefund;
            }
          }
        }
    } 
    catch (ReturnException e) 
    {
       
      if (isLoggingDebug())
        logDebug("Failed to load return request for order : "+order.getId());
              
      // Failures while loading returns are rewrapped with a localized message. Repository failures
      // from the appeasement lookup below pass through unchanged.
      String msg = ResourceUtils.getMsgResource("unableToLoadReturnRequests",AppeasementUserMessage.RESOURCE_BUNDLE, sResourceBundle);
      throw new CommerceException(msg, e);
    }
    
    List<RepositoryItem>  appeasements = null;
    
    appeasements = getCSRAppeasementTools().getAppeasementsByOrderId(pOrderId);
    if (appeasements != null) 
    {
      Iterator<RepositoryItem> iterator = appeasements.iterator();
      while (iterator.hasNext()) 
      {
        RepositoryItem appeasementItem = iterator.next();
        Appeasement appeasement = getCSRAppeasementTools().loadAppeasement(appeasementItem);
        // Only completed appeasements reduce the total. Pending or other states are ignored, so an
        // appeasement awaiting approval does not lower the remaining amount.
        if (appeasement.getAppeasementType().equalsIgnoreCase(ORDER_TYPE) && appeasement.getAppeasementState().equalsIgnoreCase("complete"))
        {
          double allocatedOrderRefund = appeasement.getAppeasementAmount();       
          orderAppeasementsTotal = orderAppeasementsTotal + allocatedOrderRefund;
        }
        if (appeasement.getAppeasementType().equalsIgnoreCase(SHIPPING_TYPE) && appeasement.getAppeasementState().equalsIgnoreCase("complete"))
        {
          double allocatedShippingRefund = appeasement.getAppeasementAmount();       
          shippingAppeasementsTotal = shippingAppeasementsTotal + allocatedShippingRefund;
        }

      }
    }
    
    // Both totals are computed whatever the type. For example, an order total of 100 minus 42
    // returned minus 10 of completed item appeasements gives 48.
    refundAdjustedOrderTotal = order.getPriceInfo().getAmount() - returnsRefundAmountTotal - orderAppeasementsTotal;
    refundAdjustedShippingTotal = getTotalShippingAmount(order) - returnsShippingRefundAmountTotal - shippingAppeasementsTotal;

    if (isLoggingDebug()){
      logDebug("Calculated refund adjusted order total: " + refundAdjustedOrderTotal);
    }

    if (pType.equalsIgnoreCase(ORDER_TYPE))
    {
      // The result is rounded in the currency of the agent's current order, not in a currency read
      // from the loaded order.
      return getPricingTools().round(refundAdjustedOrderTotal, getCSRAgentTools().getCurrencyCodeForCurrentOrder());
    }
    else
    {
      return getPricingTools().round(refundAdjustedShippingTotal, getCSRAgentTools().getCurrencyCodeForCurrentOrder());
    }
  }

  /**
   * Obtains total shipping amount of the order.
   * @param pOrder
   * @return a <code>double</code> total shipping amount of the order
   */
  protected double getTotalShippingAmount(Order pOrder) {
    
    double totalShippingAmount  = 0.0;
    double totalShippingTaxAmount = 0.0;
    
    List<ShippingGroup> shippingGroups = pOrder.getShippingGroups();
    // Null shipping groups are skipped, and a missing or empty list gives 0 without rounding. For
    // example, groups of 5.004 and 3.001 sum to 8.005, which is then rounded to the currency.
    if( shippingGroups != null && shippingGroups.size() > 0 ){
      // Iterate thru the shipping groups and add up the amount
      for( Iterator<ShippingGroup> iter = shippingGroups.iterator(); iter.hasNext(); ){
        ShippingGroup  shippingGroup = (ShippingGroup)iter.next();

        if( shippingGroup != null ){
          // Shipping groups shipping total.
          totalShippingAmount += shippingGroup.getPriceInfo().getAmount(); 
        }  
      }
      totalShippingAmount = getPricingTools().round(totalShippingAmount, getCSRAgentTools().getCurrencyCodeForCurrentOrder());
    }
    
    return totalShippingAmount;
  }
  
  /**
   * Sums the amounts of the completed appeasements of the given type for the order.
   * @param pOrderId
   * @param pAppeasementType
   * @return the total amount of the completed appeasements
   * @throws CommerceException
   * @throws RepositoryException
   */
  public double getTotalAppeasementsValueForOrder(String pOrderId, String pAppeasementType) throws CommerceException, RepositoryException
  {
    Double appeasementsTotal = 0.0;
    try 
    {
      List<RepositoryItem> appeasements = getCSRAppeasementTools().getAppeasementsByOrderId(pOrderId);
      if (appeasements != null) 
      {
        for (Iterator<RepositoryItem> appeasementItr = appeasements.iterator(); appeasementItr.hasNext();)
        {
          Appeasement tempAppeasement = getCSRAppeasementTools().loadAppeasement(appeasementItr.next());
          // Unlike calculateRefundAdjustedTotal, the type is matched case-sensitively here, while
          // the state still ignores case.
          if (tempAppeasement.getAppeasementType().equals(pAppeasementType) && tempAppeasement.getAppeasementState().equalsIgnoreCase("complete"))
          {
            appeasementsTotal = appeasementsTotal + tempAppeasement.getAppeasementAmount();
          }
        }
      }
    }
    catch (CommerceException ce) 
    {
      if (isLoggingError()) 
      {
        logError(ResourceUtils.getMsgResource("unableToLoadAppeasements", AppeasementUserMessage.RESOURCE_BUNDLE, sResourceBundle), ce);
      }
      // Both exception types are logged once here and rethrown wrapped, so callers see a new
      // exception whose cause is the original.
      throw new CommerceException(ce);
    }
    catch (RepositoryException re) 
    {
      if (isLoggingError()) 
      {
        logError(ResourceUtils.getMsgResource("unableToLoadAppeasements", AppeasementUserMessage.RESOURCE_BUNDLE, sResourceBundle), re);
      }
      throw new RepositoryException(re);
    }
    return appeasementsTotal;
  }
  
  /** Helper method to check if an active appeasement is pending for the order.
	 * @param pOrderId 
	 * @throws CommerceException 
	 */
  public boolean checkForPendingAppeasement(String pOrderId) throws CommerceException {
  	RepositoryItem[] appeasements = getCSRAppeasementTools().getAppeasements(pOrderId);
  	
  	if (appeasements != null) {
  		for(RepositoryItem item : appeasements) {
  			// The raw state property is read from the repository item, not from a loaded
  			// Appeasement, and is matched ignoring case.
  			String appeasementState = (String) item.getPropertyValue(STATE_PROPERTY);
  			if (isLoggingDebug()) {
  				logDebug("Current state of appeasement is: " + appeasementState);
  			}
  			if (PENDING_APPROVAL.equalsIgnoreCase(appeasementState)) {
  				return true;
  			}
  		}
  	}
  	return false;	
  }
  
	/**
	 * <p>
	 * Initiates an appeasement by creating the appeasement object for this order and storing it in the order holder.
	 * 
	 * @param pOrder
	 *          The order on which the appeasement is created
	 * @param pExtraParameters
	 *          Extra parameters
	 *           
	 * @return An appeasement object.
	 * @throws CommerceException 
	 * 
	 */
	public Appeasement initiateAppeasement(Order pOrder, Map<?, ?> pExtraParameters) throws CommerceException {
    Profile ownerProfile = new Profile();
    Appeasement appeasement = new Appeasement();
		List<Refund> refunds = null;
    appeasement.setOriginatingOrder(pOrder);
    appeasement.setOrderId(pOrder.getId());
    appeasement.setOriginOfAppeasement(getOriginOfAppeasement());
    
    // The profile is set only if the order's owner can be found. Otherwise it stays null, and the
    // store credit code falls back to the order's profile id.
    if( getCSRAgentTools().getOrderManager().getOrderTools().getProfileTools().locateUserFromId(pOrder.getProfileId(), ownerProfile) ) {
    	appeasement.setProfile(ownerProfile);
    }
    
    Profile agentProfile = getCSRAgentTools().getCSREnvironmentTools().getEnvironmentTools().getAgentProfile();
    if (agentProfile != null) {
    	appeasement.setAgentId(agentProfile.getRepositoryId());
    }
    // Generate refund methods
    refunds = getCSRAppeasementTools().generateRefundMethodsFromOrder(pOrder);
    appeasement.setRefundList(refunds);

    /**
     * Get the store credit and add it to payment groups
     */
    if(appeasement.getStoreCreditRefund() == null)
    {
      // Creating the store credit refund here also adds a store credit payment group to the order
      // and saves the order, so initiating an appeasement changes the order.
      getStoreCreditRefund(appeasement);
    }

    // Save the appeasement in the order holder
    getCSRAgentTools().getCSREnvironmentTools().getOrderHolder().setAppeasement(appeasement);
    
		return appeasement;
	}

	/**
	 * <p>
	 * Distributes the total appeasement amount among the {@link Refund}s of the Appeasement. A store credit refund
	 * is added to the refund list if the appeasement has none, then the sorted refund list is allocated.
	 * 
	 * @param pAppeasement An <code>Appeasement</code> object
	 * @throws CommerceException If there are exceptions in applying the refund amounts.
	 */
	public void allocateAmountsToRefundsList(Appeasement pAppeasement) throws CommerceException {
	  double appeasementAmount = pAppeasement.getAppeasementAmount();
	  // A zero or negative amount leaves all refund amounts exactly as they were.
	  if (appeasementAmount <= 0.0) {
	    return;
	  }
	  
	  if (isLoggingDebug()) {
	    logDebug("The total appeasement refund amount is ::" + appeasementAmount);
	  }
	  
	  List<Refund> refundList = pAppeasement.getRefundList();
	  Refund remainingRefund = null;
	  // A store credit refund is made sure to exist before sorting, so it takes part in the
	  // allocation.
	  if (pAppeasement.getStoreCreditRefund() == null) {
	    remainingRefund = getStoreCreditRefund(pAppeasement);
	  } else {
	    remainingRefund = pAppeasement.getStoreCreditRefund();
	  }
	  
	  // Sorting decides which refund methods are filled first, because the allocation takes from
	  // them strictly in list order.
	  refundList = getCSRAppeasementTools().sortRefundList(refundList);
	  double allocatedAmount = allocateRefundAmountForAppeasement(pAppeasement.getOriginatingOrder(), pAppeasement, appeasementAmount, refundList);
	  appeasementAmount = getPricingTools().round(appeasementAmount - allocatedAmount, getCSRAgentTools().getCurrencyCodeForCurrentOrder());
	}

	/**
	 * Creates a store credit refund for the appeasement, backed by a new store credit item and a store credit
	 * payment group that is added to the originating order.
	 * @param pAppeasement An <code>Appeasement</code> object
	 * @return the created <code>StoreCreditRefund</code>
	 * @throws CommerceException
	 */
	protected Refund getStoreCreditRefund(Appeasement pAppeasement) throws CommerceException {
	  List<Refund> refundList = pAppeasement.getRefundList();
	  // The appeasement's profile takes precedence over the order's profile id as the store credit
	  // owner.
	  String profileId = (pAppeasement.getProfile() != null) ? pAppeasement.getProfile().getRepositoryId() : pAppeasement.getOriginatingOrder().getProfileId();
	  Order order = pAppeasement.getOriginatingOrder();
	  StoreCredit storeCredit = null;
	  StoreCreditRefund storeCreditRefund = null;
	  double scAmount = 0.0;
	  
	  // Use the amount of the first existing store credit refund
	  for (Refund refund : refundList) {
	    if (refund instanceof StoreCreditRefund) {
	      scAmount = refund.getAmount();
	      break;
	    }
	  }
	  
	  TransactionDemarcation td = new TransactionDemarcation();
	  try {
	    // REQUIRED joins the caller's transaction if there is one, so the store credit item and
	    // the order update commit or roll back with it.
	    td.begin(getTransactionManager(), TransactionDemarcation.REQUIRED);
	    // The store credit starts at the amount of the first store credit refund already in the
	    // list, or 0 if there is none. The payment group below uses its repository id as the store
	    // credit number.
	    MutableRepositoryItem storeCreditItem = getCSRAppeasementTools().createStoreCredit(profileId, scAmount, null, true);
	    storeCredit = (StoreCredit) getPaymentGroupManager().createPaymentGroup(getStoreCreditType());
	    storeCredit.setStoreCreditNumber(storeCreditItem.getRepositoryId());
	    storeCredit.setProfileId(profileId);
	    storeCredit.setAmount(scAmount);
	    
	    storeCreditRefund = (StoreCreditRefund) getCSRAppeasementTools().createRefundInstance("storeCredit");
	    storeCreditRefund.setStoreCredit(storeCreditItem);
	    storeCreditRefund.setNoUpperLimit(true);
	    storeCreditRefund.setPaymentGroupId(storeCredit.getId());
	    // The refund is both recorded as the appeasement's store credit refund and appended to its
	    // refund list. This is why callers check getStoreCreditRefund first: calling again would
	    // add a second store credit and payment group.
	    pAppeasement.setStoreCreditRefund(storeCreditRefund);
	    pAppeasement.getRefundList().add(storeCreditRefund);
	    
	    // The order object can be shared by concurrent requests, so adding the payment group,
	    // assigning its amount and saving the order happen under the order's lock.
	    synchronized (order) {
	      getPaymentGroupManager().addPaymentGroupToOrder(order, storeCredit);
	      getCSRAgentTools().getOrderManager().addOrderAmountToPaymentGroup(order, storeCredit.getId(), scAmount);
	      getCSRAgentTools().getOrderManager().updateOrder(order);
	    }
	  } catch (CommerceException e) {
	    try {
	      // The transaction is only marked for rollback here, and the real rollback happens in
	      // td.end. The in-memory order is also cleaned up, because rollback does not touch it.
	      getTransactionManager().getTransaction().setRollbackOnly();
	      if (storeCreditRefund != null && pAppeasement.getOriginatingOrder().getPaymentGroups().contains(storeCreditRefund.getPaymentGroupId())) {
	        getPaymentGroupManager().removePaymentGroupFromOrder(order, storeCreditRefund.getPaymentGroupId());
	      }
	    } catch (SystemException se) {
	      if (isLoggingError()) {
	        logError(se);
	      }
	    }
	    throw new CommerceException(e);
	  } catch (TransactionDemarcationException tde) {
	    // A failure to begin the transaction is only logged. In that case nothing is created and
	    // the method returns null.
	    if (isLoggingError()) {
	      logError(tde);
	    }
	  } finally {
	    try {
	      if (td != null) {
	        td.end();
	      }
	    } catch (TransactionDemarcationException tde) {
	      // A failure to end the transaction is thrown from finally. In Java this replaces any
	      // exception already propagating from the try block.
	      throw new CommerceException(tde);
	    }
	  }
	  return storeCreditRefund;
	}

	/**
	 * Allocates the given amount to the refunds in list order, each up to its maximum refund amount
	 * (-1 meaning no limit); refunds left over get zero.
	 * @return the amount that was allocated
	 * @throws ReturnException
	 */
	protected double allocateRefundAmountForAppeasement(Order pOriginatingOrder, Appeasement pAppeasement, double pRefundAmountToBeAllocated, Collection<Refund> pRefundList) throws ReturnException {
	  
    double unallocatedRefundAmount = pRefundAmountToBeAllocated;
    
    if (isLoggingDebug()) 
      logDebug("Starting to distribute appeasement refund amount to refund methods for order :" + pOriginatingOrder.getId());
        
    // Iterate through the list of eligible refund methods and allocate the remaining amount
    for( Iterator<Refund> iterator = pRefundList.iterator(); iterator.hasNext(); ) {
      // Every refund in the list gets its amount overwritten. Once the amount runs out, the
      // remaining refunds are set to 0, so list order decides which refund methods are used.
      Refund refund = iterator.next();
      
        if (unallocatedRefundAmount > 0.0) 
        {
          double maximumRefundAmount = refund.getMaximumRefundAmount();
          
          // Case: No limit or maximum limit is greater than allocated amount then - the whole appeasement amount is allocated to current refund method
          if(maximumRefundAmount == -1 || maximumRefundAmount>unallocatedRefundAmount)
          {
            refund.setAmount(unallocatedRefundAmount);
            unallocatedRefundAmount = 0.0;
          }
          else
          {
            refund.setAmount(maximumRefundAmount);
            // The remainder is rounded after each step so float error does not build up. For
            // example, 100 over caps of 30 and then no limit gives 30 and 70, and any later
            // refunds get 0.
            unallocatedRefundAmount = getPricingTools().round( unallocatedRefundAmount - maximumRefundAmount, getCSRAgentTools().getCurrencyCodeForCurrentOrder());
          }
        }
        else
        {
          refund.setAmount(0.0);
        }
      }
       
    if (isLoggingDebug()) 
      logDebug("Finished allocating appeasement refund amounts to refund methods for order :" + pOriginatingOrder.getId());
    
    if (isLoggingDebug()) 
      logDebug("The remaining refund amount after the distribution ::" + unallocatedRefundAmount);
      // If every refund hits its cap, part of the amount stays unallocated. The returned value is
      // then less than the amount requested, for example 40 allocated out of 100 with caps of 30
      // and 10.
      double allocatedAmount = getPricingTools().round(pRefundAmountToBeAllocated - unallocatedRefundAmount, getCSRAgentTools().getCurrencyCodeForCurrentOrder());
      
    if (isLoggingDebug()) 
      logDebug("The total distributed refund amount is ::" + allocatedAmount);

    return allocatedAmount;
	}
	

	/**
   * <p>
   *
   * Runs the create appeasement pipeline chain for the appeasement.
   *
   * @param pAppeasement Appeasement object
   * @param pExtraParameters extra params
   * @return pipeline result
   */
  public PipelineResult applyRefundAmounts(Appeasement pAppeasement, Map<String, Object> pExtraParameters) throws CommerceException 
  {
    PipelineResult result = null;
        
    // A caller's map is filled in place, so the pipeline keys below overwrite any entries the
    // caller put under the same names.
    Map<String, Object> params = pExtraParameters;
    if (params == null) 
    {
      params = new HashMap<String, Object>();
    }
    
    // Set parameters for pipeline
    params.put("Appeasement", pAppeasement);
    params.put("AppeasementManager", this);
    params.put("Order", pAppeasement.getOriginatingOrder());
    
    // This runs the create-appeasement chain, not the one named by
    // applyRefundAmountsPipelineChainId. With no chain id configured, nothing runs and null is
    // returned.
    String chainId = getCreateAppeasementPipelineChainId();
    try 
    {
      if (chainId != null)
      {
        result = getCSRAgentTools().getOrderManager().getOrderTools().getPipelineManager().runProcess(chainId, params);
        PipelineUtils.processPipelineErrors(result, this, null);
      }
    } 
    catch (RunProcessException e) 
    {
      throw new CommerceException(e);
    }
    
    return result;
  }
	
	/**
	 * Adds the store credit amount of the appeasement's store credit refund.
	 * @param pAppeasement
	 * @throws CommerceException
	 */
	public void addAmountOfStoreCredits(Appeasement pAppeasement) throws CommerceException {
	  // A missing appeasement or store credit refund is a no-op, not an error.
	  if(pAppeasement==null||pAppeasement.getStoreCreditRefund()==null)
	    return;
	  
	  addStoreCreditAmount( pAppeasement.getStoreCreditRefund(), pAppeasement);
	}
	
	/**
	 * Adds the appeasement amount to the store credit payment group.
	 * @param pStoreCreditRefund
	 * @param pAppeasement An <code>Appeasement</code> object
	 * @throws CommerceException
	 */
	protected void addStoreCreditAmount( StoreCreditRefund pStoreCreditRefund, Appeasement pAppeasement) throws CommerceException
  {
    if( pAppeasement == null ){
      return;
    }
    
    Order orginatingOrder = pAppeasement.getOriginatingOrder();
    
    double storeCreditAmount = 0.0;
    
    // Add to the current store credit amount
    if ( (pStoreCreditRefund != null) && (pStoreCreditRefund.getStoreCredit() != null) && (pAppeasement != null) ) 
    {
      storeCreditAmount = pStoreCreditRefund.getAmount();
      
      try {
        // The appeasement must have a profile here, because its repository id is used as the store
        // credit owner. The refund amount is passed for both amount arguments.
        getCSRAppeasementTools().getClaimableManager().initializeClaimableStoreCredit( pStoreCreditRefund.getStoreCredit(), storeCreditAmount, storeCreditAmount, pAppeasement.getProfile().getRepositoryId(), null);
      } catch ( CommerceException ce){
        throw new CommerceException( ResourceUtils.getMsgResource("errorUpdatingStoreCredit",AppeasementUserMessage.RESOURCE_BUNDLE, sResourceBundle), ce);
      } 
                             
      PaymentGroup paymentGroup = orginatingOrder.getPaymentGroup(pStoreCreditRefund.getPaymentGroupId());
      // The order's payment group is brought to the same amount as the store credit.
      paymentGroup.setAmount(storeCreditAmount);
    }
    
    
  }
	
	/**
	 * <p>
	 * Ensures that the total refund allocations tally with the total appeasement amount when the user is finished with
	 * the Appeasement Create panel.
	 * 
	 * @param pAppeasement An <code>Appeasement</code> object
	 * @throws CommerceException if a credit card is invalid, a refund exceeds its maximum refund amount or the totals don't match.
	 */
	public void validateRefundAllocations(Appeasement pAppeasement) throws CommerceException {
		
		double refundListAmount = 0;
		
		for(Iterator<Refund> refundIterator =  pAppeasement.getRefundList().iterator(); refundIterator.hasNext(); ) {
  			Refund refund = refundIterator.next();
  			// Card checks and per-refund caps stop at the first failing refund. The sum is
  			// compared only after every refund has passed.
  			if(CreditCardRefund.class.isAssignableFrom(refund.getClass())){
  				if(!validateCreditCard(refund)){
  					if(isLoggingDebug()){
  						logDebug("Credit card verification failed for appeasement for order : "+ pAppeasement.getOriginatingOrder().getId());
  					}
  					
  					throw new CommerceException(ResourceUtils.getMsgResource("invalidCreditCard",AppeasementUserMessage.RESOURCE_BUNDLE, sResourceBundle));
  				}
  			}
  			refundListAmount += refund.getAmount();
  			// A maximum of -1 means no limit, as in the allocation.
  			if( refund.getMaximumRefundAmount() != -1 && (refund.getAmount() > refund.getMaximumRefundAmount()) ) {
  				throw new CommerceException(ResourceUtils.getMsgResource("amountExceedsAvailableBalance",AppeasementUserMessage.RESOURCE_BUNDLE, sResourceBundle));
  			}
		}

		// The following business rule makes sure total taken against refund methods = appeasement amount
		if ( getPricingTools().round(refundListAmount, getCSRAgentTools().getCurrencyCodeForCurrentOrder()) != getPricingTools().round(pAppeasement.getAppeasementAmount(), getCSRAgentTools().getCurrencyCodeForCurrentOrder()) ) {
			if(isLoggingDebug()){
				logDebug("Total amounts of refunds list " + getPricingTools().round(refundListAmount, getCSRAgentTools().getCurrencyCodeForCurrentOrder()) + " does not match the  appeasement amount " + pAppeasement.getAppeasementAmount());
			}
			throw new CommerceException(ResourceUtils.getMsgResource("nonMatchingAmounts",AppeasementUserMessage.RESOURCE_BUNDLE, sResourceBundle));
		}
	}
	
	protected boolean validateCreditCard(Refund pRefund){
		CreditCardRefund creditCardRefund = (CreditCardRefund) pRefund;
		PaymentGroup paymentGroup = creditCardRefund.getCreditCard();
		// The payment group must implement CreditCardInfo for this cast. Any nonzero status is
		// treated as invalid.
		int status = CreditCardTools.verifyCreditCard((CreditCardInfo) paymentGroup);
		if(status != 0){
			return false;
		}
		return true;
	}

  /**
   * runs the pipeline to process the asap appeasement
   * @param pAppeasement the appeasement
   * @param pExtraParameters extra params 
   * @return pipeline result
   * @throws CommerceException
   */
  public PipelineResult submitAppeasement(Appeasement pAppeasement, Map<String, Object> pExtraParameters) throws CommerceException 
  {
    PipelineResult result = null;
    
    Map<String, Object> params = pExtraParameters;
    if (params == null) 
    {
      params = new HashMap<String, Object>();
    }
    
    // Set parameters for pipeline
    params.put("Appeasement", pAppeasement);
    params.put("AppeasementManager", this);
    params.put("Order", pAppeasement.getOriginatingOrder());
    // The submit chains also receive the OrderManager, which the create chain does not get.
    params.put("OrderManager", getCSRAgentTools().getOrderManager());
    
    String chainId = getSubmitAppeasementPipelineChainId();
    try 
    {
      if (chainId != null)
      {
        result = (PipelineResult) (getCSRAgentTools().getOrderManager().getOrderTools().getPipelineManager().runProcess(chainId, params));
        
        PipelineUtils.processPipelineErrors(result, this, null);
      }
    } 
    catch (RunProcessException e) 
    {
      throw new CommerceException(e);
    }
    return result;
  }
  
  /**
   * runs the pipeline to fulfill the approved appeasement
   * @param pAppeasement the appeasement
   * @param pExtraParameters extra params
   * @return pipeline result
   * @throws CommerceException if the appeasement could not be submitted.
   */
  public PipelineResult submitApprovedAppeasement(Appeasement pAppeasement, Map<String, Object> pExtraParameters) throws CommerceException 
  {
    PipelineResult result = null;
    
    Map<String, Object> params = pExtraParameters;
    if (params == null) 
    {
      params = new HashMap<String, Object>();
    }
    
    if (isLoggingDebug()){
    	logDebug("set additional params for appeasement");
    }
    
    // Set parameters for pipeline
    params.put("Appeasement", pAppeasement);
    params.put("AppeasementManager", this);
    params.put("Order", pAppeasement.getOriginatingOrder());
    params.put("OrderManager", getCSRAgentTools().getOrderManager());
    
    if (isLoggingDebug()){
    	logDebug("Additional params for appeasement: " + params.toString());
    }
    
    String chainId = getSubmitApprovedAppeasementPipelineChainId();
    
    if (isLoggingDebug()){
    	logDebug("Pipeline chain to sumbit the approved appeasement: " + chainId);
    }
    
    try 
    {
      if (chainId != null)
      {
				// The state becomes complete before the chain runs, so processors see a completed
				// appeasement. A failing chain does not revert it here. With no chain configured,
				// the state is left unchanged.
				getCSRAppeasementTools().updateAppeasementState(pAppeasement, "complete");
        result = (PipelineResult) (getCSRAgentTools().getOrderManager().getOrderTools().getPipelineManager().runProcess(chainId, params));
        PipelineUtils.processPipelineErrors(result, this, null);
      }
    } 
    catch (RunProcessException e) 
    {
      throw new CommerceException(e);
    }
    return result;
  }
  
  /**
   * check if the appeasement needs approval 
   * @param pAppeasement    the appeasement
   * @return if the appeasement needs approval
   */
  public boolean checkIfAppeasementRequiresApproval(Appeasement pAppeasement) 
  {
    // Add any other logic for validation which may be driven from an appeasement
    String state = pAppeasement.getAppeasementState();

    // Add any other logic for validation which may be driven off an Appeasement, for example;
    // validating that Appeasement requires a note, or a sub type is set etc.
    if (state != null && state.equalsIgnoreCase("pending_approval") )
    {
      return true;
    }
    return false;
  }
  

  /**
   * Settles an appeasement by crediting each refund method. A credit card refund above the maximum refundable
   * amount is credited up to that maximum and the remainder is issued as a store credit.
   *
   * @param pAppeasement The appeasement
   * @return boolean true when all refunds were processed
   * @throws CommerceException
   */
  public boolean settleAppeasement(Appeasement pAppeasement) throws CommerceException 
  {
    if (isLoggingDebug()) {
      logDebug("entered settleAppeasement " + pAppeasement);
    }
    
    Order order = pAppeasement.getOriginatingOrder();
    Set<RepositoryItem> credits = new HashSet<RepositoryItem>();  // Collection of store credits that have been created
    double maxAmountAllowed = 0.0;
    double maxAmountToCredit = 0.0;
    double newRefundAmount = 0.0;
   
    String profileId = null;
    
    // Get the owner's profile if it exists: otherwise get the profile from the order
    if( pAppeasement.getProfile() != null ){
    	profileId =  pAppeasement.getProfile().getRepositoryId();
    } 
    else {
    	profileId =  order.getProfileId();
    }
    
    // Iterate through refund list and apply credit accordingly
    // Get the list of refund methods
    List<Refund> refundList = pAppeasement.getRefundList();
    
    // Process the refunds
    String refundType = null;
  
    try
    {
      // Each refund is settled on its own. If one fails, the refunds already credited or issued
      // are not undone here, and the catch below wraps every exception, including the
      // ReturnException for a missing recipient, in a CommerceException.
      for (Refund refundMethod : refundList) 
      {
        Refund refund = refundMethod;
        if (isLoggingDebug())
        {
          logDebug("processing refund : "+refund);
        }
      
        refundType = refund.getRefundType();
        double refundAmount = refund.getAmount();
        
        // Apply the refund for the credit cards and store credits, check the maximum allowed before applying
        newRefundAmount = refundAmount;
        
        // Refunds with a zero or negative amount are skipped entirely, so the zero amounts left by
        // the allocation never reach the payment manager.
        if( newRefundAmount > 0 ){
        	
        	if ("creditCard".equals(refundType)) 
        	{
          
	        	CreditCardRefund ccRefund = (CreditCardRefund) refund;
	        	
	        	if (isLoggingDebug()){
	        		logDebug("this is a credit-card refund method");
	        		logDebug("paymentGroupId="+ccRefund.getCreditCard().getId());
	        	}
	        	
	          	PaymentGroup paymentGroup = ccRefund.getCreditCard();
	          	// The cap is fetched again at settle time from the payment group, so it may differ
	          	// from the maximum used when the amounts were allocated. A card amount above it is
	          	// split rather than rejected.
	          	maxAmountAllowed = getCSRAppeasementTools().getMaximumRefundAmount(paymentGroup);
	          	// If the new refund amount is valid - settle accordingly
	           
	          	if (refundAmount > maxAmountAllowed) 
	          	{
	            	if (isLoggingDebug()){
	            		logDebug("Issuing max amount " + maxAmountAllowed);
	            	}
	            
		            //settle the credit card with the maximum allowed amount
		            getPaymentManager().credit(pAppeasement.getOriginatingOrder(), paymentGroup, maxAmountAllowed);
		            //cover the remainder of the refund method amount to the appeasement with a store credit
		
		            if (isLoggingDebug()){
        					logDebug("Creating an additional store credit " + getPricingTools().round(refundAmount - maxAmountAllowed,getCSRAgentTools().getCurrencyCodeForCurrentOrder()));
        				}
		            
		            // The part above the card's cap becomes a new store credit for the same
		            // profile, rounded to the currency. For example, a refund of 80 with a cap of
		            // 50 credits the card 50 and issues a store credit of 30.
		            credits.add(getCSRAppeasementTools().createStoreCredit(profileId, getPricingTools().round(refundAmount - maxAmountAllowed, getCSRAgentTools().getCurrencyCodeForCurrentOrder()), null, false));
		            
	          	} 
	          	else 
	          	{
	            	if (isLoggingDebug()){
	            		logDebug("Issuing full amount " + refundAmount);
	            	}
	            
		            //settle the credit card with the refund method amount
		            getPaymentManager().credit(order, paymentGroup, refundAmount);
	          	}	
        	}
        	else if ( "storeCredit".equals(refundType) )
        	{
        		if (isLoggingDebug()){
	          		logDebug("this is a store credit refund");
	          	}
	        	
	        	// If no valid profile, we can't credit a store credit
        		if( profileId == null ){
        			if (isLoggingDebug()){
	        			logDebug("No store credit recipient was identified");
	        		}
	        		
        			throw new ReturnException(ResourceUtils.getMsgResource("errorNoStoreCreditRecipient", AppeasementUserMessage.RESOURCE_BUNDLE, sResourceBundle));
        		}
	        	
	        	// Use the refund's store credit item if there is one, otherwise create a new store credit
        		RepositoryItem storeCreditItem = ((StoreCreditRefund) refund).getStoreCredit();
	    		if( storeCreditItem != null ){
	    			
	    			try {
	    				ClaimableTools ct = getCSRAppeasementTools().getClaimableManager().getClaimableTools();
	    				// A store credit item created when the appeasement was initiated is
	    				// reused. Its owner is set to the resolved profile before it is saved, and
	    				// it is persisted only if it is still transient.
	    				DynamicBeans.setPropertyValue(storeCreditItem, ct.getStoreCreditOwnerIdPropertyName(), profileId);
	    				((MutableRepository)ct.getClaimableRepository()).updateItem((MutableRepositoryItem)storeCreditItem);
		    			if( storeCreditItem.isTransient()){
		    				ct.persistTransientClaimableItem(storeCreditItem);				    				
		    			}
	    			} catch ( PropertyNotFoundException pnfe ){
	    				throw new CommerceException( ResourceUtils.getMsgResource("errorNoStoreCreditRecipient", AppeasementUserMessage.RESOURCE_BUNDLE, sResourceBundle ), pnfe );
	    			} catch ( RepositoryException re ){
	    				throw new CommerceException( ResourceUtils.getMsgResource("errorUpdatingStoreCredit", AppeasementUserMessage.RESOURCE_BUNDLE, sResourceBundle ), re );
	    			}
		        } else {
		        	// Without an existing item, a new store credit is created for the full refund
		        	// amount.
		        	storeCreditItem = getCSRAppeasementTools().createStoreCredit(profileId, refundAmount, null, false);
		        }

				credits.add( storeCreditItem );
	    		
	        } else {
	        	// Place-holder for handling any alternate Credit Types that may have been introduced
	        	issueAlternateCreditType(order, pAppeasement, credits, profileId, refund, refundAmount);
	        }
        } 
      } // End of main for loop
      
      // true is the only normal result; any failure is reported by exception instead.
      return true;
    }
    catch (Exception e) 
    {
      throw new CommerceException(e);
    }
  }  

  /**
   * Sends a atg event for this appeasement that has been processed
   * @param pAppeasement
   */
  public void sendAppeasementProcessedEvent(Appeasement pAppeasement)
  {
    AppeasementEvent appeasementEvent = new AppeasementEvent();
    appeasementEvent.setProfileId(pAppeasement.getOriginatingOrder().getProfileId());
    appeasementEvent.setSiteId(pAppeasement.getOriginatingOrder().getSiteId());
    appeasementEvent.setAppeasement(pAppeasement);
    appeasementEvent.setType("AppeasementProcessed");
    appeasementEvent.setOrderId(pAppeasement.getOriginatingOrder().getId());

    getAppeasementEventMessageSource().sendAppeasementEventMessage( appeasementEvent );
  }
  

  // Other hooks for project-specific processing
  public void issueAlternateCreditType(Order pOrder, Appeasement pAppeasement, Collection pCredits, String pProfileId, Refund pRefund, double pRefundAmount) {
  }

  /**
   * Creates an AppeasementEvent typed by the appeasement state and sends it out over the message source
   * @param pAppeasement
   */
  public void sendAppeasementEvent(Appeasement pAppeasement)
  {
    EnvironmentTools environmentTools = getCSRAgentTools().getCSREnvironmentTools().getEnvironmentTools();
    AppeasementEvent appeasementEvent = new AppeasementEvent();
    // The profile comes from the active customer in the agent environment and may be left unset.
    // sendAppeasementProcessedEvent uses the order's profile instead.
    if( environmentTools.getActiveCustomerProfile() != null ){
    	appeasementEvent.setProfileId(environmentTools.getActiveCustomerProfile().getRepositoryId());
    }

    appeasementEvent.setAppeasement(pAppeasement);

    // The event type is set only for complete and pending_approval. Any other state sends the
    // event with the type as the new event holds it.
    if(pAppeasement.getAppeasementState().equalsIgnoreCase("complete"))
    {
      appeasementEvent.setType("AppeasementCompleted");
    }
    if(pAppeasement.getAppeasementState().equalsIgnoreCase("pending_approval"))
    {
      appeasementEvent.setType("AppeasementPending");
    }
    appeasementEvent.setOrderId(pAppeasement.getOriginatingOrder().getId());
    appeasementEvent.setSiteId(pAppeasement.getOriginatingOrder().getSiteId());
    getAppeasementEventMessageSource().sendAppeasementEventMessage( appeasementEvent ); 
  }


  
  /**
   * Send the email confirmation. Be careful to generate correct email template.
   * 
   * @param pAppeasement Appeasement
   * @param pConfirmationInfo ConfirmationInfo
   * @return true - if template was sent successfully
   */
  protected boolean sendAutoConfirmationEmail( Appeasement pAppeasement,
                             ConfirmationInfo pConfirmationInfo ) {
    try {
      // send an email aut. if you want
      getCSRAgentTools().sendAutomaticConfirmation(pConfirmationInfo);
      return true;
    } catch(TemplateEmailException e) {
      if (isLoggingError()) {
        logError("Failed to send appeasement confirmation message for order :" + pAppeasement, e);
      }
    }
    return false;
  }
  /**
   * Sends an email notification.
   * 
   * @param pAppeasement The appeasement
   * @param pConfirmationInfo The ConfirmationInfo specifying the contents of the email template
   * @param pOverrideEmailAddress Optional address that replaces the recipient address when not null
   * @throws TemplateEmailException
   */
  public void sendConfirmationMessage(Appeasement pAppeasement, ConfirmationInfo pConfirmationInfo,String pOverrideEmailAddress) throws TemplateEmailException {

    // The override is written into the caller's ConfirmationInfo, so the confirmation message
    // below names the address actually used.
    if(pOverrideEmailAddress!=null)
      pConfirmationInfo.setToEmailAddress(pOverrideEmailAddress);

    // send email
    getCSRAgentTools().sendConfirmationEmail(pConfirmationInfo);
    String msg = getCSRAgentTools().getUserResource("confirmationEmailSent", 
      new Object[] {pConfirmationInfo.getToEmailAddress()}, 
      getCSRAgentTools().getCSREnvironmentTools().getUserLocale());
    
    // The message is added only when sending succeeded, because a TemplateEmailException
    // propagates before this line.
    getCSRAgentTools().getMessageTools().addMessage(msg, "confirmation");
  }

  
  /**
   * Returns a localized string from the resources file for the given locale, or the current agent's locale
   * @param pKey
   * @return the localized String
   */
  public String getUserLocalizedResource(String pKey, Object[] pMsgArgs, Locale pLocale){

    // A null locale falls back to the agent's locale, while the static bundle used for error
    // messages uses the licensed default locale.
    if (pLocale==null){
      pLocale = getCSRAgentTools().getCSREnvironmentTools().getEnvironmentTools().getUserLocale();
    }
    
    ResourceBundle bundle = LayeredResourceBundle.getBundle(RESOURCE_NAME, pLocale);
    
    
    return ResourceUtils.getUserMsgResource(pKey, null , bundle, pMsgArgs); 
  }
 
  
  
}
