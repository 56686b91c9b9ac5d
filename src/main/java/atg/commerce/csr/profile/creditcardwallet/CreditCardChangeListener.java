/*
 * Declares callbacks that receive the CreditCardMetaInfo of a credit card that was added, updated
 * or deleted; any callback may throw CreditCardWalletException to report that it could not handle
 * the change.
 */
package atg.commerce.csr.profile.creditcardwallet;

public abstract interface CreditCardChangeListener
{
  public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/profile/creditcardwallet/CreditCardChangeListener.java#3 $$Change: 1174351 $";

  public abstract void creditCardAdded(CreditCardMetaInfo pMetaInfo)
    throws CreditCardWalletException;

  public abstract void creditCardUpdated(CreditCardMetaInfo pMetaInfo)
    throws CreditCardWalletException;

  public abstract void creditCardDeleted(CreditCardMetaInfo pMetaInfo)
    throws CreditCardWalletException;
}
