/*
 * Runs the customer and order text search form handlers against a Nucleus filled by
 * storeCustomersAndOrders, then reads what the matching search request tracker holds: the found
 * items, the query expression, the request chain token and extra properties. Each form is given an
 * array of Field objects built as the page would send them, and a null or empty value leaves that
 * field out of the query. Clearing a form empties both its fields and its tracker. Errors surface
 * as DropletExceptions with codes, and with site access control on, customers are limited to the
 * realms of the agent's allowed sites.
 */
package atg.commerce.csr.search.textsearch;

import static org.junit.Assert.*;

import atg.commerce.csr.environment.CSREnvironmentTools;
import atg.droplet.DropletException;
import atg.nucleus.Nucleus;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryItem;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.ServletUtil;
import atg.svc.agent.ui.AgentSearchRequestTracker;
import atg.textsearch.client.Field;
import atg.textsearch.client.Field.Op;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;

/** The agent's text search forms find customers by name and e-mail, and orders by id, state and dates. */
public class TextSearchFormHandlersTest {
  static final String DIR = "/atg/commerce/custsvc/search/textsearch/";
  Nucleus mNucleus;
  /**
   * The request is made current in setup, so components that read the current request see this
   * one.
   */
  DynamoHttpServletRequest mRequest = new DynamoHttpServletRequest();
  DynamoHttpServletResponse mResponse = new DynamoHttpServletResponse();

  @Before
  public void start() throws Exception {
    mNucleus = Nucleus.startNucleus("stubs/config", "config");
    ServletUtil.setCurrentRequest(mRequest);
    storeCustomersAndOrders(mNucleus);
  }

  /** Three customers (two of them in realms r1, r2) and three orders, which this class and DatabaseClientsTest search. */
  public static void storeCustomersAndOrders(Nucleus pNucleus) throws Exception {
    MutableRepository profiles = (MutableRepository) pNucleus.resolveName("/atg/userprofiling/ProfileAdapterRepository");
    // Columns are id, first name, last name, e-mail and realm id; u3 has no realm.
    String[][] users = {{"u1", "John", "Smith", "john@example.com", "r1"}, {"u2", "Joan", "Smithers", "joan@example.org", "r2"},
                        {"u3", "Mary", "Jones", "mary.jones@example.com", null}};
    for (String[] u : users) {
      MutableRepositoryItem user = profiles.createItem(u[0], "user");
      user.setPropertyValue("firstName", u[1]);
      user.setPropertyValue("lastName", u[2]);
      user.setPropertyValue("email", u[3]);
      user.setPropertyValue("realmId", u[4]);
      profiles.addItem(user);
    }
    MutableRepository orders = (MutableRepository) pNucleus.resolveName("/atg/commerce/order/OrderRepository");
    // Each order is submitted at noon; o3 falls on the day later used as an exclusive upper bound.
    String[][] rows = {{"o1", "SUBMITTED", "2024-03-01"}, {"o2", "PROCESSING", "2024-03-05"}, {"o3", "SUBMITTED", "2024-04-10"}};
    for (String[] o : rows) {
      MutableRepositoryItem order = orders.createItem(o[0], "order");
      order.setPropertyValue("state", o[1]);
      order.setPropertyValue("submittedDate", Timestamp.valueOf(o[2] + " 12:00:00"));
      orders.addItem(order);
    }
  }

  /** The customer form as the page shows it: first name, last name, e-mail. */
  CustomerSearchFormHandler customerForm(String pFirst, String pLast, String pEmail) {
    // First and last names match as prefixes and the e-mail only as a whole value; the same
    // component is reused, so each call replaces all its fields.
    CustomerSearchFormHandler form = (CustomerSearchFormHandler) mNucleus.resolveName(DIR + "CustomerSearchFormHandler");
    form.setFields(new Field[] {new Field("firstName", Op.STARTS, pFirst), new Field("lastName", Op.STARTS, pLast),
                                new Field("email", Op.EQUAL, pEmail)});
    return form;
  }

