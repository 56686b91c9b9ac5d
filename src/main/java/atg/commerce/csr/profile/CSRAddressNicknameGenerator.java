package atg.commerce.csr.profile;

import atg.commerce.profile.CommerceProfileTools;
import atg.userprofiling.address.AddressBookException;
import atg.userprofiling.address.AddressMetaInfo;
import atg.userprofiling.address.AddressNicknameGenerator;

import java.util.Set;

/**
 * This implementation of the AddressNicknameGenerator interface will create
 * a nickname that is unique to the given address book.   
 * This class make use of the <code>getUniqueAddressNickname</code> method
 * in the commerce profile tools class.
 *
 * @see atg.commerce.profile.CommerceProfileTools#getUniqueAddressNickname(Object, Set, String)
 */
public class CSRAddressNicknameGenerator implements AddressNicknameGenerator {

  /**
   * Class version string
   */
  public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/profile/CSRAddressNicknameGenerator.java#3 $$Change: 1174351 $";

  /**
   * This property holds a reference to the commerce profile tools object
   */
  private CommerceProfileTools mTools;

  /**
   * Sets the reference to the commerce profile tools object
   */
  public void setCommerceProfileTools(CommerceProfileTools pTools) {
    // This class keeps no other state, so this setter must be called before getNickname is used.
    mTools = pTools;
  }

  /**
   * Gets the reference to the commerce profile tools object
   */
  public CommerceProfileTools getCommerceProfileTools() {
    return mTools;
  }

  /**
   * This method creates a nickname that is not present in the set of <code>existing</code>
   * nicknames for the given address book, based on the address and the current nickname
   * of the given meta info.
   *
   * @param pMetaInfo an AddressMetaInfo object representing an address in an
   *        address book.  The nickname may be stored (or referenced) in this object.
   * @param pExisting A set of existing nicknames represented by Strings which
   *        may not be used.
   * @return A unique nickname that is not in the set of existing nicknames
   *
   * @exception AddressBookException if an error occurs
   * 
   * @see atg.commerce.profile.CommerceProfileTools#getUniqueAddressNickname(Object, Set, String)
   */
  public String getNickname(AddressMetaInfo pMetaInfo, Set<String> pExisting)
      throws AddressBookException {
      
    // All of the work is delegated to the profile tools. The meta info's current nickname is
    // passed as the starting name, and pExisting is the set to avoid. If the tools were never set,
    // or pMetaInfo is null, this throws NullPointerException.
    return getCommerceProfileTools().getUniqueAddressNickname(pMetaInfo.getAddress(), pExisting, pMetaInfo.getNickname());
  }

}
