/* Stand-in for the ATG platform's atg.svc.agent.environment.EnvironmentTools: the agent's environment (the agent, the
   active customer, the customer being viewed, the current site, the active ticket, the call) and its changes.
   initializeChange builds an EnvironmentChangeState: the host's details for its own keys (changeActiveCustomer with
   input newCustomerId), each monitor's details for the key, then, for every detail (those added meanwhile too), the
   details that depend on it, each monitor's in turn; a detail that contradicts one already there is an
   EnvironmentChangeDetailConflict. applyChanges sets the host's objects, has each monitor apply, reverts all when
   one fails, then calls each monitor's postApplyChanges. */
package atg.svc.agent.environment;

import atg.multisite.Site;
import atg.multisite.SiteContext;
import atg.multisite.SiteContextException;
import atg.multisite.SiteContextManager;
import atg.nucleus.GenericService;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.servlet.ServletUtil;
import atg.userprofiling.Profile;
import atg.userprofiling.ProfileTools;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

public class EnvironmentTools extends GenericService {
  public static final String ACTIVE_CUSTOMER = EnvironmentChangeState.ACTIVE_CUSTOMER;
  public static final String CURRENT_SITE = "currentSite";
  public static final String ACTIVE_TICKET = "activeTicket";
  private List<EnvironmentMonitor> mEnvironmentMonitors = new ArrayList<>();
  private ProfileTools mProfileTools;
  private Profile mAgentProfile;
  private Profile mActiveCustomerProfile;
  private Profile mViewCustomerProfile;
  private CallState mCallState;
  private SiteContextManager mSiteContextManager;
  private Repository mTicketRepository;
  private String mTicketItemDescriptorName = "ticket";
  private TransactionManager mTransactionManager;
  private Site mCurrentSite;
  private RepositoryItem mActiveTicket;

  public List<EnvironmentMonitor> getEnvironmentMonitors() { return mEnvironmentMonitors; }
  public void setEnvironmentMonitors(List<EnvironmentMonitor> pMonitors) { mEnvironmentMonitors = pMonitors; }
  public ProfileTools getProfileTools() { return mProfileTools; }
  public void setProfileTools(ProfileTools pProfileTools) { mProfileTools = pProfileTools; }
  public Profile getAgentProfile() { return mAgentProfile; }
  public void setAgentProfile(Profile pProfile) { mAgentProfile = pProfile; }
  public Profile getActiveCustomerProfile() { return mActiveCustomerProfile; }
  public void setActiveCustomerProfile(Profile pProfile) { mActiveCustomerProfile = pProfile; }
  public Profile getViewCustomerProfile() { return mViewCustomerProfile; }
  public void setViewCustomerProfile(Profile pProfile) { mViewCustomerProfile = pProfile; }
  public CallState getCallState() { return mCallState; }
  public void setCallState(CallState pCallState) { mCallState = pCallState; }
  public SiteContextManager getSiteContextManager() { return mSiteContextManager; }
  public void setSiteContextManager(SiteContextManager pManager) { mSiteContextManager = pManager; }
  public Repository getTicketRepository() { return mTicketRepository; }
  public void setTicketRepository(Repository pRepository) { mTicketRepository = pRepository; }
  public String getTicketItemDescriptorName() { return mTicketItemDescriptorName; }
  public void setTicketItemDescriptorName(String pName) { mTicketItemDescriptorName = pName; }
  private atg.ticketing.TicketingManager mTicketingManager;
  public atg.ticketing.TicketingManager getTicketingManager() { return mTicketingManager; }
  public void setTicketingManager(atg.ticketing.TicketingManager pManager) { mTicketingManager = pManager; }
  /** The EnvironmentTools component of the running Nucleus. */
  public static EnvironmentTools getInstance() {
    return (EnvironmentTools) atg.nucleus.Nucleus.getGlobalNucleus().resolveName("/atg/svc/agent/environment/EnvironmentTools");
  }
  private String mAgentApplicationName = "CSC";
  /** The name of the agent's application, recorded on the ticket activities it creates. */
  public String getAgentApplicationName() { return mAgentApplicationName; }
  public void setAgentApplicationName(String pName) { mAgentApplicationName = pName; }
  /** The ticket the agent is viewing (not necessarily the active one). */
  private RepositoryItem mViewTicket;
  public RepositoryItem getViewTicket() { return mViewTicket; }
  public void setViewTicket(RepositoryItem pTicket) { mViewTicket = pTicket; }

  public TransactionManager getTransactionManager() { return mTransactionManager; }
  public void setTransactionManager(TransactionManager pManager) { mTransactionManager = pManager; }

  /** True when the transaction of this thread is marked for rollback. */
  public boolean isTransactionMarkedAsRollBack() {
    try {
      Transaction tx = getTransactionManager() == null ? null : getTransactionManager().getTransaction();
      return tx != null && tx.getStatus() == Status.STATUS_MARKED_ROLLBACK;
    } catch (SystemException e) {
      return false;
    }
  }

