package atg.commerce.csr.catalog;

import atg.commerce.catalog.custom.CatalogItemLookupDroplet;
import atg.commerce.csr.environment.CSREnvironmentTools;
import atg.commerce.csr.util.CSRAgentTools;
import atg.multisite.Site;
import atg.multisite.SiteContextException;
import atg.multisite.access.SiteAccessException;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.servlet.DynamoHttpServletRequest;
import atg.svc.agent.environment.EnvironmentException;
import atg.svc.agent.environment.EnvironmentTools;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * Catalog item lookup droplet that falls back to the site catalogs of the active customer
 * when the superclass finds no catalogs, and that only returns items belonging to at least
 * one site the agent can access when site access control is on.
 */
public class CSRCatalogItemLookupDroplet extends CatalogItemLookupDroplet {

  /* Used to identify the version of this class */
  public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/catalog/CSRCatalogItemLookupDroplet.java#3 $$Change: 1174351 $";

  // atg/commerce/csr/util/CSRAgentTools
  protected CSRAgentTools mCSRAgentTools;

  //-----------------------------------------------------------------------------------------------------
  // GETTER and SETTER Methods

  /**
   * The CSRAgentTools plays the roll of providing support functionality specific to the CSR.
   * @return The CSRAgentTools object
   */
  public CSRAgentTools getCSRAgentTools() {
    return mCSRAgentTools;
  } // end of getCSRAgentTools()

  /**
   * Set the CSRAgentTools service object.
   * @param pAgentTools
   *          The CSRAgentTools object
   */
  public void setCSRAgentTools(CSRAgentTools pAgentTools) {
    mCSRAgentTools = pAgentTools;
  } // end of setCSRAgentTools()

  //-----------------------------------------------------------------------------------------------------
  // BUSINESS Methods

  /**
   * Returns the catalogs found by the superclass. If there are none, the catalogs of the
   * request's sites for the active customer profile are returned instead.
   * 
   * @param pRequest
   *          The DynamoHttpServletRequest object
   */
  @Override
  @SuppressWarnings("unchecked")
  protected Collection<RepositoryItem> getCatalogs(DynamoHttpServletRequest pRequest) {

    // Attempt to retrieve the catalogs via the superclass.
    Collection<RepositoryItem> catalogs = super.getCatalogs(pRequest);

    // The catalogs weren't found via the superclass so grab them via
    // the agent
    if (catalogs == null || catalogs.isEmpty()) {

      // Get the agent catalog tools object
      CSRAgentTools csragents = getCSRAgentTools();
      // CSRAgentTools and its environment tools must be configured, but they are only used on this
      // fallback path, after the superclass finds no catalogs.
      CSREnvironmentTools csrenvtools = csragents.getCSREnvironmentTools();
      EnvironmentTools envtools = csrenvtools.getEnvironmentTools();
      Collection<Site> sites = getSites(pRequest);

      // Get the current customer's profile
	  RepositoryItem profile = envtools.getActiveCustomerProfile();
      // The profile is only logged here. It is passed on to getSiteCatalogs even when it is null.
      if (profile != null) {
        if (isLoggingDebug()) {
          logDebug("Profile id is ::" + profile.getRepositoryId());
        }
      } // end of if (profile != null)

      // Ask the agent catalog tools service object for the catalogs
      // based on the profile and sites.
      try {
        // With no sites the fallback is skipped, and the superclass result is returned unchanged,
        // whether null or empty.
        if (sites != null && !sites.isEmpty()) {
          catalogs = (Collection<RepositoryItem>) csragents.getSiteCatalogs(sites, profile);
        } // end catalog user has selected a current site
      } catch (EnvironmentException e) {
        // On either failure the error is logged, not thrown, and the caller gets the superclass
        // result.
        if (isLoggingError()) {
          logError(e);
        }
      } catch (SiteContextException e) {
        if (isLoggingError()) {
          logError(e);
        }
      } // end of try/catch

    } // end of if (catalogs.isEmpty())

    return catalogs;

  } // end of getCatalogs(DynamoHttpServletRequest)

  //-----------------------------------------------------------------------------------------------------

  /**
   * Retrieves CS Staff CSR tools object from nucleus
   * @return the CS Staff Agent Environment Tools object
   */
  public CSREnvironmentTools getCSREnvironmentTools() {
    return mCSREnvironmentTools;
  } // end of getCSREnvironmentTools()

