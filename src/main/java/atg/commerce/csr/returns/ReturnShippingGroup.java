package atg.commerce.csr.returns;

import atg.commerce.order.ShippingGroup;
import java.util.ArrayList;
import java.util.List;

/** A shipped shipping group of the returned order with the return items of what it shipped. */
public class ReturnShippingGroup {
  protected ShippingGroup mShippingGroup;
  protected List mItemList = new ArrayList();

  public ReturnShippingGroup(ShippingGroup pShippingGroup) { mShippingGroup = pShippingGroup; }

  public ShippingGroup getShippingGroup() { return mShippingGroup; }
  /** The ReturnItems of the group. */
  public List getItemList() { return mItemList; }
}
