package atg.commerce.csr.catalog;

import atg.commerce.catalog.CatalogTools;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.DynamoServlet;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * Droplet that looks up the category named by categoryId, sets its ancestors as the ancestors
 * parameter, and then renders output.
 */
public class GetCategoryAncestorsDroplet extends DynamoServlet {

  public static final String CLASS_VERSION =
      "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/catalog/GetCategoryAncestorsDroplet.java#3 $$Change: 1174351 $";

  // input parameter name
  public static final String CATEGORY_ID = "categoryId";
  // output parameter names
  public static final String OUTPUT = "output";
  public static final String ANCESTORS = "ancestors";

  // property: catalogTools
  CatalogTools mCatalogTools;

  /**
   * @param pCatalogTools set the new catalog tools to use
   */
  public void setCatalogTools(CatalogTools pCatalogTools) {
    mCatalogTools = pCatalogTools;
  }

  /**
   * Method used to get the catalog tools
   * @return the configured CatalogTools object
   */
  public CatalogTools getCatalogTools() {
    return mCatalogTools;
  }

  // property: catalogRepository
  Repository mCatalogRepository;

  /**
   * Returns the repository used by this droplet
   * @return catalog repository that has the catalog data
   */
  public Repository getCatalogRepository() {
    return mCatalogRepository;
  }

  /**
   * Set the repository this droplet uses
   * @param pRepository - repository with the catalog data
   */
  public void setCatalogRepository(Repository pRepository) {
    mCatalogRepository = pRepository;
  }

  // property: itemType
  String mCategoryItemType;

  /**
   * @param pCategoryItemType set the new item type to retrieve from the repository
   */
  public void setCategoryItemType(String pCategoryItemType) {
    mCategoryItemType = pCategoryItemType;
  }

  /**
   * @return the item type being retrieved from the repository
   */
  public String getCategoryItemType() {
    return mCategoryItemType;
  }

  /**
   * Look for the CATEGORY_ID, if found look to call setCategoryAncestors
   * to retrieve a list of the categories.
   * 
   *@beaninfo description: This droplet looks for the value in the categoryId
   *parameter and then invokes setCategoryAncestors to retrieve a list of all 
   *the ancestors for the indicated category.
   * @param pRequest - dynamo server request
   * @param pResponse  - dynamo server response
   * @exception javax.servlet.ServletException if there was an error while executing the code
   * @exception java.io.IOException if there was an error with servlet io
   */
  public void service(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {

    Object categoryId = pRequest.getObjectParameter(CATEGORY_ID);
    if (categoryId != null) {
      try {
        // The parameter is converted with toString, so any object whose string form is the
        // repository id works. The item type comes from categoryItemType.
        RepositoryItem category = getCatalogRepository()
            .getItem(categoryId.toString(), getCategoryItemType());
        // A category that does not exist reaches setCategoryAncestors as null, and getAncestors is
        // called with it.
        setCategoryAncestors(pRequest, category);
      } catch (RepositoryException e) {
        // The failure is logged and not rethrown, so output is still rendered without ancestors.
        if (isLoggingError()) {
          logError("RepositoryException in GetCategoryAncestorsDroplet: cannot get product item with categoryId " + categoryId.toString());
        }
      }
    }
    // output is rendered in every case, including when categoryId is missing or the lookup fails.
    // The page must handle ancestors being unset then.
    pRequest.serviceLocalParameter(OUTPUT, pRequest, pResponse);
  }

  /**
   * This method is used to get and set the ancestors of the category.
   * The list is stored as the parameter called ANCESTORS.
   * @param pRequest the servlet's request
   * @param pCategory the category that is the starting point to retrieve the ancestors
   */
  protected void setCategoryAncestors(DynamoHttpServletRequest pRequest, RepositoryItem pCategory) {
    pRequest.setParameter(ANCESTORS, getCatalogTools().getAncestors(pCategory));
  }
}
