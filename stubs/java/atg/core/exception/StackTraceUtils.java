/* Stand-in for the ATG platform's atg.core.exception.StackTraceUtils: the root cause of an exception. */
package atg.core.exception;

public class StackTraceUtils {
  /** The innermost cause of pException (pException itself when it has none). */
  public static Throwable getSourceException(Throwable pException) {
    Throwable source = pException;
    while (source != null && source.getCause() != null && source.getCause() != source) source = source.getCause();
    return source;
  }
}
