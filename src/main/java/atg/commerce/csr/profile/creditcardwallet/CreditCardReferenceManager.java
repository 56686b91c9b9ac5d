/*
 * Declares the steps a reference manager runs against a CreditCardWallet: filling the wallet with
 * card meta info, a pass after filling, preparing meta info before an add, and applying an add,
 * update or delete. Any step may fail with CreditCardWalletException.
 */
package atg.commerce.csr.profile.creditcardwallet;

public abstract interface CreditCardReferenceManager
{
  public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/profile/creditcardwallet/CreditCardReferenceManager.java#3 $$Change: 1174351 $";

  public abstract void populateCreditCardWallet(CreditCardWallet pCreditCardWallet)
    throws CreditCardWalletException;

  public abstract void postPopulateCreditCardWallet(CreditCardWallet pCreditCardWallet)
    throws CreditCardWalletException;

  public abstract void initializeMetaInfoForAdd(CreditCardWallet pCreditCardWallet, CreditCardMetaInfo pMetaInfo)
    throws CreditCardWalletException;

  public abstract void addCreditCard(CreditCardWallet pCreditCardWallet, CreditCardMetaInfo pMetaInfo)
    throws CreditCardWalletException;

  public abstract void updateCreditCard(CreditCardWallet pCreditCardWallet, CreditCardMetaInfo pMetaInfo)
    throws CreditCardWalletException;

  public abstract void deleteCreditCard(CreditCardWallet pCreditCardWallet, CreditCardMetaInfo pMetaInfo)
    throws CreditCardWalletException;
}
