/* Stand-in for the ATG platform's atg.commerce.order.ShippingGroupManager: creates shipping groups of the types
   OrderTools maps to classes, and adds them to and removes them from orders. */
package atg.commerce.order;

import atg.commerce.CommerceException;
import atg.nucleus.GenericService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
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

  // Added for the purchase process (purchase).
  public boolean isAnyHardgoodShippingGroups(Order pOrder) {
    for (Object g : pOrder.getShippingGroups()) if (g instanceof HardgoodShippingGroup) return true;
    return false;
  }

  /** True when the order's hardgood groups ship more than one unit of items. */
  public boolean isMultipleNonGiftHardgoodItems(Order pOrder) {
    long units = 0;
    for (Object g : pOrder.getShippingGroups()) {
      if (!(g instanceof HardgoodShippingGroup)) continue;
      for (Object r : ((ShippingGroup) g).getCommerceItemRelationships()) {
        units += ((ShippingGroupCommerceItemRelationship) r).getQuantity();
      }
    }
    return units > 1;
  }

  public boolean isShippingGroupInOrder(Order pOrder, String pShippingGroupId) {
    for (Object g : pOrder.getShippingGroups()) if (((ShippingGroup) g).getId().equals(pShippingGroupId)) return true;
    return false;
  }

  /** A group may change while it is INITIAL (not yet processed). */
  public boolean shippingGroupIsModifiable(ShippingGroup pShippingGroup) {
    return pShippingGroup.getState() == atg.commerce.states.StateDefinitions.SHIPPINGGROUPSTATES.getStateValue("INITIAL");
  }

  /** The shipping group types that the item's type ships in (itemShippingGroupTypes, a type to a |-list; the default
      shipping group type when the item's type is not listed). */
  public Collection<String> getShippingGroupTypes(Order pOrder, ShippingGroup pShippingGroup, CommerceItem pItem) {
    String types = getItemShippingGroupTypes().getProperty(String.valueOf(pItem.getCommerceItemClassType()),
                                                           getOrderTools().getDefaultShippingGroupType());
    return new ArrayList<>(Arrays.asList(types.trim().split("\\s*\\|\\s*")));
  }

  /** The types that some item of the order ships in. */
  public Collection<String> getShippingGroupTypes(Order pOrder) throws CommerceException {
    Set<String> types = new LinkedHashSet<>();
    for (Object i : pOrder.getCommerceItems()) types.addAll(getShippingGroupTypes(pOrder, null, (CommerceItem) i));
    return types;
  }

  /** The types that every item of the order ships in. */
  public Collection<String> getCommonShippingGroupTypes(Order pOrder) throws CommerceException {
    Set<String> types = null;
    for (Object i : pOrder.getCommerceItems()) {
      Collection<String> itemTypes = getShippingGroupTypes(pOrder, null, (CommerceItem) i);
      if (types == null) types = new LinkedHashSet<>(itemTypes); else types.retainAll(itemTypes);
    }
    return types == null ? new LinkedHashSet<>() : types;
  }
}
