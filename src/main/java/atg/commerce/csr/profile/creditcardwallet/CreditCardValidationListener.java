package atg.commerce.csr.profile.creditcardwallet;

/**
 * Told by a {@link CreditCardWallet} of each error it finds in a credit card it is
 * asked to add or update (a form handler turns them into form errors).
 */
public interface CreditCardValidationListener {

  /**
   * @param pMetaInfo the credit card meta info with which this error is associated
   * @param pPropertyName the credit card property in error, or null
   * @param pErrorMessage the error message
   * @param pExtraInfo extra information, may be null
   */
  void validationError(CreditCardMetaInfo pMetaInfo, String pPropertyName, String pErrorMessage, Object pExtraInfo);
}
