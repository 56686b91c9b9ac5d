/* Stand-in for the ATG platform's atg.commerce.states.OrderStates: the states of an order, as configured
   at /atg/commerce/states/OrderStates (names, numbers, descriptions). */
package atg.commerce.states;

public class OrderStates extends ObjectStates {
  public static final String TEMPLATE = "template";
}
