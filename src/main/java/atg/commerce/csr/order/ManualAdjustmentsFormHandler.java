package atg.commerce.csr.order;

import atg.commerce.csr.util.CSRAgentTools;
import atg.commerce.order.Order;
import atg.commerce.order.PropertyNameConstants;
import atg.commerce.order.purchase.PurchaseProcessFormHandler;
import atg.commerce.pricing.PricingModelHolder;
import atg.commerce.util.RepeatingRequestMonitor;
import atg.core.util.StringUtils;
import atg.droplet.DropletFormException;
import atg.repository.Repository;
import atg.repository.RepositoryItem;
import atg.repository.SortDirectives;
import atg.repository.servlet.PossibleValues;
import atg.service.dynamo.LangLicense;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.ServletUtil;

import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.transaction.Transaction;

/**
 *
 * This class is a form handler for adding and removing manual price adjustments
 * to an Order.
 *
 */
public class ManualAdjustmentsFormHandler extends PurchaseProcessFormHandler {
	//-------------------------------------
	/** Class version string */
	public static final String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/ManualAdjustmentsFormHandler.java#4 $$Change: 1179550 $";

	//-------------------------------------
	/** Resource bundle name */
	protected static final String RESOURCE_NAME = "atg.commerce.csr.order.Resources";

	/** locale-sensitive resources */
	protected static ResourceBundle sResources =
		ResourceBundle.getBundle(RESOURCE_NAME, atg.service.dynamo.LangLicense.getLicensedDefault());

	/* property names */
	
	/** property name - adjustment */
	public static final String ADJUSTMENT = "adjustment"; 
	/** property name - adjustmentId */
	public static final String ADJUSTMENT_ID = "adjustmentId";
	/** property name - adjustmentType */
	public static final String ADJUSTMENT_TYPE = "adjustmentType";
	/** property name - adjustmentAmount */
	public static final String ADJUSTMENT_AMOUNT = "adjustmentAmount";
	/** property name - adjustmentAmountInvalidFormat */
	public static final String ADJUSTMENT_AMOUNT_INVALID_FORMAT = "adjustmentAmountInvalidFormat";
	/** property name - manualPricingAdjustment */
	public static final String MANUAL_PRICING_ADJUSTMENT = "manualPricingAdjustment";
	/** property name - reasonCode */
	public static final String REASON_CODE = "reasonCode";
	
	/* error message keys */
	
	/** error message key - errorAdjustmentAmountTooSmall */
	public static final String MSG_ERROR_ADJUSTMENT_AMT_TOO_SMALL = "errorAdjustmentAmountTooSmall";
	/** error message key - errorAdjustmentAmountTooLarge */
	public static final String MSG_ERROR_ADJUSTMENT_AMT_TOO_LARGE = "errorAdjustmentAmountTooLarge";
	/** error message key - errorNoAdjustmentIdSpecified */
	public static final String MSG_ERROR_NO_ADJUSTMENT_ID_SPECIFIED = "errorNoAdjustmentIdSpecified";
	/** error message key - errorNoAdjustmentTypeSpecified */
	public static final String MSG_ERROR_NO_ADJUSTMENT_TYPE_SPECIFIED = "errorNoAdjustmentTypeSpecified";
	/** error message key - errorRepricingOrder */
	public static final String MSG_ERROR_REPRICING_ORDER = "errorRepricingOrder";
	/** error message key - errorAddingManualAdjustment */
	public static final String MSG_ERROR_ADDING_MANUAL_ADJUSTMENT = "errorAddingManualAdjustment";
	/** error message key - errorDeletingManualAdjustment */
	public static final String MSG_ERROR_DELETING_MANUAL_ADJUSTMENT = "errorDeletingManualAdjustment";
	/** error message key - errorAdjustmentAmountInvalidFormat */
	public static final String MSG_ERROR_ADJUSTMENT_AMT_INVALID_FORMAT = "errorAdjustmentAmountInvalidFormat";

	//-------------------------------------
	// constants
	
	protected enum Operation { ADD, DELETE }
	
	//-------------------------------------
	// property variables
	