  private atg.web.messaging.MessageTools mMessageTools;
  /** Where the agent's page messages go. */
  public atg.web.messaging.MessageTools getMessageTools() { return mMessageTools; }
  public void setMessageTools(atg.web.messaging.MessageTools pMessageTools) { mMessageTools = pMessageTools; }

  public Locale getUserLocale() { return ServletUtil.getUserLocale(); }
  public Site getCurrentSite() throws EnvironmentException { return mCurrentSite; }
  public RepositoryItem getActiveTicket() { return mActiveTicket; }
  public String getActiveTicketId() { return mActiveTicket == null ? null : mActiveTicket.getRepositoryId(); }
  public SiteContext getSiteContext(Site pSite) throws EnvironmentException {
    if (pSite == null) throw new EnvironmentException("No site for a site context");
    return new SiteContext(pSite);
  }

  /** The environment object pName: the host's current site, else the first monitor's that has one, or null. */
  public Object getEnvironmentObject(String pName) {
    if (CURRENT_SITE.equals(pName)) return mCurrentSite;
    for (EnvironmentMonitor monitor : mEnvironmentMonitors) {
      try {
        Object object = monitor.getEnvironmentObject(pName);
        if (object != null) return object;
      } catch (EnvironmentException e) {
        if (isLoggingError()) logError(e);
      }
    }
    return null;
  }

  // ---- customers

  public boolean doesProfileExist(String pProfileId) throws EnvironmentException {
    return findProfileItem(pProfileId) != null;
  }

  private RepositoryItem findProfileItem(String pProfileId) throws EnvironmentException {
    try {
      return pProfileId == null ? null
          : getProfileTools().getProfileRepository().getItem(pProfileId, getProfileTools().getDefaultProfileType());
    } catch (RepositoryException e) {
      throw new EnvironmentException(e);
    }
  }

  /** Makes the stored customer pProfileId the one being viewed. */
  public void loadViewProfile(String pProfileId) throws EnvironmentException {
    RepositoryItem item = findProfileItem(pProfileId);
    if (item == null) item = newProfileItem(pProfileId);
    getViewCustomerProfile().setDataSource(item);
  }

  private RepositoryItem newProfileItem(String pProfileId) throws EnvironmentException {
    try {
      return getProfileTools().getProfileRepository().createItem(pProfileId, getProfileTools().getDefaultProfileType());
    } catch (RepositoryException e) {
      throw new EnvironmentException(e);
    }
  }

  /** Adds the change of the active customer to the stored customer pProfileId. */
  public void addChangeActiveProfileDetail(String pProfileId, EnvironmentChangeState pState)
      throws EnvironmentException {
    RepositoryItem item = findProfileItem(pProfileId);
    if (item == null) throw new EnvironmentException("No customer profile " + pProfileId);
    pState.addChangeDetail(new EnvironmentChangeDetail(ACTIVE_CUSTOMER, activeCustomerItem(), activeCustomerId(),
                                                       pProfileId, item, false));
  }

  /** Adds the change of the active customer to a new, transient customer of id pProfileId. */
  public void addNewActiveProfileDetail(String pProfileId, EnvironmentChangeState pState) throws EnvironmentException {
    RepositoryItem profile = newProfileItem(pProfileId);
    initializeDefaultsForProfile((atg.repository.MutableRepositoryItem) profile);
    pState.addChangeDetail(new EnvironmentChangeDetail(ACTIVE_CUSTOMER, activeCustomerItem(), activeCustomerId(),
                                                       pProfileId, profile, true));
  }

  /** Has each monitor set its defaults on a new customer profile. */
  public void initializeDefaultsForProfile(atg.repository.MutableRepositoryItem pProfile) throws EnvironmentException {
    for (EnvironmentMonitor monitor : mEnvironmentMonitors) monitor.initializeDefaultsForProfile(pProfile);
  }

  private RepositoryItem activeCustomerItem() {
    return getActiveCustomerProfile() == null ? null : getActiveCustomerProfile().getDataSource();
  }
  private String activeCustomerId() {
    RepositoryItem item = activeCustomerItem();
    return item == null ? null : item.getRepositoryId();
  }

  /** The active customer once pState is applied. */
  public RepositoryItem getCurrentActiveCustomerProfile(EnvironmentChangeState pState) {
    EnvironmentChangeDetail detail = pState.getEnvironmentChangeDetail(ACTIVE_CUSTOMER);
    return detail != null ? (RepositoryItem) detail.getNewObject() : getActiveCustomerProfile();
  }

  // ---- sites and tickets

