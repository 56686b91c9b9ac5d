package atg.commerce.csr.catalog.endeca;

import atg.nucleus.GenericService;
import atg.nucleus.ServiceMap;
import atg.web.PageFragment;

import java.util.HashMap;
import java.util.Map;

/**
 * This is a configuration component. It is used by multiple classes in the
 * package to define cross-class configuration.
 */
public class Configuration extends GenericService {

    /**
     * The class version string.
     */
    public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/catalog/endeca/Configuration.java#3 $$Change: 1174351 $";

    /**
     * The default is "N"; a configured value replaces it.
     */
    private String mNavigationFiltersParameterName = "N";

    /**
     * @return the Endeca expected navigation filters URL parameter name
     */
    public String getNavigationFiltersParameterName() {
        return mNavigationFiltersParameterName;
    }

    /**
     * @param pNodeParameterName
     *            Endeca navigation filter URL parameter name
     */
    public void setNavigationFiltersParameterName(final String pNodeParameterName) {
        this.mNavigationFiltersParameterName = pNodeParameterName;
    }

    /**
     * The default is the literal text with its braces. It is a placeholder, not a count.
     */
    private String mRecordsPerPagePlaceHolderValue = "{recordsPerPage}";

    /**
     * @return the records per page query parameter value
     */
    public String getRecordsPerPagePlaceHolderValue() {
        return mRecordsPerPagePlaceHolderValue;
    }

    /**
     * @param pRecordsPerPageParameterName
     *            the records per page parameter value
     */
    public void setRecordsPerPagePlaceHolderValue(final String pRecordsPerPageParameterName) {
        this.mRecordsPerPagePlaceHolderValue = pRecordsPerPageParameterName;
    }

    /**
     * The default is the literal text with its braces. It is a placeholder, not an offset.
     */
    private String mRecordOffsetPlaceHolderValue = "{offset}";

    /**
     * @return the record offset query parameter value
     */
    public String getRecordOffsetPlaceHolderValue() {
        return this.mRecordOffsetPlaceHolderValue;
    }

    /**
     * @param pRecordOffsetParameterName
     *            the new record offset parameter value
     */
    public void setRecordOffsetPlaceHolderValue(final String pRecordOffsetParameterName) {
        this.mRecordOffsetPlaceHolderValue = pRecordOffsetParameterName;
    }

    /**
     * This is the default when no other content URI is configured.
     */
    private String mDefaultContentURI = "/browse";

    /**
     * This sets the default content URI.
     *
     * @param pDefaultContentURI
     *            the default content URI
     */
    public void setDefaultContentURI(final String pDefaultContentURI) {
        this.mDefaultContentURI = pDefaultContentURI;
    }

    /**
     * This returns the default content URI.
     * <p>
     * The default is &quot;/browse&quot;.
     *
     * @return the default content URI
     */
    public String getDefaultContentURI() {
        return this.mDefaultContentURI;
    }

    /**
     * 'type' property value used to indicate the content item that holds
     * the contents for the refinement menu
     */
    protected String mRefinementMenuContentItemType = "RefinementMenu";

    /**
     * @return The 'type' property value used to indicate the content item
     *         that holds the contents for the refinement menu
     */
    public String getRefinementMenuContentItemType() {
        return this.mRefinementMenuContentItemType;
    }

    /**
     * @param pRefinementMenuContentItemType
     *            The 'type' property value used to indicate the content item
     *            that holds the contents for the refinement menu
     */
    public void setRefinementMenuContentItemType(final String pRefinementMenuContentItemType) {
        this.mRefinementMenuContentItemType = pRefinementMenuContentItemType;
    }

    /**
     * 'type' property value used to indicate the content item that holds
     * the contents for the breadcrumb trail
     */
    protected String mBreadcrumbContentItemType = "Breadcrumbs";

    /**
     * @return The 'type' property value used to indicate the content item
     *         that holds the contents for the breadcrumb trail
     */
    public String getBreadcrumbContentItemType() {
        return this.mBreadcrumbContentItemType;
    }

    /**
     * @param pBreadcrumbContentItemType
     *            The 'type' property value used to indicate the content item
     *            that holds the contents for the breadcrumb trail
     */
    public void setBreadcrumbContentItemType(final String pBreadcrumbContentItemType) {
        this.mBreadcrumbContentItemType = pBreadcrumbContentItemType;
    }

    /**
     * 'type' property value used to indicate the content item that holds
     * the contents for the results list
     */
    protected String mResultsListContentItemType = "ResultsList";

    /**
     * @return The 'type' property value used to indicate the content item
     *         that holds the contents for the results list
     */
    public String getResultsListContentItemType() {
        return this.mResultsListContentItemType;
    }

