/* Stand-in for the ATG platform's atg.userprofiling.address.AddressTools: helpers on addresses. */
package atg.userprofiling.address;

import atg.core.util.Address;

public class AddressTools {
  /** True when the address is null or has no name, street, city, state, postal code nor country. */
  public static boolean isNullAddress(Address pAddress) {
    if (pAddress == null) return true;
    for (String value : new String[] {pAddress.getFirstName(), pAddress.getLastName(), pAddress.getAddress1(),
                                      pAddress.getCity(), pAddress.getState(), pAddress.getPostalCode(),
                                      pAddress.getCountry()}) {
      if (value != null && !value.trim().isEmpty()) return false;
    }
    return true;
  }
}
