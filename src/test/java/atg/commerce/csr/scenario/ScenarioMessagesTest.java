/*
 * Checks that the customer-service scenario messages reach the recording sink wired into the patch
 * bay, with the expected payload, JMS type and port. Each test starts from a fixture with a
 * request and an agent, and the sink is cleared first, so index 0 of its recorded objects is the
 * message the test itself caused. The last test also shows that a disabled dispatcher sends
 * nothing and that one never started throws CommerceException instead.
 */
package atg.commerce.csr.scenario;

import static org.junit.Assert.*;

import atg.commerce.CommerceException;
import atg.commerce.csr.util.CscFixture;
import atg.commerce.fulfillment.scenario.PaymentGroupModified;
import atg.commerce.order.Order;
import atg.commerce.order.PaymentGroup;
import atg.dms.patchbay.PatchBay;
import atg.dms.patchbay.RecordingMessageSink;
import atg.svc.agent.environment.EnvironmentChangeState;
import java.util.HashMap;
import org.junit.Before;
import org.junit.Test;

/** The CSC's scenario messages (InitializeProfile, PaymentGroupModified) reach the patch bay's sinks. */
public class ScenarioMessagesTest {
  CscFixture mFix;
  RecordingMessageSink mSink;
  MessageDispatcher mDispatcher;

  @Before
  public void start() throws Exception {
    mFix = new CscFixture();
    mFix.request();
    mFix.agent("agent1");
    mSink = (RecordingMessageSink) mFix.resolve("/atg/dynamo/messaging/RecordingMessageSink");
    mDispatcher = (MessageDispatcher) mFix.resolve("/atg/commerce/custsvc/scenario/MessageDispatcher");
    // Clearing drops anything recorded while the fixture was set up, so that get(0) below is this
    // test's own message.
    mSink.clear();
  }

  @Test
  public void aNewCustomerOfTheAgentGetsAnInitializeProfileMessage() throws Exception {
    EnvironmentChangeState state = new EnvironmentChangeState("CSC", "changeOrder", new HashMap(), null);
    // The message is expected as a side effect of registering the new active profile; the test
    // never calls the dispatcher itself here.
    mFix.envTools().addNewActiveProfileDetail("newcust", state);

    InitializeProfile message = (InitializeProfile) mSink.getObjects().get(0);
    assertEquals("newcust", message.getProfileId());
    assertEquals("custsvc.scenario.InitializeProfile", mSink.getLastJMSType());
    // The expected port is the CSR prefix followed by the message name; the unstarted dispatcher
    // below is given the same CSR prefix.
    assertEquals("CSRInitializeProfile", mSink.getPorts().get(0));
  }

  @Test
  public void paymentGroupChangesAreSentWithTheOrderAndTheirKind() throws Exception {
    Order order = mFix.order(mFix.customer("bob").getRepositoryId(), "INCOMPLETE", 1, 1, 1);
    // Only the second payment group is passed, so the assertions show that the message carries
    // exactly the array given, not every group of the order.
    PaymentGroup[] groups = {(PaymentGroup) order.getPaymentGroups().get(1)};
    mDispatcher.sendPaymentGroupModified("bob", order, groups, "CreditCardAdded");

    PaymentGroupModified message = (PaymentGroupModified) mSink.getObjects().get(0);
    // assertSame requires the message to hold the very order instance passed in.
    assertSame(order, message.getOrder());
    assertArrayEquals(groups, message.getPaymentGroups());
    assertEquals("CreditCardAdded", message.getSubType());
    assertEquals("CSRPaymentGroupModified", mSink.getPorts().get(0));
  }

  @Test
  public void aDisabledDispatcherSendsNothingAndAnUnstartedOneFails() throws Exception {
    mDispatcher.setEnabled(false);
    mDispatcher.sendInitializeProfile("bob");
    assertTrue(mSink.getObjects().isEmpty());

    // A dispatcher made with new and not resolved from Nucleus has no started message source, so
    // even with a patch bay and prefix set, sending must throw.
    MessageDispatcher unstarted = new MessageDispatcher();
    unstarted.setPatchBay((PatchBay) mFix.resolve("/atg/dynamo/messaging/MessagePatchBay"));
    unstarted.setScenarioEventPortPrefix("CSR");
    try {
      unstarted.sendInitializeProfile("bob");
      fail("sent without a started message source");
    } catch (CommerceException e) {
      // The sink stays empty as well, so nothing reached the patch bay before the failure.
      assertTrue(mSink.getObjects().isEmpty());
    }
  }
}
