/* Stand-in for the ATG platform's atg.ticketing.TicketingManager: the tickets of the ticket repository and their
   activities. A new ticket is transient: it is kept here by id (and its activities in its "activities" list) until
   saveTicket adds it and its activities to the repository, or it is discarded; the ticket disposition monitor says
   whether a transient ticket may be discarded. Activities are items of the repository's sub-types of ticketActivity,
   one item descriptor an activity type. */
package atg.ticketing;

import atg.nucleus.GenericService;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.Query;
import atg.repository.QueryBuilder;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;
import atg.userprofiling.PropertyUpdate;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class TicketingManager extends GenericService {
  private MutableRepository mTicketRepository;
  private String mTicketItemDescriptorName = "ticket";
  private TicketDispositionMonitor mTicketDispositionMonitor;
  private final Map<String, MutableRepositoryItem> mTransientTickets = new ConcurrentHashMap<>();
  private final AtomicLong mNextId = new AtomicLong(1000);

  public MutableRepository getTicketRepository() { return mTicketRepository; }
  public void setTicketRepository(MutableRepository pTicketRepository) { mTicketRepository = pTicketRepository; }
  public String getTicketItemDescriptorName() { return mTicketItemDescriptorName; }
  public void setTicketItemDescriptorName(String pName) { mTicketItemDescriptorName = pName; }
  public TicketDispositionMonitor getTicketDispositionMonitor() { return mTicketDispositionMonitor; }
  public void setTicketDispositionMonitor(TicketDispositionMonitor pMonitor) { mTicketDispositionMonitor = pMonitor; }

  private static Timestamp now() { return new Timestamp(System.currentTimeMillis()); }

  /** A new transient ticket, owned by the agent, status Open, kept by id until saved. */
  public MutableRepositoryItem createTicket(RepositoryItem pAgentProfile) throws TicketingException {
    try {
      MutableRepositoryItem ticket =
          getTicketRepository().createItem("tkt" + mNextId.incrementAndGet(), getTicketItemDescriptorName());
      ticket.setPropertyValue("status", "Open");
      ticket.setPropertyValue("owningAgentId", pAgentProfile == null ? null : pAgentProfile.getRepositoryId());
      ticket.setPropertyValue("creationTime", now());
      ticket.setPropertyValue("lastModifiedTime", now());
      mTransientTickets.put(ticket.getRepositoryId(), ticket);
      return ticket;
    } catch (RepositoryException e) {
      throw new TicketingException(e);
    }
  }

  /** The transient ticket kept under pTicketId, else the stored one, else null. */
  public RepositoryItem getTicketByID(String pTicketId) throws TicketingException {
    if (pTicketId == null) return null;
    RepositoryItem ticket = mTransientTickets.get(pTicketId);
    if (ticket != null) return ticket;
    try {
      return getTicketRepository().getItem(pTicketId, getTicketItemDescriptorName());
    } catch (RepositoryException e) {
      throw new TicketingException(e);
    }
  }

  public RepositoryView getTicketRepositoryView() throws RepositoryException {
    return getTicketRepository().getView(getTicketItemDescriptorName());
  }

  /** A new transient activity of the type pActivityType (an item descriptor), by the agent, for the application. */
  public MutableRepositoryItem createActivity(String pActivityType, String pApplicationName,
      RepositoryItem pAgentProfile, String pActivityId) throws TicketingException {
    try {
      MutableRepositoryItem activity = getTicketRepository().createItem(
          pActivityId != null ? pActivityId : "act" + mNextId.incrementAndGet(), pActivityType);
      activity.setPropertyValue("applicationName", pApplicationName);
      activity.setPropertyValue("agentId", pAgentProfile == null ? null : pAgentProfile.getRepositoryId());
      activity.setPropertyValue("creationTime", now());
      return activity;
    } catch (RepositoryException e) {
      throw new TicketingException(e);
    }
  }

  /** An UpdateProfile activity for the changes pPropertyUpdates made to the customer pProfileId; each change is a
      PropertyUpdate item owned by the activity. */
  public RepositoryItem createProfileUpdateActivity(String pApplicationName, RepositoryItem pAgentProfile,
      String pActivityId, String pProfileId, Collection pPropertyUpdates) throws TicketingException {
    MutableRepositoryItem activity = createActivity("UpdateProfile", pApplicationName, pAgentProfile, pActivityId);
    activity.setPropertyValue("profileId", pProfileId);
    try {
      for (Object o : pPropertyUpdates) {
        PropertyUpdate update = (PropertyUpdate) o;
        MutableRepositoryItem item = getTicketRepository().createItem("PropertyUpdate");
        item.setPropertyValue("propertyName", update.getPropertyName());
        item.setPropertyValue("oldValue", update.getOldValue() == null ? null : String.valueOf(update.getOldValue()));
        item.setPropertyValue("newValue", update.getNewValue() == null ? null : String.valueOf(update.getNewValue()));
        item.setPropertyValue("updateType", update.getUpdateType());
        item.setPropertyValue("owner", activity.getRepositoryId());
        getTicketRepository().addItem(item);
      }
    } catch (RepositoryException e) {
      throw new TicketingException(e);
    }
    return activity;
  }

  /** Adds the activity to the ticket's activities; on a stored ticket the activity is stored too. */
  public void addTicketActivity(RepositoryItem pTicket, RepositoryItem pAgentProfile, RepositoryItem pActivity)
      throws TicketingException {
    if (pTicket == null || pActivity == null) throw new TicketingException("No ticket or activity to add");
    MutableRepositoryItem ticket = (MutableRepositoryItem) pTicket;
    ((MutableRepositoryItem) pActivity).setPropertyValue("ticket", ticket);
    ((List) ticket.getPropertyValue("activities")).add(pActivity);
    ticket.setPropertyValue("lastModifiedTime", now());
    try {
      if (!ticket.isTransient()) {
        if (pActivity.isTransient()) getTicketRepository().addItem((MutableRepositoryItem) pActivity);
        getTicketRepository().updateItem(ticket);
      }
    } catch (RepositoryException e) {
      throw new TicketingException(e);
    }
  }

  /** Stores a transient ticket and its activities (an owner is set to the agent when it has none). */
  public void saveTicket(RepositoryItem pTicket, RepositoryItem pAgentProfile) throws TicketingException {
    MutableRepositoryItem ticket = (MutableRepositoryItem) pTicket;
    try {
      if (ticket.getPropertyValue("owningAgentId") == null && pAgentProfile != null) {
        ticket.setPropertyValue("owningAgentId", pAgentProfile.getRepositoryId());
      }
      ticket.setPropertyValue("lastModifiedTime", now());
      if (ticket.isTransient()) {
        getTicketRepository().addItem(ticket);
        mTransientTickets.remove(ticket.getRepositoryId());
        for (Object activity : (List) ticket.getPropertyValue("activities")) {
          if (((RepositoryItem) activity).isTransient()) getTicketRepository().addItem((MutableRepositoryItem) activity);
        }
      } else {
        getTicketRepository().updateItem(ticket);
      }
    } catch (RepositoryException e) {
      throw new TicketingException(e);
    }
  }

  /** True when the disposition monitor lets the transient ticket go unsaved; without a monitor, false. */
  public boolean shouldDiscardTransientTicket(RepositoryItem pTicket) throws TicketingException {
    return getTicketDispositionMonitor() != null && getTicketDispositionMonitor().shouldDiscard(pTicket);
  }

  /** The query of the tickets of the agent's own: those it owns. */
  protected Query createMyTicketQuery(RepositoryItem pAgentProfile) throws RepositoryException {
    QueryBuilder qb = getTicketRepositoryView().getQueryBuilder();
    return qb.createComparisonQuery(qb.createPropertyQueryExpression("owningAgentId"),
        qb.createConstantQueryExpression(pAgentProfile.getRepositoryId()), QueryBuilder.EQUALS);
  }

  /** The stored tickets that createMyTicketQuery finds for the agent (none when its query is null). */
  public RepositoryItem[] getMyTickets(RepositoryItem pAgentProfile) throws TicketingException {
    try {
      Query query = createMyTicketQuery(pAgentProfile);
      RepositoryItem[] tickets = query == null ? null : getTicketRepositoryView().executeQuery(query);
      return tickets == null ? new RepositoryItem[0] : tickets;
    } catch (RepositoryException e) {
      throw new TicketingException(e);
    }
  }
}
