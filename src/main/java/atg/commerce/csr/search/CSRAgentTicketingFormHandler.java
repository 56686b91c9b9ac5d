package atg.commerce.csr.search;

import atg.commerce.csr.environment.CSREnvironmentTools;
import atg.droplet.DropletException;
import atg.multisite.access.SiteAccessException;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.svc.agent.ticketing.Messages;
import atg.svc.agent.ui.formhandlers.AgentTicketingFormHandler;

import java.util.List;

/**
 * Provides methods for finding tickets by id and viewing them on the CSR interface.
 * This class also makes sure the found ticket belongs to a realm this CSR can administer.
 *  - This extends the AgentTicketingFormHandler and inherits existing properties.
 */
public class CSRAgentTicketingFormHandler extends AgentTicketingFormHandler {

  /** Class Version */
  public static final String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/search/CSRAgentTicketingFormHandler.java#2 $$Change: 1174351 $";

  /** Ticket site id property name */
  private static final String TICKET_SITE_ID_PROPERTY_VALUE = "siteId";

  /** Unable to find ticket warning */
  private static final String UNABLE_TO_FIND_TICKET_WARNING = "unableToFindTicketId";

  //-------------------------------------
  /** CSR Environment Tools */
  protected CSREnvironmentTools mCSREnvironmentTools;

  /**
   * Sets CSREnvironmentTools.
   *
   * @param pCSREnvironmentTools - The CSREnvironmentTools to set
   */
  public void setCSREnvironmentTools(CSREnvironmentTools pCSREnvironmentTools) {
    mCSREnvironmentTools = pCSREnvironmentTools;
  }

  /**
   * Returns CSREnvironmentTools.
   *
   * @return mCSREnvironmentTools - The CSREnvironmentTools
   */
  public CSREnvironmentTools getCSREnvironmentTools() {
    return mCSREnvironmentTools;
  }

  //-------------------------------------
  /**
   * Associates an existing ticket. When site access control is set to on it ensures the
   * found ticket belongs to a realm this CSR can administer.
   */
  @Override
  protected boolean associateTicket() {
    // The parent's result stands unless site access control is on, or the lookup below fails while
    // it is on.
    boolean associatedTicket = super.associateTicket();

    //Get the ticket id
    String ticketId = getTicketId();
    CSREnvironmentTools envtools = getCSREnvironmentTools();

    // Any failure in this block, such as a null ticket or an unset envtools, reaches the outer
    // catch. That catch forces false only when access control is on.
    try {

      //Get ticket from ticket id
      RepositoryItem ticket = getManager().getTicketByID(ticketId);

      //Site the ticket belongs to
      String ticketSiteId = (String) ticket.getPropertyValue( TICKET_SITE_ID_PROPERTY_VALUE );

      //If site access control is on, check if ticket can be viewed
      if (envtools.isSiteAccessControlOn()) {
        try {
          //Get agent accessible realm IDs and the realm of the ticket's site.
          List<String> realmIds = envtools.getCSRAgentTools().getAgentAccessibleRealmIds();
          // The ticket's site id may be null. The realm is still looked up, but a null site id is
          // never denied below.
          String ticketRealmId = envtools.getEnvironmentTools().getProfileTools().getProfileRealmManager().getRealmIdForSite( ticketSiteId );

          //Logging Agent & ticket Realms
          if (isLoggingDebug()) {
            logDebug( "Agent Accessible Realms: " + realmIds.toString() + "\nRealm id associated with searched Ticket: " + ticketRealmId );
          }

          //Check if ticket can be viewed
          if ((ticketSiteId != null) && (!realmIds.contains( ticketRealmId ))) {
            // Reached only when the ticket has a site whose realm is not among the agent's realms.
            // A ticket with no site goes to the else branch.
            addFormException( new DropletException(Messages.getString(UNABLE_TO_FIND_TICKET_WARNING) + ticketId) );
            associatedTicket = false;

            //logging
            if (isLoggingDebug()) {
              logDebug( Messages.getString(UNABLE_TO_FIND_TICKET_WARNING) + ticketId );
            }
          }
          else {
            // With access control on, this replaces the parent's result, so a ticket that passes
            // the realm check counts as associated.
            associatedTicket = true;

            //logging
            if (isLoggingDebug()) {
              logDebug( "associatedTicket = " + associatedTicket + "\nTicket found. ID: " + ticketId );
            }
          }
        } catch ( SiteAccessException sae ) {
          if (isLoggingError()) {
            logError( sae );
          }
          // If the agent's realms cannot be determined, the ticket is denied.
          associatedTicket = false;
        } catch ( RepositoryException re ) {
          if (isLoggingError()) {
            logError( re );
          }
          associatedTicket = false;
        }
      }
    } catch ( Exception e ) {
      if (isLoggingError()) {
        logError( e );
      }
      // envtools is checked again because it may be the null value that raised the exception.
      if ((envtools != null) && envtools.isSiteAccessControlOn()) {
        associatedTicket = false;
      }
    }

    return associatedTicket;
  }

