/* Stand-in for the ATG platform's atg.commerce.states.PaymentGroupStates: the states of a payment group, as configured
   at /atg/commerce/states/PaymentGroupStates (names, numbers, descriptions). */
package atg.commerce.states;

public class PaymentGroupStates extends ObjectStates {
}
