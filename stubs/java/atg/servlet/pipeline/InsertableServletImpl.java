/* Stand-in for the ATG platform's atg.servlet.pipeline.InsertableServletImpl: a servlet of the request pipeline that
   does its part in service(request, response) and then passes the request on to the next servlet (nextServlet). */
package atg.servlet.pipeline;

import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.DynamoServlet;
import java.io.IOException;
import javax.servlet.ServletException;

public class InsertableServletImpl extends DynamoServlet {
  private DynamoServlet mNextServlet;

  public DynamoServlet getNextServlet() { return mNextServlet; }
  public void setNextServlet(DynamoServlet pNextServlet) { mNextServlet = pNextServlet; }

  /** Hands the request to the next servlet of the pipeline, when there is one. */
  public void passRequest(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws IOException, ServletException {
    if (mNextServlet != null) mNextServlet.service(pRequest, pResponse);
  }
}
