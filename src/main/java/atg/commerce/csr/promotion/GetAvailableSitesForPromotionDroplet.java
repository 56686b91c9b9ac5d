package atg.commerce.csr.promotion;

import atg.commerce.csr.util.CSRAgentTools;
import atg.multisite.access.SiteAccessException;
import atg.nucleus.naming.ParameterName;
import atg.repository.RepositoryItem;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.DynamoServlet;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;

/**
 * This droplet returns a list of sites at which a particular promotion is targetable by agent.  
 * I.e., those sites to which the agent has access.
 *
 * @beaninfo description: this droplet returns a list of sites at which a particular promotion is targetable by agent.  I.e., those sites to which the
 *            agent has access.
 */
public class GetAvailableSitesForPromotionDroplet extends DynamoServlet {
  public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/promotion/GetAvailableSitesForPromotionDroplet.java#3 $$Change: 1174351 $";

  // parameters 
  public static final ParameterName PROMOTION = ParameterName.getParameterName("promotion");
  public static final ParameterName ELEMENT_NAME = ParameterName.getParameterName("elementName");
  
  // oparams
  public static final ParameterName OUTPUT = ParameterName.getParameterName("output");
  public static final ParameterName ERROR = ParameterName.getParameterName("error");

  
  // CSRAgentTools
  protected CSRAgentTools mCSRAgentTools;
  
  public CSRAgentTools getCSRAgentTools() {
    return mCSRAgentTools;
  }
  
  /**
   * @param pCSRAgentTools the CSRAgentTools to set
   */
  public void setCSRAgentTools(CSRAgentTools pCSRAgentTools) {
    mCSRAgentTools = pCSRAgentTools;
  }

  @Override
  public void service(DynamoHttpServletRequest pReq, DynamoHttpServletResponse pRes)
      throws ServletException, IOException {


    RepositoryItem promotion = (RepositoryItem) pReq.getObjectParameter(PROMOTION);    
   
    
    // With no promotion nothing is rendered, neither output nor error; the only trace is a debug
    // message, and only when debug logging is on.
    if (null == promotion)
    {
      if ( isLoggingDebug() ) {
        logDebug("no promotion provided");
      }
      return; 
    }

    List<String> siteList = null;    
    try {
      siteList = getCSRAgentTools().getAvailableSitesForPromotion(promotion);     
    } catch (SiteAccessException e) {
      if (isLoggingError()) {
        logError(e);
      }
      // A site access failure renders error instead of output, so output never runs without a
      // freshly computed site list.
      pReq.serviceParameter(ERROR, pReq, pRes);
      return;      
    }      
    
    // The site list is published under whatever name the caller passes as elementName, so the
    // output oparam must read it by that same name.
    pReq.setParameter( pReq.getParameter(ELEMENT_NAME), siteList);
    pReq.serviceParameter(OUTPUT, pReq, pRes);
    
  }    

}
