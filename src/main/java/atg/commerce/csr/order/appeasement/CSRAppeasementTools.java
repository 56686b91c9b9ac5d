package atg.commerce.csr.order.appeasement;

import atg.commerce.CommerceException;
import atg.commerce.claimable.ClaimableManager;
import atg.commerce.csr.appeasement.Appeasement;
import atg.commerce.csr.appeasement.AppeasementTools;
import atg.commerce.csr.returns.ReturnTools;
import atg.commerce.csr.util.CSRAgentTools;
import atg.commerce.order.CreditCard;
import atg.commerce.order.CreditCardRefund;
import atg.commerce.order.Order;
import atg.commerce.order.OrderManager;
import atg.commerce.order.PaymentGroup;
import atg.commerce.order.PaymentGroupManager;
import atg.commerce.order.Refund;
import atg.commerce.order.RefundTools;
import atg.commerce.order.StoreCreditRefund;
import atg.commerce.pricing.PricingTools;
import atg.core.util.ResourceUtils;
import atg.dtm.TransactionDemarcation;
import atg.dtm.TransactionDemarcationException;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.Query;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;
import atg.service.dynamo.LangLicense;
import atg.service.util.SortArray;
import atg.userprofiling.Profile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.transaction.SystemException;
import javax.transaction.TransactionManager;

/**
 *	CSRAppeasementTools extends the atg.commerce.csr.appeasement.AppeasementTools
 *  to provide generic support for the management of the back end appeasement service.
 *
 */
public class CSRAppeasementTools extends AppeasementTools {
  public static String CLASS_VERSION =
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/appeasement/CSRAppeasementTools.java#2 $" +
        "$Change: 1180288 $";
	
	
	/** Appeasement UserMessages Resource */
	static final String RESOURCE_NAME = "atg.commerce.csr.order.appeasement.UserMessages";

    /** 
     * The appeasement user messages bundle.
    **/
    protected static ResourceBundle sResourceBundle = ResourceUtils.getBundle(RESOURCE_NAME, LangLicense.getLicensedDefault());


	/**  The name of the property to get the appeasement limit for an agent */
    public final String APPEASEMENT_LIMIT_PROPERTY = "appeasementLimit";
    
	/** The name of the property to refund type */
    public final String REFUND_TYPE_PROPERTY = "refundType";
    
	/** The name of the appeasement parameter name */
    public static final String APPEASEMENT_PARAM_NAME = "appeasement";

	// Properties
	
	/** The returnTools property */
	protected ReturnTools mReturnTools;
	
	/**	The pricingTools property	*/
	protected PricingTools mPricingTools;
	
	/**	The CSRAgentTools property	*/
	protected CSRAgentTools mCSRAgentTools;
	
	/**	The claimableManager property	*/
	protected ClaimableManager mClaimableManager;
	
	/**	The orderManager property	*/
	protected OrderManager mOrderManager;

	/**	The paymentGroupManager property	*/
	protected PaymentGroupManager mPaymentGroupManager;

	/**	The transaction manager property	*/
	protected TransactionManager mTransactionManager;
	
	/**	The refundTools property	*/
	protected RefundTools mRefundTools;
	
	/**	The internalProfileRepository property	*/
	protected Repository mInternalProfileRepository;

    /**
	 *	The profileIdPropertyName property 
	 */
	protected String mProfileIdPropertyName;
	
	/**
	 *	The appeasementItemDescriptorName property 
	 */
	protected String mAppeasementItemDescriptorName;
	
	/**
	 *	The appeasementReasonsItemDescriptorName property 
	 */
	protected String mAppeasementReasonsItemDescriptorName;
	
	/**
	 *	The orderIdPropertyName property 
	 */
	protected String mOrderIdPropertyName;
	

	/**
	 *	The processedPropertyName property 
	 */
	protected String mProcessedPropertyName;
	
	/**
	 *	The appeasementCreationDatePropertyName property 
	 */
	protected String mAppeasementCreationDatePropertyName;
	
	/**
	 *	The appeasementAmountPropertyName property 
	 */
	protected String mAppeasementAmountPropertyName;
	
	/**
	 *	The appeasementReasonCodePropertyName property 
	 */
	protected String mAppeasementReasonCodePropertyName;
	
	/**
	 *	The appeasementCommentsPropertyName property
	 */
	protected String mAppeasementCommentsPropertyName;
	
