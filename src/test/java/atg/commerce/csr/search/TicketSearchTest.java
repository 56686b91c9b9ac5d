/*
 * Exercises ticket search, associating and viewing a ticket, and the recent-ticket list for an
 * agent allowed only on site us. Setup creates two sites with a realm each, turns profile realms
 * on and saves three tickets in turn: one per site realm and one with neither site nor realm.
 * Tests compare results with site access control off, where every ticket is reached, and on, where
 * the eu ticket must be filtered out or refused. The form handlers are Nucleus components, so
 * parameters and form exceptions carry over between calls, and the helpers reset them before use.
 */
package atg.commerce.csr.search;

import static org.junit.Assert.*;

import atg.commerce.csr.environment.CSREnvironmentTools;
import atg.commerce.csr.util.CscFixture;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryItem;
import atg.servlet.DynamoHttpServletResponse;
import atg.svc.repository.beans.RecentTickets;
import atg.svc.ui.formhandlers.CSRRecentTicketsFormHandler;
import atg.ticketing.TicketingManager;
import atg.userprofiling.ProfileRealmManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import org.junit.Before;
import org.junit.Test;

/**
 * The agent's ticket search, associating and viewing a ticket, and the recent tickets; with site access
 * control on, only the tickets of the realms of the agent's sites (and those of no site).
 */
public class TicketSearchTest {
  CscFixture mFix;
  MutableRepositoryItem mAgent;
  RepositoryItem mUs, mEu, mNoSite;

  @Before
  public void start() throws Exception {
    mFix = new CscFixture();
    mFix.request();
    mAgent = (MutableRepositoryItem) mFix.agent("agent1");
    // Only us is allowed, so with access control on, the euRealm ticket is outside the agent's
    // realms.
    mAgent.setPropertyValue("allowedSiteIds", new HashSet<>(Arrays.asList("us")));
    MutableRepository sites = (MutableRepository) mFix.resolve("/atg/multisite/SiteRepository");
    site(sites, "us", "usRealm");
    site(sites, "eu", "euRealm");
    ((ProfileRealmManager) mFix.resolve("/atg/userprofiling/ProfileRealmManager")).setProfileRealmsEnabled(true);
    TicketingManager manager = (TicketingManager) mFix.resolve("/atg/ticketing/TicketingManager");
    mUs = ticket(manager, "us", "usRealm");
    mEu = ticket(manager, "eu", "euRealm");
    // With no site and no realm, this ticket is expected to be visible whether access control is
    // on or off.
    mNoSite = ticket(manager, null, null);
  }

  /**
   * Creates a realm item with the given id and a site configuration, named by its id, that points
   * at it.
   */
  static void site(MutableRepository pSites, String pId, String pRealm) throws Exception {
    MutableRepositoryItem realm = pSites.createItem(pRealm, "realm");
    pSites.addItem(realm);
    MutableRepositoryItem site = pSites.createItem(pId, "siteConfiguration");
    site.setPropertyValue("name", pId);
    site.setPropertyValue("realm", realm);
    pSites.addItem(site);
  }

  RepositoryItem ticket(TicketingManager pManager, String pSiteId, String pRealmId) throws Exception {
    MutableRepositoryItem ticket = pManager.createTicket(mAgent);
    ticket.setPropertyValue("siteId", pSiteId);
    ticket.setPropertyValue("realmId", pRealmId);
    // Saved as the agent; the recent-ticket test expects them newest first, so in reverse of the
    // order saved in setup.
    pManager.saveTicket(ticket, mAgent);
    Thread.sleep(2); // distinct modification times for the recent tickets
    return ticket;
  }

  void siteAccessControl(boolean pOn) {
    ((CSREnvironmentTools) mFix.resolve(CSREnvironmentTools.CSR_ENVIRONMENTTOOLS_PATH)).setSiteAccessControlOn(pOn);
  }

  List<RepositoryItem> search(String pField, String pValue) throws Exception {
    CSRTicketSearchFormHandler form = (CSRTicketSearchFormHandler) mFix.resolve("/atg/svc/ui/formhandlers/TicketSearchFormHandler");
    form.getParamMap().clear();
    form.getParamMap().put(pField, pValue);
    form.resetFormExceptions();
    form.handleSearch(mFix.request(), new DynamoHttpServletResponse());
    // The form-exception list is the assertion message, so a failing search shows its errors.
    assertFalse(form.getFormExceptions().toString(), form.getFormError());
    // getSearchResults returns an array; wrapping it gives a list that tests compare in order or
    // as a set.
    return Arrays.asList(form.getSearchResults());
  }

  @Test
  public void searchFindsTheOpenTicketsOfTheAgentsRealms() throws Exception {
    // The result order is not checked here, only which tickets come back.
    assertEquals(new HashSet<>(Arrays.asList(mUs, mEu, mNoSite)), new HashSet<>(search("status", "Open")));
    siteAccessControl(true);
    assertEquals(new HashSet<>(Arrays.asList(mUs, mNoSite)), new HashSet<>(search("status", "Open")));
    assertEquals(Arrays.asList(mUs), search("id", mUs.getRepositoryId()));
    // An id search does not get round the realm filter: the eu ticket is not found by its own id.
    assertTrue(search("id", mEu.getRepositoryId()).isEmpty());
  }

