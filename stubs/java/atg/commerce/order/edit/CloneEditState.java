/* Stand-in for the ATG platform's atg.commerce.order.edit.CloneEditState: an edit of a submitted order: the order,
   the clone the agent changes, whether the clone was reconciled with the order yet, and data the edit keeps. */
package atg.commerce.order.edit;

import atg.commerce.order.Order;
import java.util.HashMap;
import java.util.Map;

public class CloneEditState {
  private final Order mOriginalOrder;
  private Order mCloneOrder;
  private boolean mAlreadyReconciled;
  private final Map mStateData = new HashMap();

  public CloneEditState(Order pOriginalOrder, Order pCloneOrder) {
    mOriginalOrder = pOriginalOrder;
    mCloneOrder = pCloneOrder;
  }

  public Order getOriginalOrder() { return mOriginalOrder; }
  public Order getCloneOrder() { return mCloneOrder; }
  public void setCloneOrder(Order pCloneOrder) { mCloneOrder = pCloneOrder; }
  public boolean isAlreadyReconciled() { return mAlreadyReconciled; }
  public void setAlreadyReconciled(boolean pAlreadyReconciled) { mAlreadyReconciled = pAlreadyReconciled; }
  public Object getStateData(String pKey) { return mStateData.get(pKey); }
  public void addStateData(String pKey, Object pValue) { mStateData.put(pKey, pValue); }
}