  //-------------------------------------
  /**
   * Views a ticket. When site access control is set to on it ensures
   * the found ticket belongs to a realm this CSR can administer.
   */
  @Override
  protected boolean viewTicket() {
    boolean viewTicket = super.viewTicket();

    //Get the ticket id
    String ticketId = getTicketId();
    CSREnvironmentTools envtools = getCSREnvironmentTools();

    try {

      //Get ticket from ticket id
      RepositoryItem ticket = getManager().getTicketByID(ticketId);

      //Site the ticket belongs to
      String ticketSiteId = (String) ticket.getPropertyValue( TICKET_SITE_ID_PROPERTY_VALUE );

      //If site access control is on, check if ticket can be viewed
      if (envtools.isSiteAccessControlOn()) {
        try {
          //Get agent accessible realm IDs and the realm of the ticket's site.
          List<String> realmIds = envtools.getCSRAgentTools().getAgentAccessibleRealmIds();
          String ticketRealmId = envtools.getEnvironmentTools().getProfileTools().getProfileRealmManager().getRealmIdForSite( ticketSiteId );

          //Logging Agent & ticket Realms
          if (isLoggingDebug()) {
            logDebug( "Agent Accessible Realms: " + realmIds.toString() + "\nRealm id associated with searched Ticket: " + ticketRealmId );
          }

          //Check if ticket can be viewed
          if ((ticketSiteId != null) && (!realmIds.contains( ticketRealmId ))) {

            //Reset view ticket
            envtools.getEnvironmentTools().setViewTicket( null );

            // The view ticket is cleared above before the error is added, so the denied ticket
            // does not stay as the view ticket.
            addFormException( new DropletException(Messages.getString(UNABLE_TO_FIND_TICKET_WARNING) + ticketId) );
            viewTicket = false;

            //logging
            if (isLoggingDebug()) {
              logDebug( Messages.getString(UNABLE_TO_FIND_TICKET_WARNING) + ticketId );
            }
          }
          else {
            viewTicket = true;

            //logging
            if (isLoggingDebug()) {
              logDebug( "viewTicket = " + viewTicket + "\nTicket found. ID: " + ticketId );
            }
          }
        } catch ( SiteAccessException sae ) {
          if (isLoggingError()) {
            logError( sae );
          }
          // Realm lookup failures also clear the view ticket and deny, as a failed check does.
          envtools.getEnvironmentTools().setViewTicket( null );
          viewTicket = false;
        } catch ( RepositoryException re ) {
          if (isLoggingError()) {
            logError( re );
          }
          envtools.getEnvironmentTools().setViewTicket( null );
          viewTicket = false;
        }
      }
    } catch ( Exception e ) {
      if (isLoggingError()) {
        logError( e );
      }
      if ((envtools != null) && envtools.isSiteAccessControlOn()) {
        viewTicket = false;
        // Environment tools are null-checked because a null here may be what threw.
        if (envtools.getEnvironmentTools() != null) {
          envtools.getEnvironmentTools().setViewTicket( null );
        }
      }
    }

    return viewTicket;
  }
}
