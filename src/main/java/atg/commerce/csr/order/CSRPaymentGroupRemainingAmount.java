package atg.commerce.csr.order;

import atg.commerce.CommerceException;
import atg.commerce.claimable.ClaimableManager;
import atg.commerce.claimable.ClaimableTools;
import atg.commerce.csr.util.CSRAgentTools;
import atg.commerce.order.GiftCertificate;
import atg.commerce.order.Order;
import atg.commerce.order.PaymentGroup;
import atg.commerce.order.StoreCredit;
import atg.core.i18n.LayeredResourceBundle;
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
 * This is a special purpose servlet class used to set the request scope
 * available amount.
 * 
 * <p>
 * This servlet is specially used for store credits and gift certificates.
 * 
 * <p>
 * This servlet sets the following request-scope variables:
 * <ul>
 * <li>remainingAmount -- the remaining amount of the claimable item.
 * <li>maxAllowedAmount -- should be taken as max authorization amount.
 * </ul>
 *  
 * <p>
 * Following is a list of all of the input parameters for this servlet:
 * <DL>
 * <DT>order
 * <DD>The Order -- the order in which the paymentGroup resides.
 *
 * <DT>paymentGroup
 * <DD>The partcular paymentGroup whose remainingAmount we need to determine.
 * 
 * </DL>
 * 
 * 
 * <p>
 * The following code snippet shows how this servlet can be used:
 * 
 * <p>
 * <code>
 * &lt;droplet name=&quot;AvailableAmount&quot;&gt;<br />
 *   &lt;valueparam name=&quot;order&quot; bean="/atg/commerce/order/ShoppingCart.current"&gt;<br />
 *   &lt;valueparam name=&quot;paymentGroup&quot; param=&quot;paymentGroup&quot;&gt;<br />
 *   &lt;oparam name=&quot;output&quot;&gt;<br />
 *   The Available Amount is: &lt;valueof param=&quot;remainingAmount&quot; /&gt;<br />
 *   &lt;/oparam&gt;<br />
 * &lt;/droplet&gt;
 * </code>
 * 
 * 
 * @beaninfo
 * description: A droplets that calculates the max amount for a given paymentGroup.
 */
public class CSRPaymentGroupRemainingAmount extends DynamoServlet {
    
    /**
     * Public and not final, so any code can reassign it.
     */
    public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/CSRPaymentGroupRemainingAmount.java#3 $$Change: 1174351 $";
    //------------------------------------
    // Constants
    //------------------------------------

    public final static String MY_RESOURCE_NAME = "atg.commerce.order.purchase.PurchaseProcessResources";
    /**
     * Loaded once at class initialization with the licensed default locale, so logged messages
     * never follow the locale of a request.
     */
    private static ResourceBundle sResourceBundle =
            LayeredResourceBundle.getBundle(MY_RESOURCE_NAME, LangLicense.getLicensedDefault());
    //------------------------------------

    public final static ParameterName PAYMENT_GROUP  = ParameterName.getParameterName("paymentGroup");
    public final static ParameterName ORDER = ParameterName.getParameterName("order");

    // DynamoServlet input parameter names
    public final static ParameterName OUTPUT         = ParameterName.getParameterName("output");

    // Request scope parameter names that will be written out 
    public final static String REMAINING_AMOUNT      = "remainingAmount";
    public final static String MAX_ALLOWED_AMOUNT= "maxAllowedAmount";

    /**
     *  This value is for a payment group which doesn't have a limit to the remaining amount
     */
    public static final double NO_LIMIT = -1.0;

    //
    // ---------------------------------------------
    // Properties
    // ---------------------------------------------
    //---------------------------------------------
    // property: ClaimableManager
    protected ClaimableManager mClaimableManager;
    public ClaimableManager getClaimableManager()  { return mClaimableManager;  }
    public void setClaimableManager (ClaimableManager pClaimableManager) {  mClaimableManager = pClaimableManager;  }


    //
    // ---------------------------------------------
    // CSRAgentTools
    // ---------------------------------------------
    //
    /** Instance of agent tools.  */
    protected CSRAgentTools mCSRAgentTools;

    /** Gets instance of agent tools. */    
    public CSRAgentTools getCSRAgentTools() {
        return mCSRAgentTools;
    }

    /** Sets instance of agent tools. */
    public void setCSRAgentTools(CSRAgentTools pAgentTools) {
        mCSRAgentTools = pAgentTools;
    }   

    
    /**
     *  Sets the remaining and maximum allowed amounts and renders the output parameter
     * @param pRequest - the current request
     * @param pResponse - the current request's response
     */
     public void service (DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) 
     throws ServletException, IOException
    {
        if (isLoggingDebug()) logDebug("Entering service() ::");
        String msg = null;
        // Returns null both when the parameter is absent and when it is not a PaymentGroup; in the
        // second case the type error has already been logged.
        PaymentGroup pg = getPaymentGroup (pRequest); 
        // The order may be null here; it is only handed on to getRemainingAmount.
        Order order = getOrder(pRequest);
        // If there's no paymentGroup then log an error and quit processing
        if (pg == null) {
            // Returning here renders no output oparam, so the page shows nothing from the droplet
            // body.
            msg = ResourceUtils.getMsgResource("nullPaymentGroup", 
                                               MY_RESOURCE_NAME, 
                                               sResourceBundle);
            if (isLoggingError()) logError(msg);
            return;
        }
        try {
        	// A group with no claimable limit yields NO_LIMIT (-1.0), which is passed through
        	// unchanged to both request parameters.
        	double remainingAmount = getRemainingAmount(pg, order);
            pRequest.setParameter(REMAINING_AMOUNT, remainingAmount);
            
            //setup maxiumum allowable amount can be used against the paymentGroup
            pRequest.setParameter(MAX_ALLOWED_AMOUNT,getMaxAllowedAmount(remainingAmount, pg, null));
        	// Output renders only after both parameters are set; a CommerceException from either
        	// lookup skips rendering entirely.
        	pRequest.serviceLocalParameter(OUTPUT, pRequest, pResponse);
        } catch (CommerceException e) {
            // Logged and not rethrown, so the page carries on with no output from this droplet.
            if (isLoggingError()) logError(e);
        }
    }
    
