/* Stand-in for the ATG platform's atg.nucleus.logging.ApplicationLogging: the logging calls a component offers. */
package atg.nucleus.logging;

public interface ApplicationLogging {
  boolean isLoggingDebug();
  boolean isLoggingError();
  boolean isLoggingWarning();
  boolean isLoggingInfo();
  void logDebug(Object pMessage);
  void logError(Object pMessage);
  void logWarning(Object pMessage);
  void logInfo(Object pMessage);
}
