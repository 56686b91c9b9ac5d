/* Stand-in for the ATG platform's atg.commerce.order.edit.CloneEditHandler: a handler of one kind of change (items,
   shipping, payment, ...) that a CloneEditManager applies when an edited clone is reconciled with its order. */
package atg.commerce.order.edit;

public interface CloneEditHandler {
  /** Finds the changes the edit made (before the reconcile chain runs, so that its processors see them). */
  void computeChanges(CloneEditState pState) throws atg.commerce.CommerceException;
  /** Applies them to the original order. */
  void reconcile(CloneEditState pState) throws atg.commerce.CommerceException;
}
