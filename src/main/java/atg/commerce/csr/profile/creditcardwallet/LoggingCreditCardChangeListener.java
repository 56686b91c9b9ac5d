/*
 * Logs each credit card add, update and delete event at debug level, writing the event name, the
 * wallet's credit card reference changes and the meta info, and changes no state.
 */
package atg.commerce.csr.profile.creditcardwallet;

import atg.nucleus.GenericService;

public class LoggingCreditCardChangeListener extends GenericService
    implements CreditCardChangeListener {
  public static String CLASS_VERSION =
      "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/profile/creditcardwallet/LoggingCreditCardChangeListener.java#3 $$Change: 1174351 $";

  @Override
  public void creditCardAdded(CreditCardMetaInfo pInfo)
      throws CreditCardWalletException {
    // The debug check comes first, so the string building and the wallet lookup are skipped when
    // debug logging is off.
    if (isLoggingDebug()) {
      logDebug("creditCardAdded()");
      // Reaches the wallet through the meta info, so the info must carry a wallet whenever debug
      // logging is on.
      logDebug("  CreditCardReferenceChanges: "
          + pInfo.getCreditCardWallet().getCreditCardReferenceChanges());
      logDebug("  " + pInfo);
    }
  }

  @Override
  public void creditCardUpdated(CreditCardMetaInfo pInfo)
      throws CreditCardWalletException {
    if (isLoggingDebug()) {
      logDebug("creditCardUpdated()");
      logDebug("  CreditCardReferenceChanges: "
          + pInfo.getCreditCardWallet().getCreditCardReferenceChanges());
      logDebug("  " + pInfo);
    }
  }

  @Override
  public void creditCardDeleted(CreditCardMetaInfo pInfo)
      throws CreditCardWalletException {
    if (isLoggingDebug()) {
      logDebug("creditCardDeleted()");
      logDebug("  CreditCardReferenceChanges: "
          + pInfo.getCreditCardWallet().getCreditCardReferenceChanges());
      logDebug("  " + pInfo);
    }
  }
}
