package atg.commerce.csr.promotion;

import atg.commerce.csr.util.CSRAgentTools;
import atg.commerce.order.Order;
import atg.commerce.pricing.PricingModelHolder;
import atg.commerce.promotion.GiftWithPurchaseFormHandler;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;

/**
 * A Gift With Purchase form handler that is used in the ATG Customer Service Center.
 * This class modifies the Profile and Session based gift selection handling code contained 
 * in the base class so it adds gifts to the current order or current return request.
 */
public class CSRGiftWithPurchaseFormHandler 
  extends GiftWithPurchaseFormHandler 
{
  public static final String CLASS_VERSION =
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/promotion/CSRGiftWithPurchaseFormHandler.java#3 $$Change: 1174351 $";
 
  /**
   * The CSRAgentTools instance
   */
  protected CSRAgentTools mCSRAgentTools;

  /**
   * Sets the CSRAgentTools instance.
   * @param pCSRAgentTools The CSRAgentTools instance to use.
   */
  public void setCSRAgentTools(CSRAgentTools pCSRAgentTools) {
    this.mCSRAgentTools = pCSRAgentTools;
  }

  /**
   * @return the CSRAgentTools instance.
   */
  public CSRAgentTools getCSRAgentTools() {
    return this.mCSRAgentTools;
  }
  
  /**
   * @return the pricing models for the current order, or the models
   * of the base class if there is no current order.
   */
  @Override
  public PricingModelHolder getUserPricingModels() {
    // The base-class models are always fetched, but they are returned only when there is no
    // current order.
    PricingModelHolder pmh = super.getUserPricingModels();
    Order order = getOrder();

    if (order == null) {
      return pmh;
    }
    // When there is an order, its own pricing model holder from the environment tools replaces the
    // base-class result.
    pmh = getCSRAgentTools().getCSREnvironmentTools().getOrderPricingModelHolder(order);
    return pmh;
  }

  /**
   * Return the reprice parameter map with the current order's pricing parameters added.
   *
   * @return the parameter map.
   */
  @Override
  protected Map createRepriceParameterMap()
  {
    Map parameterMap = super.createRepriceParameterMap();
    // The base parameters go through the agent tools, and the map they return is the one used. It
    // may be a different reference from the one passed in.
    parameterMap = getCSRAgentTools().addCurrentOrderPricingParameters(parameterMap);
    
    return parameterMap;
  }

  /**
   * Runs after a gift selection is made. When debug logging is on, logs the
   * state of the current return request.
   *
   * @param pRequest the http request object.
   * @param pResponse the http response object.
   * @throws ServletException if a servlet exception occurs
   * @throws IOException if an I/O exception occurs
   */
  @Override
  public void postMakeGiftSelection(DynamoHttpServletRequest pRequest,
                                    DynamoHttpServletResponse pResponse)
             throws ServletException, IOException
  {
    // The base selection handling runs first, so the debug output shows the return request after
    // the gift has been added.
    super.postMakeGiftSelection(pRequest,pResponse);
    // Need to display the ReturnRequest State here for debugging purposes
    if (isLoggingDebug()) {
      // Nothing is logged when no return request is active, even with debug logging on.
      if (getCSRAgentTools().getCurrentReturnRequest() != null) {
        logDebug("*********** postMakeGiftSelection State of the ReturnRequest *******");
        logDebug(getCSRAgentTools().getReturnTools().logReturnRequest(getCSRAgentTools().getCurrentReturnRequest()));
      }
    }
  }
}
