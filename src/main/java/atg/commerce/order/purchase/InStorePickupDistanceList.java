package atg.commerce.order.purchase;

import atg.nucleus.GenericService;

/**
 *
 * This class defines the distance options offered to the customer.
 * 
 * Each element of the distance array represents a possible selectable
 * distance.
 * 
 * 
 */
public class InStorePickupDistanceList extends GenericService {
  /** Class version string */
  public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/order/purchase/InStorePickupDistanceList.java#3 $$Change: 1174351 $";

 
  /* distances array */
  protected String[] mDistances;
  
  /**
   * Returns the stored array itself, so changing its elements changes the distance options this
   * component offers.
   */
  public String[] getDistances() {
    return mDistances;
  }

  /**
   * Keeps the caller's array by reference; later changes to it show through the getter.
   */
  public void setDistances(String[] pDistances) {
    mDistances = pDistances;
  }
  
}
