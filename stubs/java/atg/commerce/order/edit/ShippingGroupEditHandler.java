/* Stand-in for the ATG platform's atg.commerce.order.edit.ShippingGroupEditHandler: the edit handler of the order's shipping groups
   (a CollectionEditHandler; its collection and compared properties are configured). */
package atg.commerce.order.edit;

public class ShippingGroupEditHandler extends CollectionEditHandler {
}
