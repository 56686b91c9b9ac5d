/* Stand-in for the ATG platform's atg.commerce.pricing.priceLists.PriceListManager: the price lists ("priceList"
   items: displayName, locale) of the price list repository and their prices ("price" items: priceList, skuId,
   productId, listPrice). */
package atg.commerce.pricing.priceLists;

import atg.multisite.Site;
import atg.nucleus.GenericService;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;
import atg.repository.QueryBuilder;

public class PriceListManager extends GenericService {
  public static final String LOCALE_PROPERTY_NAME = "locale";

  private Repository mPriceListRepository;
  private String mPriceListItemType = "priceList";
  private String mPriceItemType = "price";
  private String mDefaultPriceListId;

  public Repository getPriceListRepository() { return mPriceListRepository; }
  public void setPriceListRepository(Repository pRepository) { mPriceListRepository = pRepository; }
  public String getPriceListItemType() { return mPriceListItemType; }
  public void setPriceListItemType(String pType) { mPriceListItemType = pType; }
  public String getPriceItemType() { return mPriceItemType; }
  public void setPriceItemType(String pType) { mPriceItemType = pType; }
  private atg.commerce.profile.CommerceProfileTools mProfileTools;
  public atg.commerce.profile.CommerceProfileTools getProfileTools() { return mProfileTools; }
  public void setProfileTools(atg.commerce.profile.CommerceProfileTools pTools) { mProfileTools = pTools; }
  public String getDefaultPriceListId() { return mDefaultPriceListId; }
  public void setDefaultPriceListId(String pId) { mDefaultPriceListId = pId; }

  /** The price list pPriceListId; an exception when there is none. */
  public RepositoryItem getPriceList(String pPriceListId) throws PriceListException {
    try {
      RepositoryItem priceList = pPriceListId == null ? null
          : getPriceListRepository().getItem(pPriceListId, getPriceListItemType());
      if (priceList == null) throw new PriceListException("No price list " + pPriceListId);
      return priceList;
    } catch (RepositoryException e) {
      throw new PriceListException(e);
    }
  }

  /** The price list that prices when no other is given; null when none is configured. */
  public RepositoryItem getDefaultPriceList() throws PriceListException {
    return getDefaultPriceListId() == null ? null : getPriceList(getDefaultPriceListId());
  }

  /** The profile's price list in its property pPropertyName (priceList, salePriceList; when its item type has it),
      else the site's default one (defaultListPriceList, defaultSalePriceList), else, for the list price list, the
      default price list; each an item or its id; null when none is named. */
  public RepositoryItem determinePriceList(RepositoryItem pProfile, Site pSite, String pPropertyName)
      throws RepositoryException {
    Object priceList = null;
    if (pProfile != null && pProfile.getItemDescriptor().hasProperty(pPropertyName)) {
      priceList = pProfile.getPropertyValue(pPropertyName);
    }
    boolean sale = pPropertyName.toLowerCase().contains("sale");
    if (priceList == null && pSite != null) {
      priceList = pSite.getPropertyValue(sale ? "defaultSalePriceList" : "defaultListPriceList");
    }
    if (priceList == null && !sale) priceList = getDefaultPriceListId();
    if (priceList == null || priceList instanceof RepositoryItem) return (RepositoryItem) priceList;
    return getPriceListRepository().getItem((String) priceList, getPriceListItemType());
  }

  /** True when the price list has a price for the SKU; false (logged) when the price list cannot be read. */
  public boolean isItemInPriceList(String pProductId, String pSkuId, String pPriceListId) {
    try {
      return getPrice(getPriceList(pPriceListId), pProductId, pSkuId) != null;
    } catch (PriceListException e) {
      if (isLoggingError()) logError(e);
      return false;
    }
  }

  /** The price of the SKU in the price list (a "price" item with its listPrice); null when the list has none. */
  public RepositoryItem getPrice(RepositoryItem pPriceList, String pProductId, String pSkuId) throws PriceListException {
    try {
      // Only priceList and skuId are matched and pProductId is ignored in this stub; ATG's manager
      // also uses the product to find a price.
      RepositoryView view = getPriceListRepository().getView(getPriceItemType());
      QueryBuilder qb = view.getQueryBuilder();
      RepositoryItem[] prices = view.executeQuery(qb.createAndQuery(new atg.repository.Query[] {
          qb.createComparisonQuery(qb.createPropertyQueryExpression("priceList"),
                                   qb.createConstantQueryExpression(pPriceList), QueryBuilder.EQUALS),
          qb.createComparisonQuery(qb.createPropertyQueryExpression("skuId"),
                                   qb.createConstantQueryExpression(pSkuId), QueryBuilder.EQUALS)}));
      return prices == null ? null : prices[0];
    } catch (RepositoryException e) {
      throw new PriceListException(e);
    }
  }
}
