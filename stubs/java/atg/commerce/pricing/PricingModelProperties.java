/* Stand-in for the ATG platform's atg.commerce.pricing.PricingModelProperties: the names of a promotion's
   properties. */
package atg.commerce.pricing;

import atg.nucleus.GenericService;

/**
 * The name is fixed in this stub, while ATG lets it be configured.
 */
public class PricingModelProperties extends GenericService {
  /** The property that marks a promotion that every customer gets. */
  public String getGlobal() { return "global"; }
}
