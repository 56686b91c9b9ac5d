package atg.commerce.csr.catalog.endeca;

import atg.commerce.csr.util.CSRAgentTools;
import atg.commerce.endeca.assembler.navigation.filter.CatalogFilterBuilder;
import atg.multisite.Site;
import atg.multisite.SiteContextException;
import atg.multisite.SiteGroupManager;
import atg.repository.RepositoryItem;
import atg.svc.agent.environment.EnvironmentException;

import java.util.Collection;
import java.util.Iterator;

/**
 * This class extends CatalogFilterBuilder. It overrides the determineCatalogIds
 * method and retrieves the list of catalogs to limit a search to. If site
 * search scope is current, it limits search to the current catalog.
 * Otherwise, it determines the sharing sites for the current site and
 * retrieves their catalogs and uses those to limit the search.
 *
 */
public class CSRCatalogFilterBuilder extends CatalogFilterBuilder {

    /**
     * The class version string.
     */
    public static final String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/catalog/endeca/CSRCatalogFilterBuilder.java#3 $$Change: 1174351 $";

    /**
     * The csr agent tools property.
     */
    protected CSRAgentTools mCSRAgentTools;

    /**
     * The site group manager property.
     */
    protected SiteGroupManager mSiteGroupManager;

    /**
     * The search state property.
     */
    protected SearchState mSearchState;

    /**
     * This returns the csr agent tools property.
     *
     * @return the CSR agent tools property
     */
    public CSRAgentTools getCSRAgentTools() {
        return this.mCSRAgentTools;
    }

    /**
     * This sets the CSR agent tools property.
     *
     * @param pAgentTools
     *            the new CSR agent tools
     */
    public void setCSRAgentTools(final CSRAgentTools pAgentTools) {
        this.mCSRAgentTools = pAgentTools;
    }

    /**
     * This returns the site group manager property.
     *
     * @return the object
     */
    public SiteGroupManager getSiteGroupManager() {
        return this.mSiteGroupManager;
    }

    /**
     * This sets the site group manager property.
     *
     * @param pSiteGroupManager
     *            the new site group manager
     */
    public void setSiteGroupManager(final SiteGroupManager pSiteGroupManager) {
        this.mSiteGroupManager = pSiteGroupManager;
    }

    /**
     * This gets the search state property.
     *
     * @return the search state
     */
    public SearchState getSearchState() {
        return this.mSearchState;
    }

    /**
     * This sets the search state property.
     *
     * @param pSearchState
     *            the new search state
     */
    public void setSearchState(final SearchState pSearchState) {
        this.mSearchState = pSearchState;
    }

    /**
     * This overrides the default CatalogFilterBuilder implementation. We must
     * pick up the appropriate catalog based on site/profile.
     *
     */
    public String[] determineCatalogIds() {
        // The search state must be set, or this throws NullPointerException. The constant is
        // compared first so a null scope is not an error and falls through to the sharing-site
        // path.
        final String siteScope = getSearchState().getSiteScope();
        // if the search scope is current, then limit search to the current
        // catalog
        if ("current".equals(siteScope)) {
            // The "current" scope ignores the customer profile and sharing sites and returns a
            // single catalog id.
            final String catId =
                    getCSRAgentTools().getCSREnvironmentTools().getCurrentCatalog().getRepositoryId();
            return new String[] {catId};

        }
        // This is fetched outside the try, so any exception it throws reaches the caller instead
        // of the logged null return below.
        final RepositoryItem profile =
                getCSRAgentTools().getCSREnvironmentTools().getEnvironmentTools().getActiveCustomerProfile();
        try {
            final Site currentSite =
                    getCSRAgentTools().getCSREnvironmentTools().getEnvironmentTools().getCurrentSite();
            // Only sites that share the cart-shareable type with the current site are collected,
            // and their catalogs bound the search.
            final Collection<Site> sharingSites =
                    getSiteGroupManager().findSharingSites(currentSite.getId(),
                            getCSRAgentTools().getCSRConfigurator().getCartShareableTypeId(),
                            false, true
                    );
            final Collection<RepositoryItem> catalogs =
                    getCSRAgentTools().getSiteCatalogs(sharingSites, profile);
            final Iterator<RepositoryItem> catalogerator = catalogs.iterator();
            // The array is sized from the collection and filled in its iteration order. No
            // catalogs gives an empty array, not null.
            final String[] catalogIds = new String[catalogs.size()];
            int i = 0;
            while (catalogerator.hasNext()) {
                catalogIds[i] = catalogerator.next().getRepositoryId();
                i++;
            }
            return catalogIds;
        } catch (final EnvironmentException e) {
            if (isLoggingError()) {
                logError(e);
            }
        } catch (final SiteContextException e) {
            if (isLoggingError()) {
                logError(e);
            }
        }
        // This is reached only after an EnvironmentException or SiteContextException was logged.
        // Callers see null here, which differs from the empty array returned when no catalogs were
        // found.
        return null;
    }

}