	/** pricing operation code used when repricing the order */
	private String mPricingOp = "ORDER_TOTAL";
	/** the id of the manual adjustment to remove */
	private String mAdjustmentId;
	/** the type of adjustment */
	private String mAdjustmentType = "amountOff";
	/** arbitrary note to include with the adjustment */
	private String mAdjustmentNote;
	/** the adjustment's reason code */
	private String mAdjustmentReasonCode;	
	/** the minimum amount for a manual price adjustment */
	private double mMinimumAdjustmentAmount = 0.25d;
	/** the maximum amount for a manual price adjustment */
	private double mMaximumAdjustmentAmount = 1000.0d;	
	/** amount of new adjustment */
	private double mAdjustmentAmount;
	/** adjustment amount, as string, before parsing to double */
	protected String mAdjustmentAmountAsString;
	
	/** helper bean with useful functions/logic for CSR-related pages */
	private CSRAgentTools mCSRAgentTools;
	
	/** Provides auto-populated drop-downs for orderManager repository items */
	protected PossibleValues mPossibleValues;
	
	//-------------------------------------
	
	/** returns the unparsed amount string */
	public String getAdjustmentAmountAsString() { return mAdjustmentAmountAsString; }
	/**
	 * sets the adjustment amount as a string, then parses the string using the order's currency code
	 * and sets the double adjustmentAmount value which is used when modifying the order.
	 */
	public void setAdjustmentAmountAsString(String pAdjustmentAmountAsString) {
		// The raw string is always stored. The numeric amount changes only when the string is
		// non-blank and parses successfully; otherwise adjustmentAmount keeps its previous value
		// (0.0 by default).
		mAdjustmentAmountAsString = pAdjustmentAmountAsString;
		if (!StringUtils.isBlank(mAdjustmentAmountAsString)) {
			try {
				// Reads the order's price info, so the order must be available whenever this
				// property is set. An order without a currency code falls back to the active
				// customer's currency.
				String currencyCode = getOrder().getPriceInfo().getCurrencyCode();
				if (StringUtils.isBlank(currencyCode)) {
					currencyCode = getCSRAgentTools().getActiveCustomerCurrencyCode();
				}
				double amount = getCSRAgentTools().parseAmount(mAdjustmentAmountAsString, currencyCode);
				setAdjustmentAmount(amount);
			} catch (ParseException e) {
				try {
					// This form error is recorded during property setting, so handleRequest stops
					// at its first checkFormRedirect.
					addFormException(new DropletFormException(
							formatUserMessage(MSG_ERROR_ADJUSTMENT_AMT_INVALID_FORMAT, mAdjustmentAmountAsString, ServletUtil.getCurrentRequest(), ServletUtil.getCurrentRequest().getResponse()), 
							getAbsoluteName() + "." + ADJUSTMENT_AMOUNT_INVALID_FORMAT, ADJUSTMENT_AMOUNT_INVALID_FORMAT));
				} catch (ServletException e1) {
					// If formatting the message fails, the error is only logged and no form error
					// is recorded. The stale amount then goes on to validation.
					if (isLoggingError()) {
						logError(e1);
					}
				} catch (IOException e1) {
					if (isLoggingError()) {
						logError(e1);
					}
				}
			}
		}							
	}	
	/** sets the maximum amount for a manual price adjustment */
	public void setMaximumAdjustmentAmount(double pMax) { mMaximumAdjustmentAmount = pMax; }
	/** returns the maximum amount for a manual price adjustment */
	public double getMaximumAdjustmentAmount() { return mMaximumAdjustmentAmount; }
	/** sets the minimum amount for a manual price adjustment */
	public void setMinimumAdjustmentAmount(double pMax) { mMinimumAdjustmentAmount = pMax; }
	/** returns the minimum amount for a manual price adjustment */
	public double getMinimumAdjustmentAmount() { return mMinimumAdjustmentAmount; }
	/** getter for the pricing operation code */
	public String getPricingOp() { return mPricingOp; }
	/** setter for the pricing operation code */
	public void setPricingOp(String pPricingOp) { mPricingOp = pPricingOp; }
	/** getter for amount of new adjustment */
	public double getAdjustmentAmount() { return mAdjustmentAmount; }
	/** setter for amount of new adjustment */
	public void setAdjustmentAmount(double pAdjustmentAmount) { mAdjustmentAmount = pAdjustmentAmount; }
	/** getter for type of new adjustment */
	public String getAdjustmentType() { return mAdjustmentType; }
	/** setter for type of new adjustment */
	public void setAdjustmentType(String pAdjustmentType) { mAdjustmentType = pAdjustmentType; }
	/** getter for note of new adjustment */
	public String getAdjustmentNote() { return mAdjustmentNote; }
	/** setter for note of new adjustment */
	public void setAdjustmentNote(String pAdjustmentNote) { mAdjustmentNote = pAdjustmentNote; }
	/** getter for reason code of new adjustment */
	public String getAdjustmentReasonCode() { return mAdjustmentReasonCode; }
	/** setter for reason code of new adjustment */
	public void setAdjustmentReasonCode(String pAdjustmentReasonCode) { mAdjustmentReasonCode = pAdjustmentReasonCode; }	
	/** sets the adjustment ID */
	public void setAdjustmentId(String pAdjustmentId) { mAdjustmentId = pAdjustmentId; }
	/** returns the adjustment ID */
	public String getAdjustmentId() { return mAdjustmentId; }
	/** return the success url property - adding adjustment */
	public String getAddAdjustmentSuccessURL() { return mAddAdjustmentSuccessURL; }
	private String mAddAdjustmentSuccessURL;
	/** setter for success URL used when successfully adding an adjustment to the order */
	public void setAddAdjustmentSuccessURL(String pURL) { mAddAdjustmentSuccessURL = pURL; }
	/** getter for the error URL used when adding an adjustment to an order fails */
	public String getAddAdjustmentErrorURL() { return mAddAdjustmentErrorURL; }
	private String mAddAdjustmentErrorURL;
	/** setter for the error URL used when adding an adjustment to an order fails */
	public void setAddAdjustmentErrorURL(String pURL) { mAddAdjustmentErrorURL = pURL; }
	/** return the success url property - deleting adjustment */
	public String getDeleteAdjustmentSuccessURL() { return mDeleteAdjustmentSuccessURL; }
	private String mDeleteAdjustmentSuccessURL;
	/** setter for success URL used when successfully removing an adjustment from the order */
	public void setDeleteAdjustmentSuccessURL(String pURL) { mDeleteAdjustmentSuccessURL = pURL; }
	/** getter for the error URL used when removing an adjustment from an order fails */
	public String getDeleteAdjustmentErrorURL() { return mDeleteAdjustmentErrorURL; }
	private String mDeleteAdjustmentErrorURL;
	/** setter for the error URL used when removing an adjustment from an order fails */
	public void setDeleteAdjustmentErrorURL(String pURL) { mDeleteAdjustmentErrorURL = pURL; }
	
