/* Stand-in for the ATG platform's atg.commerce.order.ShippingGroup: a shipment of an order, with the quantities
   of the items it ships (ShippingGroupCommerceItemRelationship), its method, state and price. */
package atg.commerce.order;

import atg.commerce.pricing.ShippingPriceInfo;
import java.util.List;

public interface ShippingGroup extends CommerceIdentifier {
  String getShippingGroupClassType();
  String getShippingMethod();
  void setShippingMethod(String pShippingMethod);
  int getState();
  void setState(int pState);
  List getCommerceItemRelationships();
  int getCommerceItemRelationshipCount();
  /** The instructions on how to handle what the group ships (gift list instructions, ...). */
  List getHandlingInstructions();
  ShippingPriceInfo getPriceInfo();
  void setPriceInfo(ShippingPriceInfo pPriceInfo);
}
