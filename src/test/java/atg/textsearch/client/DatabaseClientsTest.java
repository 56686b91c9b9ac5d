/*
 * Checks the full-text database clients under DIR. For each client it checks the expression built
 * from a request's fields, that every client finds the same customers, which clients turn date
 * fields into repository queries, and the errors for a bad date value or an unknown property.
 * start starts Nucleus and stores the customers and orders through a helper of the text-search
 * form handler test; the ids u1, u2, o1 to o3 checked here come from that data. request builds a
 * SearchRequest for one repository and item descriptor, and customers and orders fix those to
 * profile users and orders.
 */
package atg.textsearch.client;

import static org.junit.Assert.*;

import atg.nucleus.Nucleus;
import atg.repository.Query;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.textsearch.client.Field.Op;
import atg.textsearch.database.DatabaseClientImpl;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;

/** Each database client's full-text expression and date queries, and the configured client's search. */
public class DatabaseClientsTest {
  static final String DIR = "/atg/commerce/custsvc/search/textsearch/";
  Nucleus mNucleus;

  @Before
  public void start() throws Exception {
    mNucleus = Nucleus.startNucleus("stubs/config", "config");
    // Seeds the users and orders that every search here runs against.
    atg.commerce.csr.search.textsearch.TextSearchFormHandlersTest.storeCustomersAndOrders(mNucleus);
  }

  DatabaseClientImpl client(String pName) { return (DatabaseClientImpl) mNucleus.resolveName(DIR + pName); }

  SearchRequest request(String pRepository, String pType, Field... pFields) {
    SearchRequest request = new SearchRequest();
    request.setRepository((Repository) mNucleus.resolveName(pRepository));
    request.setItemDescriptorName(pType);
    request.setFields(pFields);
    return request;
  }

  SearchRequest customers(Field... pFields) { return request("/atg/userprofiling/ProfileAdapterRepository", "user", pFields); }
  SearchRequest orders(Field... pFields) { return request("/atg/commerce/order/OrderRepository", "order", pFields); }

  /**
   * Keeps the results in order, so the assertions also check the order in which a client returns
   * them.
   */
  static List<String> ids(List<RepositoryItem> pItems) {
    List<String> ids = new ArrayList<>();
    for (RepositoryItem item : pItems) ids.add(item.getRepositoryId());
    return ids;
  }

  /**
   * Midnight of the day in the default time zone, as whole epoch seconds; date fields take
   * seconds, and the comparisons below print the same midnight back as a timestamp.
   */
  static String seconds(String pDay) { return String.valueOf(Timestamp.valueOf(pDay + " 00:00:00").getTime() / 1000); }

  @Test
  public void theConfiguredClientRunsTheSearch() throws Exception {
    SearchSession session = (SearchSession) mNucleus.resolveName("/atg/textsearch/client/SearchSession");
    // The session's default client is the Oracle one; setting mySQL switches it, and sybase has no
    // client and throws PropertyNotFoundException.
    assertTrue(session.getDatabaseClient() instanceof CSCOracleClientImpl);
    SearchResponse response = session.getDatabaseClient().search(customers(new Field("firstName,lastName", Op.STARTS, "smi")));
    // Oracle form: the property name is joined to the value, and a comma list of properties turns
    // into alternatives joined by OR, each ending in % for STARTS.
    assertEquals("({firstNamesmi}% OR {lastNamesmi}%)", response.getExpression());
    assertEquals(Arrays.asList("u1", "u2"), ids(response.getResults()));
    session.setDatabaseType("mySQL");
    assertTrue(session.getDatabaseClient() instanceof CSCMySQLClientImpl);
    session.setDatabaseType("sybase");
    try {
      session.getDatabaseClient();
      fail("no client for sybase");
    } catch (atg.beans.PropertyNotFoundException expected) {
    }
  }

