package atg.commerce.csr.profile.creditcardwallet;

/**
 * Thrown when a credit card wallet, one of its reference managers or one of its
 * change listeners cannot populate, add, update or delete a credit card.
 */
public class CreditCardWalletException extends Exception {
  private static final long serialVersionUID = 1L;

  public CreditCardWalletException(String pMessage) {
    super(pMessage);
  }

  public CreditCardWalletException(String pMessage, Throwable pCause) {
    super(pMessage, pCause);
  }
}
