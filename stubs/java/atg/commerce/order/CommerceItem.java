/* Stand-in for the ATG platform's atg.commerce.order.CommerceItem: a line of an order: a SKU (catalogRefId) of a
   product in a quantity, with its price and the shipping groups it ships in. */
package atg.commerce.order;

import atg.commerce.pricing.ItemPriceInfo;
import java.util.List;

public interface CommerceItem extends CommerceIdentifier {
  String getCatalogRefId();
  void setCatalogRefId(String pCatalogRefId);
  long getQuantity();
  void setQuantity(long pQuantity);
  double getQuantityWithFraction();
  void setQuantityWithFraction(double pQuantity);
  int getState();
  void setState(int pState);
  String getCommerceItemClassType();
  AuxiliaryData getAuxiliaryData();
  ItemPriceInfo getPriceInfo();
  void setPriceInfo(ItemPriceInfo pPriceInfo);
  /** The ShippingGroupCommerceItemRelationships of the item. */
  List getShippingGroupRelationships();
  int getShippingGroupRelationshipCount();
  /** True when the item's quantity has a fraction (sold by fractional units). */
  default boolean isFractional() { return getQuantityWithFraction() != Math.floor(getQuantityWithFraction()); }
}
