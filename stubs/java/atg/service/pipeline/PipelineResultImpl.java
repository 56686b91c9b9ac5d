/* Stand-in for the ATG platform's atg.service.pipeline.PipelineResultImpl: errors kept by key, in order, and the
   ids of the links that the chain ran, so that a caller sees the path the chain took. */
package atg.service.pipeline;

import java.util.LinkedHashMap;
import java.util.Map;

public class PipelineResultImpl implements PipelineResult {
  private final Map<Object, Object> mErrors = new LinkedHashMap<>();
  private final java.util.List<String> mLinksRun = new java.util.ArrayList<>();
  public java.util.List<String> getLinksRun() { return mLinksRun; }
  public void addError(Object pKey, Object pError) { mErrors.put(pKey, pError); }
  public boolean hasErrors() { return !mErrors.isEmpty(); }
  public Object[] getErrorKeys() { return mErrors.keySet().toArray(); }
  public Object getError(Object pKey) { return mErrors.get(pKey); }
  public Object[] getErrors() { return mErrors.values().toArray(); }
}
