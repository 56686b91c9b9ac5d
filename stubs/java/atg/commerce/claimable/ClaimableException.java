/* Stand-in for the ATG platform's atg.commerce.claimable.ClaimableException: a claim code could not be claimed. */
package atg.commerce.claimable;

import atg.commerce.CommerceException;

/**
 * Carries an error code beside the message, set by the two-string constructor or setErrorCode.
 */
public class ClaimableException extends CommerceException {
  private String mErrorCode;
  private Object[] mMessageArguments;
  public ClaimableException(String pMessage) { super(pMessage); }
  public ClaimableException(Throwable pCause) { super(pCause); }
  public ClaimableException(String pErrorCode, String pMessage) { super(pMessage); mErrorCode = pErrorCode; }
  public String getErrorCode() { return mErrorCode; }
  public void setErrorCode(String pErrorCode) { mErrorCode = pErrorCode; }
  public Object[] getMessageArguments() { return mMessageArguments; }
  public void setMessageArguments(Object[] pArguments) { mMessageArguments = pArguments; }
}
