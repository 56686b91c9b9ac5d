/* Stand-in for the ATG platform's atg.commerce.order.edit.DeleteItem: an object of the original order that the edit
   removed from the clone: its id and the values its compared properties had. */
package atg.commerce.order.edit;

import java.util.Map;

public class DeleteItem {
  private final String mId;
  private final Map mOriginalPropertyValues;

  public DeleteItem(String pId, Map pOriginalPropertyValues) {
    mId = pId;
    mOriginalPropertyValues = pOriginalPropertyValues;
  }

  public String getId() { return mId; }
  public Map getOriginalPropertyValues() { return mOriginalPropertyValues; }
}
