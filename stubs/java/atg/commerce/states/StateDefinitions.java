/* Stand-in for the ATG platform's atg.commerce.states.StateDefinitions: the state components of the order model,
   taken from the global Nucleus at /atg/commerce/states/. */
package atg.commerce.states;

import atg.nucleus.Nucleus;

public interface StateDefinitions {
  OrderStates ORDERSTATES = (OrderStates) Nucleus.getGlobalNucleus().resolveName("/atg/commerce/states/OrderStates");
  ShippingGroupStates SHIPPINGGROUPSTATES =
      (ShippingGroupStates) Nucleus.getGlobalNucleus().resolveName("/atg/commerce/states/ShippingGroupStates");
  PaymentGroupStates PAYMENTGROUPSTATES =
      (PaymentGroupStates) Nucleus.getGlobalNucleus().resolveName("/atg/commerce/states/PaymentGroupStates");
  ShipItemRelationshipStates SHIPITEMRELATIONSHIPSTATES = (ShipItemRelationshipStates)
      Nucleus.getGlobalNucleus().resolveName("/atg/commerce/states/ShipItemRelationshipStates");
}
