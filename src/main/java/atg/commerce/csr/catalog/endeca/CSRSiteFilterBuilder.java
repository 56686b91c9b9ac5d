package atg.commerce.csr.catalog.endeca;

import atg.endeca.assembler.navigation.filter.SiteFilterBuilder;

/**
 * This class extends SiteFilterBuilder. It overrides the buildRecordFilter
 * method and uses the search scope to determine the site list to limit the
 * search. If search scope is current, it simply limits the search to the
 * current site.
 */
public class CSRSiteFilterBuilder extends SiteFilterBuilder {

    /**
     * The class version string.
     */
    public static final String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/catalog/endeca/CSRSiteFilterBuilder.java#3 $$Change: 1174351 $";

    /**
     * The search state property.
     */
    protected SearchState mSearchState;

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
     * This returns the site filter.
     *
     */
    @Override
    public String buildRecordFilter() {
        // The scope is copied from the search state before every build, so the superclass filter
        // follows the per-request state rather than a configured value. Both branches pass the
        // same value, and a null scope is passed on as null.
        if ("current".equals(getSearchState().getSiteScope())) {
            setSiteScope("current");
        } else {
            setSiteScope(getSearchState().getSiteScope());
        }
        // The superclass builds the filter from the scope just set on this shared component.
        return super.buildRecordFilter();
    }

}
