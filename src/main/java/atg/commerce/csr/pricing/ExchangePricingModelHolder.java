package atg.commerce.csr.pricing;

import atg.commerce.pricing.PricingModelHolder;

import java.util.HashSet;

/**
 * Pricing Model Holder used for Exchanges.
 */

public class ExchangePricingModelHolder extends PricingModelHolder {

  //----------------------------------------------------------------------------
  // CONSTANTS
  //----------------------------------------------------------------------------

  /** Class version string */
  public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/pricing/ExchangePricingModelHolder.java#3 $$Change: 1174351 $";


  //-------------------------------------
  /**
   * This method is overriden to set empty pricing model collections instead of loading any promotions.
   */
  @Override
  public void initializePricingModels() {
    
    // Empty sets rather than null, so an exchange carries no promotions at all, whatever the
    // profile or order holds.
    setItemPricingModels(new HashSet<>());
    setOrderPricingModels(new HashSet<>());
    setTaxPricingModels(new HashSet<>());
    setShippingPricingModels(new HashSet<>());

  }


  //-------------------------------------
  /**
   * This method calls the parent setReinitializeTime but always passes in a value of -1.
   * 
   * @param pReinitializeTime A wildcard value for a time
   */
  @Override
  public void setReinitializeTime(long pReinitializeTime) {
    // Any value other than -1 is ignored, and the rejection is logged at debug level only.
    if ((-1 != pReinitializeTime) && isLoggingDebug()) {
      logDebug("Unable to set a reinitialization time to " + pReinitializeTime);
    }

    // Always -1 regardless of the argument. For example, a call with 3600000 logs that value and
    // still sets -1.
    super.setReinitializeTime(-1);
  }

}  // end of Class
