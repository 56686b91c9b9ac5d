/* Stand-in for the ATG platform's atg.commerce.states.ShippingGroupStates: the states of a shipping group, as configured
   at /atg/commerce/states/ShippingGroupStates (names, numbers, descriptions). */
package atg.commerce.states;

public class ShippingGroupStates extends ObjectStates {
}
