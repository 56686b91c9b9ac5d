/*
 * Checks that validating the actor chains succeeds once a request and a customer exist. The active
 * customer profile must still wrap that customer item, and the viewed customer profile must end up
 * with the user item descriptor. With no current request, the callback's preValidate returns null.
 */
package atg.commerce.csr.actor;

import static org.junit.Assert.*;

import atg.commerce.csr.util.CscFixture;
import atg.repository.RepositoryItem;
import atg.service.actor.ActorChainValidationService;
import atg.servlet.ServletUtil;
import atg.userprofiling.Profile;
import org.junit.Test;

/** Before actor chains are validated, the callback makes sure the customer profiles have a user. */
public class CSRActorChainValidationServiceCallbackTest {
  @Test
  public void keepsTheActiveCustomerAndGivesTheViewedProfileAUser() throws Exception {
    CscFixture fix = new CscFixture();
    fix.request();
    RepositoryItem ann = fix.customer("ann");
    ActorChainValidationService service = (ActorChainValidationService) fix.resolve("/atg/service/actor/ActorChainValidationService");
    // An empty result means validation reported no problems.
    assertTrue(service.validate().isEmpty());
    assertSame(ann, fix.envTools().getActiveCustomerProfile().getDataSource());
    Profile viewed = (Profile) fix.resolve("/atg/userprofiling/ViewCustomerProfile");
    assertEquals("user", viewed.getItemDescriptor().getItemDescriptorName());

    // Clearing the request must happen after the earlier checks, which depend on it.
    ServletUtil.setCurrentRequest(null); // no request: nothing to look up
    assertNull(((CSRActorChainValidationServiceCallback) service.getCallback()).preValidate(null));
  }
}
