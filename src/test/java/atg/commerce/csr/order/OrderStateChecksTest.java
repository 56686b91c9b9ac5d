/*
 * Checks the order state droplets and CSRAgentTools against orders in fixed states. One fixture
 * and four orders for ann are built once for the class, in the states SUBMITTED, INCOMPLETE,
 * NO_PENDING_ACTION and REMOVED, and every test shares them. returnableOnlyWhenShippedAndSupported
 * sets the state of the NO_PENDING_ACTION order's first shipping group, and that change stays for
 * the rest of the class. render runs a droplet and returns the name of the last oparam it
 * rendered, so tests compare "true", "false" or "error".
 */
package atg.commerce.csr.order;

import static org.junit.Assert.*;

import atg.commerce.csr.util.CSRAgentTools;
import atg.commerce.csr.util.CscFixture;
import atg.commerce.order.Order;
import atg.repository.RepositoryItem;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.DynamoServlet;
import javax.servlet.ServletException;
import org.junit.BeforeClass;
import org.junit.Test;

/** The state checks on an order and its parts, as the droplets and CSRAgentTools answer them. */
public class OrderStateChecksTest {
  static CscFixture sFix;
  static Order sSubmitted, sIncomplete, sFulfilled, sCancelled;

  @BeforeClass
  public static void start() throws Exception {
    sFix = new CscFixture();
    sFix.request();
    String customer = sFix.customer("ann").getRepositoryId();
    sSubmitted = sFix.order(customer, "SUBMITTED", 3, 2, 2);
    sIncomplete = sFix.order(customer, "INCOMPLETE", 2, 1, 1);
    sFulfilled = sFix.order(customer, "NO_PENDING_ACTION", 2, 1, 1);
    sCancelled = sFix.order(customer, "REMOVED", 1, 1, 1);
  }

  /** Services the droplet at pPath as a page does; the name of the oparam it rendered. */
  static String render(String pPath, Object... pParams) throws Exception {
    DynamoHttpServletRequest request = sFix.request(pParams);
    ((DynamoServlet) sFix.resolve("/atg/commerce/custsvc/order/" + pPath)).service(request, new DynamoHttpServletResponse());
    // Only the last rendering is returned; with no renderings, get(-1) throws.
    return request.getRenderings().get(request.getRenderings().size() - 1).getName();
  }

  @Test
  public void isOrderSubmittedDropletRendersByState() throws Exception {
    assertEquals("true", render("IsOrderSubmitted", "order", sSubmitted));
    assertEquals("false", render("IsOrderSubmitted", "order", sIncomplete));
    assertEquals("false", render("IsOrderSubmitted", "order", sFulfilled));
    RepositoryItem item = sFix.orderManager().getOrderTools().getOrderRepository().getItem(sSubmitted.getId(), "order");
    // The droplet also accepts the order's repository item, passed under orderItem.
    assertEquals("true", render("IsOrderSubmitted", "orderItem", item));
    assertEquals("true", render("IsOrderIncomplete", "order", sIncomplete));
    assertEquals("false", render("IsOrderIncomplete", "order", sSubmitted));
  }

  @Test
  public void aStateDropletWithoutOrderRendersErrorAndFails() throws Exception {
    // With no order parameter, each of these droplets renders "error" first and then throws
    // ServletException.
    for (String droplet : new String[] {"IsOrderSubmitted", "IsOrderIncomplete", "OrderIsCancelable", "OrderIsReturnable"}) {
      DynamoHttpServletRequest request = sFix.request();
      try {
        ((DynamoServlet) sFix.resolve("/atg/commerce/custsvc/order/" + droplet)).service(request, new DynamoHttpServletResponse());
        fail(droplet);
      } catch (ServletException expected) {
        assertEquals(droplet, "error", request.getRenderings().get(0).getName());
      }
    }
  }

  @Test
  public void modifiableCancelableAndSupportedForUpdateFollowTheStateLists() throws Exception {
    assertEquals("true", render("OrderIsModifiable", "order", sSubmitted));
    assertEquals("false", render("OrderIsModifiable", "order", sFulfilled));
    assertEquals("true", render("OrderIsCancelable", "order", sSubmitted));
    assertEquals("false", render("OrderIsCancelable", "order", sCancelled));
    assertEquals("true", render("IsOrderSupportedForUpdate", "order", sFulfilled));
    assertEquals("false", render("IsOrderSupportedForUpdate", "order", sCancelled));
    CSRAgentTools tools = sFix.agentTools();
    // Clone-edit holds for the submitted order and not for the incomplete one.
    assertTrue(tools.isCloneEditState(sSubmitted));
    assertFalse(tools.isCloneEditState(sIncomplete));
    // A null order counts as not modifiable.
    assertFalse(tools.isOrderModifiable(null));
  }

  @Test
  public void componentIsModifiableChecksTheNamedPartOrFails() throws Exception {
    String group = ((atg.commerce.order.ShippingGroup) sSubmitted.getShippingGroups().get(0)).getId();
    // A shipping group of the submitted order is modifiable. The fulfilled order's part of type
    // "order" is not, even with the unknown id "x".
    assertEquals("true", render("OrderComponentIsModifiable", "order", sSubmitted, "id", group, "type", "shippingGroup"));
    assertEquals("false", render("OrderComponentIsModifiable", "order", sFulfilled, "id", "x", "type", "order"));
    // An empty id and an unknown type "wish" must each throw ServletException.
    for (Object[] bad : new Object[][] {{"id", "", "type", "order"}, {"id", group, "type", "wish"}}) {
      try {
        render("OrderComponentIsModifiable", "order", sSubmitted, bad[0], bad[1], bad[2], bad[3]);
        fail();
      } catch (ServletException expected) {
      }
    }
  }

  @Test
  public void returnableOnlyWhenShippedAndSupported() throws Exception {
    atg.commerce.order.ShippingGroup shipped = (atg.commerce.order.ShippingGroup) sFulfilled.getShippingGroups().get(0);
    // Sets the first shipping group to NO_PENDING_ACTION, the state the test expects for a
    // returnable order.
    shipped.setState(((atg.commerce.states.ObjectStates) sFix.resolve("/atg/commerce/states/ShippingGroupStates"))
        .getStateValue("NO_PENDING_ACTION"));
    assertEquals("true", render("OrderIsReturnable", "order", sFulfilled));
    assertEquals("false", render("OrderIsReturnable", "order", sIncomplete));
    // The incomplete and cancelled orders are not returnable.
    assertEquals("false", render("OrderIsReturnable", "order", sCancelled));
  }

  @Test
  public void highlightedAndAdjustedStates() throws Exception {
    // A new order in PENDING_MERCHANT_ACTION is highlighted; the submitted order is not.
    Order pending = sFix.order(sSubmitted.getProfileId(), "PENDING_MERCHANT_ACTION", 1, 1, 1);
    assertEquals("true", render("IsHighlightedState", "obj", pending));
    assertEquals("false", render("IsHighlightedState", "obj", sSubmitted));
    // The submitted order is not reported as adjusted.
    assertEquals("false", render("IsOrderAdjustedDroplet", "order", sSubmitted));
  }
}
