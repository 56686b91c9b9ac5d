/* Stand-in for the ATG platform's atg.commerce.order.purchase.CommerceItemShippingInfoContainer: for each commerce
   item (by id), the CommerceItemShippingInfos that say how much of it ships to which named shipping group. */
package atg.commerce.order.purchase;

import java.util.List;
import java.util.Map;

public interface CommerceItemShippingInfoContainer {
  /** Commerce item id to its List of CommerceItemShippingInfo. */
  Map getCommerceItemShippingInfoMap();
  /** The infos of every item, item by item. */
  List getAllCommerceItemShippingInfos();
  void addCommerceItemShippingInfo(String pCommerceItemId, CommerceItemShippingInfo pInfo);
}
