/*
 * Tests CSRRepositoryFormHandler editing entries of ann's secondaryAddresses map property. The
 * form helper builds a new handler aimed at ann's profile, that property and a map key, with
 * address1 required and values given as name/value pairs. Create, update and delete are then run,
 * and each is checked against the map, the ItemUpdateAgentEvent last recorded by the message sink,
 * and the handler's error messages. The second test covers a duplicate key, a missing key, a
 * missing field and cancel.
 */
package atg.commerce.csr.repository;

import static org.junit.Assert.*;

import atg.agent.events.ItemUpdateAgentEvent;
import atg.commerce.csr.util.CscFixture;
import atg.dms.patchbay.RecordingMessageSink;
import atg.repository.MutableRepository;
import atg.repository.RepositoryItem;
import atg.servlet.DynamoHttpServletResponse;
import atg.userprofiling.Profile;
import atg.userprofiling.PropertyUpdate;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;

/** A customer's address (an item of a map property of the profile) edited through CSRRepositoryFormHandler. */
public class CSRRepositoryFormHandlerTest {
  CscFixture mFix;
  Profile mAnn;
  RecordingMessageSink mSink;

  @Before
  public void start() throws Exception {
    mFix = new CscFixture();
    mFix.request();
    mFix.agent("agent1");
    mFix.customer("ann");
    mAnn = (Profile) mFix.resolve("/atg/userprofiling/ActiveCustomerProfile");
    mSink = (RecordingMessageSink) mFix.resolve("/atg/dynamo/messaging/RecordingMessageSink");
  }

  /** The request-scoped form handler of a new request, set to put its item in ann's secondaryAddresses under pKey. */
  CSRRepositoryFormHandler form(String pKey, String... pValues) throws Exception {
    CSRRepositoryFormHandler form = (CSRRepositoryFormHandler)
        mFix.nucleus.createComponent("/atg/commerce/custsvc/repository/CSRRepositoryFormHandler");
    form.setRequiredFields(new String[] {"address1"});
    form.setUpdateRepositoryId(mAnn.getRepositoryId());
    form.setUpdatePropertyName("secondaryAddresses");
    form.setUpdateKey(pKey);
    // pValues must hold name/value pairs; an odd count makes pValues[i + 1] throw
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < pValues.length; i += 2) form.getValue().put(pValues[i], pValues[i + 1]);
    return form;
  }

  Map addresses() { return (Map) mAnn.getPropertyValue("secondaryAddresses"); }

  /**
   * The last recorded message must be an ItemUpdateAgentEvent for ann; its first property update
   * is returned.
   */
  PropertyUpdate lastUpdate() throws Exception {
    ItemUpdateAgentEvent event = (ItemUpdateAgentEvent) mSink.getObjects().get(mSink.getObjects().size() - 1);
    assertEquals(mAnn.getRepositoryId(), event.getItemId());
    return (PropertyUpdate) event.getPropertyUpdates().get(0);
  }

  static String error(CSRRepositoryFormHandler pForm) {
    // Throws if the handler recorded no form exception.
    return ((Exception) pForm.getFormExceptions().get(0)).getMessage();
  }

  @Test
  public void createsUpdatesAndDeletesAnAddressOfTheCustomer() throws Exception {
    CSRRepositoryFormHandler form = form("work", "address1", "5 Main St", "city", "Boston");
    form.handleCreate(mFix.request(), new DynamoHttpServletResponse());
    assertFalse(form.getFormExceptions().toString(), form.getFormError());
    RepositoryItem work = (RepositoryItem) addresses().get("work");
    assertEquals("Boston", work.getPropertyValue("city"));
    // Creating an entry is reported as an update of ann's profile at the map key path.
    assertEquals("secondaryAddresses[work]", lastUpdate().getPropertyName());
    assertEquals("atg.agent.UpdateProfile", mSink.getLastJMSType());

    form = form("work", "address1", "5 Main St", "city", "Lynn");
    // An update targets the existing address item through its repository id.
    form.setRepositoryId(work.getRepositoryId());
    form.handleUpdate(mFix.request(), new DynamoHttpServletResponse());
    assertFalse(form.getFormExceptions().toString(), form.getFormError());
    assertEquals("Lynn", work.getPropertyValue("city"));
    assertEquals("secondaryAddresses[work].city", lastUpdate().getPropertyName());
    // The event records the changed property's path and its value before the update.
    assertEquals("Boston", lastUpdate().getOldValue());

    MutableRepository profiles = (MutableRepository) mAnn.getRepository();
    atg.repository.MutableRepositoryItem card = profiles.createItem("credit-card");
    card.setPropertyValue("billingAddress", work); // referred to by another item: not deleted
    profiles.addItem(card);
    form = form("work");
    form.setRepositoryId(work.getRepositoryId());
    form.handleDelete(mFix.request(), new DynamoHttpServletResponse());
    // The delete is refused while the card refers to the address, and the map entry stays.
    assertEquals("The item is still referred to by other items and cannot be deleted.", error(form));
    assertSame(work, addresses().get("work"));

    // Once the reference is cleared the delete removes both the map entry and the contactInfo
    // item.
    card.setPropertyValue("billingAddress", null);
    form = form("work");
    form.setRepositoryId(work.getRepositoryId());
    form.handleDelete(mFix.request(), new DynamoHttpServletResponse());
    assertFalse(form.getFormExceptions().toString(), form.getFormError());
    assertTrue(addresses().isEmpty());
    assertNull(profiles.getItem(work.getRepositoryId(), "contactInfo"));
  }

  @Test
  public void refusesADuplicateOrMissingKeyAndAMissingFieldAndCancels() throws Exception {
    // Creates the "home" entry first, so the next create with that key must fail.
    form("home", "address1", "1 Elm St").handleCreate(mFix.request(), new DynamoHttpServletResponse());
    CSRRepositoryFormHandler form = form("home", "address1", "2 Oak Av");
    form.handleCreate(mFix.request(), new DynamoHttpServletResponse());
    assertEquals("The key home is already in use.", error(form));

    form = form(null, "address1", "2 Oak Av");
    form.handleCreate(mFix.request(), new DynamoHttpServletResponse());
    assertEquals("Missing required value: updateKey", error(form));

    form = form("work", "city", "Salem");
    form.handleCreate(mFix.request(), new DynamoHttpServletResponse());
    // The missing field is named in capitals, and the failed creates leave only "home" in the map.
    assertEquals("Missing required value: ADDRESS1", error(form));
    assertEquals(1, addresses().size());

    form.getEditValue().put("city", "Salem");
    form.setRepositoryId("x");
    form.setCancelURL("/addresses");
    // handleCancel returns false without a form error and clears the edit values, values, update
    // key and repository id.
    assertFalse(form.handleCancel(mFix.request(), new DynamoHttpServletResponse()));
    assertFalse(form.getFormError());
    assertTrue(form.getEditValue().isEmpty() && form.getValue().isEmpty());
    assertNull(form.getUpdateKey());
    assertNull(form.getRepositoryId());
  }
}
