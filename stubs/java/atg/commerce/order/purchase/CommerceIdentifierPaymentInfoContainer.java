/* Stand-in for the ATG platform's atg.commerce.order.purchase.CommerceIdentifierPaymentInfoContainer: for each
   order part (by id), the infos that say which named payment group pays how much of it. */
package atg.commerce.order.purchase;

import java.util.List;
import java.util.Map;

public interface CommerceIdentifierPaymentInfoContainer {
  /** Commerce identifier id to its List of payment infos. */
  Map getCommerceIdentifierPaymentInfoMap();
  void removeAllCommerceIdentifierPaymentInfos();
  /** The infos of every order part, part by part. */
  List getAllCommerceIdentifierPaymentInfos();
  void addCommerceIdentifierPaymentInfo(String pCommerceIdentifierId, CommerceIdentifierPaymentInfo pInfo);
}
