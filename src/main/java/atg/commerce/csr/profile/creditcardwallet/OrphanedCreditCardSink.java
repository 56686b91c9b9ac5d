/*
 * Declares a receiver for a credit card that a reference manager displaces, given the wallet and
 * the card item.
 */
package atg.commerce.csr.profile.creditcardwallet;

import atg.repository.RepositoryItem;

public interface OrphanedCreditCardSink {
  public static String CLASS_VERSION =
      "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/profile/creditcardwallet/OrphanedCreditCardSink.java#3 $$Change: 1174351 $";

  public void acceptCreditCard(CreditCardWallet pCreditCardWallet,
      RepositoryItem pCreditCard) throws CreditCardWalletException;
}