  /** The order form: order id, states, submitted from (inclusive) and to (exclusive), as days. */
  OrderSearchFormHandler orderForm(String pId, String pStates, String pFrom, String pTo) {
    // Dates go in as epoch seconds at midnight of the given day; a null day stays null and leaves
    // that bound out.
    OrderSearchFormHandler form = (OrderSearchFormHandler) mNucleus.resolveName(DIR + "OrderSearchFormHandler");
    form.setFields(new Field[] {new Field("id", Op.EQUAL, pId), new Field("state", Op.EQUAL, pStates),
                                new Field("submittedDateFrom", Op.GREATEREQ, seconds(pFrom)),
                                new Field("submittedDateTo", Op.LESS, seconds(pTo))});
    return form;
  }

  static String seconds(String pDay) {
    // Timestamp.valueOf reads the day in the JVM's default time zone, and dividing getTime() by
    // 1000 turns milliseconds into whole seconds.
    return pDay == null ? null : String.valueOf(Timestamp.valueOf(pDay + " 00:00:00").getTime() / 1000);
  }

  AgentSearchRequestTracker tracker(String pName) { return (AgentSearchRequestTracker) mNucleus.resolveName(DIR + pName); }

  static List<String> found(AgentSearchRequestTracker pTracker) {
    List<String> ids = new ArrayList<>();
    // Ids come in the order of the tracker's current response.
    for (RepositoryItem item : pTracker.getSearchResponse().getResults()) ids.add(item.getRepositoryId());
    return ids;
  }

  @Test
  public void findsCustomersByNameAndEmail() throws Exception {
    AgentSearchRequestTracker tracker = tracker("CustomerSearchRequestTracker");
    // true means the handler did not redirect.
    assertTrue(customerForm("", "smi", null).handleSearch(mRequest, mResponse));
    assertEquals(Arrays.asList("u1", "u2"), found(tracker));
    // The blank first name and null e-mail add nothing; only the last-name prefix is in the
    // expression.
    assertEquals("{lastNamesmi}%", tracker.getSearchResponse().getExpression());
    customerForm("jo", "smi", "joan@example.org").handleSearch(mRequest, mResponse);
    // Adding Joan's exact e-mail narrows the smi matches to u2.
    assertEquals(Arrays.asList("u2"), found(tracker));
    customerForm("mary", "smi", null).handleSearch(mRequest, mResponse);
    // Every field must match: Mary's last name is Jones, so nothing is found.
    assertEquals(Arrays.asList(), found(tracker));
  }

  @Test
  public void findsOrdersByIdStateAndDateRange() throws Exception {
    AgentSearchRequestTracker tracker = tracker("OrderSearchRequestTracker");
    orderForm("o2", null, null, null).handleSearch(mRequest, mResponse);
    assertEquals(Arrays.asList("o2"), found(tracker));
    orderForm(null, "SUBMITTED", null, null).handleSearch(mRequest, mResponse);
    // Two orders are SUBMITTED: o1 and o3, in that order.
    assertEquals(Arrays.asList("o1", "o3"), found(tracker));
    // Comma-separated states match either; o1 falls before the lower day, and o3 is at noon on the
    // upper day, past that day's midnight bound, so only o2 remains.
    OrderSearchFormHandler form = orderForm(null, "SUBMITTED,PROCESSING", "2024-03-02", "2024-04-10");
    form.setAdvancedSearch(true);
    form.setAddressPicker("shipping");
    form.handleSearch(mRequest, mResponse);
    assertEquals(Arrays.asList("o2"), found(tracker));
    // The tracker keeps the advanced flag as the string TRUE or FALSE, and the address picker as
    // given.
    assertEquals("TRUE", tracker.getProperty("isAdvancedSearch"));
    assertEquals("shipping", tracker.getProperty("addressPicker"));
    // No order is submitted on or after that day.
    orderForm(null, null, "2024-05-01", null).handleSearch(mRequest, mResponse);
    assertEquals(Arrays.asList(), found(tracker));
  }

