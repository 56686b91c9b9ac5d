package atg.commerce.csr.promotion;

import atg.commerce.promotion.PromotionTools;
import atg.nucleus.naming.ParameterName;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.DynamoServlet;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletException;

/** Checks if a promotion is expired.
 * @beaninfo description: This droplet presents the use of isExpiredPromotion component to determine if a promotion is expired or not.
 */
public class IsExpiredPromotion extends DynamoServlet {
  public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/promotion/IsExpiredPromotion.java#3 $$Change: 1174351 $";

  // constants  
  static final ParameterName PROMOTION_ID_PARAM = ParameterName.getParameterName("promotionId");
  
  // return params
  public static final ParameterName TRUE = ParameterName.getParameterName("true");
  public static final ParameterName FALSE = ParameterName.getParameterName("false");
  public static final ParameterName ERROR = ParameterName.getParameterName("error");

  static final String UNDEFINED_PARAM = "undefinedParameter";
  static final String BAD_CONFIG = "badConfiguration";
  
  // properties 
  private PromotionTools mPromotionTools;


  /**
   * @param pPromotionTools the <code>PromotionTools</code> to use
   */
  public void setPromotionTools(PromotionTools pPromotionTools) {
    mPromotionTools = pPromotionTools;
  }

  /**
   * @return a <code>PromotionTools</code> object 
   */
  public PromotionTools getPromotionTools() {
    return mPromotionTools;
  }

  /** checks if a promotion is expired.
   * @param pRequest the request carrying the promotionId parameter
   * @param pResponse the response
   * @see atg.commerce.promotion.PromotionTools
   */
  public void service(DynamoHttpServletRequest pRequest,
      DynamoHttpServletResponse pResponse)
  throws ServletException, IOException
  {
    try{

      // Every input is read through getInputParameter, so a subclass overriding that method
      // changes where promotionId comes from.
      String promotionId = (String) getInputParameter(pRequest,PROMOTION_ID_PARAM);

      // The lookup uses the base promotion item type from PromotionTools, so the id must belong to
      // an item of that type in the promotions repository.
      RepositoryItem promotion = getPromotionTools().getPromotions().getItem(promotionId, getPromotionTools().getBasePromotionItemType());
      // Expiration is measured against the current time on each request; nothing is cached between
      // renderings.
      boolean isExpired = getPromotionTools().checkPromotionExpiration( promotion, new Date());

      if(isExpired == true){
        pRequest.serviceLocalParameter(TRUE, pRequest, pResponse); 
      }else{
        pRequest.serviceLocalParameter(FALSE, pRequest, pResponse);        
      }

    }
    catch (RepositoryException re) {
      // A repository failure is only logged as a warning; none of the true, false or error oparams
      // is rendered in that case.
      if (isLoggingWarning()) {
        logWarning(re);
      }
    }

  }

  /** 
   * @param pReq 
   * @param pInputParamter 
   */
  public Object getInputParameter(DynamoHttpServletRequest pReq,
      ParameterName pInputParamter)
  {
    return pReq.getObjectParameter(pInputParamter);
  }

}
