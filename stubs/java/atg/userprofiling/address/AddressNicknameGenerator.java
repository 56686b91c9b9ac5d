/* Stand-in for the ATG platform's atg.userprofiling.address.AddressNicknameGenerator: names an address of an address
   book with a nickname that none of the book's other addresses has. */
package atg.userprofiling.address;

import java.util.Set;

public interface AddressNicknameGenerator {
  String getNickname(AddressMetaInfo pMetaInfo, Set<String> pExisting) throws AddressBookException;
}
