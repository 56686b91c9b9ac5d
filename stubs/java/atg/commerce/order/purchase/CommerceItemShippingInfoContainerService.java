/* Stand-in for the ATG platform's atg.commerce.order.purchase.CommerceItemShippingInfoContainerService: a
   CommerceItemShippingInfoContainer held in memory. */
package atg.commerce.order.purchase;

import atg.nucleus.GenericService;
import java.util.LinkedHashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CommerceItemShippingInfoContainerService extends GenericService
    implements CommerceItemShippingInfoContainer {
  private final Map mCommerceItemShippingInfoMap = new LinkedHashMap();
  public Map getCommerceItemShippingInfoMap() { return mCommerceItemShippingInfoMap; }
  public List getAllCommerceItemShippingInfos() {
    List all = new ArrayList();
    for (Object infos : mCommerceItemShippingInfoMap.values()) all.addAll((List) infos);
    return all;
  }
  public void addCommerceItemShippingInfo(String pCommerceItemId, CommerceItemShippingInfo pInfo) {
    ((List) mCommerceItemShippingInfoMap.computeIfAbsent(pCommerceItemId, id -> new ArrayList())).add(pInfo);
  }
}
