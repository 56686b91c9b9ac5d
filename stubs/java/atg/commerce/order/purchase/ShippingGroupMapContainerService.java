/* Stand-in for the ATG platform's atg.commerce.order.purchase.ShippingGroupMapContainerService: a
   ShippingGroupMapContainer held in memory. */
package atg.commerce.order.purchase;

import atg.nucleus.GenericService;
import java.util.LinkedHashMap;
import atg.commerce.order.ShippingGroup;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class ShippingGroupMapContainerService extends GenericService implements ShippingGroupMapContainer {
  private final Map mShippingGroupMap = new LinkedHashMap();
  private String mDefaultShippingGroupName;

  public Map getShippingGroupMap() { return mShippingGroupMap; }
  public ShippingGroup getShippingGroup(String pName) { return pName == null ? null : (ShippingGroup) mShippingGroupMap.get(pName); }
  public void addShippingGroup(String pName, ShippingGroup pShippingGroup) { mShippingGroupMap.put(pName, pShippingGroup); }
  public Set getShippingGroupNames() { return mShippingGroupMap.keySet(); }
  public String getShippingGroupName(ShippingGroup pShippingGroup, Collection pInitializers) {
    for (Object e : mShippingGroupMap.entrySet()) {
      ShippingGroup group = (ShippingGroup) ((Map.Entry) e).getValue();
      if (group == pShippingGroup || (group != null && group.getId() != null && group.getId().equals(pShippingGroup.getId()))) {
        return (String) ((Map.Entry) e).getKey();
      }
    }
    if (pInitializers != null) {
      for (Object initializer : pInitializers) {
        String name = ((ShippingGroupInitializer) initializer).getNewShippingGroupName(pShippingGroup);
        if (name != null) return name;
      }
    }
    return null;
  }
  public String getDefaultShippingGroupName() { return mDefaultShippingGroupName; }
  public void setDefaultShippingGroupName(String pName) { mDefaultShippingGroupName = pName; }
}
