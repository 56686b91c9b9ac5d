/* Stand-in for the ATG platform's atg.commerce.order.purchase.ShippingGroupMapContainer: the shipping groups a
   shopper may ship to, by name, and the default one's name. */
package atg.commerce.order.purchase;

import java.util.Map;

public interface ShippingGroupMapContainer {
  /** Name to ShippingGroup. */
  Map getShippingGroupMap();
  String getDefaultShippingGroupName();
  void setDefaultShippingGroupName(String pName);
}
