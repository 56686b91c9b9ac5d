package atg.commerce.csr.repository.servlet;

import atg.commerce.csr.util.CSRAgentTools;
import atg.droplet.DropletFormException;
import atg.multisite.SiteContext;
import atg.multisite.SiteContextException;
import atg.multisite.SiteContextManager;
import atg.repository.Query;
import atg.repository.QueryBuilder;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;
import atg.repository.SortDirective;
import atg.repository.SortDirectives;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.svc.agent.environment.EnvironmentException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;

/**
 * <p/>
 * This class overrides the class atg.commerce.catalog.custom.CatalogSearchFormHandler.java.
 * This form handler is <b>capable</b> of searching given a siteId upon global , site specific
 * and profile specific catalogs.
 * <p/>
 * When no catalogs are set, this form handler uses the customer profile
 * and the catalog identifier site ids to determine the catalogs to search.
 *
 */
public class CustomCatalogSearchFormHandler extends atg.commerce.catalog.custom.CatalogSearchFormHandler {


    //--------------------------------------------------------------------------------
    /**
     * Constant CLASS_VERSION: CLASS VERSION
     */
    public static final String CLASS_VERSION =
            "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/repository/servlet/CustomCatalogSearchFormHandler.java#3 $$Change: 1174351 $";


    //--------------------------------------------------------------------------------
    /**
     * Constant DIR_DESCENDING_STRING: Constant for querying purposes
     */
    protected static final String DIR_DESCENDING_STRING = "desc";

    //--------------------------------------------------------------------------------
    /**
     * Constant DIR_ASCENDING_STRING: Constant for querying purposes
     */
    protected static final String DIR_ASCENDING_STRING = "asc";


    //--------------------------------------------------------------------------------
    //
    // Properties
    //--------------------------------------------------------------------------------

    //-----------------------------------
    // property SearchResults
    //-----------------------------------
    public Collection getSearchResults(){
       return mSearchResults;
    }

    //-----------------------------------
    // property: SortProperty (Standard Property)
    //-----------------------------------
    private String mSortProperty = "id";

    /**
     * Get the property to sort on.
     */
    public String getSortProperty() {
        return mSortProperty;
    }

    /**
     * The property to sort on.
     *
     * @param pSortProperty
     */
    public void setSortProperty(String pSortProperty) {
        mSortProperty = pSortProperty;
    }

    //-----------------------------------
    // property: SortDirection (Standard Property)
    //-----------------------------------
    // 1 is ascending, 2 is descending
    private int mSortDirection = 1;

    /**
     * Get the sort order as a string (asc or desc).
     */
    public String getSortDirection() {
        return (mSortDirection == 1) ?
               DIR_ASCENDING_STRING : DIR_DESCENDING_STRING;
    }

    /**
     * Get the sort order as a numeric direction (1 ascending, 2 descending).
     *
     * @return
     */
    protected int getSortDirectionInt() {
        return mSortDirection;
    }

    /**
     * Set the sort order to accending or descending.
     *
     * @param pDirection
     */
    public void setSortDirection(String pDirection) {
        if (DIR_DESCENDING_STRING.equalsIgnoreCase(pDirection)) {
            mSortDirection = 2;
        } else
            mSortDirection = 1;
    }

    //-----------------------------------
    // property: IsCatalogBrowsing
    //-----------------------------------
    boolean mIsCatalogBrowsing;

    /**
     * Get if we are just browsing a catalog or performing a search.
     * If catalog browsing or from a navigation page then there is
     * no definitive search character string entered.
     *
     * @return
     */
    public boolean isIsCatalogBrowsing() {
        return mIsCatalogBrowsing;
    }

    /**
     * Set to true if we are simply browsing a catalog.
     *
     * @param pIsCatalogBrowsing
     */
    public void setIsCatalogBrowsing(boolean pIsCatalogBrowsing) {
        mIsCatalogBrowsing = pIsCatalogBrowsing;
    }

    //-----------------------------------
    // property: NavigationPath
    //-----------------------------------
    String mNavigationPath;

    /**
     * Get the navigation path (category navigation).
     *
     * @return
     */
    public String getNavigationPath() {
        return mNavigationPath;
    }

    /**
     * Set the navigation path (category navigation).
     *
     * @param pNavigationPath
     */
    public void setNavigationPath(String pNavigationPath) {
        mNavigationPath = pNavigationPath;
    }

    //-----------------------------------
    // property: CSR Agent Tools
    //-----------------------------------

    /** Class property: CSRAgentTools */
    protected CSRAgentTools mCSRAgentTools;

