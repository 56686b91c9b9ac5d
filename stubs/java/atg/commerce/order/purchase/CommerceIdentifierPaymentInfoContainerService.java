/* Stand-in for the ATG platform's atg.commerce.order.purchase.CommerceIdentifierPaymentInfoContainerService: a
   CommerceIdentifierPaymentInfoContainer held in memory. */
package atg.commerce.order.purchase;

import atg.nucleus.GenericService;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommerceIdentifierPaymentInfoContainerService extends GenericService
    implements CommerceIdentifierPaymentInfoContainer {
  private final Map mCommerceIdentifierPaymentInfoMap = new LinkedHashMap();
  public Map getCommerceIdentifierPaymentInfoMap() { return mCommerceIdentifierPaymentInfoMap; }
  public void removeAllCommerceIdentifierPaymentInfos() { mCommerceIdentifierPaymentInfoMap.clear(); }
}
