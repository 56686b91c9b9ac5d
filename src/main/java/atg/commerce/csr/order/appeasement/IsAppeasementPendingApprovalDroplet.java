package atg.commerce.csr.order.appeasement;

import atg.commerce.CommerceException;
import atg.core.util.ResourceUtils;
import atg.nucleus.naming.ParameterName;
import atg.service.dynamo.LangLicense;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.DynamoServlet;

import java.io.IOException;
import java.util.ResourceBundle;

import javax.servlet.ServletException;

/**
 * This droplet is used to verify whether a pending appeasement exists
 * before allowing a CSR to view the appeasement approval form
 *
 */
public class IsAppeasementPendingApprovalDroplet extends DynamoServlet {
  public static final String CLASS_VERSION = " $Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/appeasement/IsAppeasementPendingApprovalDroplet.java#3 $$Change: 1191436 $";
    
    static final String RESOURCE_NAME =  "atg.commerce.csr.order.appeasement.UserMessages";

    /*
     * Resource Bundle for this class
     */
    protected static ResourceBundle sResourceBundle =
            ResourceUtils.getBundle(RESOURCE_NAME, LangLicense.getLicensedDefault());
    
    /** Input parameters */
    public static final ParameterName ORDER_ID = ParameterName.getParameterName("orderId");
    
    /** Output parameters */
    public static final String ERROR = "error";
    /**
     * The result oparams are literally named "true" and "false". Each request renders exactly one
     * of them or "error".
     */
    public static final ParameterName TRUE = ParameterName.getParameterName("true");
    public static final ParameterName FALSE = ParameterName.getParameterName("false");
  
    /** Error parameter */
    public static final String ERROR_MESSAGE = "errorMsg";
    
    protected AppeasementManager mAppeasementManager;

    
    public void setAppeasementManager(AppeasementManager pAppeasementManager) {
        this.mAppeasementManager = pAppeasementManager;
    }
    
    public AppeasementManager getAppeasementManager() {
        return mAppeasementManager;
    }

    /**
     * This service method receives the orderId and returns the
     * output params true if a pending appeasement exists for the given orderId and false otherwise
     *
     * @param pRequest  The servlet's request
     * @param pResponse The servlet's response
     * @throws javax.servlet.ServletException if an error occurs
     * @throws java.io.IOException if an error occurs
     */
    @Override
    public void service(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
            throws ServletException, IOException {

        // orderId is not checked for null. It is passed as given to checkForPendingAppeasement, so
        // that call decides what a missing id means.
        String orderId = (String) pRequest.getParameter(ORDER_ID);

        try {
          if(isLoggingDebug()) 
            logDebug("Attempting to verify whether a pending appeasement exists for " + orderId);

          // If the lookup throws, neither "true" nor "false" is rendered.
          boolean isPendingAppeasement = getAppeasementManager().checkForPendingAppeasement(orderId);
          
          // This means there is a pending appeasement for the order.
          if(isPendingAppeasement) {
            if(isLoggingDebug())
              logDebug("A pending appeasement exists for " + orderId);
            pRequest.serviceLocalParameter(TRUE, pRequest, pResponse);
          } else {
            if(isLoggingDebug())
              logDebug("A pending appeasement does not exist for " + orderId);
            pRequest.serviceLocalParameter(FALSE, pRequest, pResponse);
          }
          
        } catch (CommerceException e) {
            // Only CommerceException is caught. Any other exception from the manager or from
            // rendering propagates out of service.
            if (isLoggingError())
                logError(e);
            // The "unableToLoadOrder" message is shown for any failure of the pending check.
            String msg = (String) ResourceUtils.getMsgResource(
                    "unableToLoadOrder",
                            AppeasementUserMessage.RESOURCE_BUNDLE, sResourceBundle);
            pRequest.setParameter(ERROR_MESSAGE, msg);
            pRequest.serviceLocalParameter(ERROR, pRequest, pResponse);
        }
    }
}
