/* The host's part, once: starts Nucleus on the host stand-in's layer and the CSC layer, services one of the
   project's droplets and submits one of its form handlers, and prints what a page would get. */
import atg.nucleus.Nucleus;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.DynamoServlet;
import atg.servlet.ServletUtil;

public class Example {
  public static void main(String[] pArgs) throws Exception {
    Nucleus nucleus = Nucleus.startNucleus("stubs/config", "config");

    // A page's <dsp:droplet name="/atg/commerce/custsvc/util/OrderStateDescription"> for a submitted order.
    DynamoHttpServletRequest request = new DynamoHttpServletRequest();
    ServletUtil.setCurrentRequest(request);
    request.setParameter("state", "SUBMITTED");
    request.setParameter("elementName", "stateDescription");
    DynamoServlet droplet = (DynamoServlet) nucleus.resolveName("/atg/commerce/custsvc/util/OrderStateDescription");
    droplet.service(request, new DynamoHttpServletResponse());
    for (DynamoHttpServletRequest.Rendering rendering : request.getRenderings()) {
      System.out.println("droplet rendered oparam '" + rendering.getName() + "' with stateDescription="
                         + rendering.getParameter("stateDescription"));
    }
  }
}
