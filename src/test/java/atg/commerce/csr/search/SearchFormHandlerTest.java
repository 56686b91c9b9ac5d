/*
 * Drives the attribute search form handlers for customers and orders against repositories filled
 * in setup: thirteen profiles with home addresses and four orders. Each test fills numbered
 * SearchAttribute slots through criterion, calls a handle method, then reads the results, page
 * numbers, form errors and redirect URL. The customer results asserted here come in ascending
 * last-name order, and order results newest submitted date first, ten to a page. The tests also
 * cover blank or badly typed values, the maximum result count with continue search, sub-queries
 * through a held item, and cancel.
 */
package atg.commerce.csr.search;

import static org.junit.Assert.*;

import atg.droplet.DropletException;
import atg.nucleus.Nucleus;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryItem;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.RequestLocale;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import org.junit.Before;
import org.junit.Test;

/** Search customers and orders by attributes through the search form handlers, a page at a time. */
public class SearchFormHandlerTest {
  Nucleus mNucleus;
  DynamoHttpServletRequest mRequest;
  DynamoHttpServletResponse mResponse;

  @Before
  public void start() throws Exception {
    // Each test starts its own Nucleus from the two configuration paths; the counts asserted below
    // assume the repositories hold only the items added here.
    mNucleus = Nucleus.startNucleus("stubs/config", "config");
    mRequest = new DynamoHttpServletRequest();
    mRequest.setRequestLocale(new RequestLocale(Locale.US));
    mResponse = new DynamoHttpServletResponse();
    MutableRepository profiles = (MutableRepository) mNucleus.resolveName("/atg/userprofiling/ProfileAdapterRepository");
    // 12 customers named Smith..., and one Jones in Denver
    for (int i = 0; i < 13; i++) {
      MutableRepositoryItem address = profiles.createItem("contactInfo");
      address.setPropertyValue("city", i == 12 ? "Denver" : "Boston");
      profiles.addItem(address);
      MutableRepositoryItem user = profiles.createItem("user" + i, "user");
      user.setPropertyValue("login", "login" + i);
      // Last names run backwards: i = 0 gives Smithl and i = 11 gives Smitha, so ascending order
      // is user11, user10, ..., user0, with Jones (user12) before all of them.
      user.setPropertyValue("lastName", i == 12 ? "Jones" : "Smith" + (char) ('a' + (11 - i)));
      user.setPropertyValue("homeAddress", address);
      profiles.addItem(user);
    }
    MutableRepository orders = (MutableRepository) mNucleus.resolveName("/atg/commerce/order/OrderRepository");
    String[] states = {"SUBMITTED", "PROCESSING", "INCOMPLETE", "SUBMITTED"};
    for (int i = 0; i < states.length; i++) {
      MutableRepositoryItem order = orders.createItem("o" + i, "order");
      order.setPropertyValue("state", states[i]);
      // Orders o0 to o3 belong to user0 to user3 and are submitted on consecutive days at the same
      // hour, so o3 is the newest and o0 the oldest.
      order.setPropertyValue("profileId", "user" + i);
      order.setPropertyValue("submittedDate", Timestamp.valueOf("2024-03-0" + (i + 1) + " 10:00:00"));
      orders.addItem(order);
    }
  }

  SearchFormHandler handler(String pName) {
    return (SearchFormHandler) mNucleus.resolveName("/atg/commerce/custsvc/search/" + pName);
  }

  /**
   * Fills slot pIndex of the handler's attributes; every criterion is case insensitive, which is
   * why both SMITH and smith match. The display name is the property name, so error messages name
   * the property, as submittedDate in the data-type test.
   */
  static void criterion(SearchFormHandler pHandler, int pIndex, String pName, String pRelation, int pMethod,
                        String pDataType, String... pValues) {
    SearchAttribute attribute = pHandler.getSearchAttribute(pIndex);
    attribute.setName(pName);
    attribute.setDisplayName(pName);
    attribute.setRelation(pRelation);
    attribute.setMethod(pMethod);
    attribute.setDataType(pDataType);
    attribute.setCaseSensitive(SearchAttribute.CASE_INSENSITIVE_INT);
    attribute.setValues(pValues);
  }