    /** Get the csr agent tools component used to retrieve profile specific catalogs. */
    public CSRAgentTools getCSRAgentTools(){
       return mCSRAgentTools;
    }

    /** Set the csr agent tools component used to retrieve profile specific catalogs. */
    public void setCSRAgentTools(CSRAgentTools pAgentTools){
        mCSRAgentTools = pAgentTools;
    }

    //-----------------------------------
    // property: Customer Profile
    //-----------------------------------

    /** Class property: CustomerProfile */
    protected RepositoryItem mCustomerProfile;

    /**
     * Get the currently active customer.
     */
    public RepositoryItem getCustomerProfile(){
       return mCustomerProfile;
    }

    /**
     * Set the currently active customer.
     */
    public void setCustomerProfile(RepositoryItem pCustomerProfile) {
       mCustomerProfile = pCustomerProfile;
    }

    //-----------------------------------
    // property: CatalogIdentiferSiteIds
    //-----------------------------------

    /** Class property: CatalogIdentifier Site Ids */
    protected String [] mCatalogIdentifierSiteIds = null;

    /** get the active Site Ids */
    public String [] getCatalogIdentifierSiteIds(){
        return mCatalogIdentifierSiteIds;
    }

    /** Set the active Site Ids */
    public void setCatalogIdentifierSiteIds(String [] pCatalogIdentifierSiteIds){
        mCatalogIdentifierSiteIds = pCatalogIdentifierSiteIds;
    }

    //-----------------------------------
    // property: SiteContextManager
    //-----------------------------------

    /** Class property: Site Context Manager */
    protected SiteContextManager mSiteContextManager;

    /** get the active site context manager */
    public SiteContextManager getSiteContextManager(){
        return mSiteContextManager;
    }

    /** Set the active site context manager */
    public void setSiteContextManager(SiteContextManager pSiteContextManager){
        mSiteContextManager = pSiteContextManager;
    }


    //--------------------------------------------------------------------------------
    /**
     * <p/>
     * This function handles 'prev', 'next' links
     *
     * @param  pRequest  DynamoHttpServletRequest
     * @param  pResponse  DynamoHttpServletResponse
     *
     * @return
     * @exception ServletException
     * @exception java.io.IOException
     *
     */
    public boolean handleCurrentResultPageNum(DynamoHttpServletRequest pRequest,
                                              DynamoHttpServletResponse pResponse)
            throws ServletException, IOException {

        // Page numbers start at 1, so page 3 with 10 results per page gives start index 20 and end
        // index 30, end exclusive.
        if (isEnableCountQuery() == false) {
            // No count query enabled so just use the default behavior from superclass.
            return super.handleCurrentResultPageNum(pRequest, pResponse);
        }

        // Calculate start and end indexes
        mStartIndex = (getCurrentResultPageNum() - 1) * getMaxResultsPerPage();
        mEndIndex = mStartIndex + getMaxResultsPerPage();

        // Process the query
        return handleSearch(pRequest, pResponse);
    }


    //--------------------------------------------------------------------------------
    /**
     * <p/>
     * This method is invoked if querying catalogs. A custom sort property
     * can be used on the returned results. See productCatalog for example usage.
     *
     * @param  pRequest
     * @param  pResponse
     * @exception ServletException
     * @exception java.io.IOException
     *
     * @return
     *
     */
    public boolean handleSearch(DynamoHttpServletRequest pRequest,
                                DynamoHttpServletResponse pResponse)
            throws ServletException, IOException {

        // When catalog browsing, search directly. Otherwise the search is
        // performed within the empty site context.
        if (isIsCatalogBrowsing()) {
            // Browsing skips the empty site context push, so the search runs in whatever site
            // context is current.
            return performSearch(pRequest, pResponse);
        }

        // Searching in the empty site context keeps the current site from filtering the results;
        // which catalogs apply comes from getCatalogs instead.
        SiteContextManager scm = getSiteContextManager();
        SiteContext esc = scm.getEmptySiteContext();
        boolean pushSuccess = false;
        try {
            // The context is popped in finally only if this push reported success, so a failed
            // push never pops a context pushed by someone else.
            pushSuccess = scm.pushSiteContext(esc);
            // conduct the search operation within the empty site context.
            return performSearch(pRequest, pResponse);
        } catch ( SiteContextException e  ) {
            // A SiteContextException is only logged, and the method then falls through to the
            // default redirect, not an error result.
            logError(e);
        } finally {

            if (pushSuccess) {
                scm.popSiteContext(esc);
            }

        }
        // defaults.
        return checkFormRedirect(getSuccessURL(), getErrorURL(),
                            pRequest, pResponse);
    }

