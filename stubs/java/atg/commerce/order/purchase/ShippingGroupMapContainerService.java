/* Stand-in for the ATG platform's atg.commerce.order.purchase.ShippingGroupMapContainerService: a
   ShippingGroupMapContainer held in memory. */
package atg.commerce.order.purchase;

import atg.nucleus.GenericService;
import java.util.LinkedHashMap;
import java.util.Map;

public class ShippingGroupMapContainerService extends GenericService implements ShippingGroupMapContainer {
  private final Map mShippingGroupMap = new LinkedHashMap();
  private String mDefaultShippingGroupName;

  public Map getShippingGroupMap() { return mShippingGroupMap; }
  public String getDefaultShippingGroupName() { return mDefaultShippingGroupName; }
  public void setDefaultShippingGroupName(String pName) { mDefaultShippingGroupName = pName; }
}
