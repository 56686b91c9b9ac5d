/* Stand-in for the ATG platform's atg.endeca.assembler.droplet.InvokeAssembler: asks the assembler for the content of
   the "includePath" (or "contentCollection") parameter and renders "output" with it as "contentItem", or "error"
   with "message" when it cannot be assembled. */
package atg.endeca.assembler.droplet;

import atg.endeca.assembler.AssemblerTools;
import atg.nucleus.naming.ParameterName;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.DynamoServlet;
import com.endeca.infront.assembler.AssemblerException;
import com.endeca.infront.assembler.ContentItem;
import java.io.IOException;
import javax.servlet.ServletException;

public class InvokeAssembler extends DynamoServlet {
  public static final ParameterName INCLUDE_PATH = ParameterName.getParameterName("includePath");
  public static final ParameterName CONTENT_COLLECTION = ParameterName.getParameterName("contentCollection");

  private AssemblerTools mAssemblerTools;

  public AssemblerTools getAssemblerTools() { return mAssemblerTools; }
  public void setAssemblerTools(AssemblerTools pTools) { mAssemblerTools = pTools; }

  public void service(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    String path = pRequest.getParameter(INCLUDE_PATH) != null ? pRequest.getParameter(INCLUDE_PATH)
        : pRequest.getParameter(CONTENT_COLLECTION);
    // This stub builds the request from only "includePath" or "contentCollection" and ignores a
    // "ruleLimit" parameter, unlike the platform's InvokeAssembler, which reads ruleLimit to cap
    // how many items a content collection returns.
    ContentItem request = new ContentItem(pRequest.getParameter(INCLUDE_PATH) != null ? "ContentInclude" : "ContentSlotConfig");
    request.put("contentPath", path);
    try {
      pRequest.setParameter("contentItem", invokeAssembler(pRequest, pResponse, request));
      pRequest.serviceLocalParameter("output", pRequest, pResponse);
    } catch (AssemblerException e) {
      pRequest.setParameter("message", e.getMessage());
      pRequest.serviceLocalParameter("error", pRequest, pResponse);
    }
  }

  protected ContentItem invokeAssembler(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse,
      ContentItem pContentItem) throws AssemblerException {
    return getAssemblerTools().invokeAssembler(pContentItem, pRequest);
  }
}
