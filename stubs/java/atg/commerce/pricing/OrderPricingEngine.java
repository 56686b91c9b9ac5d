/* Stand-in for the ATG platform's atg.commerce.pricing.OrderPricingEngine: the engine of the order promotions (its
   global promotions, how one is added to a holder's list). */
package atg.commerce.pricing;

/**
 * Unlike the platform engine, this stub has no priceOrder method and prices nothing.
 */
public class OrderPricingEngine extends PricingEngineService {
}
