package atg.commerce.csr;

import static org.junit.Assert.*;

import atg.commerce.util.PipelineUtils;
import atg.nucleus.Nucleus;
import atg.service.pipeline.PipelineManager;
import atg.service.pipeline.PipelineProcessor;
import atg.service.pipeline.PipelineResult;
import atg.service.pipeline.PipelineResultImpl;
import java.util.Arrays;
import java.util.HashMap;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job A3: the dispatch processor in a processOrder chain, and pipeline errors handed to CSRPipelineErrorHandler. */
public class PipelineGlueTest {
  static PipelineManager sPipelineManager;

  /** A processor of the test chain that records an error when the param asks for one. */
  public static class TestStep implements PipelineProcessor {
    public int runProcess(Object pParam, PipelineResult pResult) {
      if (((HashMap) pParam).containsKey("fail")) pResult.addError("authorizationFailed", "declined");
      return 1;
    }
    public int[] getRetCodes() { return new int[] {1}; }
  }

  @BeforeClass
  public static void start() {
    Nucleus nucleus = Nucleus.startNucleus("stubs/config", "config", "src/test/config");
    sPipelineManager = (PipelineManager) nucleus.resolveName("/atg/commerce/PipelineManager");
  }

  static PipelineResultImpl run(Object... pParams) throws Exception {
    HashMap<Object, Object> params = new HashMap<>();
    for (int i = 0; i < pParams.length; i += 2) params.put(pParams[i], pParams[i + 1]);
    return (PipelineResultImpl) sPipelineManager.runProcess("processOrder", params);
  }

  @Test
  public void dispatchSkipsAuthorizationWhenAlreadyAuthorized() throws Exception {
    assertEquals(Arrays.asList("dispatchOnAuthorizePayment", "sendFulfillmentMessage"),
                 run("bypassPaymentAuthorizations", Boolean.TRUE).getLinksRun());
  }

  @Test
  public void continueAuthorizesWhenNotAuthorizedOrUnset() throws Exception {
    assertEquals(Arrays.asList("dispatchOnAuthorizePayment", "authorizePayment", "sendFulfillmentMessage"),
                 run("bypassPaymentAuthorizations", Boolean.FALSE).getLinksRun());
    assertEquals(3, run().getLinksRun().size());
  }

  @Test
  public void pipelineErrorsReachTheErrorHandler() throws Exception {
    CSRPipelineErrorHandler handler = new CSRPipelineErrorHandler();
    assertFalse(PipelineUtils.processPipelineErrors(run(), null, handler));
    assertFalse(handler.hasErrors());
    assertTrue(PipelineUtils.processPipelineErrors(run("fail", "yes"), null, handler));
    assertEquals("declined", handler.getErrors().get("authorizationFailed"));
  }
}