	/** setter for CSRAgentTools helper bean */
	public void setCSRAgentTools(CSRAgentTools pCAT) { mCSRAgentTools = pCAT; }
	/** returns an instance of CSRAgentTools */
	public CSRAgentTools getCSRAgentTools() { return mCSRAgentTools; }
	/** Setter for component that populates dropdown lists */
	public void setPossibleValues(PossibleValues pPossibleValues) { mPossibleValues = pPossibleValues; }
	/** Getter for component that populates dropdown values */
	public PossibleValues getPossibleValues() { return mPossibleValues; }
	
	/** 
	 * convenience method to invoke getPossibleReasonCodes to retrieve and return the 
	 * possible manual adjustment reason codes.
	 * 
	 *  @return list of possible reason codes
	 */
	public List getManualAdjustmentReasonCodes(){
		// The reason codes are the reasonCode values of the manualPricingAdjustment item
		// descriptor, sorted by reasonCode, with useCodeForValue set to false.
		return getPossibleReasonCodes(getCSRAgentTools().getOrderManager().getOrderTools().getOrderRepository(), MANUAL_PRICING_ADJUSTMENT, REASON_CODE, false, null);
	}
	
	/** 
	 * Helper method to access the reason codes from the repository. 
	 * @param pRepository the repository containing item descriptor name
	 * @param pItemDescriptorName the name of the repository descriptor where we get the data
	 * @param pPropertyName the name of the repository property we are getting the data for
	 * @param pUseCodeForValue true if the property uses code for value, false otherwise
	 * @param pSortDirectives null if you want the data sorted on the repository property, instead pass in a SortDirectives object
	 */
	public List getPossibleReasonCodes(Repository pRepository, String pItemDescriptorName, 
			String pPropertyName, boolean pUseCodeForValue, SortDirectives pSortDirectives) {
		
		// A null sort order is replaced by sorting on the requested property itself.
		if(pSortDirectives == null) {
			pSortDirectives = PossibleValues.buildSortDirectives(new String[] {pPropertyName});
		}
		
		if(isLoggingDebug()) {
			logDebug("getPossibleReasonCodes() pRepository: " + pRepository);
			logDebug("  pItemDescriptorName: " + pItemDescriptorName 
					+ ", pPropertyName: " + pPropertyName 
					+ ", pUseCodeForValue: " + pUseCodeForValue 
					+ ", pSortDirectives: " + pSortDirectives);
		}
		
		Object res = getPossibleValues().getRepositoryValues(pRepository, pItemDescriptorName, pPropertyName, pUseCodeForValue, pSortDirectives);
		List results = null;
		// getRepositoryValues may return either an array or a List. An array is wrapped in a
		// fixed-size list backed by that array, and null is returned unchanged.
		if( (res != null) && (res.getClass().isArray())) {
			results = Arrays.asList((Object[])res);
		} else {
			results = (List)res;
		}
		if(isLoggingDebug()) {
			logDebug("returning: " + results);
		}
		
		return results;
	}	
	