  static List<String> ids(Collection<?> pItems) {
    List<String> ids = new ArrayList<>();
    for (Object item : pItems) ids.add(((RepositoryItem) item).getRepositoryId());
    return ids;
  }

  /**
   * Reads only the first form exception; tests that expect several check the count separately.
   */
  static String firstError(SearchFormHandler pHandler) {
    return ((DropletException) pHandler.getFormExceptions().get(0)).getMessage();
  }

  @Test
  public void customerSearchPagesThroughResults() throws Exception {
    SearchFormHandler search = handler("CustomerSearchFormHandler");
    search.setSuccessURL("results.jsp");
    criterion(search, 0, "lastName", "==", SearchAttribute.KEYWORD_SEARCH_INT, "string", "SMITH");
    // false means the handler redirected, here to the success URL.
    assertFalse(search.handleSearch(mRequest, mResponse));
    assertEquals("results.jsp", mResponse.getRedirectURL());
    assertEquals(12, search.getResultSetSize());
    // Twelve results at ten a page give two pages.
    assertEquals(2, search.getResultPageCount());
    // sorted on lastName ascending: Smitha is user11
    assertEquals("user11", ids(search.getSearchResults()).get(0));
    assertEquals(10, search.getSearchResults().size());
    // The next page number is 2 while the current page is still 1.
    assertEquals(2, search.getResultsNextPage());

    search.handleNextResultPageNum(mRequest, mResponse);
    assertEquals(2, search.getCurrentResultPageNum());
    // Page 2 holds the last two of the twelve: user1 (Smithk) and user0 (Smithl).
    assertEquals(List.of("user1", "user0"), ids(search.getSearchResults()));
    // The start index is one-based: item 11 is the first on page 2, and going back to page 1 gives
    // 1.
    assertEquals(11, search.getStartIndex());

    search.handlePreviousResultPageNum(mRequest, mResponse);
    assertEquals(10, search.getSearchResults().size());
    assertEquals(1, search.getStartIndex());
  }

  @Test
  public void emptyCriteriaAreAnErrorUnlessOpenEndedSearchIsAllowed() throws Exception {
    SearchFormHandler search = handler("CustomerSearchFormHandler");
    search.setErrorURL("search.jsp");
    // A value made only of spaces counts as no value, so the search is refused, goes to the error
    // URL and sets no results.
    criterion(search, 0, "lastName", "==", SearchAttribute.KEYWORD_SEARCH_INT, "string", "  ");
    assertFalse(search.handleSearch(mRequest, mResponse));
    assertEquals("search.jsp", mResponse.getRedirectURL());
    assertEquals("Enter at least one search value.", firstError(search));
    assertNull(search.getSearchResults());

    search.resetFormExceptions();
    // With open-ended search allowed the same blank criterion matches all 13 customers.
    search.setAllowOpenEndedSearch(true);
    search.handleSearch(mRequest, mResponse);
    assertFalse(search.getFormError());
    assertEquals(13, search.getResultSetSize());
    assertEquals("user12", ids(search.getSearchResults()).get(0)); // Jones first
  }

  @Test
  public void valuesThatDoNotFitTheirDataTypeAreRejected() throws Exception {
    SearchFormHandler search = handler("OrderSearchFormHandler");
    // March 2 is not a form the datetime type accepts and abc is not a number; both errors are
    // collected in one search, the date one first.
    criterion(search, 0, "submittedDate", ">=", SearchAttribute.COMPARE_SEARCH_INT, "datetime", "March 2");
    criterion(search, 1, "state", "==", SearchAttribute.COMPARE_SEARCH_INT, "number", "abc");
    search.handleSearch(mRequest, mResponse);
    assertEquals(2, search.getFormExceptions().size());
    assertEquals("The value entered for submittedDate is not valid.", firstError(search));
    assertNull(search.getSearchResults());
  }

