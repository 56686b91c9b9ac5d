/*
 * Tests the form handler that searches products for "shirt", limited to the catalogs of the given
 * site ids, and pages through the results. Each test uses one handler resolved in start, so
 * catalogs, page size, property values and exceptions carry over between handle calls in a test
 * and are reset by hand. found() turns the current results into product ids in result order.
 * stop() runs after every test to leave any site entered through CatalogData.
 */
package atg.commerce.csr.repository.servlet;

import static org.junit.Assert.*;

import atg.commerce.csr.catalog.CatalogData;
import atg.commerce.csr.util.CscFixture;
import atg.droplet.DropletException;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryItem;
import atg.servlet.DynamoHttpServletResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Search the custom catalogs of the active customer's sites and page through the results. */
public class CustomCatalogSearchTest {
  CscFixture mFix;
  CatalogData mData;
  CustomCatalogSearchFormHandler mForm;
  /**
   * One response is shared by all handle calls in a test.
   */
  DynamoHttpServletResponse mResponse = new DynamoHttpServletResponse();

  @Before
  public void start() throws Exception {
    mFix = new CscFixture();
    mFix.request();
    mFix.agent("agent1");
    mFix.customer("bob");
    mData = new CatalogData(mFix);
    mForm = (CustomCatalogSearchFormHandler) mFix.resolve("/atg/commerce/custsvc/repository/servlet/CustomCatalogSearchFormHandler");
    mForm.setSearchInput("shirt");
  }

  @After
  public void stop() {
    mData.leaveSite();
  }

  /**
   * Ids keep the order the handler returned, so sort and paging show in the assertions.
   */
  List<String> found() {
    List<String> ids = new ArrayList<>();
    for (Object item : mForm.getSearchResults()) ids.add(((RepositoryItem) item).getRepositoryId());
    return ids;
  }

  @Test
  public void searchesTheCatalogsOfTheCustomersSitesPageByPage() throws Exception {
    // With siteA only, cat1 is searched; a descending sort with one result per page puts p2 on
    // page 1, and the count query reports 2 results in all.
    mForm.setCatalogIdentifierSiteIds(new String[] {"siteA"});
    mForm.setSuccessURL("/results");
    mForm.setSortDirection("desc");
    mForm.setMaxResultsPerPage(1);
    mForm.setEnableCountQuery(true);
    assertFalse(mForm.handleSearch(mFix.request(), mResponse));
    assertEquals("/results", mResponse.getRedirectURL());
    assertEquals(Arrays.asList("cat1"), Arrays.asList(mForm.getCatalogs()));
    assertEquals(Arrays.asList("p2"), found());
    assertEquals(2, mForm.getResultSetSize());
    // handleCurrentResultPageNum shows the chosen page without a new search call, so page 2 holds
    // p1.
    mForm.setCurrentResultPageNum(2);
    mForm.handleCurrentResultPageNum(mFix.request(), mResponse);
    assertEquals(Arrays.asList("p1"), found());
    // both sites: both catalogs
    mForm.setCatalogs(null);
    mForm.setCatalogIdentifierSiteIds(new String[] {"siteA", "siteB"});
    mForm.setCurrentResultPageNum(1);
    mForm.setMaxResultsPerPage(10);
    mForm.handleSearch(mFix.request(), mResponse);
    assertEquals(Arrays.asList("p3", "p2", "p1"), found());
  }

  @Test
  public void searchSpansAllSitesButBrowsingKeepsToTheCurrentOne() throws Exception {
    // p2 is moved to siteB only; a search of siteA's catalog still finds it, while catalog
    // browsing in the entered siteA leaves it out.
    MutableRepositoryItem p2 = mData.catalog().getItemForUpdate("p2", "product");
    p2.setPropertyValue("siteIds", new java.util.HashSet<>(Arrays.asList("siteB")));
    mData.catalog().updateItem(p2);
    mData.enterSite("siteA", "cat1");
    mForm.setCatalogIdentifierSiteIds(new String[] {"siteA"});
    mForm.handleSearch(mFix.request(), mResponse);
    assertEquals(Arrays.asList("p1", "p2"), found());
    mForm.setIsCatalogBrowsing(true);
    mForm.handleSearch(mFix.request(), mResponse);
    assertEquals(Arrays.asList("p1"), found());
  }

  @Test
  public void wrongInputBecomesAFormErrorOrNoCatalogLimit() throws Exception {
    // an unknown site: no catalogs to limit the search to
    mForm.setCatalogIdentifierSiteIds(new String[] {"nope"});
    // An unknown site yields no catalogs, so nothing limits the search, all three products are
    // found and no error is raised.
    mForm.handleSearch(mFix.request(), mResponse);
    assertEquals(Arrays.asList("p1", "p2", "p3"), found());
    assertFalse(mForm.getFormError());
    // a property that products lack
    mForm.getPropertyValues().put("colour", "red");
    mForm.handleSearch(mFix.request(), mResponse);
    assertEquals("invalidProperty", ((DropletException) mForm.getFormExceptions().get(0)).getErrorCode());
    assertTrue(found().isEmpty());
    // an item type the catalog doesn't have
    mForm.resetFormExceptions();
    mForm.getPropertyValues().clear();
    // An unknown item type makes the query fail; handleSearch then returns false and redirects to
    // the error URL.
    mForm.setItemTypes(new String[] {"nope"});
    mForm.setErrorURL("/searchError");
    assertFalse(mForm.handleSearch(mFix.request(), mResponse));
    assertEquals("queryFailed", ((DropletException) mForm.getFormExceptions().get(0)).getErrorCode());
    assertEquals("/searchError", mResponse.getRedirectURL());
  }
}