	/**
	 *	The appeasementStatePropertyName property
	 */
	protected String mAppeasementStatePropertyName;
	
	 /**
	 * 	The agentIdPropertyName  property
	 */
	protected String mAgentIdPropertyName;

	/**
	 * 	The appeasementType  property
	 */
	protected String mApeasementTypePropertyName;


	/**
	 * @param pReturnTools The returnTools to set.
	 */
	public void setReturnTools(ReturnTools pReturnTools){
		mReturnTools = pReturnTools;
	}
	
	/**
	 * @return Returns the returnTools.
	 */
	public ReturnTools getReturnTools(){
		return mReturnTools;
	}

	/**
	 * @param pPricingTools 	the pricingTools to set
	 */
	public void setPricingTools(PricingTools pPricingTools) {
		mPricingTools = pPricingTools;
	}

	/**
	 * @return Returns the pricingTools.
	 */
	public PricingTools getPricingTools() {
		return mPricingTools;
	}

	/**
	 * @param pCSRAgentTools The mCSRAgentTools to set.
	 */
	public void setCSRAgentTools(CSRAgentTools pCSRAgentTools){
		mCSRAgentTools = pCSRAgentTools;
	}
	
	/**
	 * @return Returns the mCSRAgentTools.
	 */
	public CSRAgentTools getCSRAgentTools(){
		return mCSRAgentTools;
	}
	
	/**
	 * @param pClaimableManager  The claimableManager to set.
	 */
	public void setClaimableManager(ClaimableManager pClaimableManager){
		mClaimableManager = pClaimableManager;
	}
	
	/**
	 * @return Returns the ClaimableManager.
	 */
	public ClaimableManager getClaimableManager(){
		return mClaimableManager;
	}
	
	/**
	 * @param pOrderManager	the OrderManager to set
	 */
	public void setOrderManager(OrderManager pOrderManager) {
		mOrderManager = pOrderManager;
	}	
	
	/**
	 * @return	the OrderManager
	 */
	public OrderManager getOrderManager(){
		return mOrderManager;
	}

	/**
	 * @param pPaymentGroupManager	the PaymentGroupManager to set
	 */
	public void setPaymentGroupManager(PaymentGroupManager pPaymentGroupManager) {
		mPaymentGroupManager = pPaymentGroupManager;
	}	
	
	/**
	 * @return	the PaymentGroupManager
	 */
	public PaymentGroupManager getPaymentGroupManager(){
		return mPaymentGroupManager;
	}
	
	/**
	 * @param pTransactionManager	the mTransactionManager to set
	 */
	public void setTransactionManager(TransactionManager pTransactionManager){
		mTransactionManager = pTransactionManager;
	}	
	
	/**
	 * @return	the mTransactionManager
	 */
	public TransactionManager getTransactionManager(){
		return mTransactionManager;
	}
	
	/**
	 * @param pRefundTools the mRefundTools to set
	 */
	public void setRefundTools(RefundTools pRefundTools) {
		mRefundTools = pRefundTools;
	}

	/**
	 * @return	the RefundTools
	 */
	public RefundTools getRefundTools(){
		return mRefundTools;
	}
	
	/**
	 * @return	The profile repository for internal use
	 */
	public Repository getInternalProfileRepository() {
		return mInternalProfileRepository;
	}

	/**
	 * @param pInternalProfileRepository the mInternalProfileRepository to set
	 */
	public void setInternalProfileRepository(Repository pInternalProfileRepository) {
		mInternalProfileRepository = pInternalProfileRepository;
	}
	
	/**
	 * @param pProfileIdPropertyName 	the ProfileIdPropertyName to set
	 */
	public void setProfileIdPropertyName(String pProfileIdPropertyName) {
		mProfileIdPropertyName = pProfileIdPropertyName;
	}

	/**
	 * @return Returns the ProfileIdPropertyName.
	 */
	public String getProfileIdPropertyName() {
		return mProfileIdPropertyName;
	}
	
	/**
	 * @param pAppeasementItemDescriptorName 	the AppeasementItemDescriptorName to set
	 */
	public void setAppeasementItemDescriptorName(String pAppeasementItemDescriptorName) {
		mAppeasementItemDescriptorName = pAppeasementItemDescriptorName;
	}

	/**
	 * @return Returns the AppeasementItemDescriptorName.
	 */
	public String getAppeasementItemDescriptorName() {
		return mAppeasementItemDescriptorName;
	}
	
