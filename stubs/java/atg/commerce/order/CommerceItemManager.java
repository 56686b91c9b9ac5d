/* Stand-in for the ATG platform's atg.commerce.order.CommerceItemManager: creates commerce items and puts them
   into an order and its shipping groups. */
package atg.commerce.order;

import atg.commerce.CommerceException;
import atg.nucleus.GenericService;

public class CommerceItemManager extends GenericService {
  private OrderTools mOrderTools;
  public OrderTools getOrderTools() { return mOrderTools; }
  public void setOrderTools(OrderTools pOrderTools) { mOrderTools = pOrderTools; }

  /** A new commerce item of the default type for the SKU pCatalogRefId of product pProductId (with the catalog's
      product as its productRef). */
  public CommerceItem createCommerceItem(String pCatalogRefId, String pProductId, long pQuantity)
      throws CommerceException {
    if (pCatalogRefId == null || pQuantity <= 0) throw new InvalidParameterException("No SKU or no quantity");
    CommerceItem item = (CommerceItem) getOrderTools().createCommerceObject(
        getOrderTools().getCommerceItemTypeClassMap(), getOrderTools().getDefaultCommerceItemType());
    item.setId(getOrderTools().generateId("ci"));
    item.setCatalogRefId(pCatalogRefId);
    item.setQuantity(pQuantity);
    item.getAuxiliaryData().setProductId(pProductId);
    try {
      item.getAuxiliaryData().setProductRef(getOrderTools().getCatalogTools().findProduct(pProductId));
    } catch (atg.repository.RepositoryException e) {
      throw new CommerceException(e);
    }
    return item;
  }

  /** Adds the item to the order; when the order has one shipping group, the item's whole quantity ships in it. */
  public CommerceItem addItemToOrder(Order pOrder, CommerceItem pItem) throws CommerceException {
    if (pOrder == null || pItem == null) throw new InvalidParameterException("No order or no item");
    pOrder.addCommerceItem(pItem);
    if (pOrder.getShippingGroupCount() == 1) {
      ShippingGroup group = (ShippingGroup) pOrder.getShippingGroups().get(0);
      addItemQuantityToShippingGroup(pOrder, pItem.getId(), group.getId(), pItem.getQuantity());
    }
    return pItem;
  }

  /** Ships pQuantity of the order's item pItemId in its shipping group pShippingGroupId (adding to what it ships). */
  public void addItemQuantityToShippingGroup(Order pOrder, String pItemId, String pShippingGroupId, long pQuantity)
      throws CommerceException {
    CommerceItem item = pOrder.getCommerceItem(pItemId);
    ShippingGroup group = pOrder.getShippingGroup(pShippingGroupId);
    for (Object r : item.getShippingGroupRelationships()) {
      ShippingGroupCommerceItemRelationship rel = (ShippingGroupCommerceItemRelationship) r;
      if (rel.getShippingGroup() == group) {
        rel.setQuantity(rel.getQuantity() + pQuantity);
        return;
      }
    }
    ShippingGroupCommerceItemRelationship rel = new ShippingGroupCommerceItemRelationship();
    rel.setId(getOrderTools().generateId("r"));
    rel.setCommerceItem(item);
    rel.setShippingGroup(group);
    rel.setQuantity(pQuantity);
    item.getShippingGroupRelationships().add(rel);
    group.getCommerceItemRelationships().add(rel);
  }

  /** Takes the item out of the order and of its shipping groups. */
  public void removeItemFromOrder(Order pOrder, String pItemId) throws CommerceException {
    pOrder.removeCommerceItem(pItemId);
  }
}