	//-------------------------------------
	
	/**
	 * Ensure the values provided for the properties that configure a new adjustment are valid.
	 */
	protected void validateAddAdjustmentFields() {
		if(isLoggingDebug()) logDebug("validating add adjustment properties");
		try {
			// Both bounds are inclusive. With the defaults, 0.25 and 1000.0 are accepted, while
			// 0.24 and 1000.01 are rejected. The two checks are independent, so a configuration
			// with the minimum above the maximum can report both errors.
			if (getAdjustmentAmount() < getMinimumAdjustmentAmount()) {
				addFormException(new DropletFormException(
						formatUserMessage(MSG_ERROR_ADJUSTMENT_AMT_TOO_SMALL, getMinimumAdjustmentAmount(), ServletUtil.getCurrentRequest(), ServletUtil.getCurrentRequest().getResponse()), 
						getAbsoluteName() + "." + ADJUSTMENT_AMOUNT, ADJUSTMENT_AMOUNT));
			}

			if (getAdjustmentAmount() > getMaximumAdjustmentAmount()) {
				addFormException(new DropletFormException(
						formatUserMessage(MSG_ERROR_ADJUSTMENT_AMT_TOO_LARGE, getMaximumAdjustmentAmount(), ServletUtil.getCurrentRequest(), ServletUtil.getCurrentRequest().getResponse()), 
						getAbsoluteName() + "." + ADJUSTMENT_AMOUNT, ADJUSTMENT_AMOUNT));
			}

			// adjustmentType defaults to "amountOff", so this check fails only when the type is
			// explicitly set to blank.
			if (StringUtils.isBlank(getAdjustmentType())) {
				addFormException(new DropletFormException(
						formatUserMessage(MSG_ERROR_NO_ADJUSTMENT_TYPE_SPECIFIED, ServletUtil.getCurrentRequest(), ServletUtil.getCurrentRequest().getResponse()), 
						getAbsoluteName() + "." + ADJUSTMENT_TYPE, ADJUSTMENT_TYPE));
			}				
		} catch (Exception exception) { 
			if (isLoggingError()) {
				logError(exception);
			}
		}
	}
	
	/**
	 * Ensure the values provided for the properties that configure an adjustment are valid.
	 */
	protected void validateDeleteAdjustmentFields() {
		if(isLoggingDebug()) logDebug("validating add adjustment properties");
		try {
			if (StringUtils.isBlank(getAdjustmentId())) {
				addFormException(new DropletFormException(
						formatUserMessage(MSG_ERROR_NO_ADJUSTMENT_ID_SPECIFIED, ServletUtil.getCurrentRequest(), ServletUtil.getCurrentRequest().getResponse()), 
						getAbsoluteName() + "." + ADJUSTMENT_ID, ADJUSTMENT_ID));
			}				
		} catch (Exception exception) { 
			if (isLoggingError()) {
				logError(exception);
			}
		}
	}		
	
