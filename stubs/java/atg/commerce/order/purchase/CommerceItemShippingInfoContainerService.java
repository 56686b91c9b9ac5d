/* Stand-in for the ATG platform's atg.commerce.order.purchase.CommerceItemShippingInfoContainerService: a
   CommerceItemShippingInfoContainer held in memory. */
package atg.commerce.order.purchase;

import atg.nucleus.GenericService;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommerceItemShippingInfoContainerService extends GenericService
    implements CommerceItemShippingInfoContainer {
  private final Map mCommerceItemShippingInfoMap = new LinkedHashMap();
  public Map getCommerceItemShippingInfoMap() { return mCommerceItemShippingInfoMap; }
}
