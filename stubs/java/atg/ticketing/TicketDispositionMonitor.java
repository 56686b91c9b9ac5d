/* Stand-in for the ATG platform's atg.ticketing.TicketDispositionMonitor: decides whether a transient ticket may be
   discarded rather than saved, and whether its owner may change. */
package atg.ticketing;

import atg.repository.RepositoryItem;

public interface TicketDispositionMonitor {
  boolean shouldDiscard(RepositoryItem pTicket);
  boolean shouldDiscardImmediately(RepositoryItem pTicket);
  boolean isOwnerChangeable(RepositoryItem pTicket, String pNewOwnerId);
}
