/* Stand-in for the ATG platform's atg.droplet.DropletFormException: a form error tied to a form field's path. */
package atg.droplet;

public class DropletFormException extends DropletException {
  private final String mPropertyPath;
  public DropletFormException(String pMessage, String pPropertyPath) { super(pMessage); mPropertyPath = pPropertyPath; }
  public DropletFormException(String pMessage, String pPropertyPath, String pErrorCode) {
    super(pMessage, pErrorCode);
    mPropertyPath = pPropertyPath;
  }
  public DropletFormException(String pMessage, Throwable pCause, String pPropertyPath) {
    super(pMessage, pCause);
    mPropertyPath = pPropertyPath;
  }
  public DropletFormException(String pMessage, Throwable pCause, String pPropertyPath, String pErrorCode) {
    super(pMessage, pCause, pErrorCode);
    mPropertyPath = pPropertyPath;
  }
  public String getPropertyPath() { return mPropertyPath; }
}
