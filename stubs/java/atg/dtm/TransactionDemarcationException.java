/* Stand-in for the ATG platform's atg.dtm.TransactionDemarcationException. */
package atg.dtm;

public class TransactionDemarcationException extends Exception {
  public TransactionDemarcationException(String pMessage) { super(pMessage); }
  public TransactionDemarcationException(String pMessage, Throwable pCause) { super(pMessage, pCause); }
}
