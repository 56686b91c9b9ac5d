package atg.commerce.csr.repository;

import atg.repository.Repository;
import atg.repository.servlet.RepositoryItemServlet;

/**
 * Where CustSvcRepositoryItemServlet looks up an item: the repository, the item's id and its view (item descriptor)
 * name. It starts from the servlet's configured repository and item descriptor; the request's input parameters then
 * replace those they give.
 */
public class RepositoryItemParameters implements RepositoryItemServlet.InputParameters {
  private Repository mRepository;
  private String mId;
  private String mViewName;

  public RepositoryItemParameters(RepositoryItemServlet pServlet) {
    mRepository = pServlet.getRepository();
    mViewName = pServlet.getItemDescriptor();
  }

  public Repository getRepository() { return mRepository; }
  public void setRepository(Repository pRepository) { mRepository = pRepository; }
  public String getId() { return mId; }
  public void setId(String pId) { mId = pId; }
  public String getViewName() { return mViewName; }
  public void setViewName(String pViewName) { mViewName = pViewName; }
}
