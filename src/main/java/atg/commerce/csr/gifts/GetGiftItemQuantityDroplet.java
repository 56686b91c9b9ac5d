package atg.commerce.csr.gifts;

import atg.commerce.csr.util.CSRAgentTools;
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
 * This servlet is used for getting the desired or purchased quantity of a gift item
 * The servlet has two input parameters: giftItem and quantityType. 
 * The giftItem parameter must be of type RepositoryItem and represents a giftitem repository item. 
 * The quantityType parameter must be of type String and defines the type of quantity to be retrieved, 
 * i.e., desired or purchased quantity.
 *  This is based on the current list of items in the giftlist, not the ones in submitted orders.
 * <p>
 * <p>
 * This servlet sets the output
 * parameter quantity with the gift item quantity. 
 * 
 * <p>This servlet takes the following parameters:
 * 
 * <dl>
 * <dt> input parameter: giftItem
 * <dd> Required, must be a RepositoryItem
 * <dt> input parameter: quantityType
 * <dd> Required, must be a String with possible values "desired" or "purchased"
 * <dt> oparam: output
 * <dd> Returns the quantity on the gift item based on the quantityType parameter.
 * <dt> oparam: error
 * <dd> Is serviced if any errors occur. ServletException is thrown if an input parameter is invalid 
 * or the required CSRAgentTools component is not found. IOException: The servlet 
 * experienced problems accessing its parameters or rendering its output.
 * 
 * </dl>
 */

public class GetGiftItemQuantityDroplet extends DynamoServlet {
  
  //--------------------------------------------------
  // Constants
  //--------------------------------------------------
  /**
   * This is the class version.
   */
  public static String CLASS_VERSION =
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/gifts/GetGiftItemQuantityDroplet.java#2 $$Change: 1180288 $";

  /**
   * The invalidInputParam and missingComponent messages are looked up in this pricing resource
   * bundle, not a CSR-specific one.
   */
  static final String MY_RESOURCE_NAME = 
    "atg.commerce.pricing.Resources";
  //@enum
  //@valid oparam if an issue occurs
  public static final String ERROR = 
    "error";
  
  /** Name of Output parameter:  */
  private static final ParameterName OUTPUT = 
    ParameterName.getParameterName ("output");

  //@enum
  //@valid error
  public static final String MSG_MISSING_COMPONENT = 
    "missingComponent";

   //@enum
  //@valid error
 public static final String INVALID_INPUT_PARAM = 
    "invalidInputParam";

  private static final ParameterName PARAM_GIFT_ITEM = 
    ParameterName.getParameterName ("giftItem");

  private static final ParameterName PARAM_QUANTITY_TYPE = 
    ParameterName.getParameterName ("quantityType");

  private static final String PARAM_QUANTITY = "quantity";
  
  private static final String QUANTITY_TYPE_DESIRED = "desired";
  private static final String QUANTITY_TYPE_PURCHASED = "purchased";
  
  private static ResourceBundle sResourceBundle = 
    ResourceBundle.getBundle(MY_RESOURCE_NAME, LangLicense.getLicensedDefault());

  private CSRAgentTools mCSRAgentTools;

  public CSRAgentTools getCSRAgentTools() {
    return mCSRAgentTools;
  }

  public void setCSRAgentTools(CSRAgentTools pCSRAgentTools) {
    mCSRAgentTools = pCSRAgentTools;
  }
  

  /**
   * These four property names are configurable. The fractional flag for the gift item's product
   * and sku selects which pair is read: quantityDesired or quantityWithFractionDesired, for
   * example.
   */
  private String mQuantityPurchasedProperty = "quantityPurchased";

  public String getQuantityPurchasedProperty() {
    return mQuantityPurchasedProperty;
  }


  public void setQuantityPurchasedProperty(String pQuantityPurchasedProperty) {
    mQuantityPurchasedProperty = pQuantityPurchasedProperty;
  }

  private String mQuantityDesiredProperty = "quantityDesired";


  public String getQuantityDesiredProperty() {
    return mQuantityDesiredProperty;
  }


  public void setQuantityDesiredProperty(String pQuantityDesiredProperty) {
    mQuantityDesiredProperty = pQuantityDesiredProperty;
  }

  private String mQuantityWithFractionPurchasedProperty = "quantityWithFractionPurchased";

  public String getQuantityWithFractionPurchasedProperty() {
    return mQuantityWithFractionPurchasedProperty;
  }

  
  public void setQuantityWithFractionPurchasedProperty(String pQuantityWithFractionPurchasedProperty) {
    mQuantityWithFractionPurchasedProperty = pQuantityWithFractionPurchasedProperty;
  }


  private String mQuantityWithFractionDesiredProperty = "quantityWithFractionDesired";

  public String getQuantityWithFractionDesiredProperty() {
    return mQuantityWithFractionDesiredProperty;
  }


  public void setQuantityWithFractionDesiredProperty(String pQuantityWithFractionDesiredProperty) {
    mQuantityWithFractionDesiredProperty = pQuantityWithFractionDesiredProperty;
  }
  

 //--------------------------------------------------
  // Service methods
  //--------------------------------------------------