  @Test
  public void aSearchFieldThatTicketsLackIsAFormError() throws Exception {
    CSRTicketSearchFormHandler form = (CSRTicketSearchFormHandler) mFix.resolve("/atg/svc/ui/formhandlers/TicketSearchFormHandler");
    // colour is no ticket property, so the search fails as a form error, leaves an empty results
    // array rather than null, and redirects to the error URL.
    form.getParamMap().put("colour", "red");
    form.setErrorURL("search.jsp?error");
    DynamoHttpServletResponse response = new DynamoHttpServletResponse();
    form.handleSearch(mFix.request(), response);
    assertTrue(form.getFormError());
    assertEquals(0, form.getSearchResults().length);
    assertEquals("search.jsp?error", response.getRedirectURL());
  }

  CSRAgentTicketingFormHandler ticketForm(String pTicketId) {
    CSRAgentTicketingFormHandler form =
        (CSRAgentTicketingFormHandler) mFix.resolve("/atg/svc/agent/ui/formhandlers/AgentTicketingFormHandler");
    // Exceptions from an earlier use of the shared form are cleared before the new ticket id is
    // set.
    form.resetFormExceptions();
    form.setTicketId(pTicketId);
    return form;
  }

  @Test
  public void associateMakesTheTicketActiveUnlessItsRealmIsClosedToTheAgent() throws Exception {
    // With access control still off, the eu ticket can be associated.
    CSRAgentTicketingFormHandler form = ticketForm(mEu.getRepositoryId());
    form.handleAssociateTicket(mFix.request(), new DynamoHttpServletResponse());
    assertFalse(form.getFormError());
    assertSame(mEu, mFix.envTools().getActiveTicket());

    siteAccessControl(true);
    // associateTicket returns whether the ticket became active; it is called directly here,
    // without a response.
    assertTrue(ticketForm(mUs.getRepositoryId()).associateTicket());
    assertSame(mUs, mFix.envTools().getActiveTicket());
    form = ticketForm(mEu.getRepositoryId());
    assertFalse(form.associateTicket());
    // A ticket closed to the agent is reported as not found by its id, with no mention of the
    // realm.
    assertEquals("Unable to find the ticket with ID: " + mEu.getRepositoryId(),
        ((Exception) form.getFormExceptions().get(0)).getMessage());

    form = ticketForm("no-such-ticket");
    assertFalse(form.associateTicket());
    assertTrue(form.getFormError());
  }

  @Test
  public void aRefusedTicketLeavesTheActiveTicketAsItWas() throws Exception {
    siteAccessControl(true);
    ticketForm(mUs.getRepositoryId()).handleAssociateTicket(mFix.request(), new DynamoHttpServletResponse());
    CSRAgentTicketingFormHandler form = ticketForm(mEu.getRepositoryId());
    form.handleAssociateTicket(mFix.request(), new DynamoHttpServletResponse());
    assertEquals("Unable to find the ticket with ID: " + mEu.getRepositoryId(),
        ((Exception) form.getFormExceptions().get(0)).getMessage());
    // The refused associate leaves the active ticket set just before in place.
    assertSame(mUs, mFix.envTools().getActiveTicket());

    // A second us ticket shows that after a refusal the same form still associates an allowed
    // ticket.
    RepositoryItem otherUs = ticket((TicketingManager) mFix.resolve("/atg/ticketing/TicketingManager"), "us", "usRealm");
    form = ticketForm(otherUs.getRepositoryId());
    form.handleAssociateTicket(mFix.request(), new DynamoHttpServletResponse());
    assertFalse(form.getFormError());
    assertSame(otherUs, mFix.envTools().getActiveTicket());
  }

  @Test
  public void viewShowsTheTicketUnlessItsRealmIsClosedToTheAgent() throws Exception {
    siteAccessControl(true);
    CSRAgentTicketingFormHandler form = ticketForm(mNoSite.getRepositoryId());
    form.handleViewTicket(mFix.request(), new DynamoHttpServletResponse());
    assertFalse(form.getFormError());
    // The no-site ticket can be viewed with access control on.
    assertSame(mNoSite, mFix.envTools().getViewTicket());

    form = ticketForm(mEu.getRepositoryId());
    assertFalse(form.viewTicket());
    assertTrue(form.getFormError());
    // Unlike a refused associate, a refused view leaves no view ticket: the no-site ticket viewed
    // above is no longer set.
    assertNull(mFix.envTools().getViewTicket());
  }

  List<String> recentIds() {
    CSRRecentTicketsFormHandler form = (CSRRecentTicketsFormHandler) mFix.resolve("/atg/svc/ui/formhandlers/RecentTicketsFormHandler");
    List<String> ids = new ArrayList<>();
    for (RecentTickets ticket : form.getRecentTickets()) ids.add(ticket.getTicketId());
    return ids;
  }

  @Test
  public void recentTicketsAreTheAgentsLatestOfItsRealms() throws Exception {
    // Newest first by save time: the no-site ticket was saved last, then eu, then us; the sleep in
    // ticket keeps these times apart.
    assertEquals(Arrays.asList(mNoSite.getRepositoryId(), mEu.getRepositoryId(), mUs.getRepositoryId()), recentIds());
    siteAccessControl(true);
    // With access control on, the eu ticket drops out and the other two keep their order.
    assertEquals(Arrays.asList(mNoSite.getRepositoryId(), mUs.getRepositoryId()), recentIds());
  }
}
