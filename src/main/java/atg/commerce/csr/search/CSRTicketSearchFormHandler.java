package atg.commerce.csr.search;

import atg.commerce.csr.environment.CSREnvironmentTools;
import atg.repository.Query;
import atg.repository.RepositoryException;
import atg.svc.ui.formhandlers.TicketSearchFormHandler;
import atg.svc.ui.formhandlers.exception.TicketSearchException;
import atg.ticketing.CSRTicketingManager;

/**
 *
 * This class restricts ticket searches in the CSR interface, when site access
 * control is on, to tickets that belong to a realm this CSR can administer.
 *
 *  This extends the TicketSearchFormHandler and inherits all existing properties.
 */
public class CSRTicketSearchFormHandler extends TicketSearchFormHandler {

  /** Class version */
  public static final String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/search/CSRTicketSearchFormHandler.java#2 $$Change: 1174351 $";

  //-------------------------------------
  // Property & tag values
  private static final String TICKET_REALM_ID_PROPERTY_VALUE = "realmId";
  private static final String TICKET_SITE_ID_PROPERTY_VALUE = "siteId";

  //-------------------------
  // property: CSREnvironmentTools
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
   * Overrides the assembleQueryFromParamMap() method so that, if Site Access Control is enabled, the
   * ticketing manager's site access conditions are applied to the query.
   *
   * @return Query
   */
  @Override
  protected Query assembleQueryFromParamMap() throws TicketSearchException {
    // The parent builds the query from the search parameters, and site access conditions are
    // layered on top of it.
    Query query = super.assembleQueryFromParamMap();

    if (isLoggingDebug()) {
      logDebug( "Original Query for ticket ID filtering: " + query.toString() );
    }

    // CSREnvironmentTools must be set. Otherwise this throws NullPointerException on every search.
    if (getCSREnvironmentTools().isSiteAccessControlOn()) {
      // The configured manager must be a CSRTicketingManager. Any other type fails here with
      // ClassCastException when access control is on.
      CSRTicketingManager manager = (CSRTicketingManager) getManager();
      try {
        query = manager.applySiteAccessQuery( query );
      } catch ( RepositoryException te ) {
        if (isLoggingError()) {
          logError( te );
        }
        // The failure is rethrown as TicketSearchException, so the search fails instead of running
        // the query without site restrictions.
        throw new TicketSearchException( te );
      }
      if (isLoggingDebug()) {
        logDebug( "Final Query for ticket ID filtering, with Site Access Control conditions applied: " + query.toString() );
      }
    }
    // With access control off, the parent's query is returned unchanged.
    return query;
  }
}
