/* Stand-in for the ATG platform's atg.userprofiling.address.AddressBookException: an address book operation that
   failed. */
package atg.userprofiling.address;

public class AddressBookException extends Exception {
  private static final long serialVersionUID = 1L;
  public AddressBookException(String pMessage) { super(pMessage); }
  public AddressBookException(String pMessage, Throwable pCause) { super(pMessage, pCause); }
}
