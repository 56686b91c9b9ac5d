/* Stand-in for the ATG platform's atg.commerce.order.edit.AddItem: an object the edit added to a collection of the
   clone (an item, a group, an adjustment, a comment), to add to the original order's container. */
package atg.commerce.order.edit;

public class AddItem {
  private final Object mOriginalContainer;
  private final Object mOriginalItem;

  public AddItem(Object pOriginalContainer, Object pOriginalItem) {
    mOriginalContainer = pOriginalContainer;
    mOriginalItem = pOriginalItem;
  }

  /** The original order, whose collection gets the object. */
  public Object getOriginalContainer() { return mOriginalContainer; }
  /** The object added. */
  public Object getOriginalItem() { return mOriginalItem; }
}
