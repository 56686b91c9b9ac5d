/*
 * Tests issuing store credit through CreateStoreCreditFormHandler and reading credits back through
 * StoreCreditDroplet, each run in an agent session opened for customer ann. The issue helper
 * drives the form handler and the storeCredits helper renders the droplet. The first test checks
 * the new credit item, the agent event recorded by the message sink and the stored profile
 * comment. The second test checks the three amount validation messages and that none of those
 * calls created a credit.
 */
package atg.commerce.csr.profile;

import static org.junit.Assert.*;

import atg.commerce.csr.util.CscFixture;
import atg.dms.patchbay.RecordingMessageSink;
import atg.repository.Repository;
import atg.repository.RepositoryItem;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import java.util.List;
import org.junit.Before;
import org.junit.Test;

/** Issue store credit to a customer and show the customer's store credits. */
public class StoreCreditTest {
  CscFixture mFix;
  RepositoryItem mAnn;

  /**
   * Each test builds a new CscFixture, with an agent logged in and ann as the customer.
   */
  @Before
  public void start() throws Exception {
    mFix = new CscFixture();
    mFix.request();
    mFix.agent("agent1");
    mAnn = mFix.customer("ann");
  }

  /**
   * A new handler component per call, so form exceptions from an earlier call are not carried into
   * this one.
   */
  CreateStoreCreditFormHandler issue(String pAmount, String pComments) throws Exception {
    CreateStoreCreditFormHandler form = (CreateStoreCreditFormHandler)
        mFix.nucleus.createComponent("/atg/commerce/custsvc/profile/CreateStoreCreditFormHandler");
    form.setUpdateErrorURL("/storeCredit?error"); // as the page sets it: the handler stops at the error redirect
    // A null amount leaves the key out of the edit values instead of mapping it to null, which is
    // how the missing amount case is produced.
    if (pAmount != null) form.getEditValue().put("amount", pAmount);
    form.getEditValue().put("comments", pComments);
    form.handleCreateStoreCredit(mFix.request(), new DynamoHttpServletResponse());
    return form;
  }

  List storeCredits(String pProfileId) throws Exception {
    // With no profileId parameter the droplet answers for the active customer; otherwise it
    // answers for the given profile.
    DynamoHttpServletRequest request = pProfileId == null ? mFix.request() : mFix.request("profileId", pProfileId);
    ((StoreCreditDroplet) mFix.resolve("/atg/commerce/custsvc/profile/StoreCreditDroplet"))
        .service(request, new DynamoHttpServletResponse());
    // Reads the storeCredits parameter of the "output" rendering, so this fails if the droplet
    // rendered only some other oparam.
    return (List) request.getRendering("output").getParameter("storeCredits");
  }

  @Test
  public void issuesStoreCreditWithACommentAndAnEventAndShowsIt() throws Exception {
    RecordingMessageSink sink = (RecordingMessageSink) mFix.resolve("/atg/dynamo/messaging/RecordingMessageSink");
    CreateStoreCreditFormHandler form = issue("25.50", "late delivery");
    assertFalse(form.getFormExceptions().toString(), form.getFormError());
    List credits = storeCredits(null); // the active customer's
    assertEquals(1, credits.size());
    RepositoryItem credit = (RepositoryItem) credits.get(0);
    // The handler writes the id of the credit it created back into its edit values under
    // storeCreditId.
    assertEquals(form.getEditValue().get("storeCreditId"), credit.getRepositoryId());
    assertEquals(25.5, credit.getPropertyValue("amountRemaining"));
    assertEquals(mAnn.getRepositoryId(), credit.getPropertyValue("ownerId"));
    // Only the last recorded message is checked, so the GrantAppeasement event must be the most
    // recent one sent.
    assertEquals("GrantAppeasement", ((atg.agent.events.AgentEvent) sink.getObjects().get(sink.getObjects().size() - 1)).getType());
    Repository profiles = (Repository) mFix.resolve("/atg/userprofiling/ProfileAdapterRepository");
    RepositoryItem[] comments = profiles.getView("profileComment").executeQuery(
        profiles.getView("profileComment").getQueryBuilder().createUnconstrainedQuery());
    assertEquals("late delivery", comments[0].getPropertyValue("comment"));
    // bob is created here with no credits, so the empty list shows the droplet filters credits by
    // owner.
    assertTrue(storeCredits(mFix.customer("bob").getRepositoryId()).isEmpty());
  }

  @Test
  public void refusesAMissingWrongOrNonPositiveAmount() throws Exception {
    // The greedy ".*: " removes everything up to the last ": " of the exception's toString,
    // leaving only the message text, e.g. "…Exception: Enter the store credit amount." becomes
    // "Enter the store credit amount.".
    assertEquals("Enter the store credit amount.", issue(null, null).getFormExceptions().get(0).toString().replaceAll(".*: ", ""));
    assertEquals("The store credit amount must be a number.",
        issue("ten", null).getFormExceptions().get(0).toString().replaceAll(".*: ", ""));
    assertEquals("The store credit amount must be more than zero.",
        issue("0", null).getFormExceptions().get(0).toString().replaceAll(".*: ", ""));
    assertTrue(storeCredits(mAnn.getRepositoryId()).isEmpty());
  }
}
