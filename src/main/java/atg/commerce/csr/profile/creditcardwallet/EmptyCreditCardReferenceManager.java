/*
 * Gives credit card reference managers a shared base with a cascade-delete lookup for a property
 * collected from the profile.
 */
package atg.commerce.csr.profile.creditcardwallet;

import atg.beans.propertycollector.CollectedProperty;
import atg.nucleus.GenericService;
import atg.repository.RepositoryPropertyDescriptor;

public abstract class EmptyCreditCardReferenceManager extends GenericService
    implements CreditCardReferenceManager {
  public static String CLASS_VERSION =
      "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/profile/creditcardwallet/EmptyCreditCardReferenceManager.java#3 $$Change: 1174351 $";

  public boolean isCascadeDelete(CollectedProperty pCollectedProperty) {
    // The descriptor must be a RepositoryPropertyDescriptor, or this cast throws
    // ClassCastException.
    RepositoryPropertyDescriptor rpd =
        (RepositoryPropertyDescriptor) pCollectedProperty
            .getPropertyDescriptor();
    return rpd.getCascadeDelete();
  }
}