  @Test
  public void clearFormEmptiesTheFieldsAndTheTracker() throws Exception {
    CustomerSearchFormHandler customers = customerForm("", "jones", "");
    customers.handleSearch(mRequest, mResponse);
    AgentSearchRequestTracker customerTracker = tracker("CustomerSearchRequestTracker");
    // A search stores a request chain token on the tracker; clearing must drop it.
    assertEquals("chain1", customerTracker.getRequestChainToken());
    customers.handleClearForm(mRequest, mResponse);
    assertNull(customerTracker.getSearchResponse());
    assertNull(customerTracker.getRequestChainToken());
    // Field 1 is the last name, set to jones above.
    assertNull(customers.getFields()[1].getValue());

    OrderSearchFormHandler orders = orderForm("o1", null, null, null);
    orders.handleSearch(mRequest, mResponse);
    AgentSearchRequestTracker orderTracker = tracker("OrderSearchRequestTracker");
    // A search without setAdvancedSearch records FALSE.
    assertEquals("FALSE", orderTracker.getProperty("isAdvancedSearch"));
    orders.handleClearForm(mRequest, mResponse);
    assertNull(orderTracker.getSearchResponse());
    // Clearing removes both properties rather than setting them back to FALSE.
    assertNull(orderTracker.getProperty("isAdvancedSearch"));
    assertNull(orderTracker.getProperty("addressPicker"));
  }

  @Test
  public void emptyFormOrWrongDateIsAFormError() throws Exception {
    AgentSearchRequestTracker tracker = tracker("OrderSearchRequestTracker");
    // A blank id and an empty state count as no criteria: the error code is noSearchCriteria, and
    // no response is stored.
    OrderSearchFormHandler form = orderForm(" ", "", null, null);
    form.handleSearch(mRequest, mResponse);
    assertEquals("noSearchCriteria", ((DropletException) form.getFormExceptions().get(0)).getErrorCode());
    assertNull(tracker.getSearchResponse());
    // Field 2 is the lower date, which should carry epoch seconds; text there makes the search
    // itself fail with code searchFailed, and the tracker still holds no response.
    form.getFields()[2].setValue("last week");
    form.handleSearch(mRequest, mResponse);
    assertEquals("searchFailed", ((DropletException) form.getFormExceptions().get(0)).getErrorCode());
    assertNull(tracker.getSearchResponse());
  }

  @Test
  public void withSiteAccessControlOnlyCustomersOfTheAgentsRealmsAreFound() throws Exception {
    MutableRepository sites = (MutableRepository) mNucleus.resolveName("/atg/multisite/SiteRepository");
    // Realm r1 has the same id as u1's realm; site s2 is given no realm.
    MutableRepositoryItem realm = sites.createItem("r1", "realm");
    sites.addItem(realm);
    MutableRepositoryItem site = sites.createItem("s1", "siteConfiguration");
    site.setPropertyValue("realm", realm);
    sites.addItem(site);
    sites.addItem(sites.createItem("s2", "siteConfiguration"));
    ((atg.userprofiling.Profile) mNucleus.resolveName("/atg/userprofiling/Profile"))
        .setPropertyValue("allowedSiteIds", new java.util.HashSet<>(Arrays.asList("s1", "s2")));
    ((atg.userprofiling.ProfileRealmManager) mNucleus.resolveName("/atg/userprofiling/ProfileRealmManager"))
        .setProfileRealmsEnabled(true);
    ((CSREnvironmentTools) mNucleus.resolveName("/atg/commerce/custsvc/environment/CSREnvironmentTools"))
        .setSiteAccessControlOn(true);
    AgentSearchRequestTracker tracker = tracker("CustomerSearchRequestTracker");
    // the agent works on s1 (realm r1) and s2 (the default realm): Joan Smithers of realm r2 is left out
    customerForm("", "smi", "").handleSearch(mRequest, mResponse);
    // The realm terms are joined by OR and added to the name criterion with AND.
    assertEquals("{lastNamesmi}% AND ({pfrmr1}% OR {pfrmdft}%)", tracker.getSearchResponse().getExpression());
    assertEquals(Arrays.asList("u1"), found(tracker));
    customerForm("", "jones", "").handleSearch(mRequest, mResponse);
    // u3, with no realm id, is still found with access control on.
    assertEquals(Arrays.asList("u3"), found(tracker));
  }
}