	/**
	 * @param pAppeasementReasonsItemDescriptorName 	the AppeasementReasonsItemDescriptorName to set
	 */
	public void setAppeasementReasonsItemDescriptorName(String pAppeasementReasonsItemDescriptorName) {
		mAppeasementReasonsItemDescriptorName = pAppeasementReasonsItemDescriptorName;
	}

	/**
	 * @return Returns the AppeasementReasonsItemDescriptorName.
	 */
	public String getAppeasementReasonsItemDescriptorName() {
		return mAppeasementReasonsItemDescriptorName;
	}
	
	/**
	 * @param pOrderIdPropertyName 	the orderIdPropertyName to set
	 */
	public void setOrderIdPropertyName(String pOrderIdPropertyName) {
		mOrderIdPropertyName = pOrderIdPropertyName;
	}

	/**
	 * @return Returns the orderIdPropertyName.
	 */
	public String getOrderIdPropertyName() {
		return mOrderIdPropertyName;
	}
	
	/**
	 * @param pProcessedPropertyName 	the processedPropertyName to set
	 */
	public void setProcessedPropertyName(String pProcessedPropertyName) {
		mProcessedPropertyName = pProcessedPropertyName;
	}

	/**
	 * @return Returns the processedPropertyName.
	 */
	public String getProcessedPropertyName() {
		return mProcessedPropertyName;
	}
	
	/**
	 * @param pAppeasementCreationDatePropertyName 	the AppeasementCreationDatePropertyName to set
	 */
	public void setAppeasementCreationDatePropertyName(String pAppeasementCreationDatePropertyName) {
		mAppeasementCreationDatePropertyName = pAppeasementCreationDatePropertyName;
	}

	/**
	 * @return Returns the AppeasementCreationDatePropertyName.
	 */
	public String getAppeasementCreationDatePropertyName() {
		return mAppeasementCreationDatePropertyName;
	}
	
	/**
	 * @param pAppeasementAmountPropertyName 	the appeasementAmountPropertyName to set
	 */
	public void setAppeasementAmountPropertyName(String pAppeasementAmountPropertyName) {
		mAppeasementAmountPropertyName = pAppeasementAmountPropertyName;
	}

	/**
	 * @return Returns the appeasementAmountPropertyName.
	 */
	public String getAppeasementAmountPropertyName() {
		return mAppeasementAmountPropertyName;
	}
	
	/**
	 * @param pAppeasementReasonCodePropertyName 	the AppeasementReasonCodePropertyName to set
	 */
	public void setAppeasementReasonCodePropertyName(String pAppeasementReasonCodePropertyName) {
		mAppeasementReasonCodePropertyName = pAppeasementReasonCodePropertyName;
	}

	/**
	 * @return Returns the appeasementReasonCodePropertyName.
	 */
	public String getAppeasementReasonCodePropertyName() {
		return mAppeasementReasonCodePropertyName;
	}
	
	/**
	 * @param pAppeasementCommentsPropertyName 	the AppeasementCommentsPropertyName to set
	 */
	public void setAppeasementCommentsPropertyName(String pAppeasementCommentsPropertyName) {
		mAppeasementCommentsPropertyName = pAppeasementCommentsPropertyName;
	}

	/**
	 * @return Returns the appeasementCommentsPropertyName.
	 */
	public String getAppeasementCommentsPropertyName() {
		return mAppeasementCommentsPropertyName;
	}
	
	/**
	 * @param pAppeasementStatePropertyName 	the AppeasementStatePropertyName to set	
	 */
	public void setAppeasementStatePropertyName(String pAppeasementStatePropertyName) {
		mAppeasementStatePropertyName = pAppeasementStatePropertyName;
	}

	/**
	 * @return Returns the appeasementStatePropertyName	*/
	public String getAppeasementStatePropertyName() {
		return mAppeasementStatePropertyName;
	}
	
	/**
	 * @param pAgentIdPropertyName 	the AgentIdPropertyName to set
	 */
	public void setAgentIdPropertyName(String pAgentIdPropertyName) {
		mAgentIdPropertyName = pAgentIdPropertyName;
	}

	/**
	 * @return Returns the agentIdPropertyName.
	 */
	public String getAgentIdPropertyName() {
		return mAgentIdPropertyName;
	}
	
	/**
	 * @param pApeasementTypePropertyName 	the ApeasementTypePropertyName to set
	 */
	public void setAppeasementTypePropertyName(String pApeasementTypePropertyName) {
		mApeasementTypePropertyName = pApeasementTypePropertyName;
	}

