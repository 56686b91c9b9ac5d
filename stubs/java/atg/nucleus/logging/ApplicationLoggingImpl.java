/* Stand-in for the ATG platform's atg.nucleus.logging.ApplicationLoggingImpl: logging flags and messages written to
   standard error, as the host's log listeners would. Debug is off by default; error, warning and info are on. */
package atg.nucleus.logging;

public class ApplicationLoggingImpl implements ApplicationLogging {
  private boolean mLoggingDebug;
  private boolean mLoggingError = true;
  private boolean mLoggingWarning = true;
  private boolean mLoggingInfo = true;
  private String mLoggingIdentifier;

  public String getLoggingIdentifier() { return mLoggingIdentifier == null ? getClass().getName() : mLoggingIdentifier; }
  public void setLoggingIdentifier(String pLoggingIdentifier) { mLoggingIdentifier = pLoggingIdentifier; }
  public boolean isLoggingDebug() { return mLoggingDebug; }
  public void setLoggingDebug(boolean pLoggingDebug) { mLoggingDebug = pLoggingDebug; }
  public boolean isLoggingError() { return mLoggingError; }
  public void setLoggingError(boolean pLoggingError) { mLoggingError = pLoggingError; }
  public boolean isLoggingWarning() { return mLoggingWarning; }
  public void setLoggingWarning(boolean pLoggingWarning) { mLoggingWarning = pLoggingWarning; }
  public boolean isLoggingInfo() { return mLoggingInfo; }
  public void setLoggingInfo(boolean pLoggingInfo) { mLoggingInfo = pLoggingInfo; }

  protected void log(String pLevel, Object pMessage, Throwable pError) {
    System.err.println("**** " + pLevel + "\t" + getLoggingIdentifier() + "\t" + (pMessage == null ? "" : pMessage));
    if (pError != null) pError.printStackTrace();
  }
  public void logDebug(Object pMessage) { log("debug", pMessage, null); }
  public void logDebug(Object pMessage, Throwable pError) { log("debug", pMessage, pError); }
  public void logDebug(Throwable pError) { log("debug", null, pError); }
  public void logError(Object pMessage) { log("Error", pMessage, null); }
  public void logError(Object pMessage, Throwable pError) { log("Error", pMessage, pError); }
  public void logError(Throwable pError) { log("Error", null, pError); }
  public void logWarning(Object pMessage) { log("Warning", pMessage, null); }
  public void logWarning(Object pMessage, Throwable pError) { log("Warning", pMessage, pError); }
  public void logWarning(Throwable pError) { log("Warning", null, pError); }
  public void logInfo(Object pMessage) { log("Info", pMessage, null); }
  public void logInfo(Object pMessage, Throwable pError) { log("Info", pMessage, pError); }
  public void vlogDebug(String pFormat, Object... pArgs) {
    if (isLoggingDebug()) logDebug(java.text.MessageFormat.format(pFormat, pArgs));
  }
  public void vlogError(String pFormat, Object... pArgs) {
    if (isLoggingError()) logError(java.text.MessageFormat.format(pFormat, pArgs));
  }
}