    //--------------------------------------------------------------------------------
    /**
     * <p/>
     * Utility method that populates the mSearchResults and
     * mSearchResultsByItemType member variables.
     *
     * @param  pItemType
     *
     * @return  Collection
     *
     */
    protected  Collection generateResultSet(String pItemType) {
        // Create the return collection.
        ArrayList results = new ArrayList();

        int endIndex = -1;
        // if there is a MaxRowCount set, make sure that we don't return
        // more than this number of rows. If we already have enough
        // rows in mSearchResults, don't get any more. Otherwise execute
        // query and limit amount of rows returned by the repository.
        if (getMaxRowCount() != -1) {
            // only need to get the missing amount of rows, no more
            // than we already have.
            int newEnd = getMaxRowCount() - mSearchResults.size();
            //don't make it negative
            endIndex = (newEnd < 0) ? 0 : newEnd;
        }

        try {
            // Results from every configured repository are appended into one list, in repository
            // order.
            for (int i = 0; i < getRepositories().length; i++) {

                RepositoryView view = getRepositories()[i].getView(pItemType);

                // One repository without this item type stops the whole search: a form exception
                // is added and null is returned, even if earlier repositories already matched.
                if (view == null) {
                    Object args[] = { pItemType, getRepositories()[i].getRepositoryName() };
                    String msg = getMessage("invalidItemType", args);
                    if (isLoggingError())
                        logError(msg);
                    addFormException(new DropletFormException(msg, getAbsoluteName() + ".repositories", "invalidItemType"));
                    return null;
                }
                QueryBuilder qb = view.getQueryBuilder();
                Query q = generateSearchQuery(getRepositories()[i], pItemType, qb);

                // With refinement on, the new query is ANDed with the previous one and stored
                // back, so each further search narrows the earlier one.
                if (getAllowRefine()) {
                    HashMap prevQueries = (HashMap) mPreviousQuery.get(getRepositories()[i].getRepositoryName());
                    Query previous = (Query) prevQueries.get(pItemType);
                    if (previous != null) {
                        if (isLoggingDebug())
                            logDebug("using previous query as filter to new query");
                        if (q != null) {
                            Query [] oldNew = new Query[] {q, previous};
                            q = qb.createAndQuery(oldNew);
                        } else
                            q = previous;
                    }
                    prevQueries.put(pItemType, q);
                }

                if (isLoggingDebug())
                    logDebug("combined search query=" + q);

                // A null query means no criteria for this repository, so it adds no results.
                if (q != null) {
                    // The indexes are recomputed from the current page here, overriding any values
                    // set by the caller.
                    mStartIndex = (getCurrentResultPageNum() - 1) * getMaxResultsPerPage();
                    mEndIndex = mStartIndex + getMaxResultsPerPage();

                    // get result set size scrolling with count query
                    // else, will get result set size from execute query with start and end indexes
                    if (isEnableCountQuery()) {
                        // With a count query, the result set size is the total number of matching
                        // items, not the size of this page.
                        setResultSetSize(view.executeCountQuery(q));
                    }

                    // execute the query for the specified range of objects
                    RepositoryItem[] items = view.executeQuery(q, mStartIndex, mEndIndex, buildSortDirectives());

                    // get the result size, if count query enabled
                    if (items != null) {
                        results.addAll(Arrays.asList(items));
                        if (isEnableCountQuery()) {
                            setResultSetSize(view.executeCountQuery(q));
                        }
                    }
                }
            }
            // An empty list means the query ran and matched nothing; null means an error was
            // recorded as a form exception.
            return results;
        } catch (RepositoryException exc) {
            Object args[] = { pItemType };
            String msg = getMessage("queryFailed", args);
            if (isLoggingError())
                logError(msg, exc);
            addFormException(new DropletFormException(msg, exc, getAbsoluteName() + ".itemTypes", "queryFailed"));
        }
        catch(DropletFormException dfe) {
            addFormException(dfe);
        }
        return null;
    }

    /**
     * Build the searchResults sort order.
     *
     * @return
     */
    protected SortDirectives buildSortDirectives(){
        // One directive only: the sort property (default "id") and direction 1 for ascending or 2
        // for descending.
        SortDirectives sortDirectives = new SortDirectives();
        sortDirectives.addDirective(new SortDirective(getSortProperty(), getSortDirectionInt()));
        return sortDirectives;
    }