  @Test
  public void eachClientBuildsItsExpressionForSingleMultiFieldAndMultiValueFields() {
    // The date field appears in none of the expected expressions, so every client keeps date
    // fields out of the text expression.
    Field[] fields = {new Field("lastName", Op.EQUAL, "Smith"), new Field("firstName,lastName", Op.STARTS, "jo"),
                      new Field("email", Op.EQUAL, "a@x.com, b@y.org"), new Field("submittedDateFrom", Op.GREATEREQ, "1")};
    String[][] expected = {
        {"CSCOracleClientImpl", "{lastNameSmith} AND ({firstNamejo}% OR {lastNamejo}%) AND ({emaila@x.com} OR {emailb@y.org})"},
        {"CSCClientImpl", "\"lastNameSmith\" AND (\"firstNamejo*\" OR \"lastNamejo*\") AND (\"emaila@x.com\" OR \"emailb@y.org\")"},
        {"CSCMySQLClientImpl", "+\"lastNameSmith\" +(\"firstNamejo*\" OR \"lastNamejo*\") +(\"emaila@x.com\" OR \"emailb@y.org\")"},
        // SQL Server: split into words, one-letter words dropped, the wildcard on the last word
        {"CSCMicrosoftSQLServerClientImpl",
         " \"lastNameSmith\" AND ( \"firstNamejo*\" OR  \"lastNamejo*\") AND ( \"emaila\" AND \"com\" OR  \"emailb\" AND \"org\")"}};
    // The client's name is the assertion message, so a failure names the client whose expression
    // differs.
    for (String[] e : expected) assertEquals(e[0], e[1], client(e[0]).buildExpression(customers(fields)));
    // MySQL's token character can't end a token early
    assertEquals("+\"firstNamejoe\"", client("CSCMySQLClientImpl").buildExpression(customers(new Field("firstName", Op.EQUAL, "jo\"e"))));
  }

  @Test
  public void everyClientFindsTheSameCustomers() throws Exception {
    for (String name : new String[] {"CSCOracleClientImpl", "CSCClientImpl", "CSCMySQLClientImpl", "CSCMicrosoftSQLServerClientImpl"}) {
      DatabaseClientImpl client = client(name);
      // STARTS is a word prefix; fields are ANDed; several values ORed
      assertEquals(name, Arrays.asList("u1"), ids(client.search(customers(new Field("lastName", Op.STARTS, "smith"),
          new Field("email", Op.EQUAL, "john@example.com,mary.jones@example.com"))).getResults()));
      // "smith" as a prefix finds u1 and u2; adding the email field above narrows the result to
      // u1, since fields are ANDed.
      assertEquals(name, Arrays.asList("u1", "u2"), ids(client.search(customers(new Field("lastName", Op.STARTS, "smith"))).getResults()));
      // EQUAL matches whole words only
      assertEquals(name, Arrays.asList(), ids(client.search(customers(new Field("firstName", Op.EQUAL, "jo"))).getResults()));
    }
  }

  @Test
  public void dateFieldsBecomeComparisonsWhereTheClientHasThem() throws Exception {
    Field from = new Field("submittedDateFrom", Op.GREATEREQ, seconds("2024-03-03"));
    Field to = new Field("submittedDateTo", Op.LESS, seconds("2024-04-10"));
    Field state = new Field("state", Op.EQUAL, "SUBMITTED,PROCESSING");
    for (String name : new String[] {"CSCOracleClientImpl", "CSCClientImpl", "CSCMicrosoftSQLServerClientImpl"}) {
      DatabaseClientImpl client = client(name);
      // The date fields become repository queries: from is inclusive (>=) and to is exclusive (<).
      List<Query> dates = client.afterBuildFTSQuery(view(), orders(state, from, to));
      assertEquals(name, "[submittedDate >= \"2024-03-03 00:00:00.0\", submittedDate < \"2024-04-10 00:00:00.0\"]", dates.toString());
      // Of the seeded orders, only o2 has one of the two states and a submitted date inside the
      // range.
      assertEquals(name, Arrays.asList("o2"), ids(client.search(orders(state, from, to)).getResults()));
    }
    // MySQL's client has no date queries: the range does not narrow its search
    assertEquals(Arrays.asList("o1", "o2", "o3"), ids(client("CSCMySQLClientImpl").search(orders(state, from, to)).getResults()));
  }

  /**
   * The order query builder that afterBuildFTSQuery needs to build its date queries.
   */
  atg.repository.QueryBuilder view() throws Exception {
    return ((Repository) mNucleus.resolveName("/atg/commerce/order/OrderRepository")).getView("order").getQueryBuilder();
  }

  @Test
  public void wrongDateValueOrFieldFailsTheSearch() throws Exception {
    try {
      // "yesterday" is not a number of seconds, so parsing the date fails with
      // NumberFormatException.
      client("CSCClientImpl").search(orders(new Field("submittedDateFrom", Op.GREATEREQ, "yesterday")));
      fail("a date must be seconds");
    } catch (NumberFormatException expected) {
    }
    try {
      // nickname is not a property of the user descriptor; the failure comes back as a
      // RepositoryException whose cause is an IllegalArgumentException.
      client("CSCOracleClientImpl").search(customers(new Field("nickname", Op.EQUAL, "jo")));
      fail("nickname is not a property of the profile");
    } catch (RepositoryException expected) {
      assertTrue(expected.getCause() instanceof IllegalArgumentException);
    }
  }
}
