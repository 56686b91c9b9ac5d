/*
 * Builds quick-access lists of catalogs and price lists on each call. Each list comes from an
 * array of ids read from the option service under a fixed option name. Each id is loaded from the
 * product or price list repository, and only items that exist are kept. Catalogs are also filtered
 * against the current site. A service or repository error is logged, and the items gathered before
 * it are still returned.
 */
package atg.commerce.csr.catalog;

import atg.multisite.SiteContextManager;
import atg.nucleus.GenericService;
import atg.nucleus.annotation.Service;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.svc.exception.SvcException;
import atg.svc.repository.service.OptionService;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * This class returns the lists of quick access catalogs and price lists.
 */
@Service(requiredProperties={
    "optionService",
    "customCatalogs",
    "priceListRepository",
    "productCatalog"
})
public class CatalogConfigurator extends GenericService {

  public static final String CLASS_VERSION =
      "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/catalog/CatalogConfigurator.java#3 $$Change: 1174351 $";

  /** Name of the option holding the list of quick access catalog ids. */
  public static final String QUICK_ACCESS_CATALOGS = "QuickAccessCatalogs";

  // Option name whose array value holds the quick-access price list ids.
  public static final String QUICK_ACCESS_PRICE_LISTS = "QuickAccessPriceLists";
  // Item descriptor names passed to getItem when loading the ids.
  public static final String CATALOG = "catalog";
  public static final String PRICE_LIST = "priceList";
  // Catalog property read as a Set of site ids for the site filter.
  public static final String SITES = "siteIds";

  // Holds the latest result of getCustomCatalogs, replaced on every call.
  List mCustomCatalogs;
  Repository mProductRepository;
  Repository mPriceListRepository;
  List mCustomPriceLists;
  OptionService mOptionService;

  /**
   * @param pProductRepository the mProductRepository to set
   */
  public void setProductRepository(Repository pProductRepository) {
    mProductRepository = pProductRepository;
  }

  /**
   * @return the ProductRepository
   */
  public Repository getProductRepository() {
    return mProductRepository;
  }

  /**
   * @param pPriceListRepository the priceListRepository to set
   */
  public void setPriceListRepository(Repository pPriceListRepository) {
    mPriceListRepository = pPriceListRepository;
  }

  /**
   * @return the PriceListRepository
   */
  public Repository getPriceListRepository() {
    return mPriceListRepository;
  }

  /**
   * This method returns the list of custom catalogs
   *
   * @return the custom catalogs.
   */
  public List getCustomCatalogs() {

    // A new list is built each call, so every call queries the option service and repository
    // again.
    mCustomCatalogs = new ArrayList();
    try {
      // A null site id means no site context, and every catalog found is then kept without site
      // filtering.
      String siteId = SiteContextManager.getCurrentSiteId();
      String[] quickAccessCatalogIds = getOptionService().getArrayValue(QUICK_ACCESS_CATALOGS);
      if (quickAccessCatalogIds != null) {
        for (int i = 0; i < quickAccessCatalogIds.length; i++) {
          String quickAccessCatalogId = quickAccessCatalogIds[i];
          if ((quickAccessCatalogId != null)) {
            // An id with no matching item yields null, and that id is skipped.
            RepositoryItem catalog = getProductRepository().getItem(quickAccessCatalogId, CATALOG);
            Set sitesObject = null;
            if (catalog != null) {
              if (siteId == null) {
                mCustomCatalogs.add(catalog);
              }
              else {
                // If reading the property throws, sitesObject stays null and the catalog is
                // dropped below.
                try {
                  sitesObject = (Set) catalog.getPropertyValue(SITES);
                }
                catch (Exception e) {
                  if (isLoggingDebug()) {
                    logDebug("The given item (" + catalog + ") does not have a \"" + SITES + "\" property");
                  }
                }
                // For example, with current site "s1", a catalog whose siteIds is {"s1","s2"} is
                // kept, while one with {"s2"} is left out.
                if ((sitesObject != null) && ((Set)sitesObject).contains(siteId))
                  mCustomCatalogs.add(catalog);
              }
            }
          }
        }
      }
    }
    catch (SvcException e) {
      // The loop stops at the first failure, so the returned list holds only the catalogs added
      // before it.
      if (isLoggingError()) {
        logError(e);
      }
    }
    catch (RepositoryException e) {
      if (isLoggingError()) {
        logError(e);
      }
    }

    return mCustomCatalogs;
  }

  /**
   * This method returns the list of custom price lists
   *
   * @return the custom price lists.
   */
  public List getCustomPriceLists() {

    // Same flow as getCustomCatalogs but with no site filtering.
    mCustomPriceLists = new ArrayList();
    try {
      String[] quickAccessPriceListIds = getOptionService().getArrayValue(QUICK_ACCESS_PRICE_LISTS);
      if (quickAccessPriceListIds != null) {
        for (int i = 0; i < quickAccessPriceListIds.length; i++) {
          String quickAccessPriceListId = quickAccessPriceListIds[i];
          // Null entries in the option array are skipped rather than passed to the repository.
          if ((quickAccessPriceListId != null)) {
            RepositoryItem priceList = getPriceListRepository().getItem(quickAccessPriceListId, PRICE_LIST);
            if (priceList != null) {
              mCustomPriceLists.add(priceList);
            }
          }
        }
      }
    }
    catch (SvcException e) {
      if (isLoggingError()) {
        logError(e);
      }
    }
    catch (RepositoryException e) {
      if (isLoggingError()) {
        logError(e);
      }
    }

    return mCustomPriceLists;
  }

  /**
   * @return the optionService
   */
  public OptionService getOptionService() {
    return mOptionService;
  }

  /**
   * @param pOptionService to set
   */
  public void setOptionService(OptionService pOptionService) {
    mOptionService = pOptionService;
  }
}
