/*
 * Builds an Endeca record filter that limits results to the price lists of the active customer on
 * the current site. buildRecordFilter returns null when price lists are switched off, an empty
 * string when the lookup throws or finds no list, and otherwise a constraint on the
 * price-list-pair property. That constraint's value is the sale and list price list IDs joined by
 * the configured separator. The CSR environment tools must be set first, because both the profile
 * and the site come from them.
 */
package atg.commerce.csr.catalog.endeca;

import atg.commerce.csr.environment.CSREnvironmentTools;
import atg.commerce.endeca.assembler.navigation.filter.PriceListPairFilterBuilder;
import atg.commerce.profile.CommerceProfileTools;
import atg.commerce.profile.CommercePropertyManager;
import atg.core.util.StringUtils;
import atg.endeca.assembler.navigation.filter.FilterUtils;
import atg.endeca.assembler.navigation.filter.PropertyConstraint;
import atg.multisite.Site;
import atg.repository.RepositoryItem;

import java.util.ArrayList;
import java.util.List;

/**
 * This extends the default PriceListPairFilterBuilder. The only difference is
 * that we must get the PriceLists for the active customer and current site
 * rather than for the agent.
 *
 */
public class CSRPriceListPairFilterBuilder extends PriceListPairFilterBuilder {

    /**
     * The class version string.
     */
    public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/catalog/endeca/CSRPriceListPairFilterBuilder.java#3 $$Change: 1174351 $";

    /** CSR environment tools */
    protected CSREnvironmentTools mCSREnvironmentTools;

    /**
     * This gets the CSR environment tools.
     *
     * @return the CSR environment tools
     */
    public CSREnvironmentTools getCSREnvironmentTools() {
        return this.mCSREnvironmentTools;
    }

    /**
     * This sets the CSR environment tools.
     *
     * @param pCSREnvironmentTools
     *            the new CSR environment
     */
    public void setCSREnvironmentTools(final CSREnvironmentTools pCSREnvironmentTools) {
        this.mCSREnvironmentTools = pCSREnvironmentTools;
    }

    /**
     * This builds record filters based on PriceLists.
     *
     */
    public String buildRecordFilter() {
        // The separator is read up front and only used later to join the price list IDs.
        final char separator = getSeparator();
        final CommerceProfileTools profileTools = getPriceListManager().getProfileTools();
        // Only a non-null pricing tools object that reports price lists as unused stops the build
        // here; a null pricing tools object goes on to the lookup.
        if (profileTools.getPricingTools() != null && !profileTools.getPricingTools().isUsingPriceLists()) {
            if (isLoggingDebug()) {
                logDebug("No PriceLists are in use");
            }
            return null;
        }
        // These two profile property names tell determinePriceList which price list, list or sale,
        // to resolve.
        final CommercePropertyManager cpm = (CommercePropertyManager) profileTools.getPropertyManager();
        String listPriceListName = cpm.getPriceListPropertyName();
        String salePriceListName = cpm.getSalePriceListPropertyName();

        // The profile is the active customer's, not the agent's, so the filter follows the
        // customer's pricing.
        final RepositoryItem profile =
                getCSREnvironmentTools().getEnvironmentTools().getActiveCustomerProfile();
        final List<String> priceListSet = new ArrayList<String>();
        String listPriceListId = null;
        String salePriceListId = null;
        // Any exception in this block, including a failed site lookup, makes the method return an
        // empty string rather than null.
        try {
            final Site site = getCSREnvironmentTools().getEnvironmentTools().getCurrentSite();
            RepositoryItem listPriceList =
                    getPriceListManager().determinePriceList(profile, site, listPriceListName);
            if (listPriceList != null) {
                listPriceListId = listPriceList.getRepositoryId();
            }
            RepositoryItem salePriceList =
                    getPriceListManager().determinePriceList(profile, site, salePriceListName);
            if (salePriceList != null) {
                salePriceListId = salePriceList.getRepositoryId();
            }
            // The sale ID is added before the list ID, so with a separator of ':' a sale list "s1"
            // and list price list "l1" join to "s1:l1".
            if (salePriceListId != null) {
                priceListSet.add(salePriceListId);
            }
            if (listPriceListId != null) {
                priceListSet.add(listPriceListId);
            }
            if (isLoggingDebug()) {
                logDebug("Profile: " + profile.getRepositoryId() + " Sale PriceList: " + salePriceListId +
                        " List PriceList" + listPriceListId);
            }

        } catch (final Exception e) {
            // we must have been unable to get price lists, return empty string
            if (isLoggingError()) {
                logError("Exception when retrieving price lists: " + e.getMessage());
            }
            return "";
        }
        // The set is empty only when both determinePriceList calls returned null.
        if (priceListSet.size() == 0) {
            if (isLoggingDebug()) {
                logDebug("No PriceLists retrieved");
            }
            return "";
        }
        String[] priceLists = new String[priceListSet.size()];
        priceLists = priceListSet.toArray(priceLists);
        String priceListString = StringUtils.joinStrings(priceLists, separator);
        // The joined IDs become one property constraint, turned into the filter string by
        // FilterUtils.
        return FilterUtils.toString(new PropertyConstraint(getPriceListPairPropertyName(), priceListString));
    }

}
