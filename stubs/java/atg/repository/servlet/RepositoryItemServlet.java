/* Stand-in for the ATG platform's atg.repository.servlet.RepositoryItemServlet: a droplet that looks up a repository
   item from its input parameters (id, repository, itemDescriptor; the servlet's repository and itemDescriptor
   properties by default) and renders "output" with the item as "element", or "empty" when there is none. */
package atg.repository.servlet;

import atg.repository.Repository;
import atg.repository.RepositoryItem;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.DynamoServlet;
import java.io.IOException;
import javax.servlet.ServletException;

public class RepositoryItemServlet extends DynamoServlet {
  /** Where the item is looked up, filled from a request's input parameters. */
  public interface InputParameters {
    void setRepository(Repository pRepository);
    void setId(String pId);
    void setViewName(String pViewName);
  }

  private Repository mRepository;
  private String mItemDescriptor;

  public Repository getRepository() { return mRepository; }
  public void setRepository(Repository pRepository) { mRepository = pRepository; }
  public String getItemDescriptor() { return mItemDescriptor; }
  public void setItemDescriptor(String pItemDescriptor) { mItemDescriptor = pItemDescriptor; }

  /** Sets the parameters that the request gives: "repository" (a repository or its component path), "id" and
      "itemDescriptor"; those it does not give are left as they are. */
  protected void getInputParameters(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse,
                                    InputParameters pParameters) {
    Object repository = pRequest.getObjectParameter("repository");
    if (repository instanceof String) repository = pRequest.resolveName((String) repository);
    if (repository instanceof Repository) pParameters.setRepository((Repository) repository);
    if (pRequest.getParameter("id") != null) pParameters.setId(pRequest.getParameter("id"));
    if (pRequest.getParameter("itemDescriptor") != null) pParameters.setViewName(pRequest.getParameter("itemDescriptor"));
  }

  /** Renders "output" with the item as "element", or "empty" when pItem is null. */
  protected void serviceRepositoryItem(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse,
                                       RepositoryItem pItem) throws ServletException, IOException {
    if (pItem == null) {
      pRequest.serviceLocalParameter("empty", pRequest, pResponse);
      return;
    }
    pRequest.setParameter("element", pItem);
    pRequest.serviceLocalParameter("output", pRequest, pResponse);
  }
}
