/* Stand-in for the ATG platform's atg.commerce.order.ShippingGroupManager: creates shipping groups of the types
   OrderTools maps to classes, and adds them to and removes them from orders. */
package atg.commerce.order;

import atg.commerce.CommerceException;
import atg.nucleus.GenericService;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ShippingGroupManager extends GenericService {
  private OrderTools mOrderTools;
  private Properties mItemShippingGroupTypes = new Properties();

  public OrderTools getOrderTools() { return mOrderTools; }
  public void setOrderTools(OrderTools pOrderTools) { mOrderTools = pOrderTools; }
  /** The shipping group type that a commerce item type ships in (giftCertificate=electronicShippingGroup, ...). */
  public Properties getItemShippingGroupTypes() { return mItemShippingGroupTypes; }
  public void setItemShippingGroupTypes(Properties pTypes) { mItemShippingGroupTypes = pTypes; }

  public ShippingGroup createShippingGroup() throws CommerceException {
    return createShippingGroup(getOrderTools().getDefaultShippingGroupType());
  }

  public ShippingGroup createShippingGroup(String pType) throws CommerceException {
    ShippingGroupImpl group = (ShippingGroupImpl) getOrderTools().createCommerceObject(
        getOrderTools().getShippingTypeClassMap(), pType);
    group.setId(getOrderTools().generateId("sg"));
    group.setShippingGroupClassType(pType);
    return group;
  }

  public void addShippingGroupToOrder(Order pOrder, ShippingGroup pShippingGroup) throws CommerceException {
    if (pOrder == null || pShippingGroup == null) throw new InvalidParameterException("No order or no shipping group");
    pOrder.addShippingGroup(pShippingGroup);
  }

  /** Removes every shipping group of the order, and with them what they shipped of each item. */
  public void removeAllShippingGroupsFromOrder(Order pOrder) throws CommerceException {
    for (Object group : new ArrayList(pOrder.getShippingGroups())) {
      pOrder.removeShippingGroup(((ShippingGroup) group).getId());
    }
  }

  /** The first of pShippingGroupTypes (all types when null) that pItem's type ships in; else the default type. */
  public String getFirstShippingGroupType(List pShippingGroupTypes, Order pOrder, CommerceItem pItem) {
    String type = getItemShippingGroupTypes().getProperty(pItem.getCommerceItemClassType(),
                                                          getOrderTools().getDefaultShippingGroupType());
    if (pShippingGroupTypes == null || pShippingGroupTypes.contains(type)) return type;
    return pShippingGroupTypes.isEmpty() ? type : (String) pShippingGroupTypes.get(0);
  }
}
