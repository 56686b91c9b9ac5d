package atg.svc.ui.formhandlers;

import atg.commerce.csr.environment.CSREnvironmentTools;
import atg.multisite.access.SiteAccessException;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.svc.repository.beans.RecentTickets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * <p>
 * It provides a simple form handler for refreshing the current collection of
 * RecentTicket beans and then making those available for display in the CSR UI.
 * <p>
 * 
 */
public class CSRRecentTicketsFormHandler extends RecentTicketsFormHandler {

	/** Class version */
	public static final String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/svc/ui/formhandlers/CSRRecentTicketsFormHandler.java#2 $$Change: 1180288 $";

	private static final String REALM_ID_PROPERTY = "realmId";
	private static final String SITE_ID_PROPERTY = "siteId";

	/** the CSREnvironmentTools instance */
	protected CSREnvironmentTools mCSREnvironmentTools;

	public void setCSREnvironmentTools(CSREnvironmentTools pCSREnvironmentTools) {
		mCSREnvironmentTools = pCSREnvironmentTools;
	}

	public CSREnvironmentTools getCSREnvironmentTools() {
		return mCSREnvironmentTools;
	}

	/**
	 * Override the getter for the recent tickets.  We'll get the list of tickets
	 * from super and then filter out any tickets with a site that don't have a realm
	 * accessible to the CSRAgent.
	 */
	@Override
	public Collection<RecentTickets> getRecentTickets() {
		Collection<RecentTickets> tickets = super.getRecentTickets();

		// filter the tickets based on realm id
		Collection<RecentTickets> filteredTicketList = new ArrayList<>();

		CSREnvironmentTools envtools = getCSREnvironmentTools();
		// When site access control is off, the list from super is returned unfiltered.
		if(envtools.isSiteAccessControlOn()) {
			try {

				List<String> realmIds = envtools.getCSRAgentTools().getAgentAccessibleRealmIds();
				Iterator<RecentTickets> recentTicketItr = tickets.iterator();
				while (recentTicketItr.hasNext()) {
					RecentTickets tempTicket = recentTicketItr.next();
					String ticketRealmId = null;
					String ticketSiteId = null;
					String ticketId = tempTicket.getTicketId();
					
					try {
						// Each ticket is reloaded to read its realm and site. If loading fails,
						// that ticket is logged and dropped while the rest are still checked.
						RepositoryItem ticket = getTicketingManager().getTicketByID(ticketId);
						ticketRealmId = (String)ticket.getPropertyValue(REALM_ID_PROPERTY);
						ticketSiteId = (String)ticket.getPropertyValue(SITE_ID_PROPERTY);
						// Tickets with no site are always kept. Tickets with a site are kept only
						// when their realm is among the agent's accessible realms.
						if (realmIds.contains(ticketRealmId) || ticketSiteId == null)
							filteredTicketList.add(tempTicket);
					} catch (Exception e) {
						if (isLoggingError()) {
							logError(e);
						}
					}
				}
				// This is a new list that keeps super's order.
				return filteredTicketList;
			} catch (SiteAccessException sae) {
				if (isLoggingError()) {
					logError(sae);
				}
				// If the agent's accessible realms cannot be read, the unfiltered list is
				// returned.
				return tickets;
			} catch (RepositoryException re) {
				if (isLoggingError()) {
					logError(re);
				}
				return tickets;
			}
		}
		
		// return the currently available list of recent tickets
		return tickets;
	}

}
