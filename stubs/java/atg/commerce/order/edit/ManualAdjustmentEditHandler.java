/* Stand-in for the ATG platform's atg.commerce.order.edit.ManualAdjustmentEditHandler: the edit handler of the order's manual adjustments
   (a CollectionEditHandler; its collection and compared properties are configured). */
package atg.commerce.order.edit;

public class ManualAdjustmentEditHandler extends CollectionEditHandler {
}
