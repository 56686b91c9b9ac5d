/* Stand-in for the ATG platform's atg.svc.droplet.FrameworkUrlDroplet: renders "output" with "frameworkUrl", the
   framework URL of the "url" parameter with the extra parameters that addExtraParameters gives. */
package atg.svc.droplet;

import atg.nucleus.naming.ParameterName;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.DynamoServlet;
import atg.svc.ui.FrameworkURLEncoder;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.servlet.ServletException;

public class FrameworkUrlDroplet extends DynamoServlet {
  public static final ParameterName URL = ParameterName.getParameterName("url");

  public void service(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    Map<String, String> extra = new LinkedHashMap<>();
    addExtraParameters(pRequest, pResponse, extra);
    FrameworkURLEncoder encoder = new FrameworkURLEncoder(pRequest);
    encoder.setUrl(pRequest.getParameter(URL));
    for (Map.Entry<String, String> param : extra.entrySet()) encoder.addParameter(param.getKey(), param.getValue());
    pRequest.setParameter("frameworkUrl", encoder.getEncodedURL());
    pRequest.serviceLocalParameter("output", pRequest, pResponse);
  }

  /** Parameters for the URL beyond the page's own; none here. */
  protected void addExtraParameters(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse,
      Map<String, String> pExtraParameters) {}
}
