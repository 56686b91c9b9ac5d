package atg.commerce.csr.profile;

import atg.nucleus.GenericService;

import java.util.Collections;
import java.util.List;

/**
 * This class serves to hold the addresses so that they
 * may be made available on the page for edit purposes. It is
 * assumed that the list that it holds will be manipulated at
 * the page for the specific requirements of the page.
 */
public class AddressHolder
  extends GenericService {
  /**
   * Class version string
   */
  public static String CLASS_VERSION =
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/profile/AddressHolder.java#3 $$Change: 1174351 $";


  /**
   * Holds the list last given to setAddresses, by reference, and stays null until setAddresses or
   * a reset is called.
   */
  List mAddresses = null;
  /**
   * Returns the list of addresses.
   * @return List List of addresses given to this object.
   */
  public List getAddresses() {
    return mAddresses;
  }

  /**
   * Sets the addresses to the supplied list.
   * @param pValue List to be stored as the addresses.
   */
  public void setAddresses(java.util.List pValue) {
    mAddresses = pValue;
  }

  /**
   * This method resets the addresses. This is a write only value used to
   * clear the addresses.
   * @param pResetAddresses Ignored; the addresses are always reset to an empty list.
   */
  public void setResetAddresses(boolean pResetAddresses) {
    // Collections.EMPTY_LIST is the shared immutable empty list, so a caller that adds to the list
    // after a reset gets UnsupportedOperationException.
    setAddresses(Collections.EMPTY_LIST);
  }

}
