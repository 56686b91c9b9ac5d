/*
 * Adds to the wallet exception the nickname that caused a conflict, so a caller can report which
 * nickname clashed.
 */
package atg.commerce.csr.profile.creditcardwallet;

public class NicknameConflictException extends CreditCardWalletException {
  public static String CLASS_VERSION =
      "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/profile/creditcardwallet/NicknameConflictException.java#3 $$Change: 1174351 $";

  private String mNickname;

  public NicknameConflictException(String pString, String pNickname) {
    super(pString);
    mNickname = pNickname;
  }

  public String getNickname() {
    return mNickname;
  }
}