  public void addChangeSiteDetail(String pSiteId, EnvironmentChangeState pState) throws EnvironmentException {
    Site site;
    try {
      site = getSiteContextManager().getSite(pSiteId);
    } catch (SiteContextException e) {
      throw new EnvironmentException(e);
    }
    if (site == null) throw new EnvironmentException("No site " + pSiteId);
    pState.addChangeDetail(new EnvironmentChangeDetail(CURRENT_SITE, mCurrentSite,
        mCurrentSite == null ? null : mCurrentSite.getId(), pSiteId, site, false));
  }

  /** The current site once pState is applied. */
  public Site getCurrentActiveSite(EnvironmentChangeState pState) throws EnvironmentException {
    EnvironmentChangeDetail detail = pState.getEnvironmentChangeDetail(CURRENT_SITE);
    return detail != null ? (Site) detail.getNewObject() : getCurrentSite();
  }

  public void addChangeActiveTicketDetail(String pTicketId, EnvironmentChangeState pState)
      throws EnvironmentException {
    RepositoryItem ticket = null;
    try {
      if (getTicketRepository() != null) ticket = getTicketRepository().getItem(pTicketId, getTicketItemDescriptorName());
    } catch (RepositoryException e) {
      throw new EnvironmentException(e);
    }
    if (ticket == null) throw new EnvironmentException("No ticket " + pTicketId);
    pState.addChangeDetail(new EnvironmentChangeDetail(ACTIVE_TICKET, mActiveTicket, getActiveTicketId(), pTicketId,
                                                       ticket, false));
  }

  // ---- changes

  public EnvironmentChangeState initializeChange(String pApplicationName, String pChangeKey, Map pInputParameters,
      TicketDispositionOptions pTicketDispositionOptions, boolean pSkipWarnings) throws EnvironmentException {
    EnvironmentChangeState state =
        new EnvironmentChangeState(pApplicationName, pChangeKey, pInputParameters, pTicketDispositionOptions);
    if ("changeActiveCustomer".equals(pChangeKey)) {
      addChangeActiveProfileDetail((String) state.getInputParameter("newCustomerId"), state);
    }
    for (EnvironmentMonitor monitor : mEnvironmentMonitors) monitor.generateChangeDetailsForChangeKey(pChangeKey, state);
    List<EnvironmentChangeDetail> done = new ArrayList<>();
    List<EnvironmentChangeDetail> todo;
    while (!(todo = pending(state, done)).isEmpty()) {
      for (EnvironmentChangeDetail detail : todo) {
        done.add(detail);
        for (EnvironmentMonitor monitor : mEnvironmentMonitors) monitor.generateDependentChangeDetails(detail, state);
      }
    }
    if (!pSkipWarnings) {
      for (EnvironmentMonitor monitor : mEnvironmentMonitors) monitor.createWarningsForEnvironmentChange(state);
    }
    return state;
  }

  private static List<EnvironmentChangeDetail> pending(EnvironmentChangeState pState, List<EnvironmentChangeDetail> pDone) {
    List<EnvironmentChangeDetail> todo = pState.getEnvironmentChangeDetails();
    todo.removeAll(pDone);
    return todo;
  }

  public void applyChanges(EnvironmentChangeState pState) throws EnvironmentException {
    try {
      applyHostDetails(pState, false);
      for (EnvironmentMonitor monitor : mEnvironmentMonitors) monitor.applyChanges(pState);
    } catch (EnvironmentException | RuntimeException e) {
      revertChanges(pState);
      throw e;
    }
    for (EnvironmentMonitor monitor : mEnvironmentMonitors) monitor.postApplyChanges(pState);
  }

  public void revertChanges(EnvironmentChangeState pState) {
    for (int i = mEnvironmentMonitors.size() - 1; i >= 0; i--) mEnvironmentMonitors.get(i).revertChanges(pState);
    applyHostDetails(pState, true);
  }

  private void applyHostDetails(EnvironmentChangeState pState, boolean pRevert) {
    EnvironmentChangeDetail customer = pState.getEnvironmentChangeDetail(ACTIVE_CUSTOMER);
    if (customer != null) {
      Object item = pRevert ? customer.getOldObject() : customer.getNewObject();
      getActiveCustomerProfile().setDataSource((RepositoryItem) item);
    }
    EnvironmentChangeDetail site = pState.getEnvironmentChangeDetail(CURRENT_SITE);
    if (site != null) {
      mCurrentSite = (Site) (pRevert ? site.getOldObject() : site.getNewObject());
      try {
        if (mCurrentSite != null) getSiteContextManager().pushSiteContext(new SiteContext(mCurrentSite));
      } catch (atg.multisite.SiteContextException e) {
        throw new IllegalStateException(e);
      }
    }
    EnvironmentChangeDetail ticket = pState.getEnvironmentChangeDetail(ACTIVE_TICKET);
    if (ticket != null) mActiveTicket = (RepositoryItem) (pRevert ? ticket.getOldObject() : ticket.getNewObject());
  }
}