  /**
   * Determine the gift item quantity.
   *
   * This is based on the current list of items in the giftlist, not the ones on submitted orders.
   *
   * @param pRequest  http request
   * @param pResponse http response
   * @exception ServletException an application specific error occurred processing this request
   * @exception IOException an error occurred reading data from the request or writing data to the response.
   **/
  public void service(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException {

    RepositoryItem giftItem = 
      (RepositoryItem)pRequest.getObjectParameter(PARAM_GIFT_ITEM);
    if (null == giftItem) {
      String params[] = new String[1];
      params[0] = PARAM_GIFT_ITEM.toString();
      String msg = ResourceUtils.getMsgResource(INVALID_INPUT_PARAM, MY_RESOURCE_NAME, sResourceBundle, params);
      if (isLoggingError()) {
        logError(msg);
      }
      // The error oparam is rendered first, then the ServletException is thrown. The page gets
      // error output and the request still fails. The same order is used for every input check
      // below.
      pRequest.serviceLocalParameter(ERROR, pRequest, pResponse);
      throw new ServletException(msg);      
    }
    
    String quantityType = 
      (String)pRequest.getObjectParameter(PARAM_QUANTITY_TYPE);
    // Only the exact lowercase strings "desired" and "purchased" pass. Any other case or spelling
    // is rejected here, before the enum lookup.
    if (null == quantityType || "".equals(quantityType) || 
        (!QUANTITY_TYPE_DESIRED.equals(quantityType) && !QUANTITY_TYPE_PURCHASED.equals(quantityType) )) {
      String params[] = new String[1];
      params[0] = PARAM_QUANTITY_TYPE.toString();
      String msg = ResourceUtils.getMsgResource(INVALID_INPUT_PARAM, MY_RESOURCE_NAME, sResourceBundle, params);
      if (isLoggingError()) {
        logError(msg);
      }
      pRequest.serviceLocalParameter(ERROR, pRequest, pResponse);
      throw new ServletException(msg);      
    }

    // Checked after both parameters, so a bad input is reported even when the tools component is
    // also missing.
    if (null == getCSRAgentTools()) {
      String params[] = new String[1];
      params[0] = "CSRAgentTools";
      String msg = ResourceUtils.getMsgResource(MSG_MISSING_COMPONENT, MY_RESOURCE_NAME, sResourceBundle, params);
      if (isLoggingError()) {
        logError(msg);
      }
      pRequest.serviceLocalParameter(ERROR, pRequest, pResponse);
      throw new ServletException(msg);      
    }

    if (isLoggingDebug()) logDebug("Determining quantityDesired for gift item " + 
                                   giftItem.getPropertyValue("id"));

    // The gift item must expose catalogRefId and productId as Strings, because they decide whether
    // fractional quantities apply.
    String skuId = (String) giftItem.getPropertyValue("catalogRefId");
    String productId = (String) giftItem.getPropertyValue("productId");

    boolean isFractional = false;
    
    // A repository failure is handled differently from the input checks. The error oparam is
    // rendered and the method returns without throwing. The message reuses the invalid giftItem
    // text and is only built when error logging is on.
    try {
      isFractional = getCSRAgentTools().isFractionalQuantityAllowed(productId, skuId);
    } catch (RepositoryException e) {
      if (isLoggingError()) {
        String params[] = new String[1];
        params[0] = PARAM_GIFT_ITEM.toString();
        String msg = ResourceUtils.getMsgResource(INVALID_INPUT_PARAM, MY_RESOURCE_NAME, sResourceBundle, params);
        logError(msg);
      }
      pRequest.serviceLocalParameter(ERROR, pRequest, pResponse);
      return;
    }
    // valueOf cannot throw IllegalArgumentException here. quantityType was limited above to
    // "desired" or "purchased", which upper-case to the enum constant names.
    QuantityTypes qtyType = QuantityTypes.valueOf(quantityType.toUpperCase());
    Object value = null;

    switch (qtyType) {
    case DESIRED:
      // Fractional products read the withFraction property and others read the whole-unit one. For
      // example, a fractional product with default names reads quantityWithFractionDesired.
      value = giftItem.getPropertyValue(!isFractional ? getQuantityDesiredProperty() : getQuantityWithFractionDesiredProperty()) ;
      break;
    case PURCHASED:
      value = giftItem.getPropertyValue(!isFractional ? getQuantityPurchasedProperty() : getQuantityWithFractionPurchasedProperty()) ;
      break;
    default:
      ; // nothing to do
    }

    if (isLoggingDebug()) {
      logDebug("Quantity for product : " + productId + ", skuId " + skuId + " is [" + value + "]");
    }
    // value is null when the property is unset on the item. The output oparam is still rendered,
    // with a null quantity.
    pRequest.setParameter(PARAM_QUANTITY, value);
    pRequest.serviceLocalParameter(OUTPUT, pRequest, pResponse);

 
  }

  //--------------------------------------------------
  // Internal classes for Quantities
  //--------------------------------------------------
  
  private enum QuantityTypes {
    /**
     * Constant names must stay the upper-case forms of QUANTITY_TYPE_DESIRED and
     * QUANTITY_TYPE_PURCHASED, because the lookup goes through toUpperCase and valueOf.
     */
    DESIRED,
    PURCHASED
  }
    
}
