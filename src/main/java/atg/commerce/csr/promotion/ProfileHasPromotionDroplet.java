package atg.commerce.csr.promotion;

import atg.commerce.CommerceException;
import atg.core.util.ResourceUtils;
import atg.nucleus.naming.ParameterName;
import atg.service.dynamo.LangLicense;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.DynamoServlet;
import atg.userprofiling.Profile;

import java.io.IOException;
import java.util.ResourceBundle;

import javax.servlet.ServletException;

/** Checks whether the customer profile has the given promotion, either as an active promotion
 * or as a promotion granted by an agent.
 *
 *   INPUT PARAMETERS:
 *      promotionId   -- the promotion ID
 *      customerProfile -- the customer's profile
 *   OPARAM OUTPUT:
 *      true  -- output oparam, rendered if the promotion is active or granted for the profile.
 *      false -- output oparam, rendered if the promotion is neither active nor granted for the profile.
 *      error -- rendered on errors
 *
 * @beaninfo description: This droplet checks whether a customer profile has a promotion active or granted.
 *   INPUT PARAMETERS:
 *      <LI>
 *      <B>promotionId:</B>
 *      This is promotion Id to check
 *      In case of null, error is rendered 
 *      </LI>
 *      <LI>
 *      <B>customerProfile:</B>
 *      This is the customer's profile
 *      In case of null, error is rendered 
 *      </LI>
 *
 *   OPARAM OUTPUT:
 *      <LI>
 *      <B>true: </B>
 *      This is a named output parameter (oparam) that is rendered if promotion Id is active or granted
 *      </LI>   
 *      <LI>
 *      <B>false: </B>
 *      This is a named output parameter (oparam) that is rendered if promotion Id is not active and not granted
 *      </LI> 
 *      <LI>
 *      <B>error: </B>
 *      This is a named output parameter (oparam) that is rendered if parameters are missing or properties are misconfigured
 *      </LI>    
 */
public class ProfileHasPromotionDroplet extends DynamoServlet {
  public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/promotion/ProfileHasPromotionDroplet.java#3 $$Change: 1174351 $";
  // resource stuff 
  static final String MY_RESOURCE_NAME = "atg.commerce.csr.order.UserResources";
  /**
   * The bundle is loaded once, when the class loads, in the licensed default locale; every error
   * message uses that locale regardless of the request.
   */
  private static ResourceBundle sResourceBundle = ResourceBundle.getBundle(MY_RESOURCE_NAME, LangLicense.getLicensedDefault());  
  // constants  
  static final ParameterName PROMOTION_ID_PARAM = ParameterName.getParameterName("promotionId");
  static final ParameterName CUSTOMER_PROFILE_PARAM = ParameterName.getParameterName("customerProfile");
  static final ParameterName ERROR = ParameterName.getParameterName("error");
  
  // return params
  public static final ParameterName TRUE = ParameterName.getParameterName("true");
  public static final ParameterName FALSE = ParameterName.getParameterName("false");
  
  //error params
  static final String ERROR_MSG = "errorMessage";
  static final String PROMOTION_STATE = "promotionState";
  static final String UNDEFINED_PARAM = "undefinedParameter";
  static final String BAD_CONFIG = "badConfiguration";
  
  //setting 
  private PromotionWalletTools mPromotionWalletTools;

  
  /**
   * @param pPromotionWalletTools the PromotionWalletTools to use
   */
  public void setPromotionWalletTools(PromotionWalletTools pPromotionWalletTools) {
    mPromotionWalletTools = pPromotionWalletTools;
  }

  /**
   * @return a PromotionWalletTools object 
   */
  public PromotionWalletTools getPromotionWalletTools() {
    return mPromotionWalletTools;
  }
  
  /** checks if a promotion is active or granted.
   * @param pRequest the request carrying the promotionId and customerProfile parameters
   * @param pResponse the response
   */
  public void service(
      DynamoHttpServletRequest pRequest,
      DynamoHttpServletResponse pResponse)
  throws ServletException, IOException
  {
    try{

      // Inputs are checked in order, so when both are missing only promotionId is reported in
      // errorMessage.
      String promotionId = getPromotionId( pRequest, pResponse);
      if ( null == promotionId) {
        handleBadParameter(pRequest, pResponse, PROMOTION_ID_PARAM);
        return;
      }
      Profile customerProfile = getCustomerProfile( pRequest, pResponse);
      if ( null == customerProfile) {
        handleBadParameter(pRequest, pResponse, CUSTOMER_PROFILE_PARAM);
        return;
      }
      PromotionWalletTools promotionWalletTools = getPromotionWalletTools();
      // A missing PromotionWalletTools is reported as a configuration error through the error
      // oparam, not as an exception.
      if (promotionWalletTools == null) {
        String[] params = {
          "PromotionWalletTools" //$NON-NLS-1$
        };     
        // errorMessage must be set before error is serviced so that the oparam body can display
        // it.
        pRequest.setParameter(
          ERROR_MSG, ResourceUtils.getMsgResource(BAD_CONFIG, MY_RESOURCE_NAME, sResourceBundle, params));
        pRequest.serviceLocalParameter(ERROR, pRequest, pResponse);
        return;
      }
    
      // The agent-granted check runs only when the promotion is not already active, because ||
      // short-circuits.
      boolean hasPromotion = promotionWalletTools.isActivePromotion(customerProfile, promotionId) 
                           || promotionWalletTools.isAgentGrantedPromotion(customerProfile, promotionId);      
      if (!hasPromotion) {
        pRequest.serviceLocalParameter(FALSE, pRequest, pResponse);
      } else {
        pRequest.serviceLocalParameter(TRUE, pRequest, pResponse);

      }

    } catch (CommerceException ex) {
      if (isLoggingError()) {
        logError(ex);
      }
      // Failures inside PromotionWalletTools are logged and rethrown as ServletException; unlike
      // missing inputs or configuration, they do not render the error oparam.
      throw new ServletException(ex);
    }

  }

  /** 
   * @param pReq 
   * @param pRes
   * @return promotionID.
   */
  protected String getPromotionId(DynamoHttpServletRequest pReq, DynamoHttpServletResponse pRes)
  throws ServletException, IOException
  {
    return (String) pReq.getObjectParameter( PROMOTION_ID_PARAM);
  }

  /** 
   * @param pReq 
   * @param pRes
   * @return customer profile.
   */
  protected Profile getCustomerProfile(DynamoHttpServletRequest pReq, DynamoHttpServletResponse pRes)
  throws ServletException, IOException
  {
    return(Profile)pReq.getObjectParameter( CUSTOMER_PROFILE_PARAM);
  }

  /** 
   * @param pReq 
   * @param pRes
   * @param pParam
   */
  protected void handleBadParameter(DynamoHttpServletRequest pReq,
      DynamoHttpServletResponse pRes, ParameterName pParam)
  throws ServletException, IOException
  {
    // The parameter's name, for example "promotionId", is the single value substituted into the
    // undefinedParameter message.
    String[] params = {
      pParam.getName()
    };

    pReq.setParameter(
        ERROR_MSG, ResourceUtils.getMsgResource(UNDEFINED_PARAM, MY_RESOURCE_NAME, sResourceBundle, params));
    pReq.serviceLocalParameter(ERROR, pReq, pRes);
  }

}
