package atg.commerce.csr.repository;

import atg.core.util.ResourceUtils;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.servlet.RepositoryItemServlet;
import atg.service.dynamo.LangLicense;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;

import java.io.IOException;
import java.util.ResourceBundle;

import javax.servlet.ServletException;

/**
 * A repository item servlet that looks up a RepositoryItem from its input
 * parameters and then forwards the resulting RepositoryItem on its way.
 **/

public class CustSvcRepositoryItemServlet extends RepositoryItemServlet {

  /**
   * The class version string.
   **/

  public static String CLASS_VERSION =
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/repository/CustSvcRepositoryItemServlet.java#3 $$Change: 1174351 $";

  /**
   * localized messages
   * @beaninfo
   *   description: atg.commerce.csr.UserResources
   */
  public static final String MY_RESOURCE_NAME = "atg.commerce.csr.UserResources";

  static final String REPOSITORYRESOURCES =
    "atg.repository.servlet.RepositoryServletResources";
  
  /**
   * Loaded once when the class loads, using the licensed default locale.
   */
  static final ResourceBundle sResourceBundle =
    ResourceBundle.getBundle(REPOSITORYRESOURCES, LangLicense.getLicensedDefault());

  /**
   * A service method that uses a RepositoryItemParameters object to retrieve
   * a repository item from the correct repository
   *
   * @param request the DynamoHttpServletRequest
   * @param response the DynamoHttpServleResponse
   * @exception ServletException if there was an error while executing the code
   * @exception IOException if there was an error with servicing the request
   **/

  public void
  service (DynamoHttpServletRequest request, DynamoHttpServletResponse response)
       throws ServletException, IOException
  {
    Repository repository    = null;
    String     viewName      = null;
    String     id            = null;

    RepositoryItemParameters rItemParams = new RepositoryItemParameters(this);
    // Input parameters are collected into the holder first. A null repository is resolved later by
    // serviceRepositoryItem.
    getInputParameters(request, response, rItemParams);

    repository = rItemParams.getRepository();
    id = rItemParams.getId();
    viewName = rItemParams.getViewName();

    serviceRepositoryItem(request, response, repository, id, viewName);
  }

  /**
   * A method for getting a repository item from the given repository, with
   * the given id and stored in the given view name.
   *
   * @param repository a Repository object
   * @param id the target item's id
   * @param viewName the view name in which the target item is stored
   **/  
  
  protected RepositoryItem getRepositoryItem(Repository repository, 
                                             String id, 
                                             String viewName) 
  {

    RepositoryItem rItem = null;

    // A null repository or id logs an error and returns null without any lookup.
    if (repository == null) {
      if (isLoggingError())
      logError((String)ResourceUtils.getMsgResource("noRepository",
                                                    REPOSITORYRESOURCES,
                                                    sResourceBundle));
      return rItem;
    }

    if (id == null) {
      if (isLoggingError())
        logError((String)ResourceUtils.getMsgResource("noId",
                                                      REPOSITORYRESOURCES,
                                                      sResourceBundle));
      return rItem;
    }

    try {
      // A null view name falls back to the repository's default view.
      if (viewName == null)
        rItem = repository.getItem(id, repository.getDefaultViewName());
      else 
        rItem = repository.getItem(id, viewName);
    } catch (RepositoryException e) {
      // Lookup failures are logged and null is returned rather than rethrown.
      if (isLoggingError())
        logError(e);
    }
    return rItem;

  }

  /**
   * A method for getting a repository item from the given repository, with
   * the given id and stored in the given view name, then serving all output
   * as that of the repository item.
   *
   * @param request the DynamoHttpServletRequest
   * @param response the DynamoHttpServleResponse
   * @param repository a Repository object
   * @param id the target item's id
   * @param viewName the view name in which the target item is stored
   * @exception ServletException if there was an error while executing the code
   * @exception IOException if there was an error with servicing the request
   **/  

  protected void 
  serviceRepositoryItem(DynamoHttpServletRequest request, 
                        DynamoHttpServletResponse response,
                        Repository repository, 
                        String id, 
                        String viewName) 
       throws ServletException, IOException 
  {

    RepositoryItem rItem = null;

    // A repository not given by the parameters falls back to the configured one.
    if (repository == null)
      repository = getRepository();

    rItem = getRepositoryItem(repository, id, viewName);

    // The item may be null here; it is passed on to the inherited overload as is.
    serviceRepositoryItem(request, response, rItem);

  }


  

}
