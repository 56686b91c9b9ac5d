package atg.commerce.csr.promotion;

import atg.commerce.CommerceException;
import atg.commerce.csr.CSRPipelineErrorHandler;
import atg.commerce.csr.environment.CSREnvironmentTools;
import atg.commerce.order.Order;
import atg.commerce.pricing.PricingModelHolder;
import atg.commerce.promotion.PromotionException;
import atg.core.i18n.LayeredResourceBundle;
import atg.droplet.DropletException;
import atg.service.perfmonitor.PerfStackMismatchException;
import atg.service.perfmonitor.PerformanceMonitor;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.svc.search.PagingTableFormHandler;
import atg.userprofiling.Profile;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.ServletException;

/**
 * <p>
 * 
 * This form handler provides support for promotion-related actions the agent can perform. The agent can add/remove promotions from
 * the customer's wallet, update the order price based on those choices, save those choices or revert them back to the
 * customer's base wallet. In addition, the agent can exclude a promotion for order or item pricing models in the order so
 * that it won't be considered when repricing the order.
 * </p>
 * 
 */
@SuppressWarnings({
	"rawtypes",
	"unchecked"
})
public class PromotionWalletFormHandler
extends PagingTableFormHandler {
	    
	//-------------------------------------
	// class version string
	//-------------------------------------
	public static final String  CLASS_VERSION =
	    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/promotion/PromotionWalletFormHandler.java#3 $$Change: 1174351 $";
	
	//-------------------------------------
	//	Constants
	//-------------------------------------
  
  /**
   * the name of this performance monitor for this class
   */
	private static final String PERFORM_MONITOR_NAME = "PromotionWalletFormHandler";
    
	/** Resources */
	
	public static final String USER_LOCALIZED_RESOURCE_NAME = "atg.commerce.csr.promotion.UserResources";

	// Resolves the layered bundle for the locale and throws MissingResourceException when none is
	// found.
	public static ResourceBundle getResourceBundle(Locale pLocale)
	  throws MissingResourceException
	{
	  return LayeredResourceBundle.getBundle(USER_LOCALIZED_RESOURCE_NAME, pLocale);
	}

	// Prefix before the exception error code
	public static final String PROMOTION_EXCEPTION_PREFIX = "promotion.exception.";

	// These values are keys in the UserResources bundle, not message text.
	public static final String MSG_ERROR_INITIALIZING_WALLET = "errorInitializingWallet";
	public static final String MSG_ERROR_REPRICING_WALLET = "errorRepricingWallet";
	public static final String MSG_ERROR_GRANTING_PROMOTION = "errorGrantingPromotion";
	public static final String MSG_ERROR_REMOVING_PROMOTION = "errorRemovingPromotion";
	public static final String MSG_ERROR_IGNORING_PROMOTION = "errorIgnoringPromotion";
	public static final String MSG_ERROR_RECONSIDERING_PROMOTION = "errorReconsideringPromotion";
	// The save and cancel constants map to the keys errorSavingPromotion and
	// errorCancellingPromotion, so bundle entries must use those names.
	public static final String MSG_ERROR_SAVING_WALLET = "errorSavingPromotion";
	public static final String MSG_ERROR_CANCELLING_WALLET = "errorCancellingPromotion";

	/** Tools and Properties */
	
	protected CSREnvironmentTools mCSREnvironmentTools;

	public void setCSREnvironmentTools(CSREnvironmentTools pCSREnvironmentTools) {
		mCSREnvironmentTools = pCSREnvironmentTools;
	}

	public CSREnvironmentTools getCSREnvironmentTools() {
	  return mCSREnvironmentTools;
	}

	/* Success and Error signals */

	protected String mSuccessURL;

	public String getSuccessURL() {
	  return mSuccessURL;
	}

	public void setSuccessURL(String pSuccessURL) {
	  this.mSuccessURL = pSuccessURL;
	}

	protected String mErrorURL;

	public String getErrorURL() {
	  return mErrorURL;
	}

	public void setErrorURL(String pErrorURL) {
	  this.mErrorURL = pErrorURL;
	}

	/* Tools and Helpers */

	protected PromotionWalletTools mPromotionWalletTools;

	public PromotionWalletTools getPromotionWalletTools() {
		return mPromotionWalletTools;
	}

	public void setPromotionWalletTools(PromotionWalletTools pPromotionWalletTools) {
		this.mPromotionWalletTools = pPromotionWalletTools;
	}

	/* PricingModelHolder (wallet) */

	// The base pricing model holder; the wallet holder carries the agent's unsaved changes.

	protected PricingModelHolder mBaseHolder;

	public void setBaseHolder(PricingModelHolder pBaseHolder) {
		this.mBaseHolder = pBaseHolder;
	}

	public PricingModelHolder getBaseHolder() {
		return mBaseHolder;
	}

	protected PricingModelHolder mWalletHolder;

	public void setWalletHolder(PricingModelHolder pWalletHolder) {
		this.mWalletHolder = pWalletHolder;
	}

	public PricingModelHolder getWalletHolder() {
		return mWalletHolder;
	}

	/* Profiles */

	protected Profile mCustomerProfile;

	public Profile getCustomerProfile() {
		return mCustomerProfile;
	}

	public void setCustomerProfile(Profile pCustomerProfile) {
		mCustomerProfile = pCustomerProfile;
	}

	protected Profile mAgentProfile;

	public Profile getAgentProfile() {
		return mAgentProfile;
	}

	public void setAgentProfile(Profile pAgentProfile) {
		mAgentProfile = pAgentProfile;
	}

	/* Order */

	protected Order mOrder;

	public void setOrder(Order pOrder) {
		this.mOrder = pOrder;
	}

	public Order getOrder() {
		return mOrder;
	}

	/* Request Properties */

	protected String mStateId;

	public void setStateId(String pStateId) {
		this.mStateId = pStateId;
	}

	public String getStateId() {
		return mStateId;
	}

	protected String mPromotionId;

	public void setPromotionId(String pPromotionId) {
		this.mPromotionId = pPromotionId;
	}

	public String getPromotionId() {
		return mPromotionId;
	}

	/* Promotion State List */

	protected CurrentPromotionStates mBasePromotionStates;

	public CurrentPromotionStates getBasePromotionStates() {
		return mBasePromotionStates;
	}

	public void setBasePromotionStates(CurrentPromotionStates pPromotionStates) {
		this.mBasePromotionStates = pPromotionStates;
	}

	protected CurrentPromotionStates mWalletPromotionStates;

	public CurrentPromotionStates getWalletPromotionStates() {
		return mWalletPromotionStates;
	}

	public void setWalletPromotionStates(CurrentPromotionStates pPromotionStates) {
		this.mWalletPromotionStates = pPromotionStates;
	}

	/* Searches */

	// the following is the implementation of the abstract method in the
	// paging table form handler.
	public List<PromotionState> search(DynamoHttpServletRequest pRequest,
		            DynamoHttpServletResponse pResponse) {
		// Builds the wallet states on first use and returns all of them. Only the requested page
		// is stored as search results.
		if (isLoggingDebug()) {
			logDebug("entering search");
			logDebug("Base Promotion States " + getBasePromotionStates());
			logDebug("Wallet Promotion States " + getWalletPromotionStates());

		}

		// Stays null, and is returned as null, when initialization fails before the states are
		// read.
		List<PromotionState> promotionStates = null;

		// if wallet promotion states are not initialized from the base
		// copy them and do not save them

		try {
			// When the base states were never built, they are initialized from the profile and
			// order through the wallet holder. The wallet states then start as a copy of the base
			// states.
			if (!getBasePromotionStates().isInitialized()) {
				getBasePromotionStates().clear();
				getPromotionWalletTools().initializeWallet(getCustomerProfile(),
			      getOrder(), getWalletHolder(),
			      getBasePromotionStates());
				CurrentPromotionStates.copyInstance(getBasePromotionStates(), getWalletPromotionStates());
			} else if (!getWalletPromotionStates().isInitialized()) {
				// Once the agent has saved, the wallet is rebuilt from the base holder's models
				// instead of both being reinitialized from the customer profile. This carries over
				// the models that the save copied into the base holder.
				if (!getBasePromotionStates().isHasAgentSaved()) {
					
					getBasePromotionStates().clear();
					getWalletPromotionStates().clear();
					

					getPromotionWalletTools().initializeWallet(getCustomerProfile(),
			          getOrder(), getWalletHolder(),
			          getBasePromotionStates());
					CurrentPromotionStates.copyInstance(getBasePromotionStates(), getWalletPromotionStates());
				} else {

					// Each model list is copied into a new ArrayList, so the wallet holder is not
					// handed the base holder's list object. Edits made in the wallet then leave
					// the base lists as they are.
					List pricingModels = new ArrayList();

					pricingModels.addAll(getBaseHolder().getItemPricingModels());
					getWalletHolder().setItemPricingModels(pricingModels);

					pricingModels = new ArrayList();

					pricingModels.addAll(getBaseHolder().getOrderPricingModels());
					getWalletHolder().setOrderPricingModels(pricingModels);

					pricingModels = new ArrayList();

					pricingModels.addAll(getBaseHolder().getShippingPricingModels());
					getWalletHolder().setShippingPricingModels(pricingModels);

					pricingModels = new ArrayList();

					pricingModels.addAll(getBaseHolder().getTaxPricingModels());
					getWalletHolder().setTaxPricingModels(pricingModels);

					CurrentPromotionStates.copyInstance(getBasePromotionStates(), getWalletPromotionStates());


					// Run a single updatePrice() step as base already priced.
					updatePrice(pRequest, pResponse);
				} 
			}

			promotionStates = getWalletPromotionStates().getAllStates();

			// The total comes from the full list, before paging.
			setTotalItemCount(promotionStates.size());

			Integer startIndex = calculateStartIndex(pRequest, pResponse);
			Integer endIndex = calculateEndIndex(pRequest, pResponse);

			// Clamps the page end to the list size, because subList throws when the end passes the
			// size. With 12 states, a page starting at 10 with an end of 20 becomes subList(10,
			// 12) and holds 2 states.
			if (endIndex.intValue() > getTotalItemCount()) {
				endIndex = getTotalItemCount();
			}

			// subList returns a view of the full states list, not a copy.
			setSearchResults(promotionStates.subList(startIndex.intValue(), endIndex.intValue()));

		} catch (CommerceException ex) {
			// Failures are reported as form exceptions. If reporting fails too, the error is only
			// logged, since search declares no checked exceptions.
			try {
				processException(ex, MSG_ERROR_INITIALIZING_WALLET, null, pRequest, pResponse);
			}
			catch (Exception e) {
				if (isLoggingError()) {
					logError(e);
				}
			}
		} catch (ServletException ex) {
			try {
				processException(ex, MSG_ERROR_INITIALIZING_WALLET, null, pRequest, pResponse);
			}
			catch (Exception e) {
				if (isLoggingError()) {
					logError(e);
				}
			}
		} catch (IOException ex) {
			try {
				processException(ex, MSG_ERROR_INITIALIZING_WALLET, null, pRequest, pResponse);
			}
			catch (Exception e) {
				if (isLoggingError()) {
					logError(e);
				}
			}
		}

		if (isLoggingDebug()) {
			logDebug("exiting search");
			logDebug("Base Promotion States " + getBasePromotionStates());
			logDebug("Wallet Promotion States " + getWalletPromotionStates());      
			logDebug("returning states : " + promotionStates);
		}
    
		return promotionStates;
	}

	/* Form Handler Methods */

	// These form handler methods are made to be compatible with
	// ATG Form Handlers

	public boolean handleUpdatePrice(DynamoHttpServletRequest pRequest,
	      DynamoHttpServletResponse pResponse)
	throws ServletException, IOException {

		// Every handle method runs pre, action, checkFormRedirect and then post, and stops at the
		// first false. The post step therefore runs only when checkFormRedirect returns true.
		if (!preUpdatePrice(pRequest, pResponse)) {
			return false;
		}

		if (!updatePrice(pRequest, pResponse)) {
			return false;
		}

		if (!checkFormRedirect(getSuccessURL(), getErrorURL(), pRequest, pResponse)) {
			return false;
		}

		if (!postUpdatePrice(pRequest, pResponse)) {
			return false;
		}

		return true;
	}

	// Extension hook: returning false stops the handler before repricing.
	public boolean preUpdatePrice(DynamoHttpServletRequest pRequest,
			DynamoHttpServletResponse pResponse)
			throws ServletException, IOException {

		return true;
	}

	public boolean updatePrice(DynamoHttpServletRequest pRequest,
			DynamoHttpServletResponse pResponse)
			throws ServletException, IOException {


		if (isLoggingDebug()) {
			logDebug("entering updatePrice");
			logDebug("Base Promotion States " + getBasePromotionStates());
			logDebug("Wallet Promotion States " + getWalletPromotionStates());

		}
    
		try {
			// The order is always repriced with the wallet holder first. When a flag is set,
			// updateWallet reprices again and refreshes the wallet states.
			repriceOrder(getWalletHolder());
			// updateWallet resets only the wallet flag. While the base flag stays true, each call
			// here runs updateWallet.
			if ((getBasePromotionStates().isNeedsUpdate()) || 
					(getWalletPromotionStates().isNeedsUpdate())) {

				updateWallet();
			}
		}	catch (CommerceException ex) {
			// The error becomes a form exception and the method still returns true. The handler's
			// checkFormRedirect then decides where the request goes.
			processException(ex, MSG_ERROR_REPRICING_WALLET, null, pRequest, pResponse);
		}

		if (isLoggingDebug()) {
			logDebug("exiting updatePrice");
			logDebug("Base Promotion States " + getBasePromotionStates());
			logDebug("Wallet Promotion States " + getWalletPromotionStates());      
		}

		return true;
	}

	public boolean postUpdatePrice(DynamoHttpServletRequest pRequest,
			DynamoHttpServletResponse pResponse)
			throws ServletException, IOException {
		return true;
	}

	public boolean handleGrantForCustomer(DynamoHttpServletRequest pRequest,
		                                    DynamoHttpServletResponse pResponse)
		throws ServletException, IOException {

		if (!preGrantForCustomer(pRequest, pResponse)) {
			return false;
		}

		if (!grantForCustomer(pRequest, pResponse)) {
			return false;
		}

		if (!checkFormRedirect(getSuccessURL(), getErrorURL(), pRequest, pResponse)) {
			return false;
		}

		if (!postGrantForCustomer(pRequest, pResponse)) {
			return false;
		}

		return true;
	}

	public boolean preGrantForCustomer(DynamoHttpServletRequest pRequest,
			DynamoHttpServletResponse pResponse)
			throws ServletException, IOException {

		return true;
	}

	public boolean grantForCustomer(DynamoHttpServletRequest pRequest,
		                              DynamoHttpServletResponse pResponse)
		throws ServletException, IOException {

		try {

			if (isLoggingDebug()) {
				logDebug("entering grantForCustomer");
				logDebug("Base Promotion States " + getBasePromotionStates());
				logDebug("Wallet Promotion States " + getWalletPromotionStates());

			}

			if (getPromotionWalletTools().grantPromotion(getCustomerProfile(),
					getPromotionId(), getOrder(), getWalletHolder(), getWalletPromotionStates())) {

				// updateWallet clears the wallet flag, so the updatePrice that follows reruns
				// updateWallet only if the base states need an update. A false return from
				// grantPromotion leaves the order and wallet untouched.
				updateWallet();
				updatePrice(pRequest, pResponse);

			}

			if (isLoggingDebug()) {
				logDebug("exiting grantForCustomer");
				logDebug("Base Promotion States " + getBasePromotionStates());
				logDebug("Wallet Promotion States " + getWalletPromotionStates());
			}

		} catch (PromotionException ex) {
			// The promotion's own error code picks the message key: error code E reads
			// "promotion.exception.E". This catch sits ahead of the general CommerceException
			// catch so these codes get their specific message.
			Object[]  params = new Object[1];
			params[0] = getPromotionId();

			processException(ex, PROMOTION_EXCEPTION_PREFIX + ex.getErrorCode(), params, pRequest, pResponse);
		} 
		catch (CommerceException ex) {

			Object[]  params = new Object[1];
			params[0] = getPromotionId();

			processException(ex, MSG_ERROR_GRANTING_PROMOTION, params, pRequest, pResponse);
		} 
		return true;
	}

	public boolean postGrantForCustomer(DynamoHttpServletRequest pRequest,
			DynamoHttpServletResponse pResponse)
			throws ServletException, IOException {
		return true;
	}

	public boolean handleRemoveForCustomer(DynamoHttpServletRequest pRequest,
			DynamoHttpServletResponse pResponse)
			throws ServletException, IOException {

		if (!preRemoveForCustomer(pRequest, pResponse)) {
			return false;
		}

		if (!removeForCustomer(pRequest, pResponse)) {
			return false;
		}

		if (!checkFormRedirect(getSuccessURL(), getErrorURL(), pRequest, pResponse)) {
			return false;
		}

		if (!postRemoveForCustomer(pRequest, pResponse)) {
			return false;
		}

		return true;
	}

	public boolean preRemoveForCustomer(DynamoHttpServletRequest pRequest,
			DynamoHttpServletResponse pResponse)
			throws ServletException, IOException {

		return true;
	}

	public boolean removeForCustomer(DynamoHttpServletRequest pRequest,
			DynamoHttpServletResponse pResponse)
			throws ServletException, IOException {

		if (isLoggingDebug()) {
			logDebug("entering removeForCustomer");
			logDebug("Base Promotion States " + getBasePromotionStates());
			logDebug("Wallet Promotion States " + getWalletPromotionStates());

		}

		try {
			if (getPromotionWalletTools().removeAgentGrantedPromotion(getCustomerProfile(),
					getStateId(), getWalletHolder(), getWalletPromotionStates())) {
				updatePrice(pRequest, pResponse);
			}
		} catch (CommerceException ex) {

			Object[] params = new Object[1];
			// The message argument is the promotion's repository id, found through the state id
			// the form submitted.
			params[0] = getWalletPromotionStates().getPromotionStateById(getStateId()).getPromotion().getRepositoryId();

			processException(ex, MSG_ERROR_REMOVING_PROMOTION, params, pRequest, pResponse);
		}

		if (isLoggingDebug()) {
			logDebug("exiting removeForCustomer");
			logDebug("Base Promotion States " + getBasePromotionStates());
			logDebug("Wallet Promotion States " + getWalletPromotionStates());
		}

		return true;
	}

	public boolean postRemoveForCustomer(DynamoHttpServletRequest pRequest,
			DynamoHttpServletResponse pResponse)
			throws ServletException, IOException {
		return true;
	}

	/**
	 * the handler to exclude promotion from the order, returns true if okay, false if not
	 * @param pRequest      the servlet's request
	 * @param pResponse     the servlet's response
	 * @return              true to continue response processing, false otherwise
	 * @exception ServletException on servlet-specific errors
	 * @exception IOException on IO-related errors
	 */
	public boolean handleExcludeForOrder(DynamoHttpServletRequest pRequest,
	                                    DynamoHttpServletResponse pResponse)
	                             throws ServletException, IOException 
	{
	  if (!preExcludeForOrder(pRequest, pResponse)) {
	    return false;
	  }

	  if (!excludeForOrder(pRequest, pResponse)) {
	    return false;
	  }
	  
	  if (!checkFormRedirect(getSuccessURL(), getErrorURL(), pRequest, pResponse)) {
	    return false;
	  }
	  
	  if (!postExcludeForOrder(pRequest, pResponse)) {
	    return false;
	  }

	  return true;
	}
	/**
	 * the method to be called before the exclude for order operation occurs, returns true if okay, false if not
	 * @param pRequest      the servlet's request
	 * @param pResponse     the servlet's response
	 * @return              true to continue response processing, false otherwise
	 * @exception ServletException on servlet-specific errors
	 * @exception IOException on IO-related errors
	 */
	public boolean preExcludeForOrder(DynamoHttpServletRequest pRequest,
	                                  DynamoHttpServletResponse pResponse)
	                           throws ServletException, IOException {
	  return true;
	}
	/**
	 * the handler method for exclude for order operation, returns true if okay, false if not
	 * @param pRequest      the servlet's request
	 * @param pResponse     the servlet's response
	 * @return              true to continue response processing, false otherwise
	 * @exception ServletException on servlet-specific errors
	 * @exception IOException on IO-related errors
	 */
	public boolean excludeForOrder(DynamoHttpServletRequest pRequest,
	                              DynamoHttpServletResponse pResponse)
	                       throws ServletException, IOException {

		try {

			if (isLoggingDebug()) {
				logDebug("entering excludeForOrder");
				logDebug("Base Promotion States " + getBasePromotionStates());
				logDebug("Wallet Promotion States " + getWalletPromotionStates());

			}

			// Exclude and include only mark the wallet as needing an update. The order is not
			// repriced until updatePrice or saveWallet runs.
			getPromotionWalletTools().excludeForOrder(getPromotionId(), getWalletHolder(),
					getWalletPromotionStates());
			getWalletPromotionStates().setNeedsUpdate(true);

			if (isLoggingDebug()) {
				logDebug("exiting excludeForOrder");
				logDebug("Base Promotion States " + getBasePromotionStates());
				logDebug("Wallet Promotion States " + getWalletPromotionStates());
			}
		} catch (CommerceException ex) {

			Object[]  params = new Object[1];
			params[0] = getPromotionId();


			processException(ex, MSG_ERROR_IGNORING_PROMOTION, params, pRequest, pResponse);
		} 		

	  return true;
	}
	/**
	 * the method to be called after the exclude for order operation, returns true if okay, false if not
	 * @param pRequest      the servlet's request
	 * @param pResponse     the servlet's response
	 * @return              true to continue response processing, false otherwise
	 * @exception ServletException on servlet-specific errors
	 * @exception IOException on IO-related errors
	 */
	public boolean postExcludeForOrder(DynamoHttpServletRequest pRequest,
	                                  DynamoHttpServletResponse pResponse)
	                           throws ServletException, IOException {
	  return true;
	}
  
  /**
   * the handler to include promotion for order, returns true if okay, false if not
   * @param pRequest      the servlet's request
   * @param pResponse     the servlet's response
   * @return              true to continue response processing, false otherwise
   * @exception ServletException on servlet-specific errors
   * @exception IOException on IO-related errors
   */
  public boolean handleIncludeForOrder(DynamoHttpServletRequest pRequest,
                                    DynamoHttpServletResponse pResponse)
                             throws ServletException, IOException 
  {
    if (!preIncludeForOrder(pRequest, pResponse)) {
      return false;
    }

    if (!includeForOrder(pRequest, pResponse)) {
      return false;
    }
    
    if (!checkFormRedirect(getSuccessURL(), getErrorURL(), pRequest, pResponse)) {
      return false;
    }
    
    if (!postIncludeForOrder(pRequest, pResponse)) {
      return false;
    }

    return true;
  }
  /**
   * the method to be called before the include for order operation occurs, returns true if okay, false if not
   * @param pRequest      the servlet's request
   * @param pResponse     the servlet's response
   * @return              true to continue response processing, false otherwise
   * @exception ServletException on servlet-specific errors
   * @exception IOException on IO-related errors
   */
  public boolean preIncludeForOrder(DynamoHttpServletRequest pRequest,
                                  DynamoHttpServletResponse pResponse)
                           throws ServletException, IOException {
    return true;
  }
  /**
   * the handler method for include for order operation, returns true if okay, false if not
   * @param pRequest      the servlet's request
   * @param pResponse     the servlet's response
   * @return              true to continue response processing, false otherwise
   * @exception ServletException on servlet-specific errors
   * @exception IOException on IO-related errors
   */
  public boolean includeForOrder(DynamoHttpServletRequest pRequest,
                              DynamoHttpServletResponse pResponse)
                       throws ServletException, IOException 
  { 
  	
  	if (isLoggingDebug()) {
  		logDebug("entering includeForOrder");
  		logDebug("Base Promotion States " + getBasePromotionStates());
  		logDebug("Wallet Promotion States " + getWalletPromotionStates());
  	}
    
    try {
      getPromotionWalletTools().includeForOrder(getPromotionId(), getWalletHolder(),
                                             getWalletPromotionStates());

      // As with exclude, the order is repriced only by a later updatePrice or saveWallet.
      getWalletPromotionStates().setNeedsUpdate(true);

    } catch (CommerceException ex) {

      Object[]  params = new Object[1];
      params[0] = getPromotionId();

      processException(ex, MSG_ERROR_RECONSIDERING_PROMOTION, params, pRequest, pResponse);
    } 

    if (isLoggingDebug()) {
    	logDebug("exiting includeForOrder");
    	logDebug("Base Promotion States " + getBasePromotionStates());
    	logDebug("Wallet Promotion States " + getWalletPromotionStates());
    } 
    
    return true;
  }
  /**
   * the method to be called after the include for order operation, returns true if okay, false if not
   * @param pRequest      the servlet's request
   * @param pResponse     the servlet's response
   * @return              true to continue response processing, false otherwise
   * @exception ServletException on servlet-specific errors
   * @exception IOException on IO-related errors
   */
  public boolean postIncludeForOrder(DynamoHttpServletRequest pRequest,
                                  DynamoHttpServletResponse pResponse)
                           throws ServletException, IOException {
    return true;
  }

	// Save persists the agent-granted promotions of the wallet states and makes the
	// wallet pricing models the base ones.

	public boolean handleSaveWallet(DynamoHttpServletRequest pRequest,
			DynamoHttpServletResponse pResponse)
			throws ServletException, IOException {

		if (!preSaveWallet(pRequest, pResponse)) {
			return false;
		}

		if (!saveWallet(pRequest, pResponse)) {
			return false;
		}

		if (!checkFormRedirect(getSuccessURL(), getErrorURL(), pRequest, pResponse)) {
			return false;
		}

		if (!postSaveWallet(pRequest, pResponse)) {
			return false;
		}

		return true;
	}

	public boolean preSaveWallet(DynamoHttpServletRequest pRequest,
			DynamoHttpServletResponse pResponse)
	throws ServletException, IOException {
		return true;
	}

	public boolean saveWallet(DynamoHttpServletRequest pRequest,
			DynamoHttpServletResponse pResponse)
			throws ServletException, IOException {

		try {
			if (isLoggingDebug()) {
				logDebug("entering saveWallet");
				logDebug("Base Promotion States " + getBasePromotionStates());
				logDebug("Wallet Promotion States " + getWalletPromotionStates());

			}
			// Pending exclude or include changes are applied first, so the saved states match a
			// repriced order.
			if (getWalletPromotionStates().isNeedsUpdate()){
				repriceOrder(getWalletHolder());
				updateWallet();
			}

			// Init is turned off on both holders before their model lists are replaced below.
			getWalletHolder().setEnableInit(false);
			getBaseHolder().setEnableInit(false);
			
			// Promotions are persisted before any model is copied. A CommerceException here leaves
			// the base holder and base states unchanged.
			getPromotionWalletTools().saveAgentGrantedPromotions(getCustomerProfile(), getWalletPromotionStates());

			// New lists keep the base holder from sharing list objects with the wallet holder.
			List pricingModels = new ArrayList();

			pricingModels.addAll(getWalletHolder().getItemPricingModels());
			getBaseHolder().setItemPricingModels(pricingModels);

			pricingModels = new ArrayList();

			pricingModels.addAll(getWalletHolder().getOrderPricingModels());
			getBaseHolder().setOrderPricingModels(pricingModels);

			pricingModels = new ArrayList();

			pricingModels.addAll(getWalletHolder().getShippingPricingModels());
			getBaseHolder().setShippingPricingModels(pricingModels);

			pricingModels = new ArrayList();

			pricingModels.addAll(getWalletHolder().getTaxPricingModels());
			getBaseHolder().setTaxPricingModels(pricingModels);

			// The base states now carry the wallet's contents. The wallet states are cleared so
			// the next search rebuilds them.
			CurrentPromotionStates.copyInstance(getWalletPromotionStates(), getBasePromotionStates());

			getWalletPromotionStates().clear();

			// The base holder now contains all changes, so reprice with it.
			repriceOrder(getBaseHolder());

			// With hasAgentSaved set, search rebuilds the wallet from the base holder instead of
			// reinitializing from the profile.
			getBasePromotionStates().setHasAgentSaved(true);
			getWalletPromotionStates().setHasAgentSaved(true);

			if (isLoggingDebug()) {
				logDebug("exiting saveWallet");
				logDebug("Base Promotion States " + getBasePromotionStates());
				logDebug("Wallet Promotion States " + getWalletPromotionStates());
			}

		}	catch (CommerceException ex) {
			processException(ex, MSG_ERROR_SAVING_WALLET, null, pRequest, pResponse);
		}

		return true;
	}

	public boolean postSaveWallet(DynamoHttpServletRequest pRequest,
			DynamoHttpServletResponse pResponse)
			throws ServletException, IOException {
		return true;
	}


	///////////////////////
	// Revert clears the agent-granted promotions and the wallet states,
	// then reprices the order from the base holder.
	//
	
	public boolean handleRevertWallet(DynamoHttpServletRequest pRequest,
			DynamoHttpServletResponse pResponse)
			throws ServletException, IOException {

		if (!preRevertWallet(pRequest, pResponse)) {
			return false;
		}

		if (!revertWallet(pRequest, pResponse)) {
			return false;
		}

		if (!checkFormRedirect(getSuccessURL(), getErrorURL(), pRequest, pResponse)) {
			return false;
		}

		if (!postRevertWallet(pRequest, pResponse)) {
			return false;
		}

		return true;
	}

	public boolean preRevertWallet(DynamoHttpServletRequest pRequest,
			DynamoHttpServletResponse pResponse)
	throws ServletException, IOException {
		return true;
	}

	public boolean revertWallet(DynamoHttpServletRequest pRequest,
			DynamoHttpServletResponse pResponse)
			throws ServletException, IOException {

		if (isLoggingDebug()) {
			logDebug("entering revertWallet");
			logDebug("Base Promotion States " + getBasePromotionStates());
			logDebug("Wallet Promotion States " + getWalletPromotionStates());

		}

		try {
			// Only the wallet states are cleared. The base states and base holder models stay as
			// last saved, and the order is repriced from them.
			getPromotionWalletTools().clearAgentGrantedPromotions(getCustomerProfile());

			getWalletPromotionStates().clear();

			repriceOrder(getBaseHolder());
		} catch (CommerceException ex) {
			processException(ex, MSG_ERROR_CANCELLING_WALLET, null, pRequest, pResponse);
		}

		if (isLoggingDebug()) {
			logDebug("exiting revertWallet");
			logDebug("Base Promotion States " + getBasePromotionStates());
			logDebug("Wallet Promotion States " + getWalletPromotionStates());
		}

		return true;
	}

	public boolean postRevertWallet(DynamoHttpServletRequest pRequest,
			DynamoHttpServletResponse pResponse)
			throws ServletException, IOException {
		return true;
	}

	////////////////////////////////
	// Helpers for certain actions

	// Reprices the order with the given pricing model holder, so either the base
	// holder or the wallet holder can be used.
	protected void repriceOrder(PricingModelHolder pHolder)
	throws CommerceException {

		String perfName = "repriceOrder";
    PerformanceMonitor.startOperation(PERFORM_MONITOR_NAME, perfName);
    // The flag keeps endOperation to a single call.
    boolean perfCancelled = false;
		
		try {
			Order order = getOrder();

			// Without an order, nothing is repriced or updated and no exception is raised.
			if (order != null) {
				CSRPipelineErrorHandler eer = new CSRPipelineErrorHandler();
				getCSREnvironmentTools().getCSRAgentTools().repriceOrder("ORDER_TOTAL", order, pHolder, 
						getCSREnvironmentTools().getEnvironmentTools().getUserLocale(), getCustomerProfile(), getAgentProfile(), null, eer);

				// Pipeline errors are only logged, not thrown, and the order is still updated
				// below.
				if (eer.hasErrors()) {
					if (isLoggingError()) {
						Iterator errorerator = eer.getErrors().values().iterator();
						while (errorerator.hasNext()) {
							logError(errorerator.next().toString());
						}
					}
				}

				getCSREnvironmentTools().getCSRAgentTools().getOrderManager().updateOrder(order);

			}
		} catch (CommerceException e) {
			if (isLoggingError()) {
				logError(e);
			}
			// Rethrown after logging so the calling action can turn it into a form exception.
			throw e;
		} finally {
			try{
	        if(!perfCancelled) {
	          PerformanceMonitor.endOperation(PERFORM_MONITOR_NAME, perfName);
	          perfCancelled = true;
	        }
	      } catch (PerfStackMismatchException e) {
	        if(isLoggingWarning())
	          logWarning(e);
	      }
		}

	}    	

	// Reprices with the wallet holder, updates the wallet states to match
	// and resets the wallet's "needs update" flag.
	
	public void updateWallet()
	throws CommerceException {
		if (isLoggingDebug()) {
			logDebug("entering updateWallet");
			logDebug("Base Promotion States " + getBasePromotionStates());
			logDebug("Wallet Promotion States " + getWalletPromotionStates());
		}
		
		repriceOrder(getWalletHolder());
		getPromotionWalletTools().updateWallet(getCustomerProfile(), getOrder(), getWalletHolder(), getWalletPromotionStates());
		
		// Reset only after repricing and the tools call both succeed. A failure in either leaves
		// the flag set, and the next update retries.
		getWalletPromotionStates().setNeedsUpdate(false);
		if (isLoggingDebug()) {
			logDebug("exiting updateWallet");
			logDebug("Base Promotion States " + getBasePromotionStates());
			logDebug("Wallet Promotion States " + getWalletPromotionStates());
		}
	}	

	protected void processException(Exception pException,
			String pMsgId, Object[] pParams, DynamoHttpServletRequest pRequest,
			DynamoHttpServletResponse pResponse)
	throws ServletException, IOException {

		if (isLoggingError()) {
			logError(pException);
		}

		// getString throws MissingResourceException for an absent key, and nothing here catches
		// it.
		String message = getResourceBundle(getUserLocale(pRequest, pResponse)).getString(pMsgId);

		// With parameters, the text goes through MessageFormat: "Could not grant {0}" with ["p1"]
		// gives "Could not grant p1". Single quotes then act as escapes, while messages without
		// parameters are used verbatim.
		if (pParams != null) {
			message = new MessageFormat(message).format(pParams);
		}

		// A form exception puts the form in error, which checkFormRedirect uses to choose the
		// error URL.
		addFormException(new DropletException(message));

	}
}
