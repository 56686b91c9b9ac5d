/* Stand-in for the ATG platform's atg.commerce.order.edit.UpdateItem: an object of the original order whose
   clone the edit changed, with the changes (PropertyUpdates: name, old value, new value). */
package atg.commerce.order.edit;

import java.util.List;

public class UpdateItem {
  private final Object mOriginalItem;
  private final List mPropertyUpdates;

  public UpdateItem(Object pOriginalItem, List pPropertyUpdates) {
    mOriginalItem = pOriginalItem;
    mPropertyUpdates = pPropertyUpdates;
  }

  public Object getOriginalItem() { return mOriginalItem; }
  public List getPropertyUpdates() { return mPropertyUpdates; }
}
