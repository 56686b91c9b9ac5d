package atg.commerce.csr.order.appeasement;

import atg.commerce.CommerceException;
import atg.commerce.csr.util.CSRAgentTools;
import atg.commerce.order.Order;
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
 * This droplet is used to verify whether an order can be appeased before
 * allowing a CSR to view the appeasement form
 *
 */
public class OrderIsAppeasableDroplet extends DynamoServlet {

    public static final String CLASS_VERSION = " $Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/appeasement/OrderIsAppeasableDroplet.java#3 $$Change: 1191436 $";

    static final String RESOURCE_NAME =  "atg.commerce.csr.order.appeasement.UserMessages";

    /* Resource Bundle for this class */
    protected static ResourceBundle sResourceBundle =
            ResourceUtils.getBundle(RESOURCE_NAME, LangLicense.getLicensedDefault());
    
    /** Input parameters */
    public static final ParameterName ORDER_ID = ParameterName.getParameterName("orderId");
    
    /** Output parameters */
    public static final ParameterName TRUE = ParameterName.getParameterName("true");
    public static final ParameterName FALSE = ParameterName.getParameterName("false");
    /**
     * ERROR is a ParameterName here, while ERROR_MESSAGE stays a plain String parameter name.
     */
    public static final ParameterName ERROR = ParameterName.getParameterName("error");
    
    /** Error parameter */
    public static final String ERROR_MESSAGE = "errorMsg";
    
    protected CSRAgentTools mCSRAgentTools;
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
     * This service method receives the orderId and returns the output params true if the order can be appeased
     * and false otherwise.
     * 
     *
     * @param pRequest  The servlet's request
     * @param pResponse The servlet's response
     * @throws javax.servlet.ServletException if an error occurs
     * @throws java.io.IOException if an error occurs
     */
    @Override
    public void service(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
            throws ServletException, IOException {

        // orderId is not checked for null. It is passed as given to loadOrder, so a missing id
        // ends in whatever loadOrder does with it.
        String orderId = (String) pRequest.getParameter(ORDER_ID);

        try {
          if(isLoggingDebug())
            logDebug("Attempting to determine if this order is appeasable " + orderId);
            
          // The full order is loaded so that both checks in orderIsAppeasable can inspect it.
          Order order = getCSRAgentTools().getOrderManager().loadOrder(orderId);
          
          // If loading or either check throws, neither "true" nor "false" is rendered.
          boolean isAppeasable = orderIsAppeasable(order);
          
          // This means the order can be appeased.
          if(isAppeasable) {
            if(isLoggingDebug())
                logDebug("This order is appeasable " + orderId);
            pRequest.serviceLocalParameter(TRUE, pRequest, pResponse);
          } else {
            if(isLoggingDebug())
              logDebug("This order is not appeasable " + orderId);
            pRequest.serviceLocalParameter(FALSE, pRequest, pResponse);
          }
          
        } catch (CommerceException e) {
          // Only CommerceException, from loadOrder or from the checks, leads to the "error"
          // oparam. Other exceptions propagate out of service.
          if(isLoggingError())
            logError("Failure determining whether order " + pRequest.getParameter(ORDER_ID) + " is appeasable", e);
            String msg = (String) ResourceUtils.getMsgResource(
                    "unableToLoadOrder",
                            AppeasementUserMessage.RESOURCE_BUNDLE, sResourceBundle);
            pRequest.setParameter(ERROR_MESSAGE, msg);
            pRequest.serviceLocalParameter(ERROR, pRequest, pResponse);
        }
    }
    
    /**
     * An order is appeasable only when the agent tools support updating it and the return tools
     * report it fulfilled. Public so the same rule can be applied to an order already in hand.
     */
    public boolean orderIsAppeasable(Order pOrder) throws CommerceException {

      // The && short-circuits: the fulfilment check is skipped for an order that cannot be
      // updated. A CommerceException from either check goes to the caller.
      boolean authorized =
          getCSRAgentTools().isOrderSupportedforUpdate(pOrder) && getAppeasementManager().getReturnTools().isOrderFulfilled(pOrder);

      return authorized;
    }
}
