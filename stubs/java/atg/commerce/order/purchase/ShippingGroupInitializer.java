/* Stand-in for the ATG platform's atg.commerce.order.purchase.ShippingGroupInitializer: puts the shipping groups of
   one type that a profile may ship to (its addresses, ...) into a ShippingGroupMapContainer, and names groups. */
package atg.commerce.order.purchase;

import atg.commerce.order.ShippingGroup;
import atg.servlet.DynamoHttpServletRequest;
import atg.userprofiling.Profile;

public interface ShippingGroupInitializer {
  void initializeShippingGroups(Profile pProfile, ShippingGroupMapContainer pContainer, DynamoHttpServletRequest pRequest);
  /** The name under which the container keeps pShippingGroup. */
  String getNewShippingGroupName(ShippingGroup pShippingGroup);
}