    /**
     * @param pResultsListContentItemType
     *            The 'type' property value used to indicate the content item
     *            that holds the contents for the results list
     */
    public void setResultsListContentItemType(final String pResultsListContentItemType) {
        this.mResultsListContentItemType = pResultsListContentItemType;
    }

    /**
     * This map contains the root category used for various catalogs in the
     * system.
     */
    protected Map mCatalogRootCategoryMap = new HashMap();

    /**
     * This returns the mapping of catalog IDs to root category IDs.
     *
     * @return the catalog root category map
     */
    public Map getCatalogRootCategoryMap() {
        // The stored map itself is returned, not a copy, so changes a caller makes are seen by
        // every user of this component. It starts as an empty HashMap, so lookups return null
        // until entries are configured.
        return this.mCatalogRootCategoryMap;
    }

    /**
     * This sets the mapping of catalog IDs to root category IDs.
     *
     * @param pCatalogRootCategoryMap
     *            the new catalog root category map
     */
    public void setCatalogRootCategoryMap(final Map pCatalogRootCategoryMap) {
        // The given map is stored as is. Passing null makes the getter return null instead of the
        // empty default.
        this.mCatalogRootCategoryMap = pCatalogRootCategoryMap;
    }

    /**
     * This contains the URI of the auto suggest (wildcard search).
     */
    protected String mAutoSuggestURI;

    /**
     * This returns the URI of the auto suggest (wildcard search).
     *
     * @return the URI of the auto suggest
     */
    public String getAutoSuggestURI() {
        // There is no default; this is null until configured.
        return this.mAutoSuggestURI;
    }

    /**
     * This sets the URI of the auto suggest (wildcard search).
     *
     * @param pAutoSuggestURI
     *            the URI of the auto suggest
     */
    public void setAutoSuggestURI(final String pAutoSuggestURI) {
        this.mAutoSuggestURI = pAutoSuggestURI;
    }

    /**
     * This contains the minimim number of characters to use before sending a
     * request for an auto suggest.
     */
    protected Integer mAutoSuggestMinLength;

    /**
     * This returns the minimim number of characters to use before sending a
     * request for an auto suggest.
     *
     * @return the minimim number of characters
     */
    public Integer getAutoSuggestMinLength() {
        // There is no default; this is null until configured, and unboxing null throws
        // NullPointerException.
        return this.mAutoSuggestMinLength;
    }

    /**
     * This sets the minimim number of characters to use before sending a
     * request for an auto suggest.
     *
     * @param pAutoSuggestMinLength
     *            the minimim number of characters
     */
    public void setAutoSuggestMinLength(final Integer pAutoSuggestMinLength) {
        this.mAutoSuggestMinLength = pAutoSuggestMinLength;
    }

    /**
     * This is the array of content types that are processed when determining how to display a result item when it has
     * no explicit ResultContentItem concept (e.g. a product).
     */
    protected String[] mAlternateResultContentItemTypes;

    /**
     * This returns the array of content types that are processed when determining how to render result items
     * of an arbitrary content type (not a content item like a product or rule or promotion).
     *
     * @return the array of alternate result content items
     */
    public String[] getAlternateResultContentItemTypes() {
        // There is no default; this is null until configured. The stored array itself is returned,
        // so changing its elements changes the configuration.
        return this.mAlternateResultContentItemTypes;
    }

    /**
     * This sets the array of content types that are processed when determining how to render result items
     * of an arbitrary content type (not a content item like a product or rule or promotion).
     *
     * @param pAlternateResultContentItemTypes
     *            the array of alternate result content items
     */
    public void setAlternateResultContentItemTypes(final String[] pAlternateResultContentItemTypes) {
        this.mAlternateResultContentItemTypes = pAlternateResultContentItemTypes;
    }

    /**
     * This is the map of alternate object types to rendering page fragments.
     */
    protected ServiceMap mResultContentItemPageFragments;

    /**
     * This returns the map of alternate object types to rendering page
     * fragments.
     *
     * @return the pageFragmentMap
     */
    public ServiceMap getResultContentItemPageFragments() {
        // There is no default; this is null until configured.
        return this.mResultContentItemPageFragments;
    }

    /**
     * This sets the map of alternate object types to rendering page fragments.
     *
     * @param pResultContentItemPageFragments
     *            the pageFragmentMap to set
     */
    public void setResultContentItemPageFragments(final ServiceMap pResultContentItemPageFragments) {
        this.mResultContentItemPageFragments = pResultContentItemPageFragments;
    }

    /**
     * This is the default alternate object rendering fragment.
     */
    protected PageFragment mDefaultResultContentItemPageFragment;

