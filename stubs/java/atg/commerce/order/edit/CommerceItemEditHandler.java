/* Stand-in for the ATG platform's atg.commerce.order.edit.CommerceItemEditHandler: the edit handler of the order's commerce items
   (a CollectionEditHandler; its collection and compared properties are configured). */
package atg.commerce.order.edit;

public class CommerceItemEditHandler extends CollectionEditHandler {
}
