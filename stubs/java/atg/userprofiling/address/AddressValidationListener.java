/* Stand-in for the ATG platform's atg.userprofiling.address.AddressValidationListener: told of each error that the
   address book finds in an address it is asked to store. */
package atg.userprofiling.address;

public interface AddressValidationListener {
  void validationError(AddressMetaInfo pMetaInfo, String pPropertyName, String pErrorMessage, Object pExtraInfo);
}
