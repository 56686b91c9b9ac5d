package atg.commerce.csr.catalog;

import atg.commerce.catalog.CatalogTools;
import atg.commerce.catalog.custom.CustomCatalogTools;
import atg.web.tree.BucketingTreeImpl;
import atg.web.tree.TreeDefinition;

/**
 * Extending the BucketingTreeImpl to use two different TreeDefinitions, depending
 * on whether the catalog tools are CustomCatalogTools or not.
 */
public class CatalogTree extends BucketingTreeImpl {

  /* Used to identify the version of this class */
  public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/catalog/CatalogTree.java#3 $$Change: 1174351 $";

  //---------------------------------------
  // property: StandardCatalogTreeDefinition
  TreeDefinition mStandardCatalogTreeDefinition;
  TreeDefinition mCustomCatalogTreeDefinition;
  protected CatalogTools mCatalogTools;

  /**
   * Sets property StandardCatalogTreeDefinition
   */
  public void setStandardCatalogTreeDefinition(TreeDefinition pStandardCatalogTreeDefinition) {
    mStandardCatalogTreeDefinition = pStandardCatalogTreeDefinition;
  }

  /**
   * Returns property StandardCatalogTreeDefinition
   */
  public TreeDefinition getStandardCatalogTreeDefinition() {
    return mStandardCatalogTreeDefinition;
  }

  /**
   * Sets property CustomCatalogTreeDefinition
   */
  public void setCustomCatalogTreeDefinition(TreeDefinition pCustomCatalogTreeDefinition) {
    mCustomCatalogTreeDefinition = pCustomCatalogTreeDefinition;
  }

  /**
   * Returns property CustomCatalogTreeDefinition
   */
  public TreeDefinition getCustomCatalogTreeDefinition() {
    return mCustomCatalogTreeDefinition;
  }

  public CatalogTools getCatalogTools() {
    return mCatalogTools;
  }
  
  public void setCatalogTools(CatalogTools pCatalogTools) {
    mCatalogTools = pCatalogTools;
  }

  //-----------------------------------------------------------------------
  public TreeDefinition getTreeDefinition() {
    // The choice is made on every call. A null catalogTools fails the instanceof test, so the
    // standard definition is used. Changing catalogTools switches the definition without
    // rebuilding the tree.
    CatalogTools tools = getCatalogTools();
    if (tools instanceof CustomCatalogTools)
      return getCustomCatalogTreeDefinition();
    else
      return getStandardCatalogTreeDefinition();
  }
  
  
} // end of class
