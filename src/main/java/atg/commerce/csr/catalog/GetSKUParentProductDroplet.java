package atg.commerce.csr.catalog;

import atg.adapter.gsa.ChangeAwareSet;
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
 * Droplet that looks up the SKU named by skuId and sets its parent product as the product
 * parameter before rendering output.
 */
public class GetSKUParentProductDroplet extends DynamoServlet {

  public static final String CLASS_VERSION =
      "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/catalog/GetSKUParentProductDroplet.java#3 $$Change: 1174351 $";

  // input parameter name
  public static final String SKU_ID = "skuId";
  // output parameter names
  public static final String OUTPUT = "output";
  public static final String PRODUCT = "product";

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

  /**
   * Look for the SKU_ID, if found look to call setCategoryAncestors
   * to retrieve the parent product of the sku.
   * 
   *@beaninfo description: This droplet looks for the value in the skuId
   *parameter and then invokes setCategoryAncestors to retrieve the
   *parent product of the indicated sku.
   * @param pRequest - dynamo server request
   * @param pResponse  - dynamo server response
   * @exception javax.servlet.ServletException if there was an error while executing the code
   * @exception java.io.IOException if there was an error with servlet io
   */
  public void service(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {

    Object skuId = pRequest.getObjectParameter(SKU_ID);
    if (skuId != null) {
      try {
        RepositoryItem sku = getCatalogRepository()
            .getItem(skuId.toString(), getCatalogTools().getSKUItemTypes()[0]);
        setCategoryAncestors(pRequest, sku);
      } catch (RepositoryException e) {
        if (isLoggingError()) {
          logError("RepositoryException in GetSKUParentProductDroplet: cannot get sku item with skuId " + skuId.toString());
        }
      }
    }
    // output is always rendered. product is only set when the SKU exists and has at least one
    // parent product.
    pRequest.serviceLocalParameter(OUTPUT, pRequest, pResponse);
  }

  /**
   * This method is used to get and set the parent product(ancestors) of the sku.
   * The result is stored as the parameter called PRODUCT.
   * @param pRequest the servlet's request
   * @param pSKU the sku that is the starting point to retrieve the ancestors
   */
  @SuppressWarnings("unchecked")
  protected void setCategoryAncestors(DynamoHttpServletRequest pRequest, RepositoryItem pSKU) {
    // the sku may not exist in the repository
    if (pSKU == null) {
      return;
    }
    // The property name is fixed as parentProducts, and a non-null value must be a ChangeAwareSet,
    // or the cast throws.
    Object parentProducts = pSKU.getPropertyValue("parentProducts");
    if (parentProducts != null) {
      ChangeAwareSet parentProductsSet = (ChangeAwareSet)parentProducts;
      // With several parents, the one set is whichever comes first in the set's array order.
      if (parentProductsSet.size() > 0) {
        // assumption: there is one parent product for a sku. If more, get the first one
        pRequest.setParameter(PRODUCT, parentProductsSet.toArray()[0]);
      }
    }
  }
}