    /**
     * This returns the default rendering page fragment.
     *
     * @return the defaultPageFragment
     */
    public PageFragment getDefaultResultContentItemPageFragment() {
        // There is no default; this is null until configured.
        return this.mDefaultResultContentItemPageFragment;
    }

    /**
     * This sets the default alternate object rendering fragment.
     *
     * @param pDefaultResultContentItemPageFragment
     *            the default alternate object rendering fragment
     */
    public void setDefaultResultContentItemPageFragment(final PageFragment pDefaultResultContentItemPageFragment) {
        this.mDefaultResultContentItemPageFragment = pDefaultResultContentItemPageFragment;
    }

    /**
     * This is the map of alternate object types to title lookup keys.
     */
    protected Map mResultContentItemTitleLookupKeys;

    /**
     * This returns the ordered map of ResultContentItem types to properties
     * whose values should be looked up as the preferred title.
     *
     * @return the map of ResultContentItem types to title properties
     */
    public Map getResultContentItemTitleLookupKeys() {
        // There is no default; this is null until configured. The stored map itself is returned,
        // not a copy.
        return this.mResultContentItemTitleLookupKeys;
    }

    /**
     * This sets the ordered map of ResultContentItem types to properties whose
     * values should be looked up as the preferred title.
     *
     * @param pAlternateContentItemTitleLookupKeys
     *            the map of ResultContentItem types to title properties
     */
    public void setResultContentItemTitleLookupKeys(final Map pAlternateContentItemTitleLookupKeys) {
        this.mResultContentItemTitleLookupKeys = pAlternateContentItemTitleLookupKeys;
    }

    /**
     * This is the map of property names whose values might map to Endeca
     * resourced values.
     */
    protected Map mEndecaResourcedValuePropertyNames;

    /**
     * This returns the ordered map of property names whose values might map to
     * Endeca resourced values.
     *
     * @return the Endeca resourced value property names
     */
    public Map getEndecaResourcedValuePropertyNames() {
        // There is no default; this is null until configured. The stored map itself is returned,
        // not a copy.
        return this.mEndecaResourcedValuePropertyNames;
    }

    /**
     * This sets the ordered map of property names whose values might map to
     * Endeca resourced values.
     *
     * @param pEndecaResourcedValuePropertyNames
     *            the Endeca resourced value property names
     */
    public void setEndecaResourcedValuePropertyNames(final Map pEndecaResourcedValuePropertyNames) {
        this.mEndecaResourcedValuePropertyNames = pEndecaResourcedValuePropertyNames;
    }

    /**
     * This property indicates if Endeca resourced values should be translated.
     * When set to true, the original value is returned.
     */
    protected boolean mShowRawEndecaResourcedValues = true;

    /**
     * This method returns <code>true</code> if the Endeca resourced values
     * should return their raw value, false otherwise.
     *
     * @return the raw value flag
     */
    public boolean isShowRawEndecaResourcedValues() {
        // The default is true, so raw values are shown unless this is set to false.
        return this.mShowRawEndecaResourcedValues;
    }

    /**
     * This sets the whether the Endeca resourced values should return their
     * raw value.
     *
     * @param pShowRawEndecaResourcedValues
     *            True if the Endeca resourced values should be returned in raw
     *            format.
     */
    public void setShowRawEndecaResourcedValues(final boolean pShowRawEndecaResourcedValues) {
        this.mShowRawEndecaResourcedValues = pShowRawEndecaResourcedValues;
    }

    /**
     * The resource bundle to use when retrieving resourced values for non-raw
     * resourced value drops.
     */
    protected String mEndecaResourcedValuesResourceBundle;

    /**
     * This returns the Java resource bundle path/filename to use with
     * non-raw resourced value drops.
     *
     * @return resource bundle filename
     */
    public String getEndecaResourcedValuesResourceBundle() {
        // There is no default; this is null until configured.
        return this.mEndecaResourcedValuesResourceBundle;
    }

    /**
     * This sets the Java resource bundle path/filename to use with
     * non-raw resourced value drops.
     *
     * @param pEndecaResourcedValuesResourceBundle
     *            the path/filename of a Java resource bundle
     */
    public void setEndecaResourcedValuesResourceBundle(final String pEndecaResourcedValuesResourceBundle) {
        this.mEndecaResourcedValuesResourceBundle = pEndecaResourcedValuesResourceBundle;
    }

    /**
     * This is a string denoting the property name that is used to determine
     * the record type.
     */
    protected String mRecordTypePropertyName;