	/**
	 * @return Returns the apeasementTypePropertyName.
	 */
	public String getAppeasementTypePropertyName() {
		return mApeasementTypePropertyName;
	}
	

	/**
	 * Updates the appeasement in to the repository by updating the 
	 * <code>processed</code> property to the given state in the appeasement item.
	 * 
	 * @param pAppeasement	The appeasement object 
	 * @throws RepositoryException The exception thrown while updating the appeasement.
	 */
	public void updateAppeasementProcessedState(Appeasement pAppeasement) throws RepositoryException
	{
	    // A null appeasement or one without an id is ignored, since nothing has been stored yet.
	    if((pAppeasement == null) || (pAppeasement.getAppeasementId() == null))
	    {
	        return;
	    }

	    // getItemForUpdate is used so that the change to the processed flag is written back by
	    // updateItem.
	    MutableRepository orderRepository = (MutableRepository) getOrderManager().getOrderTools().getOrderRepository();
	    MutableRepositoryItem appeasementItem = 
	        orderRepository.getItemForUpdate(pAppeasement.getAppeasementId(), 
	                getAppeasementItemDescriptorName());
	    
	    // update appeasement item
	    if(appeasementItem != null) {
	        appeasementItem.setPropertyValue(getProcessedPropertyName(), pAppeasement.isProcessed());
	    }
	    orderRepository.updateItem(appeasementItem);
	}

