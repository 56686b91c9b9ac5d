/* Stand-in for the ATG platform's atg.commerce.order.edit.PaymentGroupEditHandler: the edit handler of the order's payment groups
   (a CollectionEditHandler; its collection and compared properties are configured). */
package atg.commerce.order.edit;

public class PaymentGroupEditHandler extends CollectionEditHandler {
}
