package atg.commerce.csr.order.appeasement;

import atg.nucleus.naming.ParameterName;
import atg.repository.RepositoryException;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.DynamoServlet;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * Droplet that retrieves the appeasements of an order. The output
 * parameter is "output"
 *
 */
public class GetOrderAppeasementsDroplet extends DynamoServlet {


  /**
     * Parameter Constants
     */
    public static final ParameterName ORDER_ID = ParameterName.getParameterName("orderId");
    /**
     * Only the text "true", in any letter case, turns the restriction on. A missing value or any
     * other text leaves it false.
     */
    public static final ParameterName RESTRICT = ParameterName.getParameterName("restrictToOrder");
    /**
     * Passed unchanged to generateSortedAppeasements, including when it is null.
     */
    public static final ParameterName STATE = ParameterName.getParameterName("state");
    public static final ParameterName OUTPUT = ParameterName.getParameterName("output");
    public static final ParameterName EMPTY = ParameterName.getParameterName("empty");

    /**
     * Parameter name constant that will contain the sorted Appeasements.
     */
    public static final String APPEASEMENTS = "appeasements";

    
    protected CSRAppeasementTools mCSRAppeasementTools;


    
    public CSRAppeasementTools getCSRAppeasementTools() {
        return mCSRAppeasementTools;
    }

    
    public void setCSRAppeasementTools(CSRAppeasementTools pCSRAppeasementTools) {
        mCSRAppeasementTools = pCSRAppeasementTools;
    }


    /**
     * This droplet retrieves a list of all the Appeasement that have been applied 
     * to the order identified by the order id. 
     *
     * @param pRequest  The servlet's request
     * @param pResponse The servlet's response
     * @throws javax.servlet.ServletException if an error occurs
     * @throws java.io.IOException if an error occurs
     */
    public void service(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
            throws ServletException, IOException {
              
        if (isLoggingDebug()) {
          logDebug("Entering service() ::");
        }

        String orderId = (String) pRequest.getParameter(ORDER_ID);
        String restrictValue = (String) pRequest.getParameter(RESTRICT);
        boolean restrict = false;
        if(restrictValue!=null){
          if (restrictValue.equalsIgnoreCase("true")) {
            restrict = true;
          }
        }
        String stateValue = (String) pRequest.getParameter(STATE);

        // A missing orderId renders no oparam at all, not even "empty". The parameters are read
        // before this check but are not used.
        if (orderId == null) {
          if (isLoggingDebug()) {
            logDebug("missing orderId input parameter");
          }
          return;
        }

        Object appeasements[] = null;

        try {
          appeasements = getCSRAppeasementTools().generateSortedAppeasements(orderId, restrict, stateValue);
        } catch (RepositoryException re) {
          // Repository failures propagate as a ServletException; this droplet has no error oparam.
          throw new ServletException(re);
        }

        // A null result and a zero-length array both mean no appeasements and render "empty".
        if ((appeasements == null) || (appeasements.length==0)) {
          pRequest.serviceLocalParameter(EMPTY, pRequest, pResponse);
          return;
        }

        // The array is published in the order generateSortedAppeasements returned it.
        pRequest.setParameter(APPEASEMENTS, appeasements);
        pRequest.serviceLocalParameter(OUTPUT, pRequest, pResponse);
               
    }
  

}