	/**
	 * Creates an appeasement in the database.
	 * @param pAppeasement	The appeasement to create in the database
	 * @return	an appeasement item just created in the database
	 * @throws CommerceException	The exception thrown while creating the appeasement
	 */
	public MutableRepositoryItem createAppeasementItem(Appeasement pAppeasement) throws CommerceException {
		
		if (isLoggingDebug()) {
			logDebug(" Creating appeasement item for order : " + pAppeasement.getOrderId());
		}
	
		// With REQUIRED, td.begin joins a transaction already open on this thread, so
		// setRollbackOnly below also marks that outer transaction.
		TransactionDemarcation td = new TransactionDemarcation();		
		MutableRepository repository =(MutableRepository)getCSRAgentTools().
			getOrderManager().getOrderTools().getOrderRepository();
		MutableRepositoryItem item = null;
		try {
			// start the tx
			td.begin(getTransactionManager(), TransactionDemarcation.REQUIRED);
			item = repository.createItem(getAppeasementItemDescriptorName());

			// initialize the appeasement item
			item.setPropertyValue(getOrderIdPropertyName(),
					pAppeasement.getOriginatingOrder().getId());

			item.setPropertyValue(getAppeasementTypePropertyName(),pAppeasement.getAppeasementType());
			
			item.setPropertyValue(getAppeasementReasonCodePropertyName(), pAppeasement.getReasonCode());

			if (pAppeasement.getAppeasementNotes() != null) {
				item.setPropertyValue(getAppeasementCommentsPropertyName(), pAppeasement
					.getAppeasementNotes());
			}
			
			item.setPropertyValue(getAppeasementAmountPropertyName(), pAppeasement
					.getAppeasementAmount());

			if(pAppeasement.getAgentId() != null){
				item.setPropertyValue(getAgentIdPropertyName(), pAppeasement.getAgentId());
			}
			
			item.setPropertyValue(getProfileIdPropertyName(), pAppeasement.getProfile()
					.getRepositoryId());
			
			if(pAppeasement.getOriginOfAppeasement() != null){
				item.setPropertyValue(getOriginOfAppeasementPropertyName(), pAppeasement.getOriginOfAppeasement());
			}
			
			// The state is set on both the appeasement object and the item, so both agree before
			// the item is added. Over the limit gives pending_approval; otherwise the state is
			// complete.
			if (checkIfAppeasementExceedsLimit(pAppeasement)) {
				pAppeasement.setState(getAppeasementStates().
					getStateValue("pending_approval"));
				item.setPropertyValue(getAppeasementStatePropertyName(), pAppeasement.getAppeasementState());
			}
			else {
				pAppeasement.setState(getAppeasementStates().
					getStateValue("complete"));
				item.setPropertyValue(getAppeasementStatePropertyName(), pAppeasement.getAppeasementState());
			}
			
			List<Refund> refundList = pAppeasement.getRefundList();

			if (refundList != null) {
				Set refundMethodsSet = new HashSet();
				for (int i = 0; i < refundList.size(); i++) {
					
					Refund refund = (Refund) refundList.get(i);

					//Persist a StoreCredit Refund
					if (refund instanceof StoreCreditRefund) {
						StoreCreditRefund scRefund = (StoreCreditRefund) refund;
						// A store-credit refund of zero or less is neither stored nor linked; a
						// credit-card refund is always stored, whatever its amount.
						if (scRefund.getAmount() > 0.0) {
						
							MutableRepositoryItem storeCreditRefundItem = 
								repository.createItem(getRefundTools().
									getAppeasementStoreCreditRefundItemDescriptorName());
							
							if (storeCreditRefundItem != null) {
								scRefund.saveRefund(storeCreditRefundItem);								
								refundMethodsSet.add(storeCreditRefundItem);								
							}
						}
					} 
					
					//Persist a CreditCardRefund
					if ((Object) refund instanceof CreditCardRefund) {
						CreditCardRefund creditCardRefund = (CreditCardRefund) (Object) refund;
						MutableRepositoryItem creditCardRefundItem = 
							repository.createItem(getRefundTools().getAppeasementCreditCardRefundItemDescriptorName());
						creditCardRefund.saveRefund(creditCardRefundItem);
						refundMethodsSet.add(creditCardRefundItem);
					} 
				}
				// When a refund list is present, this always replaces the refund-methods property,
				// even with an empty set. A null list leaves the property unset.
				item.setPropertyValue(getRefundMethodsPropertyName(), refundMethodsSet);
			}
			// Added only after every property is set, so the stored item holds the final state and
			// refunds.
			repository.addItem(item);
		} catch (RepositoryException re) {
			try {
				// The rollback mark undoes only repository writes made in this transaction; the
				// in-memory Order is not covered, so the store-credit payment groups added to it
				// are removed by hand below.
				getTransactionManager().getTransaction().setRollbackOnly();

				/* Remove the payment groups of the store credit refunds
				 from the originating order */
				List<Refund> refundList = pAppeasement.getRefundList();
				if (refundList != null) {
					// Only store-credit refunds have compensation here; a payment group is matched
					// on its id, and only the first match is removed before the loop stops.
					for(Refund refundMethod: refundList){
						Refund refund = (Refund) refundMethod;
						if (refund instanceof StoreCreditRefund) {
							StoreCreditRefund scRefund = (StoreCreditRefund) refund;
							/*
							 * Find the payment group of this store credit
							 * on the originating order
							 */
							Iterator payGroupIterator = pAppeasement
									.getOriginatingOrder()
									.getPaymentGroups().iterator();
							while (payGroupIterator.hasNext()) {
								PaymentGroup paymentGroup = (PaymentGroup) payGroupIterator
										.next();
								if (scRefund.getPaymentGroupId().equals(paymentGroup.getId())) {
									getPaymentGroupManager()
											.removePaymentGroupFromOrder(pAppeasement.getOriginatingOrder(), 
													paymentGroup.getId());
									break;
								} 
							} 
						}
					}					
				}
				// Clears the appeasement held by the order holder, so that an appeasement whose
				// save failed is no longer held there.
				getCSRAgentTools().getCSREnvironmentTools().
					getOrderHolder().setAppeasement(null);
			} catch (SystemException se) {
				if (isLoggingError()) {
					logError(se);
				}
			}
			// Thrown after the compensation; the finally block still ends the demarcation, which
			// then rolls back because of the rollback mark.
			throw new CommerceException(ResourceUtils.
					getMsgResource("errorCreatingAppeasementItem",
							AppeasementUserMessage.RESOURCE_BUNDLE, sResourceBundle), re);
		} catch (TransactionDemarcationException tde) {
			// A failure to begin or join the transaction is only logged; the method goes on and
			// returns the item, which stays null if no item was created.
			if (isLoggingError()) {
				logError(tde);
			}
		} finally {
			try {
				td.end();
			} catch (TransactionDemarcationException tde) {
				// An exception thrown here replaces any CommerceException already thrown from the
				// catch block above.
				throw new CommerceException(tde);
			}
		}
		if (item != null) {
			// The id is copied back only when an item exists, so callers can tell a saved
			// appeasement by its non-null id.
			pAppeasement.setAppeasementId(item.getRepositoryId());
			if (isLoggingDebug()) {
				logDebug(" Created appeasement item :"
						+ pAppeasement.getAppeasementId() + " for order : "
						+ pAppeasement.getOrderId());
			}
		}
		return item;
	}


