/* Stand-in for the ATG platform's atg.commerce.pricing.ItemPricingEngine: the engine of the item promotions (its
   global promotions, how one is added to a holder's list). */
package atg.commerce.pricing;

/**
 * Unlike the platform engine, this stub has no priceItem methods and prices nothing.
 */
public class ItemPricingEngine extends PricingEngineService {
}
