package atg.commerce.csr.catalog;

import atg.adapter.gsa.ChangeAwareSet;
import atg.adapter.gsa.GSAItem;
import atg.commerce.catalog.CatalogTools;
import atg.commerce.catalog.custom.CustomCatalogTools;
import atg.commerce.csr.environment.CSREnvironmentTools;
import atg.repository.RepositoryException;
import atg.web.tree.repository.RepositoryTreeDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Tree definition whose root nodes are the root categories of the agent's current catalog, read
 * from the repository on each call.
 */
public class CSRRepositoryTreeDefinition extends RepositoryTreeDefinition {

  /* Used to identify the version of this class */
  public static final String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/catalog/CSRRepositoryTreeDefinition.java#3 $$Change: 1174351 $";

  protected CatalogTools mCatalogTools;

  /***
   * Returns the catalog tools object.
   * @return the catalog tools used to look up the catalog properties.
   */
  public CatalogTools getCatalogTools() {
    return mCatalogTools;
  } // end of getCatalogTools()

  /**
   * Set the tools object to reference.
   * @param pCatalogTools the new set tools object
   */
  public void setCatalogTools(CatalogTools pCatalogTools) {
    mCatalogTools = pCatalogTools;
  } // end of setCatalogTools(CatalogTools)

  // member variables
  protected CSREnvironmentTools mCSREnvironmentTools = null;

  /**
   * sets the csr environment tools
   * @param pCSREnvironmentTools - backing
   */
  public void setCSREnvironmentTools(CSREnvironmentTools pCSREnvironmentTools) {
    mCSREnvironmentTools = pCSREnvironmentTools;
  } // end of setCSREnvironmentTools(CSREnvironmentTools)

  /**
   * gets the csr environment tools
   * @return the backing CSREnvironmentTools object
   */
  public CSREnvironmentTools getCSREnvironmentTools() {
    return mCSREnvironmentTools;
  }

  /***
   * Retrieves the child nodes of the skeleton's root node.
   * In this case, root nodes are defined by the repository and, therefore, are retrieved
   * via the underlying repository item.
   * @return an indexed list representing the top level root items of the tree.
   */
  public List getRootRepositoryItemNodes() throws RepositoryException {

    // Create a reference to the return list
    List rootRepositoryItemNodes = new ArrayList();

    // Retrieve the catalog top level root nodes from the current catalog associated with
    // the agent
    Object catalogObject = getCSREnvironmentTools().getCurrentCatalog();

    // Retrieve the category root property collection and copy that into a list.
    // For use with the RepositoryTreeDefinition in order to browse the catalog.
    if (catalogObject != null) {

      // Retrieve the catalog root categories
      GSAItem catalog = (GSAItem)catalogObject;
      // Catalog tools must be CustomCatalogTools, the current catalog a GSAItem, and the root
      // category property a ChangeAwareSet, or a ClassCastException is thrown.
      ChangeAwareSet rootCategoriesSet = (ChangeAwareSet)catalog.getPropertyValue(
          ((CustomCatalogTools)getCatalogTools()).getCatalogProperties().
            getAllRootCategoriesPropertyName());

      if (rootCategoriesSet != null) {
        // Arrays.asList gives a fixed-size list, so callers may read it but not add or remove
        // nodes. With no catalog or no root categories, an empty ArrayList is returned.
        rootRepositoryItemNodes = Arrays.asList(rootCategoriesSet.toArray());
      } // end of if (rootCategoriesSet != null)

    } // end of catalog == null

    return rootRepositoryItemNodes;

  } // end of getRootRepositoryItemNodes()

  /**
   * Always returns false, so child counting is off for this tree.
   */
  public boolean countChildrenEnabled() {
    return false;
  }
}
