/* Stand-in for the ATG platform's atg.droplet.ForEach: renders the "output" oparam once for each element of the
   "array" parameter (a Collection, array or Map's values) with "element", "index" (from 0) and "count" (from 1)
   set, or "empty" when there is none. */
package atg.droplet;

import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.DynamoServlet;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import javax.servlet.ServletException;

public class ForEach extends DynamoServlet {
  public void service(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    Object array = getArray(pRequest);
    List<Object> elements = new ArrayList<>();
    if (array instanceof Collection) elements.addAll((Collection) array);
    else if (array instanceof Map) elements.addAll(((Map) array).values());
    else if (array instanceof Object[]) elements.addAll(Arrays.asList((Object[]) array));
    if (elements.isEmpty()) {
      pRequest.serviceLocalParameter("empty", pRequest, pResponse);
      return;
    }
    for (int i = 0; i < elements.size(); i++) {
      pRequest.setParameter("index", i);
      pRequest.setParameter("count", i + 1);
      setElementParameter(pRequest, "element", elements.get(i));
      pRequest.serviceLocalParameter("output", pRequest, pResponse);
    }
  }

  /** The elements to render: the "array" parameter. */
  public Object getArray(DynamoHttpServletRequest pRequest) { return pRequest.getObjectParameter("array"); }

  protected void setElementParameter(DynamoHttpServletRequest pRequest, String pElementName, Object pValue) {
    pRequest.setParameter(pElementName, pValue);
  }
}
