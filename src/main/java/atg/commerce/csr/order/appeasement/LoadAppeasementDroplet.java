package atg.commerce.csr.order.appeasement;

import atg.commerce.CommerceException;
import atg.commerce.csr.appeasement.Appeasement;
import atg.nucleus.naming.ParameterName;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.DynamoServlet;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * Droplet that loads an appeasement by its id. The output
 * parameter is "output"
 *
 */
public class LoadAppeasementDroplet extends DynamoServlet {


  /**
     * Parameter Constants
     */
    public static final ParameterName APPEASEMENT_ID = ParameterName.getParameterName("appeasementId");
    public static final ParameterName OUTPUT = ParameterName.getParameterName("output");
    public static final ParameterName EMPTY = ParameterName.getParameterName("empty");

    /**
     * Parameter name constant that will contain the Appeasement item.
     */
    public static final String APPEASEMENT = "appeasement";

    
    protected CSRAppeasementTools mCSRAppeasementTools;


    
    public CSRAppeasementTools getCSRAppeasementTools() {
        return mCSRAppeasementTools;
    }

    
    public void setCSRAppeasementTools(CSRAppeasementTools pCSRAppeasementTools) {
        mCSRAppeasementTools = pCSRAppeasementTools;
    }


    /**
     * This droplet retrieves an Appeasement object based on the appeasement id 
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

        // The id is passed to the repository lookup exactly as received.
        String appeasementId = (String) pRequest.getParameter(APPEASEMENT_ID);


        // A missing id renders nothing, not "empty".
        if (appeasementId == null) {
          if (isLoggingDebug()) {
            logDebug("missing appeasementId input parameter");
          }
          return;
        }

        
        RepositoryItem appeasement = null;
        Appeasement appeasementObject = null;
        try {
          // loadAppeasement runs only when the repository item exists. An unknown id leaves the
          // object null, so "empty" is rendered.
          appeasement = getCSRAppeasementTools().getAppeasementById(appeasementId);
          if (appeasement != null)
            appeasementObject = getCSRAppeasementTools().loadAppeasement(appeasement);
        } catch (RepositoryException | CommerceException e) {
          // Repository and commerce failures both become a ServletException, so no oparam is
          // rendered for them.
          throw new ServletException(e);
        }

        // This also covers loadAppeasement returning null for an existing item.
        if (appeasementObject == null) {
          pRequest.serviceLocalParameter(EMPTY, pRequest, pResponse);
          return;
        }

        pRequest.setParameter(APPEASEMENT, appeasementObject);
        pRequest.serviceLocalParameter(OUTPUT, pRequest, pResponse);
               
    }
  

}
