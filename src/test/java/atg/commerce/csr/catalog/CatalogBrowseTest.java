/*
 * Exercises the agent-side catalog components against the data CatalogData loads. Each test starts
 * with siteA as the current site and cat1 as the current catalog; stop pops the site contexts
 * again, since they live on the thread and would carry into the next test. Droplets are serviced
 * with a fresh request and checked through the renderings they record, while the tree,
 * configurators and history components are called directly. Several tests change state of shared
 * components, such as the current catalog, options or history size, for their own checks.
 */
package atg.commerce.csr.catalog;

import static org.junit.Assert.*;

import atg.commerce.csr.environment.CSREnvironmentTools;
import atg.commerce.csr.environment.CurrentCatalogHolder;
import atg.commerce.csr.util.CscFixture;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.ServletUtil;
import atg.svc.repository.service.OptionService;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Browse the catalog, the recently viewed items, and add products by id. */
public class CatalogBrowseTest {
  CscFixture mFix;
  CatalogData mData;
  atg.repository.RepositoryItem mAgent;
  /**
   * One response is shared by all services; results are read from each request's renderings.
   */
  DynamoHttpServletResponse mResponse = new DynamoHttpServletResponse();

  @Before
  public void start() throws Exception {
    mFix = new CscFixture();
    mFix.request();
    mAgent = mFix.agent("agent1");
    mFix.customer("bob");
    mData = new CatalogData(mFix);
    // Must follow the CatalogData constructor, since it looks up the cat1 item that the
    // constructor adds.
    mData.enterSite("siteA", "cat1");
  }

  @After
  public void stop() {
    mData.leaveSite();
  }

  /**
   * Droplet names resolve under the catalog path; params alternate name and value.
   */
  DynamoHttpServletRequest service(String pPath, Object... pParams) throws Exception {
    DynamoHttpServletRequest request = mFix.request(pParams);
    ((atg.servlet.DynamoServlet) mFix.resolve("/atg/commerce/custsvc/catalog/" + pPath)).service(request, mResponse);
    return request;
  }

  @Test
  public void treeShowsTheCurrentCatalogFromItsRootCategoriesDownToSkus() throws Exception {
    CatalogTree tree = (CatalogTree) mFix.resolve("/atg/commerce/custsvc/catalog/CatalogTree");
    // The tree uses its custom definition as its tree definition.
    assertSame(tree.getCustomCatalogTreeDefinition(), tree.getTreeDefinition());
    List roots = tree.getRootNodes();
    // The roots are cat1's allRootCategories, which hold only root.
    assertEquals(Arrays.asList(mData.item("category", "root")), roots);
    assertEquals(Arrays.asList(mData.item("category", "shirts")), tree.getChildNodes(roots.get(0)));
    // A category's children are its childProducts in list order, p1 then p2; a product's are its
    // childSKUs.
    assertEquals(Arrays.asList(mData.item("product", "p1"), mData.item("product", "p2")),
        tree.getChildNodes(mData.item("category", "shirts")));
    assertEquals(Arrays.asList(mData.item("sku", "s1")), tree.getChildNodes(mData.item("product", "p1")));
    // getChildCount gives -1 for shirts even though getChildNodes returns two products.
    assertEquals(-1, tree.getChildCount(mData.item("category", "shirts")));
    // a catalog without root categories, and no current catalog at all: nothing to browse
    ((CurrentCatalogHolder) mFix.resolve("/atg/commerce/custsvc/environment/CurrentCatalogHolder"))
        .setCurrentCatalog(mData.item("catalog", "cat2"));
    // cat2 was created without allRootCategories, so it has no roots; with no current catalog the
    // roots are empty as well.
    assertTrue(tree.getRootNodes().isEmpty());
    ((CurrentCatalogHolder) mFix.resolve("/atg/commerce/custsvc/environment/CurrentCatalogHolder")).setCurrentCatalog(null);
    assertTrue(tree.getRootNodes().isEmpty());
  }

  @Test
  public void ancestorsOfACategoryAndParentProductOfASku() throws Exception {
    // shirts has root as its only ancestor; root and an unknown id give an empty list, while no
    // categoryId leaves ancestors unset.
    assertEquals(Arrays.asList(mData.item("category", "root")),
        service("GetCategoryAncestorsDroplet", "categoryId", "shirts").getRendering("output").getParameter("ancestors"));
    assertEquals(Arrays.asList(), service("GetCategoryAncestorsDroplet", "categoryId", "root")
        .getRendering("output").getParameter("ancestors"));
    assertEquals(Arrays.asList(), service("GetCategoryAncestorsDroplet", "categoryId", "nope")
        .getRendering("output").getParameter("ancestors"));
    assertNull(service("GetCategoryAncestorsDroplet").getRendering("output").getParameter("ancestors"));

    // The parent product is found from the SKU; an unknown SKU id gives a null product.
    assertEquals(mData.item("product", "p1"),
        service("GetSKUParentProductDroplet", "skuId", "s1").getRendering("output").getParameter("product"));
    assertNull(service("GetSKUParentProductDroplet", "skuId", "nope").getRendering("output").getParameter("product"));
  }

