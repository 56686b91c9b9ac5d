package atg.commerce.csr.promotion;

import atg.commerce.order.Order;
import atg.commerce.promotion.PromotionTools;
import atg.core.util.ResourceUtils;
import atg.nucleus.naming.ParameterName;
import atg.service.dynamo.LangLicense;
import atg.service.perfmonitor.PerfStackMismatchException;
import atg.service.perfmonitor.PerformanceMonitor;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.DynamoServlet;
import atg.userprofiling.Profile;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.ResourceBundle;

import javax.servlet.ServletException;

/**
 * Returns a collection of promotions that are applied to an Order that are valid for the given profile if one is present.  May also generate all promotions 
 * for a specific profile.  Renders the output parameter if promotions are found otherwise renders the empty parameter.
 * <p/>
 * 
 * @beaninfo attribute: displayName Returns a collection of promotions. description Returns a collection of promotions
 *           that are applied to an order.
 * 
 *           <dt>input parameters:
 *           <dd>
 *           <dl>
 *           <dt>byType
 *           <dd>if true delivers a collection for each type of promotion.
 * @beaninfo description: A Boolean value whose value is used to determine whether the DynamoServlet puts a collections
 *          of promotions for
 *          each type of promotion on the request or puts a single collection on the request. <br>
 *          <br>
 *          Note: The DspJspAsm display page for this DynamoServlet must contain: &lt;dsp:valueof param="promotions"/&gt;
 * 
 *          <dt>order
 *          <dd>the Order to check for Promotions
 * @beaninfo description: The Order to check for promotions. <br>
 *          <br>
 *          This parameter must be set.
 * 
 *          <dt>adjustments
 *          <dd>if the adjustmentDescription will written to the order.
 * @beaninfo description: A Boolean value indicates whether the promotions' adjustment description should not be written
 *          to the order or should be written to the order. <br>
 *          <br>
 *          If this parameter is true, the adjustment description is saved. If this parameter is false, the adjustment
 *          description
 *          is not changed.
 * 
 *          <dt>unfiltered
 *          <dd>if all global promotions should be returned, even if they belong to another user...basically the global promotions for this agent's group.
 * @beaninfo description: A Boolean that specifies whether the DynamoServlet will get global promotions
 *          that are assigned to other agents or groups. <br>
 *          <br>
 *          If this parameter is true, this DynamoServlet will get all global promotions assigned to this group. This
 *          parameter is false
 *          by default.<br>
 *          <br>
 *          The DspJspAsm display page for this DynamoServlet must contain the following DSP tag: <br>
 *          <dsp:valueof param="promotions"/>
 * 
 *          <dt>profile
 *          <dd>The Profile to look up promotions from.
 * @beaninfo description: The Profile to get global promotions for.<br>
 *          <br>
 *          If this parameter is set, this DynamoServlet gets all global promotions for the specified Profile.
 * 
 *          <dt>empty
 *          <dd>Rendered when no promotions are present.
 *          <dt>error
 *          <dd>Rendered if the order parameter is missing or the promotion tools are not configured.
 *          <dt>output
 *          <dd>Rendered if promotions are found
 *          </dl>
 *          </dl>
 * 
 *          <dt>output parameters:
 *          <dd>
 *          <dl>
 *          <dt>promotions
 *          <dd>A collection of PromotionInfo or PromotionInfo objects if byType is set.
 *          <dt>promotionCount
 *          <dd>A count of promotions in promotions
 *          <dt>errorMessage
 *          <dd>An error message describing the problem.
 *          </dl>
 * 
 *          </dl>
 * 
 *          <dt>Using this Dynamo Servlet
 *          <dd>
 * 
 *          <pre>
 * &lt;dsp:droplet bean="/atg/commerce/csr/promotion/PromotionViewDroplet"&gt;
 *      &lt;dsp:param bean="CSRConfigurator.currentOrder" name="order"/&gt
 *      &lt;dsp:param name="byType" value="true"/&gt
 *      &lt;dsp:oparam name="output"&gt;
 *          &lt;dsp:droplet name="/atg/repository/ForEach"&gt;
 *              &lt;dsp:param name="array" param="itemPromotions" /&gt;
 *              &lt;dsp:param name="elementName" value="promotionInfo"/&gt;
 *              &lt;dsp:oparam name="output"&gt;
 *                  &lt;li&gt;&lt;dsp:valueof param="promotionInfo.displayName"&gt;&lt;/dsp:valueof&gt;
 *              &lt;/dsp:oparam&gt;
 *          &lt;/dsp:droplet&gt;
 *      &lt;/dsp:oparam&gt;
 *          &lt;!-- close dsp:droplet --&gt;
 * 
 *          <pre>
 *                   </dd>
 *                   </dl>
 * 
 */

