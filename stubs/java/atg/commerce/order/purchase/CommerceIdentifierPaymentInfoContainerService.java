/* Stand-in for the ATG platform's atg.commerce.order.purchase.CommerceIdentifierPaymentInfoContainerService: a
   CommerceIdentifierPaymentInfoContainer held in memory. */
package atg.commerce.order.purchase;

import atg.nucleus.GenericService;
import java.util.LinkedHashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CommerceIdentifierPaymentInfoContainerService extends GenericService
    implements CommerceIdentifierPaymentInfoContainer {
  private final Map mCommerceIdentifierPaymentInfoMap = new LinkedHashMap();
  public Map getCommerceIdentifierPaymentInfoMap() { return mCommerceIdentifierPaymentInfoMap; }
  public void removeAllCommerceIdentifierPaymentInfos() { mCommerceIdentifierPaymentInfoMap.clear(); }
  public List getAllCommerceIdentifierPaymentInfos() {
    List all = new ArrayList();
    for (Object infos : mCommerceIdentifierPaymentInfoMap.values()) all.addAll((List) infos);
    return all;
  }
  public void addCommerceIdentifierPaymentInfo(String pCommerceIdentifierId, CommerceIdentifierPaymentInfo pInfo) {
    ((List) mCommerceIdentifierPaymentInfoMap.computeIfAbsent(pCommerceIdentifierId, id -> new ArrayList())).add(pInfo);
  }
}
