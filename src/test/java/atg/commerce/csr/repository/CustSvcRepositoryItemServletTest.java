/*
 * Tests CustSvcRepositoryItemServlet in a Nucleus holding user u1 (login jdoe) in the profile
 * repository and order o1 in the order repository. service() sets request parameters, runs the
 * servlet and returns the request, so a test can read which open parameter was rendered: output
 * with the item as element, or empty. With no repository or itemDescriptor parameter, the tests
 * expect the id to be looked up as a user among profiles.
 */
package atg.commerce.csr.repository;

import static org.junit.Assert.*;

import atg.nucleus.Nucleus;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryItem;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import org.junit.Before;
import org.junit.Test;

/** Show a repository item by id through CustSvcRepositoryItemServlet. */
public class CustSvcRepositoryItemServletTest {
  Nucleus mNucleus;
  CustSvcRepositoryItemServlet mServlet;

  @Before
  public void start() throws Exception {
    // Each test starts its own Nucleus from the stubs/config and config paths.
    mNucleus = Nucleus.startNucleus("stubs/config", "config");
    MutableRepository profiles = (MutableRepository) mNucleus.resolveName("/atg/userprofiling/ProfileAdapterRepository");
    // Items get fixed ids so that tests can ask for them by id.
    MutableRepositoryItem user = profiles.createItem("u1", "user");
    user.setPropertyValue("login", "jdoe");
    profiles.addItem(user);
    MutableRepository orders = (MutableRepository) mNucleus.resolveName("/atg/commerce/order/OrderRepository");
    orders.addItem(orders.createItem("o1", "order"));
    mServlet = (CustSvcRepositoryItemServlet) mNucleus.resolveName("/atg/commerce/custsvc/repository/CustSvcRepositoryItemServlet");
  }

  /**
   * Parameters come as alternating name and value pairs; each name must be a String.
   */
  DynamoHttpServletRequest service(Object... pParams) throws Exception {
    DynamoHttpServletRequest request = new DynamoHttpServletRequest();
    for (int i = 0; i < pParams.length; i += 2) request.setParameter((String) pParams[i], pParams[i + 1]);
    mServlet.service(request, new DynamoHttpServletResponse());
    return request;
  }

  @Test
  public void showsTheCustomerWithTheId() throws Exception {
    DynamoHttpServletRequest request = service("id", "u1");
    assertEquals("jdoe", ((RepositoryItem) request.getRendering("output").getParameter("element")).getPropertyValue("login"));
    assertNull(request.getRendering("empty"));
  }

  @Test
  public void looksInTheRepositoryAndItemDescriptorThePageNames() throws Exception {
    DynamoHttpServletRequest request = service("id", "o1", "repository", "/atg/commerce/order/OrderRepository",
                                               "itemDescriptor", "order");
    assertEquals("o1", ((RepositoryItem) request.getRendering("output").getParameter("element")).getRepositoryId());
    // the order's id is no customer's
    assertNotNull(service("id", "o1").getRendering("empty"));
  }

  @Test
  public void rendersEmptyWithoutAnIdOrForAWrongItemDescriptor() throws Exception {
    assertNotNull(service().getRendering("empty"));
    // The misspelled descriptor usr renders empty even though the id exists.
    assertNotNull(service("id", "u1", "itemDescriptor", "usr").getRendering("empty"));
    // An empty id renders no output.
    assertNull(service("id", "").getRendering("output"));
  }
}
