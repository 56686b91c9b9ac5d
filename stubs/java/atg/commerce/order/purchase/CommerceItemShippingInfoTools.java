/* Stand-in for the ATG platform's atg.commerce.order.purchase.CommerceItemShippingInfoTools: fills and clears the
   shipping containers of the purchase process from a profile's shipping groups and from an order. */
package atg.commerce.order.purchase;

import atg.commerce.CommerceException;
import atg.commerce.order.Order;
import atg.commerce.order.ShippingGroup;
import atg.commerce.order.ShippingGroupCommerceItemRelationship;
import atg.commerce.states.StateDefinitions;
import atg.nucleus.GenericService;
import atg.servlet.ServletUtil;
import atg.userprofiling.Profile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class CommerceItemShippingInfoTools extends GenericService {
  public void clearShippingGroups(CommerceItemShippingInfoContainer pInfoContainer, ShippingGroupMapContainer pGroups) {
    pGroups.getShippingGroupMap().clear();
  }

  public void clearCommerceItemShippingInfos(CommerceItemShippingInfoContainer pInfoContainer,
                                             ShippingGroupMapContainer pGroups) {
    pInfoContainer.getCommerceItemShippingInfoMap().clear();
  }

  /** Takes the groups in the REMOVED state out of the container. */
  public void removeDeletedShippingGroups(ShippingGroupMapContainer pGroups) {
    int removed = StateDefinitions.SHIPPINGGROUPSTATES.getStateValue("REMOVED");
    pGroups.getShippingGroupMap().values().removeIf(g -> ((ShippingGroup) g).getState() == removed);
  }

  /** Lets the initializer of each of pTypes put the profile's shipping groups of that type into the container. */
  public void initializeUserShippingMethods(ShippingGroupMapContainer pGroups, Profile pProfile, String[] pTypes,
                                            Map pInitializers) {
    for (String type : pTypes) {
      ShippingGroupInitializer initializer = (ShippingGroupInitializer) pInitializers.get(type);
      if (initializer != null) initializer.initializeShippingGroups(pProfile, pGroups, ServletUtil.getCurrentRequest());
    }
  }

  /** Puts the order's shipping groups into the container (named by the first initializer that names one, else by
      id) and, for each item, what it ships to each of them. */
  public void initializeBasedOnOrder(Order pOrder, CommerceItemShippingInfoContainer pInfoContainer,
                                     ShippingGroupMapContainer pGroups, Collection pInitializers,
                                     boolean pConsolidate) throws CommerceException {
    for (Object g : pOrder.getShippingGroups()) {
      ShippingGroup group = (ShippingGroup) g;
      String name = null;
      if (pInitializers != null) {
        for (Object initializer : pInitializers) {
          if (name == null) name = ((ShippingGroupInitializer) initializer).getNewShippingGroupName(group);
        }
      }
      if (name == null) name = group.getId();
      pGroups.getShippingGroupMap().put(name, group);
      for (Object r : group.getCommerceItemRelationships()) {
        ShippingGroupCommerceItemRelationship rel = (ShippingGroupCommerceItemRelationship) r;
        CommerceItemShippingInfo info = new CommerceItemShippingInfo();
        info.setCommerceItem(rel.getCommerceItem());
        info.setQuantity(rel.getQuantity());
        info.setShippingGroupName(name);
        List infos = (List) pInfoContainer.getCommerceItemShippingInfoMap()
            .computeIfAbsent(rel.getCommerceItem().getId(), id -> new ArrayList());
        infos.add(info);
      }
    }
  }
}
