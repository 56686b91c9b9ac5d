package atg.ticketing;

import atg.commerce.csr.environment.CSREnvironmentTools;
import atg.multisite.access.SiteAccessException;
import atg.repository.MutableRepositoryItem;
import atg.repository.Query;
import atg.repository.QueryBuilder;
import atg.repository.QueryExpression;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;
import atg.svc.agent.environment.EnvironmentException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Provides the CSR-specific business logic to support ticketing.
 * 
 * 
 * @see TicketingManager
 **/
public class CSRTicketingManager
  extends atg.ticketing.TicketingManager
{

    // -------------------------------------
    // Constants
    // -------------------------------------

    /** Version string for this class */
    public static final String CLASS_VERSION =
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/ticketing/CSRTicketingManager.java#2 $$Change: 1174351 $";

    // Property values
    private static final String TICKET_REALM_ID_PROPERTY_VALUE = "realmId";
    private static final String TICKET_SITE_ID_PROPERTY_VALUE = "siteId";

    // -------------------------------------
    // Properties
    // -------------------------------------

    // -------------------------------------
    // property: CSREnvironmentTools

    /**
     * The CSR environment tools.
     */
    protected CSREnvironmentTools mCSREnvironmentTools;

    /**
     * Sets property mCSREnvironmentTools
     **/
    public void setCSREnvironmentTools(CSREnvironmentTools pCSREnvironmentTools) {
        mCSREnvironmentTools = pCSREnvironmentTools;
    }

    /**
     * Returns property mCSREnvironmentTools
     **/
    public CSREnvironmentTools getCSREnvironmentTools() {
        return mCSREnvironmentTools;
    }

    // -------------------------------------
    // Methods
    // -------------------------------------

    /**
     * Creates a query representing the tickets that can be accessed by this
     * agent. The site access restriction is applied when site access control
     * is on.
     * 
     * @param pAgentProfile
     *        the agentProfile
     **/
    protected Query createMyTicketQuery(RepositoryItem pAgentProfile)
      throws RepositoryException
    {
      Query query = super.createMyTicketQuery(pAgentProfile);
      // When site access control is off, the query from the superclass is returned unchanged.
      if (getCSREnvironmentTools().isSiteAccessControlOn())
        query = applySiteAccessQuery(query);

      return query;
    }

    /**
     * Applies the site access query restriction to the existing query. This
     * query piece is used to filter out items based on realm (and in turn,
     * site) access for an Agent.
     * 
     * @return A repositoryQuery based on the passed-in query and the site
     *         access filter, or null if the passed-in query is null.
     **/
    public Query applySiteAccessQuery(Query pQuery)
      throws RepositoryException
    {
      Query finalQuery = null;

      try {

        // Retrieve the ticket repositoryview, querybuilder, and the realmIds
        // that the current agent's profile can access.
        RepositoryView repoView = getTicketRepositoryView();
        QueryBuilder qb = repoView.getQueryBuilder();
        List<String> realmIds =
          getCSREnvironmentTools().getCSRAgentTools().
            getAgentAccessibleRealmIds();

        List<Query> realmsQueryList = new ArrayList<Query>();
        Query defaultRealmIdQuery = null;
        Query accessibleRealmsQuery = null;

        // Create variables used by the query.
        QueryExpression realmIdPropertyQuery =
          qb.createPropertyQueryExpression(TICKET_REALM_ID_PROPERTY_VALUE);
        QueryExpression legacyTicketPropertyQueryExpression =
          qb.createPropertyQueryExpression(TICKET_SITE_ID_PROPERTY_VALUE);
        Query ticketQuery = null;

        /*
         * Loop over all of the realms the current Agent can access. Create
         * either an "Is Null" query (if the given realmId is null), or a
         * comparison query (looking for realms of the accessible realmIds).
         */
        String realmId = null;
        Iterator<String> realmIdItr = realmIds.iterator();
        while (realmIdItr.hasNext()) {
          // Every realm id except null gets its own equality query, and these are OR-ed together
          // below.
          realmId = (String) realmIdItr.next();

          // Create the null query for the default realm.
          if (realmId == null) {
            // A null entry stands for the default realm; repeated nulls just rebuild the same
            // single is-null query.
            defaultRealmIdQuery = qb.createIsNullQuery(realmIdPropertyQuery);

            vlogDebug("'Null' Query that searches for access to default realm: {0}",
              new Object[] { defaultRealmIdQuery.toString() });

          }
          // Create and add the comparison query to the proper list.
          else {

            // Create a constant query for the realm id.
            QueryExpression constantQuery =
              qb.createConstantQueryExpression(realmId);

            ticketQuery =
              qb.createComparisonQuery(realmIdPropertyQuery, constantQuery,
                QueryBuilder.EQUALS);

            realmsQueryList.add(ticketQuery);
          }
        }

        // Start building the query for all theaccessible tickets.
        if (realmsQueryList.size() > 0) {
          Query[] orQueryArray = new Query[realmsQueryList.size()];
          realmsQueryList.toArray(orQueryArray);
          accessibleRealmsQuery = qb.createOrQuery(orQueryArray);

          vlogDebug("'OR' Query that searches accessible realms: {0}",
            new Object[] { accessibleRealmsQuery.toString() });
        }

        // Tickets with no siteId are always matched, whatever realms the agent can access.
        Query legacyTicketQuery =
          qb.createIsNullQuery(legacyTicketPropertyQueryExpression);

        vlogDebug("Query to attain 'null' site ids (legacy tickets): {0}",
          new Object[] { legacyTicketQuery.toString() });

        List<Query> queryList = new ArrayList<Query>();

        if (accessibleRealmsQuery != null)
          queryList.add(accessibleRealmsQuery);
        if (defaultRealmIdQuery != null)
          queryList.add(defaultRealmIdQuery);
        if (legacyTicketQuery != null)
          queryList.add(legacyTicketQuery);

        // With an empty realm list, this OR holds only the siteId-is-null query, so only tickets
        // without a site match.
        Query[] allAccessibleTicketsQueryArray = new Query[queryList.size()];
        queryList.toArray(allAccessibleTicketsQueryArray);
        // For realms [null, "r1", "r2"] the filter is (realmId = r1 OR realmId = r2) OR realmId IS
        // NULL OR siteId IS NULL.
        Query allAccessibleTicketsQuery =
          qb.createOrQuery(allAccessibleTicketsQueryArray);

        // We now have a query that searches for all accessible tickets for the
        // current agent.
        // It's ready to be tacked on to the passed-in query.

        // Create the final query by AND-ing both queries together.
        Query[] queries = new Query[] { pQuery, allAccessibleTicketsQuery };

        // A null input query gives null back rather than just the access filter, so callers still
        // get null for "no query" as the method contract states.
        if (pQuery == null)
          finalQuery = pQuery;
        else {
          finalQuery = qb.createAndQuery(queries);

          vlogDebug("Final Query: {0}", new Object[] { finalQuery.toString() });
        }

      }
      catch (SiteAccessException sae) {
        if (isLoggingError())
          logError(sae);

        // Site access failures are rethrown as RepositoryException, the only checked exception
        // this method declares.
        throw new RepositoryException(sae);
      }

      return finalQuery;
    }

    /**
     * Saves the given ticket on behalf of the given agent, then sets the
     * siteId and realmId properties of the ticket from the current site, if
     * there is one.
     * 
     * @param pTicket
     *        The ticket item
     * @param pAgentProfile
     *        the profile to save the ticket on behalf of, could be null
     */
    public void saveTicket(RepositoryItem pTicket, RepositoryItem pAgentProfile)
      throws TicketingException
    {
      // The superclass save runs first; the site and realm properties are set on the item
      // afterwards.
      super.saveTicket(pTicket, pAgentProfile);
      try {

        String siteId = null;
        RepositoryItem realm = null;
        // With no current site, neither siteId nor realmId is set on the ticket.
        if (getCSREnvironmentTools().getEnvironmentTools().getCurrentSite() != null)
          siteId =
            getCSREnvironmentTools().getEnvironmentTools().getCurrentSite()
              .getId();
        if (siteId != null) {
          realm =
            getCSREnvironmentTools().getEnvironmentTools().getProfileTools()
              .getProfileRealmManager().getRealmForSite(siteId);
          // Cast mutable repository item
          ((MutableRepositoryItem) (pTicket)).setPropertyValue(
            TICKET_SITE_ID_PROPERTY_VALUE, siteId);
          // If the site maps to no realm, siteId is still set but realmId is left as it was.
          if (realm != null)
            ((MutableRepositoryItem) (pTicket)).
              setPropertyValue(TICKET_REALM_ID_PROPERTY_VALUE, realm.
              getRepositoryId());
        }

      }
      catch (EnvironmentException e) {
        // EnvironmentException is wrapped so callers only see TicketingException.
        throw new TicketingException(e);
      }
    }

} // end of class
