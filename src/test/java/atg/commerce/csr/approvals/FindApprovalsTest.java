/*
 * Checks the approval lookups that pages use. Setup checks out two orders whose appeasements, 25
 * and 30, are above the agent's 10 USD limit, so each gets an approval; the manager then approves
 * the second, leaving one pending and one approved approval. Each droplet check builds a fresh
 * request, services the droplet, and reads the renderings and parameters the droplet recorded on
 * that request. Approval state is changed only through the manager's approve and reject calls,
 * which first need the approval loaded by its repository id.
 */
package atg.commerce.csr.approvals;

import static org.junit.Assert.*;

import atg.commerce.order.Order;
import atg.repository.RepositoryItem;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.DynamoServlet;
import javax.servlet.ServletException;
import org.junit.Before;
import org.junit.Test;

/** Find and count the pending and the approved approvals, and what a page asks of one order's approval. */
public class FindApprovalsTest {
  /**
   * Rebuilt before each test, so every test starts from new agents, customer, ticket and orders.
   */
  ApprovalTestSupport mSup;
  Order mHeld, mOther;
  RepositoryItem mHeldApproval;

  @Before
  public void start() throws Exception {
    mSup = new ApprovalTestSupport();
    // 25.0 is above the 10 USD limit, so checkout holds the order for approval instead of
    // submitting it.
    mHeld = mSup.order(25.0);
    mSup.checkout(mHeld);
    mOther = mSup.order(30.0);
    mSup.checkout(mOther);
    // Captured before mOther is approved; this is the one approval expected to stay pending.
    mHeldApproval = mSup.approvalOf(mHeld);
    // approve takes the loaded approval and the deciding profile, here the manager with role
    // csrManager.
    mSup.manager().approve(mSup.manager().loadApproval(mSup.approvalOf(mOther).getRepositoryId()), mSup.manager);
  }

  /**
   * Relative names resolve under the approvals path; params alternate name and value, and the
   * request is returned so renderings can be read from it.
   */
  DynamoHttpServletRequest service(String pDroplet, Object... pParams) throws Exception {
    DynamoHttpServletRequest request = mSup.fix.request(pParams);
    ((DynamoServlet) mSup.resolve(pDroplet)).service(request, new DynamoHttpServletResponse());
    return request;
  }

  @Test
  public void pendingApprovalsAreFoundAndCountedByState() throws Exception {
    // Filtered to orderApproval, only the held order's approval is still pending.
    RepositoryItem[] pending = (RepositoryItem[]) service("FindPendingApprovalsDroplet", "approvalType", "orderApproval")
        .getRendering("output").getParameter("element");
    assertEquals(1, pending.length);
    assertEquals(mHeldApproval.getRepositoryId(), pending[0].getRepositoryId());
    // Without an approvalType the search still finds that single pending approval.
    assertEquals(1, ((RepositoryItem[]) service("FindPendingApprovalsDroplet").getRendering("output")
        .getParameter("element")).length);
    // The count is rendered as a string under element; with the component's configured state it is
    // 1.
    assertEquals("1", service("GetTotalApprovalsForStateDroplet").getRendering("output").getParameter("element"));
    ((GetTotalApprovalsForStateDroplet) mSup.resolve("GetTotalApprovalsForStateDroplet")).setRequiredState("APPROVED");
    // elementName renames the output parameter to n; APPROVED counts the approval of mOther.
    assertEquals("1", service("GetTotalApprovalsForStateDroplet", "elementName", "n").getRendering("output").getParameter("n"));
    ((GetTotalApprovalsForStateDroplet) mSup.resolve("GetTotalApprovalsForStateDroplet")).setRequiredState("REJECTED");
    // No approval has been rejected, so the count is "0" rather than absent.
    assertEquals("0", service("GetTotalApprovalsForStateDroplet").getRendering("output").getParameter("element"));
  }

  @Test
  public void withNoPendingApprovalThePageGetsEmpty() throws Exception {
    // Rejecting the only pending approval leaves none pending.
    mSup.manager().reject(mSup.manager().loadApproval(mHeldApproval.getRepositoryId()), mSup.manager);
    DynamoHttpServletRequest request = service("FindPendingApprovalsDroplet", "approvalType", "orderApproval");
    // When nothing matches, empty is rendered and output is not.
    assertNotNull(request.getRendering("empty"));
    assertNull(request.getRendering("output"));
  }

  @Test
  public void theApprovalTableListsTheApprovalsOfItsStates() throws Exception {
    ApprovalRepositoryQueryFormHandler table = (ApprovalRepositoryQueryFormHandler) mSup.resolve("ApprovalRepositoryQueryFormHandler");
    // The first search uses the handler's configured states and type, and returns only the held
    // approval.
    table.handleSearch(mSup.fix.request(), new DynamoHttpServletResponse());
    assertEquals(1, table.getTotalItemCount());
    assertEquals(mHeldApproval.getRepositoryId(), ((RepositoryItem) table.getSearchResults().get(0)).getRepositoryId());
    // Widened to pending and approved order approvals, both approvals are counted: 2.
    table.setApprovalStates(new String[] {"PENDING", "APPROVED"});
    table.setApprovalType("orderApproval");
    table.handleSearch(mSup.fix.request(), new DynamoHttpServletResponse());
    assertEquals(2, table.getTotalItemCount());
  }

  @Test
  public void anOrderIsPendingApprovalOnlyWhileItsApprovalIsPending() throws Exception {
    // For a held order the true branch renders with its approval as element.
    DynamoHttpServletRequest held = service("order/IsOrderPendingApprovalDroplet", "orderId", mHeld.getId());
    assertEquals(mHeldApproval.getRepositoryId(),
        ((RepositoryItem) held.getRendering("true").getParameter("element")).getRepositoryId());
    // An approved order and an unknown order id both render false; the unknown id does not throw.
    assertNotNull(service("order/IsOrderPendingApprovalDroplet", "orderId", mOther.getId()).getRendering("false"));
    assertNotNull(service("order/IsOrderPendingApprovalDroplet", "orderId", "no-such-order").getRendering("false"));
  }

  @Test
  public void theLimitOfTheAgentWhoAskedIsShown() throws Exception {
    // The limit comes from the agent who checked out the held order: the USD entry, 10.0, of its
    // appeasementLimit map.
    assertEquals(10.0, service("order/GetAgentAppeasementLimitForApproval", "approvalId", mHeldApproval.getRepositoryId())
        .getRendering("output").getParameter("element"));
    // Without approvalId the droplet throws a ServletException with this message instead of
    // rendering.
    try {
      service("order/GetAgentAppeasementLimitForApproval");
      fail();
    } catch (ServletException e) {
      assertEquals("No approval id was given to look up the agent's appeasement limit", e.getMessage());
    }
  }
}
