/*
 * Runs guided search through the assembler with the agent on siteA and cat1 and a customer profile
 * active. results services CSRInvokeAssembler for a content path and takes the first ResultsList
 * item from the contentItemMap, and ids reads each record's record.id in order, so checks compare
 * product ids. The tests cover the site scope form handler, the price-list filter builder, error
 * rendering, the paging and URL droplets, rendering by record type, and the profile swap the
 * assembler callback makes. As in the browse test, stop pops the site contexts.
 */
package atg.commerce.csr.catalog;

import static org.junit.Assert.*;

import atg.commerce.csr.catalog.endeca.*;
import atg.commerce.csr.endeca.assembler.ProfileInvokeAssemblerCallbackImpl;
import atg.commerce.csr.util.CscFixture;
import atg.commerce.pricing.PricingTools;
import atg.core.net.URLUtils;
import atg.repository.RepositoryItem;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.DynamoServlet;
import atg.web.PageFragment;
import com.endeca.infront.assembler.ContentItem;
import com.endeca.infront.cartridge.model.Record;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Guided search through the assembler, with the catalog, site and price list filters, and paging. */
public class GuidedSearchTest {
  static final String ENDECA = "/atg/commerce/custsvc/catalog/endeca/";
  CscFixture mFix;
  CatalogData mData;
  /**
   * mCustomer is the profile the assembler callback puts in place of the agent's.
   */
  RepositoryItem mAgent, mCustomer;
  DynamoHttpServletResponse mResponse = new DynamoHttpServletResponse();

  @Before
  public void start() throws Exception {
    mFix = new CscFixture();
    mFix.request();
    mAgent = mFix.agent("agent1");
    mCustomer = mFix.customer("bob");
    mData = new CatalogData(mFix);
    mData.enterSite("siteA", "cat1");
  }

  @After
  public void stop() {
    mData.leaveSite();
  }

  DynamoHttpServletRequest service(String pName, Object... pParams) throws Exception {
    DynamoHttpServletRequest request = mFix.request(pParams);
    ((DynamoServlet) mFix.resolve(ENDECA + pName)).service(request, mResponse);
    return request;
  }

  /**
   * contentItemMap maps a content type to a list of items; the first ResultsList holds the
   * records.
   */
  ContentItem results(String pIncludePath) throws Exception {
    DynamoHttpServletRequest request = service("CSRInvokeAssembler", "includePath", pIncludePath);
    Map byType = (Map) request.getRendering("output").getParameter("contentItemMap");
    return (ContentItem) ((List) byType.get("ResultsList")).get(0);
  }

  /**
   * Record attribute values are turned to strings, so ids compare as plain product ids.
   */
  static List<String> ids(ContentItem pResults) {
    List<String> ids = new ArrayList<>();
    for (Object record : (List) pResults.get("records")) ids.add(((Record) record).getAttributes().get("record.id").toString());
    return ids;
  }

  @Test
  public void searchIsLimitedToTheCurrentSiteAndCatalogUntilTheSiteScopeChanges() throws Exception {
    // p3 is left out because it is only in cat2 on siteB; matching ignores case, as RED finds only
    // p1, the red shirt.
    ContentItem results = results("/search?Ntt=shirt");
    assertEquals(Arrays.asList("p1", "p2"), ids(results));
    assertEquals(2L, results.get("totalNumRecs"));
    assertEquals(Arrays.asList("p1"), ids(results("/search?Ntt=RED")));

    SiteScopeFormHandler form = (SiteScopeFormHandler) mFix.resolve(ENDECA + "SiteScopeFormHandler");
    form.setSiteScope("all");
    form.setChangeSiteScopeSuccessURL("/searchResults");
    // On success the handler redirects to the success URL and returns false.
    assertFalse(form.handleChangeSiteScope(mFix.request(), mResponse));
    assertEquals("/searchResults", mResponse.getRedirectURL());
    assertEquals("all", ((SearchState) mFix.resolve(ENDECA + "SearchState")).getSiteScope());
    // the catalogs of the sites sharing the cart with siteA, on every site
    assertEquals(Arrays.asList("p1", "p2", "p3"), ids(results("/search?Ntt=shirt")));
  }

  @Test
  public void priceListsOfTheActiveCustomerLimitTheSearch() throws Exception {
    CSRPriceListPairFilterBuilder builder = (CSRPriceListPairFilterBuilder) mFix.resolve(ENDECA + "CSRPriceListPairFilterBuilder");
    // With price lists off no filter is built; once on, the filter is siteA's sale1_list1 pair,
    // which only p1 carries, so browsing returns p1.
    assertNull(builder.buildRecordFilter());
    ((PricingTools) mFix.resolve("/atg/commerce/pricing/PricingTools")).setUsingPriceLists(true);
    assertEquals("priceListPairs:sale1_list1", builder.buildRecordFilter());
    assertEquals(Arrays.asList("p1"), ids(results("/browse")));
  }

  @Test
  public void anUnknownContentPathRendersTheError() throws Exception {
    DynamoHttpServletRequest request = service("CSRInvokeAssembler", "includePath", "/nowhere?Ntt=shirt");
    // An unknown content path renders error with this message and no output.
    assertEquals("No content at /nowhere", request.getRendering("error").getParameter("message"));
    assertNull(request.getRendering("output"));
  }

