/* Stand-in for the ATG platform's atg.commerce.order.edit.CloneEditHandler: a handler of one kind of change (items,
   shipping, payment, ...) that a CloneEditManager applies when an edited clone is reconciled with its order. */
package atg.commerce.order.edit;

public interface CloneEditHandler {
}
