/* Stand-in for the ATG platform's atg.commerce.order.purchase.ShippingGroupMapContainer: the shipping groups a
   shopper may ship to, by name, and the default one's name. */
package atg.commerce.order.purchase;

import atg.commerce.order.ShippingGroup;
import java.util.Map;

public interface ShippingGroupMapContainer {
  /** Name to ShippingGroup. */
  Map getShippingGroupMap();
  String getDefaultShippingGroupName();
  ShippingGroup getShippingGroup(String pName);
  void addShippingGroup(String pName, ShippingGroup pShippingGroup);
  /** The names of the groups kept. */
  java.util.Set getShippingGroupNames();
  /** The name under which pShippingGroup is kept (by identity, else by id), or the first initializer's name for it. */
  String getShippingGroupName(ShippingGroup pShippingGroup, java.util.Collection pInitializers);
  void setDefaultShippingGroupName(String pName);
}