    //--------------------------------------------------------------------------------
    /**
     * <p/>
     *  Get Applicable catalogs.
     *
     * @return  returnValue
     *
     */
    public String[] getCatalogs(){

        String[] catalogIds = super.getCatalogs();

        // Catalogs set explicitly always win over catalogs derived from the profile and site ids.
        if ( catalogIds != null && catalogIds.length > 0) {
            return catalogIds;
        }


        try {

            /** Get the catalogs that are applicable so that we can query the ids. */
            Collection <RepositoryItem> catalogs = getCSRAgentTools().getSiteCatalogs(getCatalogIdentifierSiteIds(), getCustomerProfile());

            // Make sure that there is at least one catalog
            if ( catalogs != null && !catalogs.isEmpty() ) {
                // The array is sized to the collection and filled in iteration order, e.g. three
                // catalogs give ids at indexes 0 to 2.
                mCatalogs = new String[catalogs.size()];
                int i=0;

                // Build the list of catalog ids
                for ( RepositoryItem catalog : catalogs ) {
                    mCatalogs[i] = catalog.getRepositoryId();
                    i++;
                }
            }

        }
        catch (EnvironmentException e) {
            // Lookup errors are only logged; the method then returns whatever mCatalogs already
            // held, which may be null.
            if (isLoggingError()) {
                logError(e);
            }
        }
        catch (SiteContextException e) {
            if (isLoggingError()) {
                logError(e);
            }
        }

        return mCatalogs;

    }


    //--------------------------------------------------------------------------------
    /**
     * <p/>
     *  Utility method to perform the search actual query logic.
     *
     * @param  pRequest  DynamoHttpServletRequest
     * @param  pResponse  DynamoHttpServletResponse
     *
     * @return
     * @exception ServletException
     * @exception java.io.IOException
     *
     */
    protected boolean performSearch(DynamoHttpServletRequest pRequest,
                               DynamoHttpServletResponse pResponse)
            throws ServletException, IOException {
        // prepare runs first so the form state is set up before the property values are copied.
        prepare(pRequest, pResponse);

        HashMap target = getAdvancedSearchPropertyValues();
        String[] types = getItemTypes();
        // add all the individual entries from the propertyMap into
        // the advanced form values by item type.
        for (Iterator valSet = getPropertyValues().entrySet().iterator(); valSet.hasNext(); ) {
            // Each entry of the property values is copied into the value map of every item type;
            // every type in the item types must already have a map.
            Map.Entry val = (Map.Entry) valSet.next();

            // for each item type put the appropriate value into the targetMap
            for (int i = 0; i < types.length; i++)
                ((HashMap) target.get(types[i])).put(val.getKey(), val.getValue());
        }

        // if empty search values are not allowed and search values are empty then
        // let the superclass handle the search
        if (!getAllowEmptySearch()) {
            // Empty search values are handed to the superclass, which decides how to respond.
            if (areSearchValuesEmpty())
                return super.handleSearch(pRequest, pResponse);
        }


        // This method searches only the first item type, so a count query across several types is
        // left to the superclass.
        if (isEnableCountQuery() && getItemTypes().length > 1) {
            // Keep the functionality from the superclass when count query is
            // enabled and more than one type is searched.
            return super.handleSearch(pRequest, pResponse);
        }

        // Reset the count for new search and clear the results
        // Calculate start and end indexes based on the current page number
        mStartIndex = (getCurrentResultPageNum() - 1) * getMaxResultsPerPage();
        mEndIndex = mStartIndex + getMaxResultsPerPage();

        // The size and both result collections are reset so results from an earlier search are not
        // mixed into this one.
        setResultSetSize(0);
        mSearchResults.clear();
        mSearchResultsByItemType.clear();

        // Only the first item type is searched; any other item types are not queried on this path.
        Collection subResultSet = generateResultSet(getItemTypes()[0]);

        // if the call to generate the result set didn't return an
        // exception then copy the set to the search result arrays
        if (subResultSet != null) {
            // add the results to the searchResults
            mSearchResults.addAll(subResultSet);

            // and enter the resultSet by item type in the map
            mSearchResultsByItemType.put(getItemTypes()[0], subResultSet);
        }

        if (isLoggingDebug()) {
            int size = (subResultSet != null) ? subResultSet.size() : 0;
            logDebug("resultSet for type: " + getItemTypes()[0] + ", size: " + size + ", results: " + subResultSet);
        }

        // Marks that a search has been run.
        mPreviouslySubmitted = true;
        // The end index becomes start plus result set size, e.g. page 3 with 10 per page and a
        // size of 45 gives 20 + 45 = 65.
        mEndIndex = mStartIndex + getResultSetSize();

        // handle redirects
        return checkFormRedirect(getSuccessURL(), getErrorURL(),
                                 pRequest, pResponse);
    }

}
