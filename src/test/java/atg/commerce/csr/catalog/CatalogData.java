/*
 * Builds the repository data for the catalog tests through the fixture's repositories: sites A and
 * B in a group sharing carts, two price lists, a root to shirts category chain, cat1 (siteA, with
 * root) and cat2 (siteB, no root categories), p1 and p2 in cat1, p3 in cat2, and SKU s1 under p1.
 * Items are created with their properties and parent links, and the child lists are filled in
 * afterwards by updates once the children exist. enterSite and leaveSite set and undo the agent's
 * site and current catalog, and enterSite needs the constructor's catalogs to exist.
 */
package atg.commerce.csr.catalog;

import atg.commerce.csr.environment.CurrentCatalogHolder;
import atg.commerce.csr.util.CscFixture;
import atg.multisite.SiteContextManager;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryItem;
import atg.svc.agent.environment.EnvironmentChangeState;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;

/** Test help: two sites sharing carts, their catalogs, a category tree, three shirts and a SKU, price lists. */
public class CatalogData {
  public final CscFixture fix;

  public CatalogData(CscFixture pFix) throws Exception {
    fix = pFix;
    // Pops any site context an earlier test left on this thread before data is built.
    leaveSite();
    MutableRepository sites = (MutableRepository) fix.resolve("/atg/multisite/SiteRepository");
    // Properties follow the type and id as alternating name and value pairs.
    add(sites, "siteConfiguration", "siteA", "name", "Site A", "defaultCatalog", "cat1", "defaultListPriceList", "list1",
        "defaultSalePriceList", "sale1");
    add(sites, "siteConfiguration", "siteB", "name", "Site B", "defaultCatalog", "cat2");
    // The group refers to the saved site items, so both sites must be added first.
    add(sites, "siteGroup", "group", "sites", set(sites.getItem("siteA", "siteConfiguration"),
        sites.getItem("siteB", "siteConfiguration")), "shareableTypes", set("cart"));
    MutableRepository lists = (MutableRepository) fix.resolve("/atg/commerce/pricing/priceLists/PriceLists");
    add(lists, "priceList", "list1", "displayName", "List prices");
    add(lists, "priceList", "sale1", "displayName", "Sale prices");
    RepositoryItem root = add(catalog(), "category", "root", "displayName", "Clothes");
    RepositoryItem shirts = add(catalog(), "category", "shirts", "displayName", "Shirts", "parentCategory", root);
    RepositoryItem cat1 = add(catalog(), "catalog", "cat1", "siteIds", set("siteA"), "allRootCategories", set(root));
    RepositoryItem cat2 = add(catalog(), "catalog", "cat2", "siteIds", set("siteB"));
    // p1 and p3 carry the pair sale1_list1 and p2 only list1, which the price-list filter matches
    // on.
    RepositoryItem p1 = add(catalog(), "product", "p1", "displayName", "Red shirt", "catalogs", set(cat1),
        "siteIds", set("siteA"), "priceListPairs", set("sale1_list1"));
    RepositoryItem p2 = add(catalog(), "product", "p2", "displayName", "Blue shirt", "catalogs", set(cat1),
        "siteIds", set("siteA"), "priceListPairs", set("list1"));
    add(catalog(), "product", "p3", "displayName", "Green shirt", "catalogs", set(cat2), "siteIds", set("siteB"),
        "priceListPairs", set("sale1_list1"));
    RepositoryItem s1 = add(catalog(), "sku", "s1", "displayName", "Red shirt M", "parentProducts", set(p1));
    // Child lists are set by update once the children exist; the child side, parentCategory and
    // parentProducts, was set at creation.
    update("product", "p1", "childSKUs", Arrays.asList(s1));
    update("category", "root", "childCategories", Arrays.asList(shirts));
    update("category", "shirts", "childProducts", Arrays.asList(p1, p2));
  }

  public MutableRepository catalog() {
    return (MutableRepository) fix.resolve("/atg/commerce/catalog/ProductCatalog");
  }

  /**
   * getItem takes the id first and the type second.
   */
  public RepositoryItem item(String pType, String pId) throws Exception {
    return catalog().getItem(pId, pType);
  }

  /** Makes the site the agent's current site (which pushes its site context) and its catalog the current one. */
  public void enterSite(String pSiteId, String pCatalogId) throws Exception {
    // The site change is initialized, given its site detail, and then applied as one change.
    EnvironmentChangeState state = fix.envTools().initializeChange("test", "changeSite", new HashMap(), null, true);
    fix.envTools().addChangeSiteDetail(pSiteId, state);
    fix.envTools().applyChanges(state);
    ((CurrentCatalogHolder) fix.resolve("/atg/commerce/custsvc/environment/CurrentCatalogHolder"))
        .setCurrentCatalog(item("catalog", pCatalogId));
  }

  /** Pops the site contexts that changing sites pushed (the stack is the thread's). */
  public void leaveSite() {
    // Pops the current context until none remains, so contexts pushed by repeated enterSite calls
    // are all undone.
    SiteContextManager scm = (SiteContextManager) fix.resolve("/atg/multisite/SiteContextManager");
    while (SiteContextManager.getCurrentSiteContext() != null) scm.popSiteContext(SiteContextManager.getCurrentSiteContext());
  }

  /**
   * LinkedHashSet keeps insertion order, so multi-valued properties keep the listed order.
   */
  static LinkedHashSet<Object> set(Object... pValues) {
    return new LinkedHashSet<>(Arrays.asList(pValues));
  }

  private RepositoryItem add(MutableRepository pRepository, String pType, String pId, Object... pProps)
      throws Exception {
    MutableRepositoryItem item = pRepository.createItem(pId, pType);
    // Names sit at even indexes and values after them; an odd count of pProps throws an
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < pProps.length; i += 2) item.setPropertyValue((String) pProps[i], pProps[i + 1]);
    return pRepository.addItem(item);
  }

  private void update(String pType, String pId, String pName, Object pValue) throws Exception {
    // The item is fetched for update, changed and written back.
    MutableRepositoryItem item = catalog().getItemForUpdate(pId, pType);
    item.setPropertyValue(pName, pValue);
    catalog().updateItem(item);
  }
}
