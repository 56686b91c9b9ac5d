/* Stand-in for the ATG platform's atg.servlet.DynamoServlet: a droplet, serviced by a page. */
package atg.servlet;

import atg.nucleus.GenericService;
import java.io.IOException;
import javax.servlet.ServletException;

public class DynamoServlet extends GenericService {
  public void service(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {}
}