	/**
	 * Checks whether any previous appeasements and the given appeasement
	 * exceed the agent appeasement limit. 
	 * 
	 * @param pAppeasement		The appeasement object. 
	 * @return	A Boolean true if the limit exceeds false otherwise.
	 * @throws CommerceException	The exception thrown while frivoulous appeasement check.
	 */
	protected boolean checkIfAppeasementExceedsLimit(Appeasement pAppeasement) throws CommerceException {

		//Get the agent appeasement limit
		double limit = 0.0;
		double totalAppeasements = 0.0;

		limit = getAgentAppeasementLimit(pAppeasement);

		// NaN means no agent profile was found and is treated as exceeding, which sends the
		// appeasement to pending_approval. A NaN never compares equal, so isNaN is required.
		if (Double.isNaN(limit)) {
			return true;
		}

		// -1 means no limit applies. A configured default of "-1" also parses to -1.0 and so
		// disables the check.
		if (limit == -1.0) {
			return false;
		}

		// Example: new amount 20, refund total 50, total appeasement value 10 gives 20 + 50 - 10 =
		// 60, which exceeds a limit of 50.
		Order order = pAppeasement.getOriginatingOrder();

		//Get the sum of all the type appeasement amounts for this order
		totalAppeasements = pAppeasement.getAppeasementAmount()
				+ getCSRAgentTools().getReturnTools()
						.getAppeasementRefundTotalForOrder(pAppeasement.getOrderId())
				- getCSRAgentTools().getTotalAppeasementValue(order);
		
		// Strictly greater: a total equal to the limit is allowed.
		if(totalAppeasements > limit){
			return true;
		}
		return false;
	}

    /**
	 * Gets the appeasement limit allowed for an agent for the order currency. If neither the agent
	 * nor the configured default has a limit, -1 is returned. If the agent profile cannot be found,
	 * Double.NaN is returned.
	 * @param pAppeasement	The appeasement object
	 *  
	 * @return	A Double of <code>appeasement limit for the given agent</code>
	 */
	protected double getAgentAppeasementLimit(Appeasement pAppeasement) {

		Profile agentProfile = getCSRAgentTools().getCSREnvironmentTools()
				.getEnvironmentTools().getAgentProfile();

		// No agent profile yields NaN rather than -1, so a missing agent can never pass the check
		// as unlimited.
		if (agentProfile == null) {
			if (isLoggingError()) {
				logError("Could not find the agent profile for the order : "
						+ pAppeasement.getOrderId());
			}
			return Double.NaN;
		}

		RepositoryItem agentProfileItem = null;

		try {
			agentProfileItem = getInternalProfileRepository().getItem(
					agentProfile.getRepositoryId(),
					getInternalProfileRepository().getDefaultViewName());

		} catch (RepositoryException e) {
			// A lookup failure is only logged; the method then falls through to the configured
			// default, as if the agent had no limit.
			if (isLoggingError()) {
				logError("Could not retrieve the agent profile item for the order : "
						+ pAppeasement.getOrderId() + e);
			}
		}

		Double limit = 0.0;
		Order order = pAppeasement.getOriginatingOrder();

		//getting the order currency code
		String currencyCode = order.getPriceInfo().getCurrencyCode();

		//get the appeasement limit for the agent
		Map limitMap = null;
		if (agentProfileItem != null) {
			limitMap = (Map) agentProfileItem
					.getPropertyValue(APPEASEMENT_LIMIT_PROPERTY);
		}

		if (limitMap != null) {
			// The limit map is keyed by the order's currency code; a missing entry falls back to
			// the default for that currency.
			limit = (Double) limitMap.get(currencyCode);
			if (limit != null) {
				return limit;
			}
		}

		// we didn't have the limit set for the agent, use the site default
		String defaultLimitString = getCSRAgentTools().getCSRConfigurator()
				.getDefaultAppeasementLimit(currencyCode);

		if (defaultLimitString != null) {
			// Double.parseDouble throws NumberFormatException if the configured default is not a
			// number.
			return Double.parseDouble(defaultLimitString);
		} else {
			// -1 marks that neither the agent nor the configuration sets a limit.
			return -1.0;
		}
	}

