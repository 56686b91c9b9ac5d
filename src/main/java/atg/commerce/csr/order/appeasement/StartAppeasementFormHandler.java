/*
 * Form handler that switches the agent into the appeasement environment for the current order and
 * then starts an appeasement on that order. changeEnvironment first lets the parent perform its
 * environment change. Only when that change succeeds with no form errors does it take the order
 * from the CSR environment's order holder. It then refuses if an appeasement is already pending,
 * and otherwise calls initiateAppeasement with the price lists and origin marker built by
 * generateAppeasementParams. Each refusal or failure becomes a localized DropletException form
 * exception and a false result, and errors reported through handlePipelineError are added as form
 * exceptions too.
 */
package atg.commerce.csr.order.appeasement;

import atg.commerce.CommerceException;
import atg.commerce.csr.appeasement.Appeasement;
import atg.commerce.csr.environment.CSREnvironmentTools;
import atg.commerce.csr.order.CSROrderHolder;
import atg.commerce.csr.util.CSRAgentTools;
import atg.commerce.util.PipelineErrorHandler;
import atg.core.util.ResourceUtils;
import atg.droplet.DropletException;
import atg.service.dynamo.LangLicense;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.svc.agent.environment.EnvironmentChangeFormHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.ServletException;

/**
 * This form handler is used by the appeasements page to initiate the
 * appeasements process
 *
 */
public class StartAppeasementFormHandler extends EnvironmentChangeFormHandler implements PipelineErrorHandler {
    // Force into contact center.
    private static final Object CONTACT_CENTRE = "contactCenter";

    public static String CLASS_VERSION =
	"$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/appeasement/StartAppeasementFormHandler.java#3 $$Change: 1191436 $";
    
    protected static final String RESOURCE_NAME =  "atg.commerce.csr.order.appeasement.UserMessages";


    /*
     * Resource Bundle for this class
     */
    protected static ResourceBundle sResourceBundle =
            ResourceUtils.getBundle(RESOURCE_NAME, LangLicense.getLicensedDefault());
    
    /**
     * Supplies the CSR environment tools that provide the order holder and the current price
     * lists, so both changeEnvironment and generateAppeasementParams depend on this field being
     * set.
     */
    protected CSRAgentTools mCSRAgentTools;
    /**
     * Used for the pending check, for starting the appeasement, and for localizing every error
     * message shown to the agent.
     */
    protected AppeasementManager mAppeasementManager;

    
    public void setCSRAgentTools(CSRAgentTools pCSRAgentTools) {
        this.mCSRAgentTools = pCSRAgentTools;
    }
    
    public CSRAgentTools getCSRAgentTools() {
        return mCSRAgentTools;
    }

    public void setAppeasementManager(AppeasementManager pAppeasementManager) {
        this.mAppeasementManager = pAppeasementManager;
    }

    public AppeasementManager getAppeasementManager() {
        return mAppeasementManager;
    }
    
    /**
     * This is overriden in order to check whether an appeasement has already been initiated 
     * before allowing a CSR to change environments to begin the appeasement process
     */
    @Override
    protected boolean changeEnvironment(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
            throws ServletException, IOException {
        // The parent change always runs first. The appeasement steps below run only when it
        // returned true and no form error has been recorded.
        boolean change = super.changeEnvironment(pRequest, pResponse);
        boolean isPendingAppeasement = false;
        Appeasement appeasement = null;
        if (!getFormError() && change) {
            CSROrderHolder orderHolder = getCSRAgentTools().getCSREnvironmentTools().getOrderHolder();

            /*
             * CHECK TO SEE IF ALREADY APPEASED If already appeased show tell them cannot initiate
             * again.
             */
            try {
                // A CommerceException from this check is not passed on. It becomes a localized
                // form error and a false result, and no appeasement is started.
                isPendingAppeasement = getAppeasementManager().checkForPendingAppeasement(orderHolder.getOrderId());
            } catch (CommerceException e) {
                if(isLoggingDebug()) 
                    logDebug("An error occurred while checking for any pending appeasements for order : " + orderHolder.getOrderId());
                String msg = getAppeasementManager().getUserLocalizedResource("errorWhileCheckingForPendingAppeasement",
                    null, getUserLocale());
                addFormException(new DropletException(msg));
                return false;
            }

            // There is already a pending appeasement for this order, so don't load order into Appeasements.
            if(isPendingAppeasement) {
                if(isLoggingDebug()) 
                    logDebug("Can not initiate the appeasement as there is a pending appeasements for order : " + orderHolder.getOrderId());
                
                // Both a pending appeasement and a failed initiation use the same
                // "canNotInitiateTheAppeasementProcess" message key.
                String msg = getAppeasementManager().getUserLocalizedResource("canNotInitiateTheAppeasementProcess", null, getUserLocale());
                addFormException(new DropletException(msg));
                return false;
            }

            try {
                // orderHolder.getCurrent() supplies the order to appease. Reaching return true
                // requires initiateAppeasement to finish without throwing a CommerceException.
                appeasement = getAppeasementManager().initiateAppeasement(orderHolder.getCurrent(), generateAppeasementParams());
                return true;
            } catch (CommerceException e) {
                if(isLoggingDebug()) 
                    logDebug("An error occurred while initiating the appeasement for order : " + orderHolder.getOrderId() + e);
                String msg = getAppeasementManager().getUserLocalizedResource("canNotInitiateTheAppeasementProcess", null, getUserLocale());
                addFormException(new DropletException(msg));
                return false;
            }
        }

        // The parent's result is returned as is when it was false or a form error already existed,
        // so no appeasement is started in those cases.
        return change;
    }

    // The parameters that need to be passed to initiateAppeasement.
	protected Map<Object, Object> generateAppeasementParams() {
		// Each call builds a fresh map with three entries: the current price list, the current
		// sale price list, and the origin marker "contactCenter". The map is handed to
		// initiateAppeasement.
		Map<Object, Object> params = new HashMap<Object, Object>();
		CSREnvironmentTools envtools = getCSRAgentTools().getCSREnvironmentTools();
    params.put("priceList", envtools.getCurrentPriceList());
    params.put("salePriceList", envtools.getCurrentSalePriceList());
    params.put("originOfAppeasement", CONTACT_CENTRE);
		return params;
	}
    
    /**
     * Implemented from PipelineErrorHandler { (non-Javadoc)
     * 
     * @see atg.commerce.util.PipelineErrorHandler#handlePipelineError(java.lang .Object,
     *      java.lang.String) }
     */
    @Override
    public void handlePipelineError(Object pError, String pErrorKey) {
        // The error's string form becomes the message and pErrorKey becomes the error code, so
        // pipeline errors appear alongside the form's other exceptions.
        addFormException(new DropletException(pError.toString(), pErrorKey));
    }
  }
