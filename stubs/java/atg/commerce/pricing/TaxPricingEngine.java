/* Stand-in for the ATG platform's atg.commerce.pricing.TaxPricingEngine: the engine of the tax promotions (its
   global promotions, how one is added to a holder's list). */
package atg.commerce.pricing;

public class TaxPricingEngine extends PricingEngineService {
}