	/**
	 * returns the specified adjustment belonging to the pOrder. This method is useful
	 * when specifying a adjustment id.
	 * 
	 * @param pOrder to search for the adjustment
	 * @param pId of the adjustment to return
	 * 
	 */
	protected RepositoryItem getOrderAdjustmentById(Order pOrder, String pId) {
		RepositoryItem result = null;
		List adjustments = pOrder.getManualAdjustments();
		if (adjustments != null) {
			Iterator ii = adjustments.iterator();
			while (ii.hasNext()) {
				RepositoryItem adj = (RepositoryItem)ii.next();
				// The comparison is case-insensitive and the first match wins. A null pId matches
				// nothing, so the method returns null.
				if (adj.getRepositoryId().equalsIgnoreCase(pId)) {
					result = adj;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Handle the incoming request for the adding and removing of adjustments 
	 */
	protected boolean handleRequest(DynamoHttpServletRequest pRequest, 
			DynamoHttpServletResponse pResponse, 
			Handler pHandler) throws ServletException, IOException {
		
		// Request and response are attached first because addAdjustment, deleteAdjustment and
		// updateOrderAfterAdjustment read them from the handler when reporting errors.
		pHandler.setRequest(pRequest);
		pHandler.setResponse(pResponse);
		
		if(isLoggingDebug()) {
			logDebug("handling: " + pHandler.getMonitorIdentifier() 
					+ ", successURL: " + pHandler.getSuccessURL()
					+ ", errorURL: " + pHandler.getErrorURL());
		}
		
		RepeatingRequestMonitor rrm = getRepeatingRequestMonitor();
		if (rrm != null) {
			// A second request with the same monitor identifier is refused while the first is
			// still running. The key is the operation name alone ("addAdjustment" or
			// "deleteAdjustment"), not the order or the adjustment id.
			if (!rrm.isUniqueRequestEntry(pHandler.getMonitorIdentifier())) {
				return false;
			}
		}
		
		Transaction tr = null;
		try {
			tr = ensureTransaction();
			// The locale is resolved before the hooks run because runProcessRepriceOrder receives
			// getUserLocale().
			if (getUserLocale() == null) {
				setUserLocale(getUserLocale(pRequest, pResponse));
			}
			// Form errors recorded while properties were being set, such as an unparseable amount
			// from setAdjustmentAmountAsString, stop the request here, before the order lock is
			// taken and before validation runs.
			if (!checkFormRedirect(null, pHandler.getErrorURL(), pRequest, pResponse)) { return false; }
			// All hooks run while holding the order's monitor, so an add and a delete against the
			// same Order instance cannot interleave. getOrder() must be non-null here, because
			// synchronizing on null throws a NullPointerException.
			synchronized (pHandler.getSynchronizeObject()) {
				pHandler.preMethod();
				// Validation errors from preMethod stop the request before the order is modified.
				if (!checkFormRedirect(null, pHandler.getErrorURL(), pRequest, pResponse)) { return false; }
				pHandler.invoke();
				// Failures inside invoke are reported through processException as form errors.
				// This check then skips postMethod and postProcess, so a failed add or delete is
				// neither repriced nor announced by an event.
				if (!checkFormRedirect(null, pHandler.getErrorURL(), pRequest, pResponse)) { return false; }
				pHandler.postMethod();
				pHandler.postProcess();
			}
			// Redirects to the success URL only when no form errors were added, including errors
			// from repricing in postProcess.
			return checkFormRedirect(pHandler.getSuccessURL(), pHandler.getErrorURL(), pRequest, pResponse);
		} finally {
			// Commits only a transaction that ensureTransaction handed back. The finally block
			// also runs on every early return above, so the monitor entry is always released. The
			// duplicate check at the top returns before the try block, so it never removes an
			// entry it did not add.
			if (tr != null) { commitTransaction(tr); }
			if (rrm != null) { rrm.removeRequestEntry(pHandler.getMonitorIdentifier()); }
			if(isLoggingDebug()) {
				logDebug("successfully handled: " + pHandler.getMonitorIdentifier());
			}
		}
	}	
	

	/**
	 * Validates the input when a call to addAdjustment is made. If the input is valid then the method is allowed to run
	 * otherwise an error is reported.
	 */
	protected void preAddAdjustment(Handler pHandler) throws ServletException, IOException {
		validateAddAdjustmentFields();
	}

	/**
	 * A convenience method for sub-classes used to register a callback method that is invoked right after calling the
	 * addAdjustment() method.
	 */
	protected void postAddAdjustment(Handler pHandler) throws ServletException, IOException{ }
	
	/**
	 * Adds a fixed amount adjustment to the order.
	 */
    protected RepositoryItem addAdjustment(Handler pHandler) throws ServletException, IOException {
    	RepositoryItem adjustment = null;
    	try {
		    if (isLoggingDebug()) {
		    	logDebug("About to add adjustment: " + getNewAdjustmentAsString());
		    }
		    // On failure processException records the error and null is returned. invoke stores
		    // that null, and sendEvents then skips the event.
		    adjustment = getOrderManager().getOrderTools().createOrderFixedAmountAdjustment(
		    		getOrder(), getAdjustmentAmount(), getAdjustmentType(), getAdjustmentNote(), getAdjustmentReasonCode());
		    if (isLoggingDebug()) {
		    	logDebug("Added adjustment: " + adjustment);
		    }
    	} catch (Exception ex) {
    		if(isLoggingDebug()) {
    			logDebug("Error adding adjustment: " + getNewAdjustmentAsString(), ex);
    		}
    		processException(ex, MSG_ERROR_ADDING_MANUAL_ADJUSTMENT, pHandler.getRequest(), pHandler.getResponse());
    	}
	    return adjustment;
    }

	/**
	 * Updates the order after adjustment.
	 */
	protected void postProcessAddAdjustment(Handler pHandler) throws ServletException, IOException {
		updateOrderAfterAdjustment(Operation.ADD, pHandler);
		sendEvents(Operation.ADD, pHandler);
	}
	
	//-------------------------------------

	/**
	 * Validates the input when a call to deleteAdjustment is made. If the input is valid then the method is allowed to run
	 * otherwise an error is reported.
	 */
	protected void preDeleteAdjustment(Handler pHandler) throws ServletException, IOException {
		validateDeleteAdjustmentFields();
	}

	/**
	 * A convenience method for sub-classes used to register a callback method that is invoked right after calling the
	 * deleteAdjustment() method.
	 */
	protected void postDeleteAdjustment(Handler pHandler) throws ServletException, IOException{ }
	
	/**
	 * Removes an adjustment from the order by id. The adjustmentId property must be set before invoking this method.
	 * @return boolean - true if the adjustment was deleted from the order, false otherwise
	 */
    protected boolean deleteAdjustment(Handler pHandler) throws ServletException, IOException {
    	boolean result = false;
    	try {
		    if (isLoggingDebug()) {
		    	logDebug("deleting adjustment, id=" + getAdjustmentId());
		    }
		    
		    RepositoryItem adjustment = getOrderAdjustmentById(getOrder(), getAdjustmentId());
		    if(adjustment != null) {
		    	// The item is stored in the options before deletion so that sendEvents can still
		    	// read its amount and type after it has been removed from the order.
		    	pHandler.getOptions().put(ADJUSTMENT, adjustment);
		    	// The boolean result is not checked by invoke. When the id is not found, no form
		    	// error is added, so the request still reprices, redirects to the success URL, and
		    	// sends no event because the options hold no adjustment.
		    	result = getOrderManager().getOrderTools().deleteManualAdjustment(getOrder(), getAdjustmentId());
			    if (isLoggingDebug()) {
			    	logDebug("deleted adjustment, id=" + getAdjustmentId());
			    }
		    } else {
		    	if (isLoggingDebug()) {
			    	logDebug("Adjustment with ID=" + getAdjustmentId() + " not found, unable to delete.");
			    }
		    }
    	} catch (Exception ex) {
    		if(isLoggingDebug()) {
    			logDebug("Error deleting order adjustment", ex);
    		}
    		processException(ex, MSG_ERROR_DELETING_MANUAL_ADJUSTMENT, pHandler.getRequest(), pHandler.getResponse());
    	}
		return result;
    }

	/**
	 * Updates the order after adjustment.
	 */
	protected void postProcessDeleteAdjustment(Handler pHandler) throws ServletException, IOException {
		updateOrderAfterAdjustment(Operation.DELETE, pHandler);
		sendEvents(Operation.DELETE, pHandler);
	}
	
	//-------------------------------------
	
	/** 
	 * Sends Events
	 * @param pOp the operation that was performed
	 * @param pHandler the handler holding the affected adjustment in its options
	 */
	protected void sendEvents(
			Operation pOp,
			Handler pHandler) {
		CSRAgentTools agentTools = getCSRAgentTools();
		// This literal must stay equal to ADJUSTMENT, the key under which both invoke and
		// deleteAdjustment store the item.
		RepositoryItem adjustment = (RepositoryItem)pHandler.getOptions().get("adjustment");
		String currentTicketId = getCSRAgentTools().getCSREnvironmentTools().getEnvironmentTools().getActiveTicketId();

		// There is an adjustment and a ticket we can use
		if ((adjustment != null) && !StringUtils.isEmpty(currentTicketId)) {
			
			switch(pOp) {
			case ADD:
				// For ADD the reason code is read from the created item. For DELETE it is taken
				// from this form's reasonCode property instead. The AMOUNT value is cast to
				// Double, so that property must hold a Double.
				agentTools.getCSRAgentMessagingTools().sendAddOrderFixedAmountManualAdjustmentEvent(
						getOrder().getProfileId(),
						getOrder().getId(), 
						adjustment.getRepositoryId(),
						(Double)adjustment.getPropertyValue(PropertyNameConstants.AMOUNT),
						(String)adjustment.getPropertyValue(PropertyNameConstants.REASONCODE),
						(String)adjustment.getPropertyValue(PropertyNameConstants.ADJUSTMENTTYPE),
						currentTicketId);						
				break;
				
			case DELETE:
				agentTools.getCSRAgentMessagingTools().sendRemoveOrderFixedAmountManualAdjustmentEvent(
						getOrder().getProfileId(),
						getOrder().getId(), 
						adjustment.getRepositoryId(),
						(Double)adjustment.getPropertyValue(PropertyNameConstants.AMOUNT),
						getAdjustmentReasonCode(),
						(String)adjustment.getPropertyValue(PropertyNameConstants.ADJUSTMENTTYPE),
						currentTicketId);
				break;
			}
		}
	}	
	
	/**
	 * After an order is updated with adjustments, the order needs to be repriced and updated
	 * in the repository.
	 * 
	 * @param pOp operation code
	 * @param pHandler the handler for the current request
	 */
	protected void updateOrderAfterAdjustment(Operation pOp, Handler pHandler) throws ServletException, IOException {
		try {
			if (isLoggingDebug()) {
				logDebug("repricing order after adjustment...");
			}
    		// Repricing happens before updateOrder so that the persisted order totals include the
    		// change. The pricing operation defaults to ORDER_TOTAL.
    		runProcessRepriceOrder(getPricingOp(), getOrder(), getUserPricingModels(),  
    			getUserLocale(), getProfile(), createRepriceParameterMap());

    		if (isLoggingDebug()) {
    			logDebug("calling updateOrder()...");
    		}
			// Persists the repriced order. An exception from either this step or the repricing
			// step becomes a MSG_ERROR_REPRICING_ORDER form error.
			getCSRAgentTools().getOrderManager().updateOrder(getOrder());
			
			if (isLoggingDebug()) {
				logDebug("finished repricing order after adjustment");
			}
		} catch (Exception ex) {
    		if(isLoggingDebug()) {
    			logDebug("Error repricing order after adjustment", ex);
    		}
    		processException(ex, MSG_ERROR_REPRICING_ORDER, pHandler.getRequest(), pHandler.getResponse());
    	}		
	}

	
	//-------------------------------------
	
	/**
	 * getNewAdjustmentAsString
	 * 
	 * @return the string representation of the new adjustment
	 */
	public String getNewAdjustmentAsString() {
		return "[amount=" + getAdjustmentAmount() + 
		  ", code=" + getAdjustmentReasonCode() + 
		  ", type=" + getAdjustmentType() + 
		  ", note=\"" + getAdjustmentNote() +
		  "\"]";
	}
	
	//-------------------------------------
	
	/**
	 * Handles the addition of new adjustments to the target order object.
	 */
	public boolean handleAddAdjustment(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) throws ServletException, IOException {
		return handleRequest(pRequest, pResponse, new Handler() {
			public String getMonitorIdentifier() { return "addAdjustment"; };
			public String getSuccessURL() { return getAddAdjustmentSuccessURL(); }
			public String getErrorURL() { return getAddAdjustmentErrorURL(); }					
			// Add and delete both lock on the order itself, so they serialize against each other
			// for the same order.
			@Override
			Object getSynchronizeObject() { return getOrder(); }
			public void preMethod() throws ServletException, IOException { preAddAdjustment(this); }
			public void postMethod() throws ServletException, IOException { postAddAdjustment(this); }
			public boolean invoke() throws ServletException, IOException { 
				// The adjustment returned by addAdjustment is stored even when it is null;
				// sendEvents relies on that null to skip the event.
				getOptions().put(ADJUSTMENT, addAdjustment(this));
				return true;
			}
			public void postProcess() throws ServletException, IOException { postProcessAddAdjustment(this); }				
		});
	}
	
	//-------------------------------------	
	
	/**
	 * Handles the removal of an adjustment from the target order object.
	 */
	public boolean handleDeleteAdjustment(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) throws ServletException, IOException {
		return handleRequest(pRequest, pResponse, new Handler() {
			public String getMonitorIdentifier() { return "deleteAdjustment"; };
			public String getSuccessURL() { return getDeleteAdjustmentSuccessURL(); }
			public String getErrorURL() { return getDeleteAdjustmentErrorURL(); }					
			@Override
			Object getSynchronizeObject() { return getOrder(); }
			public void preMethod() throws ServletException, IOException { preDeleteAdjustment(this); }
			public void postMethod() throws ServletException, IOException { postDeleteAdjustment(this); }
			public boolean invoke() throws ServletException, IOException {
				// The deletion result is ignored; only form errors decide between the success URL
				// and the error URL.
				deleteAdjustment(this);
				return true;
			}
			public void postProcess() throws ServletException, IOException { postProcessDeleteAdjustment(this); }				
		});
	}

	//-------------------------------------	
	
	/**
	 * Callback method for creating a map of parameters that configure the repricing
	 * operation. In this case we are appending the current order's pricing parameters.
	 */
    @Override
	protected Map createRepriceParameterMap() {
		Map parameterMap = super.createRepriceParameterMap();
		// The map returned here replaces the superclass map, so whatever
		// addCurrentOrderPricingParameters returns is what repricing receives.
		parameterMap = getCSRAgentTools().addCurrentOrderPricingParameters(parameterMap);
		return parameterMap;
	}

    //-------------------------------------
    // Pricing models accessor
    
	/** Accessor method for obtaining the active order's pricing models if any. If no active
	 * order then we return the pricing models from the superclass.
	 */
    @Override
	public PricingModelHolder getUserPricingModels() {
		// The superclass holder is used only when there is no order. Otherwise the order's own
		// pricing models are returned, so repricing uses them rather than the session's.
		PricingModelHolder pmh = super.getUserPricingModels();
		Order order = getOrder();
		if (order == null) {
			return pmh;
		}
		pmh = getCSRAgentTools().getCSREnvironmentTools().getOrderPricingModelHolder(order);
		return pmh;
	}	
    
	//-------------------------------------	
	
	/**
	 * Callback mechanism
	 */
	protected abstract class Handler {
		
		// The active request
		private DynamoHttpServletRequest mRequest;
		// The active response
		private DynamoHttpServletResponse mResponse;
		// Options
		private HashMap mOptions = new HashMap();

		/** The request. */
		public DynamoHttpServletRequest getRequest() { return mRequest; }
		public void setRequest(DynamoHttpServletRequest pRequest) { mRequest = pRequest; }
		/** The response. */
		public DynamoHttpServletResponse getResponse() { return mResponse; }
		public void setResponse(DynamoHttpServletResponse pResponse) { mResponse = pResponse; }

		// Return a map of options
		public Map getOptions() { return mOptions; }
		
		/**
		 * This value is the key for duplicate-request detection; all instances of one operation
		 * share it.
		 */
		abstract public String getMonitorIdentifier(); 
		abstract public String getErrorURL(); 
		abstract public String getSuccessURL(); 

		/** Returns the object to synchronize on while invoking. */
		abstract Object getSynchronizeObject();

		/**
		 * handleRequest ignores the return value; success is judged only by the form errors
		 * present.
		 */
		abstract public boolean invoke() throws ServletException, IOException; 
		abstract public void preMethod() throws ServletException, IOException; 
		abstract public void postMethod() throws ServletException, IOException; 
		abstract public void postProcess() throws ServletException, IOException; 
	}

	//-------------------------------------
}