public class PromotionViewDroplet
extends DynamoServlet
{
	
	//--------------------------------------------------
	// constants
	//--------------------------------------------------
	public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/promotion/PromotionViewDroplet.java#3 $$Change: 1174351 $";

	/**
	 * Resource Bundle key used for error messages
	 */
	static final String MY_RESOURCE_NAME = "atg.commerce.csr.order.UserResources";

	/**
	 * Localized strings come from here.
	 */
	private static ResourceBundle sResourceBundle = ResourceBundle.getBundle(MY_RESOURCE_NAME, LangLicense.getLicensedDefault());

	//--------------------------------------------------
	// constants
	//--------------------------------------------------

	// names of performance monitors
	private static final String PERFORM_MONITOR_NAME = "PromotionsByTypeDroplet"; //$NON-NLS-1$

	// parameters
	static final ParameterName BY_TYPE_PARAM = ParameterName.getParameterName("byType"); //$NON-NLS-1$
	static final ParameterName ADJUSTMENTS = ParameterName.getParameterName("adjustments"); //$NON-NLS-1$
	static final ParameterName ORDER_PARAM = ParameterName.getParameterName("order"); //$NON-NLS-1$
	static final ParameterName PROFILE_PARAM = ParameterName.getParameterName("profile"); //$NON-NLS-1$
	static final ParameterName UNFILTERED_PARAM = ParameterName.getParameterName("unfiltered"); //$NON-NLS-1$

	// oparams
	static final ParameterName EMPTY = ParameterName.getParameterName("empty"); //$NON-NLS-1$
	static final ParameterName ERROR = ParameterName.getParameterName("error"); //$NON-NLS-1$
	static final ParameterName OUTPUT = ParameterName.getParameterName("output"); //$NON-NLS-1$

	// message keys
	static final String ERROR_MSG = "errorMessage"; //$NON-NLS-1$

	// item names
	static final String ITEM_PROMOTIONS = "itemPromotions"; //$NON-NLS-1$
	static final String ORDER_PROMOTIONS = "orderPromotions"; //$NON-NLS-1$
	static final String PROMOTION_COUNT = "promotionCount"; //$NON-NLS-1$
	static final String PROMOTIONS = "promotions";
	static final String SHIPPING_PROMOTIONS = "shippingPromotions"; //$NON-NLS-1$
	static final String TAX_PROMOTIONS = "taxPromotions"; //$NON-NLS-1$

	// keys for the resource bundle
	static final String UNDEFINED_PARAM = "undefinedParameter"; //$NON-NLS-1$
	static final String BAD_CONFIG = "badConfiguration"; //$NON-NLS-1$

	//--------------------------------------------------
	// member variables
	//--------------------------------------------------

	/**
	 * the tool used to manage promotions.
	 */
	private PromotionTools mPromotionTools;

	/**
	 * tool for wallets...specially for this component.
	 */
	private PromotionWalletTools mPromotionWalletTools;

	//--------------------------------------------------
	// properties
	//--------------------------------------------------
	
	/**
	 * @return the promotionTools
	 */
	public PromotionTools getPromotionTools() {
		return mPromotionTools;
	}

	/**
	 * @param pPromotionTools the PromotionTools to set.
	 * 
	 * @beaninfo description: The promotion tools component.
	 */
	public void setPromotionTools(PromotionTools pPromotionTools) {
		mPromotionTools = pPromotionTools;
	}

	/**
	 * @return the promotionWalletTools
	 */
	public PromotionWalletTools getPromotionWalletTools() {
		return mPromotionWalletTools;
	}

	/**
	 * the promotionWalletTools to set
	 * 
	 * @param pPromotionWalletTools the promotionWalletTools to set.
	 * 
	 * @beaninfo description: The tools component to access wallet related objects.  This is used
	 * to get the global promotions that could be localized to an agent 
	 * or get the global promotions assigned to a specific profile.
	 */
	public void setPromotionWalletTools(
			PromotionWalletTools pPromotionWalletTools) {
		mPromotionWalletTools = pPromotionWalletTools;
	}

	/**
	 * Renders output if promotions exist, otherwise renders the empty parameter.
	 * 
	 * <p/>
	 * If no promotions are found on the order then it is rendered via the empty parameter.
	 * 
	 * <p/>
	 * The following input parameter are required: order.
	 * 
	 * @param pRequest
	 *            the request to service
	 * @param pResponse
	 *            the response to write to
	 * @throws ServletException
	 *             if there was an error while executing the code
	 * @throws IOException
	 *             if there was an error with servlet io
	 * 
	 * @beaninfo description: Looks up promotions based on the passed in parameters.
	 */
	public void service(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
			throws ServletException, IOException {

		String perfName = "service";
		// Every start must be matched by one endOperation. The finally block below does that on
		// every exit, including exceptions.
		PerformanceMonitor.startOperation(PERFORM_MONITOR_NAME, perfName); //$NON-NLS-1$
		boolean perfCancelled = false;

		try {
			Order order = getOrder(pRequest, pResponse);

			// The order is checked first and is required even when unfiltered is true, although
			// that branch never reads it.
			if (order != null) {
				PromotionTools pt = getPromotionTools();
				// A missing PromotionTools renders error even for unfiltered requests, although
				// those use only the wallet tools.
				if (pt != null) {
					//if we should be unfiltered...then return global promotions
					//that belong to this person or not.
					Boolean unfiltered = isUnfiltered(pRequest, pResponse);
					Integer promotionCount = 0;
					
					// The null check keeps the unboxing in the comparison from throwing when
					// unfiltered is absent. Absent or false takes the order path.
					if (unfiltered != null && unfiltered == true) {
						PromotionWalletTools pwt = getPromotionWalletTools();	
						
						// With no wallet tools configured, nothing is put on the request and the
						// count stays 0, so the empty oparam renders, not error.
						if (pwt != null) {
							Collection promotions = new LinkedList();								
							// The list created above is discarded, and promotions becomes whatever
							// getGlobalPromotions returns. The profile argument is null when no
							// profile parameter is given.
							promotions = pwt.getGlobalPromotions(getProfile(pRequest, pResponse));							
							pRequest.setParameter(PROMOTIONS, promotions);						
							promotionCount = promotions.size();
						}
					}
					else {
						// These four lists are filled in place by getOrderPromotions below, which
						// takes them as order, tax, item, shipping rather than in declaration
						// order; swapping those arguments would put promotions under the wrong
						// output parameter.
						Collection itemPromotions = new LinkedList();
						Collection orderPromotions = new LinkedList();						
						Collection shippingPromotions = new LinkedList();
						Collection taxPromotions = new LinkedList();
												
						// adjustments defaults to false.
						pt.getOrderPromotions(order, orderPromotions, taxPromotions, itemPromotions, shippingPromotions,
								isAdjustments(pRequest, pResponse));

						// check by type, if null or false then output to a single parameter.
						Boolean byType = isByType(pRequest, pResponse);
						// In by-type mode only the four typed parameters are set and promotions is
						// left unset. Otherwise only promotions is set.
						if (byType != null && byType) {
							pRequest.setParameter(ITEM_PROMOTIONS, itemPromotions);
							pRequest.setParameter(ORDER_PROMOTIONS, orderPromotions);
							pRequest.setParameter(SHIPPING_PROMOTIONS, shippingPromotions);
							pRequest.setParameter(TAX_PROMOTIONS, taxPromotions);
						} else {
							// The combined list keeps item, order, shipping, tax order and does
							// not remove duplicates.
							Collection promotions = new LinkedList();
							promotions.addAll(itemPromotions);
							promotions.addAll(orderPromotions);
							promotions.addAll(shippingPromotions);
							promotions.addAll(taxPromotions);
							pRequest.setParameter(PROMOTIONS, promotions);
						}						
						
						
						// The count is the sum over all four lists in both modes, so it matches
						// the combined list size. For example, 2 item, 1 order, 0 shipping and 1
						// tax promotions give 4.
						promotionCount+=itemPromotions.size();
						promotionCount+=orderPromotions.size();
						promotionCount+=shippingPromotions.size();
						promotionCount+=taxPromotions.size();						
					}

					// This is set before either oparam renders, so empty and output can both read
					// promotionCount.
					pRequest.setParameter(PROMOTION_COUNT, promotionCount);

					if (promotionCount == 0) {
						pRequest.serviceLocalParameter(EMPTY, pRequest, pResponse);
					} else {
						pRequest.serviceLocalParameter(OUTPUT, pRequest, pResponse);
					}
				} else {
					// This fills the placeholder of the badConfiguration message with the name of
					// the missing component.
					String[] params = { "PromotionTools" }; //$NON-NLS-1$
					pRequest.setParameter(ERROR_MSG, ResourceUtils.getMsgResource(BAD_CONFIG, MY_RESOURCE_NAME,
							sResourceBundle, params));
					pRequest.serviceLocalParameter(ERROR, pRequest, pResponse);
				}
			} else {
				// This names the missing parameter in the undefinedParameter message.
				String[] params = { ORDER_PARAM.getName() };
				pRequest.setParameter(ERROR_MSG,
						ResourceUtils.getMsgResource(UNDEFINED_PARAM, MY_RESOURCE_NAME, sResourceBundle, params));
				pRequest.serviceLocalParameter(ERROR, pRequest, pResponse);
			}		
	
		} finally {
			// A stack mismatch is logged as a warning and swallowed, so it never hides an
			// exception thrown from the body.
			try {
				// perfCancelled keeps the operation from being ended twice.
				if (!perfCancelled) {
					PerformanceMonitor.endOperation(PERFORM_MONITOR_NAME, perfName);
					perfCancelled = true;
				}
			} catch (PerfStackMismatchException e) {
				if (isLoggingWarning()) {
					logWarning(e);
				}
			}
		}
	}

	//--------------------------------------------------
	// helper methods
	//--------------------------------------------------
	/**
	 * Helper method that extracts the boolean byType parameter.
	 * 
	 * @param pRequest
	 *            request to get parameter from.
	 * @param pResponse
	 *            response to servlet.
	 * @return the value of the by type property.
	 * @throws ServletException
	 *             if there is an error with the request
	 * @throws IOException
	 *             if there is an error with the response
	 */
	protected Boolean getByType(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
			throws ServletException, IOException {
		// This delegates to isByType, so an override of isByType changes both.
		return isByType(pRequest, pResponse);
	}

	/**
	 * Helper method that extracts the boolean byType parameter.
	 * 
	 * @param pRequest
	 *            request to get parameter from.
	 * @param pResponse
	 *            response to servlet.
	 * @return the value of the by type property.
	 * @throws ServletException
	 *             if there is an error with the request
	 * @throws IOException
	 *             if there is an error with the response
	 */
	protected Boolean isByType(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
			throws ServletException, IOException {

		return toBoolean(pRequest.getObjectParameter(BY_TYPE_PARAM));
	}

	/**
	 * Helper method that determines if adjustment description should be written to the order.  Defaults to false.
	 * 
	 * @param pRequest
	 *            request to get parameter from.
	 * @param pResponse
	 *            response to servlet.
	 * @return the value of the adjustment property.
	 * @throws ServletException
	 *             if there is an error with the request
	 * @throws IOException
	 *             if there is an error with the response
	 */
	protected Boolean isAdjustments(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
			throws ServletException, IOException {

	    // toBoolean gives null for an absent parameter. Defaulting to FALSE means this never
	    // returns null, and adjustment descriptions are written only for an explicit true.
	    Boolean adjustments = toBoolean(pRequest.getObjectParameter(ADJUSTMENTS));
	    if (adjustments == null) {
	    	adjustments= Boolean.FALSE;
	    }
	    
	    return adjustments;
	      
	}

	/**
	 * @param pRequest
	 *            request to get parameter from.
	 * @param pResponse
	 *            response to servlet.
	 * @return the user's current order or given order.
	 * @throws ServletException
	 *             if there is an error with the request
	 * @throws IOException
	 *             if there is an error with the response
	 */
	protected Order getOrder(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
			throws ServletException, IOException {
		// The parameter must hold an Order or be absent; any other type throws ClassCastException
		// here.
		return (Order) pRequest.getObjectParameter(ORDER_PARAM);
	}
	
	/**
	 * @param pRequest
	 *            request to get parameter from.
	 * @param pResponse
	 *            response to servlet.
	 * @return the profile for this droplet
	 * @throws ServletException
	 *             if there is an error with the request
	 * @throws IOException
	 *             if there is an error with the response
	 */
	protected Profile getProfile(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
			throws ServletException, IOException {		

		// This is null when no profile parameter is given; a value of another type throws
		// ClassCastException.
		return (Profile) pRequest.getObjectParameter(PROFILE_PARAM);
			
	}

	
	/**
	 * @param pRequest
	 *            request to get parameter from.
	 * @param pResponse
	 *            response to servlet.
	 * @return the unfiltered boolean property.
	 * @throws ServletException
	 *             if there is an error with the request
	 * @throws IOException
	 *             if there is an error with the response
	 */
	protected Boolean isUnfiltered(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
			throws ServletException, IOException {
		// Returns null when absent, and service treats null like false.
		return toBoolean(pRequest.getObjectParameter(UNFILTERED_PARAM));
	}	

	/**
	 * Converts a parameter value that may be a Boolean or a String into a Boolean.
	 * 
	 * @param pValue
	 *            the parameter value.
	 * @return the Boolean value, or null if the value is null.
	 */
	private static Boolean toBoolean(Object pValue) {
		// An absent parameter stays null rather than becoming false, so callers can tell unset
		// from false. A Boolean value passes through unchanged.
		if (pValue == null || pValue instanceof Boolean) {
			return (Boolean) pValue;
		}
		// Boolean.valueOf gives true only for "true" in any case, so " True " is true after
		// trimming, while "yes" or "1" is false. Any other non-null object is read through its
		// toString.
		return Boolean.valueOf(pValue.toString().trim());
	}
}