    /**
     * <p>Calculates the maximum allowable amount that can be authorized against the payment group. If we are not
     * using strict authorization then the remaining amount is returned, otherwise the remaining amount plus the
     * amount already authorized on the payment group, rounded.
     * @param pRemainingAmount the remaining amount of the claimable item
     * @param pPaymentGroup the payment group
     * @param pOrder the order
     * @return the maximum allowed amount, or NO_LIMIT if the remaining amount is NO_LIMIT
     */
    protected double getMaxAllowedAmount(double pRemainingAmount, PaymentGroup pPaymentGroup, Order pOrder) throws CommerceException {
    	// Exact double comparison works because NO_LIMIT is returned as the constant itself; a
    	// real remaining amount of exactly -1.0 would be treated the same way.
    	if (pRemainingAmount == NO_LIMIT) return NO_LIMIT;
    	// Stays 0.0 for any type other than StoreCredit or GiftCertificate; through service() such
    	// types never reach this point, because their remaining amount is NO_LIMIT.
    	double maxAllowedAmount = 0.0;
    	
    	//only applied to store credit and gift cards
    	if (pPaymentGroup instanceof StoreCredit || pPaymentGroup instanceof GiftCertificate) {
    	    // Requires ClaimableManager to be configured; a null manager throws
    	    // NullPointerException here.
    	    ClaimableTools ct = getClaimableManager().getClaimableTools();

    	    if (!ct.getStrictAuthorization() ) {
    	        maxAllowedAmount = pRemainingAmount;
            } else {
                //calculate the strict amount "UN-rounded value"
                double result = 0.0;
                // Adds back what this group already holds. For example, remaining 30.00 plus
                // authorized 20.00 gives 50.00 before rounding.
                result = pRemainingAmount + pPaymentGroup.getAmountAuthorized();

                if (isLoggingDebug())
                    logDebug("The result amount before rounding is ::" + result);

                //now round.
                maxAllowedAmount = getClaimableManager().getPricingTools().round(result);
                if (isLoggingDebug())
                    logDebug("The result amount after rounding is ::" + maxAllowedAmount);
    	    }
    	} 

		return maxAllowedAmount;
	}
   
    /**
     * @param pPaymentGroup
     * @return the paymentGroup's remainingAmount (from ClaimableManager)
     * @exception CommerceException if could not acquire repository item
     */
    public double getRemainingAmount (PaymentGroup pPaymentGroup, Order pOrder) 
     throws CommerceException
    {
        RepositoryItem claimableItem = null;
        // Fetched before the type check, so a missing ClaimableManager fails even for payment
        // group types that would get NO_LIMIT.
        ClaimableTools ct = getClaimableManager().getClaimableTools();
        try {
            if (pPaymentGroup instanceof StoreCredit) {
                claimableItem = ct.getClaimableItem(((StoreCredit)pPaymentGroup).getStoreCreditNumber());
            } else if (pPaymentGroup instanceof GiftCertificate) {
                claimableItem = ct.getClaimableItem(((GiftCertificate)pPaymentGroup).getGiftCertificateNumber());
            }
            // Reached for every other payment group type, and also when the lookup itself returns
            // null.
            if (claimableItem == null) // no claimable item, so there is no limit to report
                return NO_LIMIT;

            return ct.getRemainingAmount(claimableItem);
        } catch (RepositoryException re) {
            // Wrapped so callers handle a single exception type; service() logs it and renders
            // nothing.
            throw new CommerceException(re);
        }
    
    }

    /** 
     * gets the PAYMENT_GROUP parameter from the request
     * @param pRequest - the current request
     */
    protected PaymentGroup getPaymentGroup(DynamoHttpServletRequest pRequest)
    {
        PaymentGroup pg = null;
        try {
            // Casting a null parameter succeeds, so an absent parameter and a wrong type both end
            // up as null.
            pg = (PaymentGroup) pRequest.getObjectParameter(PAYMENT_GROUP);
        } catch (ClassCastException e) {
            if (isLoggingError()) logError(ResourceUtils.
                                               getMsgResource("typeNotPaymentGroup", 
                                                              MY_RESOURCE_NAME, 
                                                              sResourceBundle));
        }
        return pg;
    }
    
    /** 
     * gets the ORDER parameter from the request
     * @param pRequest - the current request
     */
    protected Order getOrder(DynamoHttpServletRequest pRequest)
    {
        Order order = null;
        try {
            // A wrong type is logged and becomes null, the same as an absent order; service() does
            // not stop on a null order.
            order = (Order) pRequest.getObjectParameter(ORDER);
        } catch (ClassCastException e) {
            if (isLoggingError()) logError(ResourceUtils.
                                               getMsgResource("typeNotOrder", 
                                                              MY_RESOURCE_NAME, 
                                                              sResourceBundle));
        }
        return order;
    }

}
