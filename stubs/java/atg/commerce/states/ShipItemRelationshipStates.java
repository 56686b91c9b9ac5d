/* Stand-in for the ATG platform's atg.commerce.states.ShipItemRelationshipStates: the states of the quantity of an item that a shipping group ships, as configured
   at /atg/commerce/states/ShipItemRelationshipStates (names, numbers, descriptions). */
package atg.commerce.states;

public class ShipItemRelationshipStates extends ObjectStates {
}
