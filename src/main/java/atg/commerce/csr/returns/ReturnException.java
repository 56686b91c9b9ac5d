package atg.commerce.csr.returns;

import atg.commerce.CommerceException;

/** A return or exchange could not be found, created or processed. */
public class ReturnException extends CommerceException {
  public ReturnException(String pMessage) { super(pMessage); }
  public ReturnException(Throwable pCause) { super(pCause); }
}
