package atg.commerce.csr.environment;

import atg.repository.RepositoryItem;

/**
 * Holds the catalog item being viewed. It does no checks, and null means no catalog is set.
 */
public class CurrentCatalogHolder
{
  public static String CLASS_VERSION =
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/environment/CurrentCatalogHolder.java#3 $$Change: 1174351 $";

  //---------------------------------------------------------------------
  // PROPERTY: CurrentCatalog
  //---------------------------------------------------------------------
  /**
   * Stores the current catalog to be viewed.
   */
  protected RepositoryItem mCurrentCatalog;

  /**
   * Default constructor
   */
  public CurrentCatalogHolder()
  {
    // intentionally blank
  }

  /**
   *  @return the currentCatalog.
   */
  public RepositoryItem getCurrentCatalog() {
    return mCurrentCatalog;
  }

  /**
   * @param pCurrentCatalog The currentCatalog to set.
   */
  public void setCurrentCatalog(RepositoryItem pCurrentCatalog) {
    // The item is stored as given, and null clears it.
    mCurrentCatalog = pCurrentCatalog;
  }

}