	/**
	 * Create a <code>storeCredit</code> object.
	 * @param pProfileId	An unique identifier of the profile.
	 * @param pAmount		The store credit amount.
	 * @param pExpirationDate	The expiration date for the storecredit.
	 * @param pTransient a boolean value indicating whether to create transient or 
	 * persistent store credits, true means create transient, false means create persistent
	 * @return	A <code>StoreCredit</code> object with the mentioned details.
	 * @throws CommerceException
	 */
	protected MutableRepositoryItem createStoreCredit(String pProfileId,
			double pAmount, Date pExpirationDate, boolean pTransient)
			throws CommerceException {

		if (isLoggingDebug()) {
			logDebug("Create a new store credit");
		}

		ClaimableManager claimableManager = getClaimableManager();

		MutableRepositoryItem storeCredit = null;
		if (pTransient) {
			storeCredit = (MutableRepositoryItem) claimableManager
					.createTransientClaimableStoreCredit();
		} else {
			storeCredit = (MutableRepositoryItem) claimableManager
					.createClaimableStoreCredit();
		}

		if (storeCredit == null) {
			throw new CommerceException(ResourceUtils.
					getMsgResource("errorStoreCreditNotCreated",
							AppeasementUserMessage.RESOURCE_BUNDLE,sResourceBundle));
		} else {
			if (isLoggingDebug()) {
				logDebug("Initialize the store credit");
			}
			// The same amount is passed for both amount arguments of the new store credit.
			claimableManager.initializeClaimableStoreCredit(storeCredit,
					pAmount, pAmount, pProfileId, pExpirationDate);
		}
		return storeCredit;
	}

	/**
	 * Update the state of an appeasement in the repository.
	 * @param pAppeasement	The appeasement object
	 * @param pAppeasementState	The state to be updated
	 * @throws CommerceException The exception thrown while updation.
	 */
	public void updateAppeasementState(Appeasement pAppeasement,
			String pAppeasementState) throws CommerceException {

		// A null appeasement or state is a no-op, not an error.
		if (pAppeasement == null || pAppeasementState == null) {
			return;
		}
		MutableRepository repository = (MutableRepository) getCSRAgentTools()
				.getOrderManager().getOrderTools().getOrderRepository();

		try {
			// Only state names present in the configured state map are accepted; any other name
			// ends in a CommerceException.
			if (!getAppeasementStates().getStateValueMap().containsKey(
					pAppeasementState)) {
				if (isLoggingError()) {
					logError("The state of the object must match "
							+ "one of the configured appeasement states. " + "Got "
							+ pAppeasementState + " but expected one of "
							+ getAppeasementStates().getStateValueMap());
				}
				String msg = ResourceUtils.
						getMsgResource("errorProcessingAppeasement", 
								AppeasementUserMessage.RESOURCE_BUNDLE, sResourceBundle);
				throw new CommerceException(msg);
			} 
			pAppeasement.setState(getAppeasementStates().getStateValue(
					pAppeasementState));
			MutableRepositoryItem item = (MutableRepositoryItem) 
				repository.getItem(pAppeasement.getAppeasementId(), getAppeasementItemDescriptorName());
			item.setPropertyValue(getAppeasementStatePropertyName(),
					pAppeasement.getAppeasementState());
		} catch (RepositoryException e) {
			throw new CommerceException(e);
		}
	}

	/**
	 * Returns the list of appeasement reasons
	 * 
	 * @return A list of <code>reasonCodes</code>
	 */
	public List<RepositoryItem> getReasonCodes() {

		List<RepositoryItem> reasonCodes = null;
		RepositoryItem[] reasonCodeItems = null;

		Repository orderRepository = getCSRAgentTools().getOrderManager()
				.getOrderTools().getOrderRepository();

		try {
			RepositoryView reasonsView = orderRepository.getItemDescriptor( 
					getAppeasementReasonsItemDescriptorName()).getRepositoryView();

			Query reasonsQuery = reasonsView.getQueryBuilder().createUnconstrainedQuery();
			reasonCodeItems = reasonsView.executeQuery(reasonsQuery);
			// A null query result leaves reasonCodes null, so callers get null both when no
			// reasons exist and on a repository error.
			if (reasonCodeItems != null) {
				reasonCodes = new ArrayList<RepositoryItem>(Arrays.asList(
						reasonsView.executeQuery(reasonsQuery)));
			} else {
				if (isLoggingDebug()) {
					logDebug("No appeasement reason codes found");
				}
			}
		} catch (RepositoryException e) {
			if (isLoggingError()) {
				logError("An error has occurred while retireving "
						+ "the list of appeasement reason codes : ", e);
			}
			return null;
		}
		return reasonCodes;
	}
	