  @Test
  public void orderSearchComparesValuesAndDatesNewestFirst() throws Exception {
    SearchFormHandler search = handler("OrderSearchFormHandler");
    criterion(search, 0, "state", "==", SearchAttribute.COMPARE_SEARCH_INT, "string", "SUBMITTED");
    // The request locale is US, so 3/1/24 is read as month/day/year, the day of o0.
    criterion(search, 1, "submittedDate", ">=", SearchAttribute.COMPARE_SEARCH_INT, "datetime", "3/1/24");
    search.handleSearch(mRequest, mResponse);
    // Both SUBMITTED orders are on or after that day, newest first: o3 before o0.
    assertEquals(List.of("o3", "o0"), ids(search.getSearchResults()));

    // "<=" takes in the whole day given
    criterion(search, 1, "submittedDate", "<=", SearchAttribute.COMPARE_SEARCH_INT, "datetime", "3/1/24");
    search.handleSearch(mRequest, mResponse);
    // o0 is at 10:00 on the given day, so a bound at that day's midnight alone would not match it.
    assertEquals(List.of("o0"), ids(search.getSearchResults()));

    // an advanced search: the state is one of the values
    criterion(search, 0, "state", "==", SearchAttribute.ADVANCED_SEARCH_INT, "string", "PROCESSING", "INCOMPLETE");
    // Slots keep their earlier settings between searches, so slot 1 has to be overwritten; its
    // date criterion is left without a value.
    criterion(search, 1, "submittedDate", ">=", SearchAttribute.COMPARE_SEARCH_INT, "datetime", "");
    search.handleSearch(mRequest, mResponse);
    // The advanced search matches either value: the INCOMPLETE and PROCESSING orders, newest
    // first.
    assertEquals(List.of("o2", "o1"), ids(search.getSearchResults()));
  }

  @Test
  public void subQueriesSearchTheItemsThatAPropertyHolds() throws Exception {
    SearchFormHandler search = handler("CustomerSearchFormHandler");
    // The sub-query searches the city of the item held in homeAddress; the spaces around the value
    // are dropped, and CONTAINS then matches part of Denver.
    criterion(search, 0, "homeAddress.city", "CONTAINS", SearchAttribute.SUBQUERY_SEARCH_INT, "string", " enve ");
    search.handleSearch(mRequest, mResponse);
    assertEquals(List.of("user12"), ids(search.getSearchResults()));

    // The quotes around the value are dropped too, so != Boston leaves only the Denver customer.
    criterion(search, 0, "homeAddress.city", "!=", SearchAttribute.SUBQUERY_SEARCH_INT, "string", "\"Boston\"");
    search.handleSearch(mRequest, mResponse);
    assertEquals(List.of("user12"), ids(search.getSearchResults()));
  }

  @Test
  public void tooManyResultsAndAWrongPropertyGiveNoResults() throws Exception {
    SearchFormHandler search = handler("CustomerSearchFormHandler");
    // With a maximum of 5, the 12 matches exceed it, so the first search reports the count and a
    // form error and sets no results.
    search.setMaxResultNum(5);
    criterion(search, 0, "lastName", "==", SearchAttribute.KEYWORD_SEARCH_INT, "string", "smith");
    search.handleSearch(mRequest, mResponse);
    assertEquals("12 items were found; only the first 5 can be shown.", search.getResultNumGreaterThanMax());
    assertTrue(firstError(search).startsWith("12 items were found, more than the 5"));
    assertNull(search.getSearchResults());

    // continuing shows the first page, and counts no more than the maximum
    search.resetFormExceptions();
    // Continuing runs the search anyway: the page still shows ten items while the result-set size
    // is capped at the maximum, 5.
    search.handleContinueSearch(mRequest, mResponse);
    assertEquals(10, search.getSearchResults().size());
    assertEquals(5, search.getResultSetSize());

    // a property the order does not have: the repository's error is logged, and nothing is found
    SearchFormHandler orders = handler("OrderSearchFormHandler");
    criterion(orders, 0, "stat", "==", SearchAttribute.KEYWORD_SEARCH_INT, "string", "SUBMITTED");
    orders.handleSearch(mRequest, mResponse);
    // Results stay null and the size 0; no exception reaches the test.
    assertNull(orders.getSearchResults());
    assertEquals(0, orders.getResultSetSize());
  }

  @Test
  public void cancelGoesToTheCancelURL() throws Exception {
    SearchFormHandler search = handler("OrderSearchFormHandler");
    search.setCancelURL("home.jsp");
    // false again means a redirect, here to the cancel URL.
    assertFalse(search.handleCancelSearch(mRequest, mResponse));
    assertEquals("home.jsp", mResponse.getRedirectURL());
  }
}