  /**
   * Sets the CS Staff CSR Environment Tools object onto this droplet
   * @param pCSREnvironmentTools
   *          the CS Staff Agent Tools object
   */
  public void setCSREnvironmentTools(CSREnvironmentTools pCSREnvironmentTools) {
    mCSREnvironmentTools = pCSREnvironmentTools;
  } // end of setCSREnvironmentTools()
  
  /**
   * Overrides the existing method so that it can determine if the item being searched
   * is accessible within the sites the agent can access. If not, null is returned.
   * @param pId
   *          the input ID used to load the repository item
   * @param pItemDescriptorName
   *          the item descriptor name
   * @param pRepository
   *          the repository
   * @return the repository item loaded with the input pId
   * @exception RepositoryException
   *              if there is a repository exception
   */
  @SuppressWarnings({ "unchecked" })
  @Override
  protected RepositoryItem findItem(String pId, String pItemDescriptorName, Repository pRepository)
      throws RepositoryException {

    // First, load the desired product via superclasses.
    RepositoryItem item = super.findItem(pId, pItemDescriptorName, pRepository);

    // Check to see if a) the site access control is enabled, b) the item exists
    if (getCSREnvironmentTools() != null &&
       item != null &&
       getCSREnvironmentTools().isSiteAccessControlOn()
       ) {

      // The site check runs only for an item that exists, with environment tools set and site
      // access control on. Otherwise the superclass result is returned as is.
      try {

        // Then, attempt to retrieve the agent viewable site ids.
        Set<String> siteIds = getCSREnvironmentTools().getCSRAgentTools().getAgentAccessibleSites();

        if (isLoggingDebug()) {
          // siteIds must not be null, since toString here and contains below are called on it.
          logDebug("Agent Accessible site Ids - " + siteIds.toString());
          logDebug("Item context memberships (sites) - " + item.getContextMemberships());
        } // end of if (isLoggingDebug ...)

        // Next, evaluate the site memberships on the item to see if it contains any matches in the
        // context of the siteIds accessible by the agent
        Iterator<String> itemSitesItr = item.getContextMemberships().iterator();
        // tempItem keeps the loaded item so it can be restored after a non-matching site has
        // cleared item. An item with no context memberships never enters the loop and stays
        // accessible.
        RepositoryItem tempItem = item;

        /*
         * By evaluating the membership ids via the itemSitesItr, I am able to simulate an
         * OR statement such that any item with at least one valid site id of the agent will
         * be considered accessible within the scope of the agent.
         */
        while (itemSitesItr.hasNext()) {

          // One matching site is enough. Example: memberships [s1, s2] and agent sites {s2}. s1
          // sets item to null, then s2 restores it and stops the loop. If no membership matches,
          // null is returned.
          if (!siteIds.contains(itemSitesItr.next())) {

            // The site membership of the item has not been validated yet
            item = null;

          } else {

            // Let's go ahead and reset the item here to allow the code to proceed
            item = tempItem;
            break;

          } // end of if (!siteIds.contains(item.getContextMemberships.get(...
          // Falling to the end of the loop will prove to the evaluator of this boolean that the
          // item is not contained in any members of ...

        } // end of while (itemSitesItr.hasNext())

      } catch (SiteAccessException sae) {
        if (isLoggingError()) {
          logError(sae);
        }
        // Both exceptions are rethrown as RepositoryException, the only checked type findItem
        // declares, with the original kept as the cause.
        throw new RepositoryException(sae);
      } catch (RepositoryException re) {
        if (isLoggingError()) {
          logError(re);
        }
        throw new RepositoryException(re);
      } // end of try/catch

    } // end of if site access control is on

    if (isLoggingDebug()) {
      if (item != null) {
        logDebug(pItemDescriptorName + " id: " + pId + " - accessible within agent accessible sites");
      } else {
        logDebug(pItemDescriptorName + " id: " + pId + " - inaccessible within agent accessible sites");
      } // end of if item != null
    } // end of if (isLoggingDebug ... )

    return item;

  } // end of findItem(String, String, Repository)

  //-----------------------------------------------------------------------------------------------------

  // member variables
  protected CSREnvironmentTools mCSREnvironmentTools;

} // end of class