	/**
	 * Creates a refund for the given payment group if it is a credit card.
	 * @param pPaymentGroup	The payment group to create the refund from.
	 * @return	Return an instace of Refund, or null if the payment group is not a credit card
	 * @throws	CommerceException
	 */
	protected Refund generateRefundMethodFromPaymentGroup(PaymentGroup pPaymentGroup)
		throws CommerceException {
	
		Refund refund = null;
		
		// Only credit-card payment groups yield a refund; every other kind gives null and is
		// skipped by the caller.
		if (pPaymentGroup instanceof CreditCard) {
			CreditCard cc = (CreditCard) pPaymentGroup;
			refund = createRefundInstance(cc.getPaymentGroupClassType());
			((CreditCardRefund) (Object) refund).setCreditCard(cc);
		} 
		return refund;
	}

	/**
	 * Generates a list of <code>refund</code> objects from the payment groups on the target order.
	 * @param pOrder	The specified refund order
	 * @return	List of all possible refunds from the order
	 * @throws	CommerceException	Exception thrown while generating refunds.
	 */
	protected List<Refund> generateRefundMethodsFromOrder(Order pOrder) 
		throws CommerceException {

		List<Refund> refundMethods = new ArrayList<Refund>();
		PaymentGroup paymentGroup = null;
		Refund refund = null;
		double maxAmount = 0.0;
	
		Iterator payGroupIterator = pOrder.getPaymentGroups().iterator();
		while(payGroupIterator.hasNext()) {
			paymentGroup = (PaymentGroup) payGroupIterator.next();

			refund = generateRefundMethodFromPaymentGroup(paymentGroup);
			if (refund != null) {

				maxAmount = getMaximumRefundAmount(paymentGroup);

				//If the maximum refund amount on the refund is >0
				// or is -1 (unknown refund amount)
				if ((maxAmount > 0.0) || (maxAmount == -1)) {
					refund.setMaximumRefundAmount(maxAmount);
					refundMethods.add(refund);					
				}
			}
		}
		return refundMethods;
	}
	
	/**
	 * Calcuates the maximum eligible refundable amount on the payment group
	 * 
	 * @param pPaymentGroup	The specified payment group item.
	 * @return	For a credit card, the debited amount less the credited amount,
	 * 			otherwise -1 for unknown refundable amounts.
	 * @throws CommerceException	The exception thrown while Calculating 
	 * 								the refund amount
	 */
	protected double getMaximumRefundAmount(PaymentGroup pPaymentGroup) 
		throws CommerceException {

		double maxRefundAmount = -1.0;

		// Only credit cards get a computed amount; every other payment group returns -1, meaning
		// unknown.
		if ((pPaymentGroup instanceof CreditCard)) {
			// Rounded by the pricing tools. Example: debited 100.00, credited 30.00 gives 70.00.
			maxRefundAmount = getPricingTools().round(pPaymentGroup.getAmountDebited() 
					- pPaymentGroup.getAmountCredited());
		} 
		return maxRefundAmount;
	}
	
	/**
	 * Sorts refundList based on <code>REFUND_TYPE_PROPERTY</code> property
	 *   
	 * @param pRefundList	The refundList object
	 * 
	 * @return returns a list of <code>refundMethodType</code> sorted based on
	 * 		refundType property. Returns an empty list if no refunds.
	 */
  public List<Refund> sortRefundList(List<Refund> pRefundList) {

    List <Refund> sortedRefundList = new ArrayList<Refund>();    
    
    if (isLoggingDebug()) {
      logDebug("Beginning to sort the refund  list");
    }
    
    // A null input yields an empty modifiable list.
    if (pRefundList != null) {
      Refund[] items = (Refund[])
      pRefundList.toArray(new Refund[pRefundList.size()]);
    
      SortArray sortArray = new SortArray();
      sortArray.setInputArray(items);
      // "+" sorts ascending on the refundType property.
      sortArray.setSortDirections("+");
      sortArray.setSortProperties(new String[]{REFUND_TYPE_PROPERTY});

      Refund[] sortedArray = (Refund[]) sortArray.getOutputArray();

      // Arrays.asList gives a fixed-size list backed by the sorted array; callers cannot add to it
      // or remove from it.
      sortedRefundList = Arrays.asList(sortedArray);
    }
    return sortedRefundList;
  }
}