  @Test
  public void pagesOfResultsAndTheContentRequestUrlOfTheNextPage() throws Exception {
    // Nrpp=1 gives one record per page: p1, the first of two.
    ContentItem results = results("/search?Ntt=shirt&Nrpp=1");
    assertEquals(Arrays.asList("p1"), ids(results));
    // currentRecordIndex is zero-based: firstRecNum 1 minus 1 is 0, so page 1 is current, page 2
    // starts at record 1, and there is no next group.
    DynamoHttpServletRequest paging = service("PagingDroplet", "recordsPerPage", results.get("recsPerPage"),
        "currentRecordIndex", (Long) results.get("firstRecNum") - 1, "totalRecords", results.get("totalNumRecs"));
    assertEquals(1L, paging.getRendering("currentPage").getParameter("pageNumber"));
    assertEquals(2L, paging.getRendering("page").getParameter("pageNumber"));
    assertEquals(1L, paging.getRendering("page").getParameter("pageRecordIndex"));
    assertNull(paging.getRendering("nextPageGroup"));

    // The paging template with offset 1 and one record per page yields a framework URL whose
    // decoded contentURI is the next page, which returns p2.
    DynamoHttpServletRequest url = service("ContentRequestURLDroplet", "navigationAction",
        results.get("pagingActionTemplate"), "recordOffset", "1", "recordsPerPage", "1");
    String frameworkUrl = (String) url.getRendering("output").getParameter("frameworkUrl");
    assertTrue(frameworkUrl.startsWith("/include/catalog/searchResults.jsp?contentURI="));
    String contentURI = (String) URLUtils.parseQueryString(frameworkUrl.substring(frameworkUrl.indexOf('?') + 1)).get("contentURI");
    assertEquals("/search?Ntt=shirt&No=1&Nrpp=1", contentURI);
    assertEquals(Arrays.asList("p2"), ids(results(contentURI)));
    // dimensionId 42 becomes contentURI /browse?N=42, URL-encoded.
    assertTrue(service("ContentRequestURLDroplet", "dimensionId", "42", "url", "/page")
        .getRendering("output").getParameter("frameworkUrl").toString().endsWith("contentURI=%2Fbrowse%3FN%3D42"));
  }

  @Test
  public void pageGroupsAroundTheCurrentPage() throws Exception {
    // 12 records, one per page, at index 6 give current page 7, previous group index 4, a page
    // rendering numbered 10 and next group index 10.
    DynamoHttpServletRequest paging = service("PagingDroplet", "recordsPerPage", 1L, "currentRecordIndex", 6L,
        "totalRecords", 12L);
    assertEquals(4L, paging.getRendering("prevPageGroup").getParameter("prevPageGroupRecordIndex"));
    assertEquals(7L, paging.getRendering("currentPage").getParameter("pageNumber"));
    assertEquals(10L, paging.getRendering("page").getParameter("pageNumber"));
    assertEquals(10L, paging.getRendering("nextPageGroup").getParameter("nextPageGroupRecordIndex"));
    // With no records nothing at all is rendered.
    assertTrue(service("PagingDroplet", "recordsPerPage", 1L, "currentRecordIndex", 0L, "totalRecords", 0L)
        .getRenderings().isEmpty());
  }

  @Test
  public void resultsAreRenderedWithThePageOfTheirRecordType() throws Exception {
    // Records render with the page fragment of their Record type; a list without records renders
    // empty.
    DynamoHttpServletRequest request = service("ContentItemResultsDroplet", "contentItem", results("/search?Ntt=shirt"));
    assertEquals(2, request.getRenderings().size());
    assertEquals("Record", request.getRendering("output").getParameter("objectType"));
    assertEquals("/panels/catalog/productRecord.jsp",
        ((PageFragment) request.getRendering("output").getParameter("renderingPageFragment")).getURL());
    ContentItem empty = new ContentItem("ResultsList");
    empty.put("records", new ArrayList<>());
    assertNotNull(service("ContentItemResultsDroplet", "contentItem", empty).getRendering("empty"));
  }

  @Test
  public void theCustomersProfileStandsInForTheAgentsWhileTheAssemblerRuns() throws Exception {
    ProfileInvokeAssemblerCallbackImpl callback =
        (ProfileInvokeAssemblerCallbackImpl) mFix.resolve("/atg/commerce/custsvc/endeca/assembler/ProfileInvokeAssemblerCallback");
    atg.userprofiling.Profile profile = (atg.userprofiling.Profile) mFix.resolve("/atg/userprofiling/Profile");
    // preInvoke returns the agent's data source and puts the customer in the profile; postInvoke
    // puts the agent back.
    Object saved = callback.preInvoke(null);
    assertEquals(mAgent, saved);
    assertEquals(mCustomer, profile.getDataSource());
    callback.postInvoke(null, saved);
    assertEquals(mAgent, profile.getDataSource());
    // A full assembler run leaves the agent's profile in place afterwards.
    results("/search?Ntt=shirt");
    assertEquals(mAgent, profile.getDataSource());
    // Without a customer profile component preInvoke returns null.
    callback.setCustomerProfileComponent(null);
    assertNull(callback.preInvoke(null));
  }
}