  @Test
  public void itemLookupUsesTheCustomersSiteCatalogsAndTheAgentsSites() throws Exception {
    // p1 is in cat1, siteA's catalog, so it renders as output.
    DynamoHttpServletRequest request = service("CatalogItemLookupDroplet", "id", "p1");
    assertEquals(mData.item("product", "p1"), request.getRendering("output").getParameter("element"));
    // p3 is only in cat2, not in siteA's catalog
    assertNotNull(service("CatalogItemLookupDroplet", "id", "p3").getRendering("wrongCatalog"));
    assertNotNull(service("CatalogItemLookupDroplet", "id", "nope").getRendering("empty"));
    // with site access control on, an item of none of the agent's sites is not found
    CSREnvironmentTools envTools = (CSREnvironmentTools) mFix.resolve("/atg/commerce/custsvc/environment/CSREnvironmentTools");
    // With access control on, the agent's allowed sites are set to siteA through an item fetched
    // for update and written back.
    envTools.setSiteAccessControlOn(true);
    atg.repository.MutableRepository users = (atg.repository.MutableRepository) mFix.resolve("/atg/userprofiling/ProfileAdapterRepository");
    atg.repository.MutableRepositoryItem agent = users.getItemForUpdate(mAgent.getRepositoryId(), "user");
    agent.setPropertyValue("allowedSiteIds", CatalogData.set("siteA"));
    users.updateItem(agent);
    assertNotNull(service("CatalogItemLookupDroplet", "id", "p1").getRendering("output"));
    // p3 is only on siteB, so with access control on it renders empty rather than wrongCatalog.
    assertNotNull(service("CatalogItemLookupDroplet", "id", "p3", "itemDescriptor", "product").getRendering("empty"));
  }

  @Test
  public void quickAccessCatalogsAreThoseOfTheCurrentSite() throws Exception {
    ((OptionService) mFix.resolve("/atg/svc/option/OptionService")).getOptions()
        .setProperty("QuickAccessCatalogs", "cat1|cat2|nope");
    ((OptionService) mFix.resolve("/atg/svc/option/OptionService")).getOptions()
        .setProperty("QuickAccessPriceLists", "sale1|nope");
    CatalogConfigurator configurator = (CatalogConfigurator) mFix.resolve("/atg/commerce/custsvc/catalog/CatalogConfigurator");
    // Of cat1, cat2 and nope only cat1 belongs to siteA; sale1 is the one known price list.
    assertEquals(Arrays.asList(mData.item("catalog", "cat1")), configurator.getCustomCatalogs());
    assertEquals(1, configurator.getCustomPriceLists().size());
    // With no site context both known catalogs are returned; the site is entered again for the
    // remaining steps.
    mData.leaveSite();
    assertEquals(2, configurator.getCustomCatalogs().size());
    mData.enterSite("siteA", "cat1");
  }

  @Test
  public void recentlyViewedKeepsTheLatestFirstWithinTheBound() throws Exception {
    CSRRecentlyViewedCatalogHistory history =
        (CSRRecentlyViewedCatalogHistory) mFix.resolve("/atg/commerce/custsvc/catalog/RecentlyViewedCatalogHistory");
    // A bound of two entries.
    history.setHistorySize(2);
    // Viewing p1, p2, p1, p3: the repeated p1 moves to the front instead of adding a second entry,
    // then p3 pushes out p2, leaving p3, p1.
    for (String id : new String[] {"p1", "p2", "p1", "p3"}) service("RecentlyViewedCatalogHistory", "item", mData.item("product", id));
    assertEquals(Arrays.asList(mData.item("product", "p3"), mData.item("product", "p1")), history.getRecentlyViewedHistory());

    MapElementMRUList items = (MapElementMRUList) mFix.resolve("/atg/commerce/custsvc/catalog/RecentlyViewedItems");
    // Entries with the same id replace each other, so the later p1 with qty 2 is on top and the
    // history holds two entries.
    items.add(Map.of("id", "p1", "qty", 1));
    items.add(Map.of("id", "p2"));
    items.add(Map.of("id", "p1", "qty", 2));
    assertEquals(Map.of("id", "p1", "qty", 2), items.getTop());
    assertEquals(2, items.getHistory().size());
    // A map without an id is kept as a separate entry, making three.
    items.add(Map.of("name", "no id"));
    assertEquals(3, items.getHistory().size());
    // Shrinking the bound to one keeps only the newest entry.
    items.setMaxSize(1);
    assertEquals(Arrays.asList(Map.of("name", "no id")), items.getHistory());
  }

  @Test
  public void productsToAddByIdAreKeptInTheWindowScope() throws Exception {
    AddProductsByIdConfigurator configurator =
        (AddProductsByIdConfigurator) mFix.resolve("/atg/commerce/custsvc/catalog/AddProductsByIdConfigurator");
    // The value is stored in the window session under addProductsByIdProducts, and the handler
    // returns true.
    configurator.setValueForWindowScope("p1,p2");
    assertTrue(configurator.handleStoreInWindowScope(mFix.request(), mResponse));
    assertEquals("p1,p2", configurator.getAddProductByIdProductsFromWindowScope());
    assertEquals("p1,p2", ServletUtil.getWindowSession().getAttribute("addProductsByIdProducts"));
    // Storing an empty string clears the value, so the getter returns null.
    configurator.setValueForWindowScope("");
    configurator.handleStoreInWindowScope(mFix.request(), mResponse);
    assertNull(configurator.getAddProductByIdProductsFromWindowScope());
  }
}
