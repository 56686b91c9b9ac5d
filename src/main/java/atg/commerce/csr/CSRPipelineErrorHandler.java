package atg.commerce.csr;

import atg.commerce.util.PipelineErrorHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * <p>
 * This PipelineErrorHandler collects the errors reported during pipeline
 * execution, keyed by their error key.
 * 
 * 
 * @see PipelineErrorHandler
 * 
 */
public class CSRPipelineErrorHandler implements PipelineErrorHandler {

  public static String CLASS_VERSION =
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/CSRPipelineErrorHandler.java#3 $$Change: 1174351 $";

  /**
   * Errors are keyed by error key, so a later error with the same key replaces the earlier one.
   */
  Map mErrors = new HashMap();

  /**
   * Returns the live map, not a copy, so callers see errors added later.
   */
  public Map getErrors() {
    return mErrors;
  }

  public boolean hasErrors() {
    if (mErrors.size() > 0) {
      return true;
    }
    return false;
  }

  public void handlePipelineError(Object pError, String pErrorKey) {
    mErrors.put(pErrorKey, pError);
  }
}