    /**
     * This returns a string denoting the property name that is used to
     * determine the record type.
     *
     * @return the recordTypePropertyName
     */
    public String getRecordTypePropertyName() {
        // There is no default; this is null until configured.
        return this.mRecordTypePropertyName;
    }

    /**
     * This sets a string denoting the property name that is used to determine
     * the record type.
     *
     * @param pRecordTypePropertyName
     *            the recordTypePropertyName to set
     */
    public void setRecordTypePropertyName(final String pRecordTypePropertyName) {
        this.mRecordTypePropertyName = pRecordTypePropertyName;
    }

    /**
     * This is the default record rendering page fragment.
     */
    protected PageFragment mDefaultObjectRenderingPageFragment;

    /**
     * This returns the default rendering page fragment.
     *
     * @return the defaultPageFragment
     */
    public PageFragment getDefaultObjectRenderingPageFragment() {
        // There is no default; this is null until configured.
        return this.mDefaultObjectRenderingPageFragment;
    }

    /**
     * This sets the default rendering page fragment.
     *
     * @param pDefaultRecordRenderingPageFragment
     *            the default rendering page fragment
     */
    public void setDefaultObjectRenderingPageFragment(final PageFragment pDefaultRecordRenderingPageFragment) {
        this.mDefaultObjectRenderingPageFragment = pDefaultRecordRenderingPageFragment;
    }

    /**
     * This is the map of object types to rendering page fragments.
     */
    protected ServiceMap mObjectRenderingPageFragmentsByType;

    /**
     * This returns the map of object types to rendering page fragments.
     *
     * @return the pageFragmentMap
     */
    public ServiceMap getObjectRenderingPageFragmentsByType() {
        // There is no default; this is null until configured.
        return this.mObjectRenderingPageFragmentsByType;
    }

    /**
     * This sets the map of object types to rendering page fragments.
     *
     * @param pRecordRenderingPageFragments
     *            the pageFragmentMap to set
     */
    public void setObjectRenderingPageFragmentsByType(final ServiceMap pRecordRenderingPageFragments) {
        this.mObjectRenderingPageFragmentsByType = pRecordRenderingPageFragments;
    }

    /**
     * This property contains maps of keys (such as a types) to property
     * names (such as a collection property).
     */
    protected Map<String, String> mCollectionPropertyNames;

    /**
     * This returns the map of keys (such as a types) to property names
     * (such as a collection property).
     *
     * @return the recordTypeCollectionPropertyNames
     */
    public Map<String, String> getCollectionPropertyNames() {
        // There is no default; this is null until configured. The stored map itself is returned,
        // not a copy.
        return this.mCollectionPropertyNames;
    }

    /**
     * This sets the map of keys (such as a types) to property names
     * (such as a collection property).
     *
     * @param pCollectionPropertyName
     *            the recordTypeCollectionPropertyNames to set
     */
    public void setCollectionPropertyNames(final Map<String, String> pCollectionPropertyName) {
        this.mCollectionPropertyNames = pCollectionPropertyName;
    }

    /**
     * This is the record property name that should be used for retrieval of a products record.
     */
    protected String mRecordProductIdPropertyName;

    /**
     * This returns the record property name that should be used for retrieval
     * of a products record.
     *
     * @return the record property name for retrieval of a products record
     */
    public String getRecordProductIdPropertyName() {
        // There is no default; this is null until configured.
        return this.mRecordProductIdPropertyName;
    }

    /**
     * This sets the record property name that should be used for retrieval of a
     * products record.
     *
     * @param pRecordProductIdPropertyName
     *            the record property name to use to retrieve a products record
     */
    public void setRecordProductIdPropertyName(final String pRecordProductIdPropertyName) {
        this.mRecordProductIdPropertyName = pRecordProductIdPropertyName;
    }

    /**
     * This is the map of ResultContentItem types to title property names.
     */
    protected Map mResultContentItemTitlePropertyNames;

    /**
     * This returns the ordered map of ResultContentItem types to properties whose
     * values should be looked up as the preferred title.
     *
     * @return the alternateObjectTitlePropertyNames
     */
    public Map getResultContentItemTitlePropertyNames() {
        // There is no default; this is null until configured. The stored map itself is returned,
        // not a copy.
        return this.mResultContentItemTitlePropertyNames;
    }

    /**
     * This sets the ordered map of ResultContentItem types to properties whose
     * values should be looked up as the preferred title.
     *
     * @param pResultContentItemTitlePropertyNames
     *            the alternateResultContentItemTitlePropertyNames to set
     */
    public void setResultContentItemTitlePropertyNames(final Map pResultContentItemTitlePropertyNames) {
        this.mResultContentItemTitlePropertyNames = pResultContentItemTitlePropertyNames;
    }
}
