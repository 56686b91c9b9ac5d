/* Stand-in for the ATG platform's atg.commerce.pricing.ShippingPricingEngine: the shipping methods a shipping group
   may use (the configured ones, for a group that ships to an address), besides the promotions of its engine. */
package atg.commerce.pricing;

import atg.commerce.order.HardgoodShippingGroup;
import atg.commerce.order.ShippingGroup;
import atg.repository.RepositoryItem;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ShippingPricingEngine extends PricingEngineService {
  private String[] mShippingMethods = {};
  public String[] getShippingMethods() { return mShippingMethods; }
  public void setShippingMethods(String[] pMethods) { mShippingMethods = pMethods; }

  /** The configured methods for a hardgood group; none for another kind (electronic delivery has no method). */
  public List getAvailableMethods(ShippingGroup pShippingGroup, Collection pPricingModels, Locale pLocale,
                                  RepositoryItem pProfile, Map pExtraParameters) throws PricingException {
    if (pShippingGroup == null) throw new PricingException("No shipping group");
    return pShippingGroup instanceof HardgoodShippingGroup ? new ArrayList(Arrays.asList(mShippingMethods))
        : new ArrayList();
  }
}
