/* Stand-in for the ATG platform's atg.commerce.pricing.PricingTools: prices orders in memory. An item's unit price
   is its SKU's price in the price list (pricing parameter "priceList", else the PriceListManager's default list)
   when price lists are used, else the catalog SKU's listPrice; a "salePriceList" parameter's price, when lower, is
   the sale price. The order's amount is the items' subtotal with the agent's manual adjustments (manualAdjustment
   items: amountOff lowers, amountIncrease raises); shipping is the configured price of each shipping group's method;
   tax is taxRate of the amount. The usable promotions of the pricing model holder take their discount off: an item
   promotion off its SKUs' items, an order promotion off the amount from its minimumSubtotal on, a shipping promotion
   off each group's shipping; each leaves a PricingAdjustment naming it. */
package atg.commerce.pricing;

import atg.commerce.CommerceException;
import atg.commerce.catalog.CatalogTools;
import atg.commerce.order.CommerceItem;
import atg.commerce.order.CommerceItemImpl;
import atg.commerce.order.Order;
import atg.commerce.order.ShippingGroup;
import atg.commerce.pricing.priceLists.PriceListException;
import atg.commerce.pricing.priceLists.PriceListManager;
import atg.nucleus.GenericService;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public class PricingTools extends GenericService {
  public static final String PRICE_LIST_PARAMETER = "priceList";
  public static final String SALE_PRICE_LIST_PARAMETER = "salePriceList";

  private PriceListManager mPriceListManager;
  private CatalogTools mCatalogTools;
  private boolean mUsingPriceLists;
  private Properties mShippingMethodPrices = new Properties();
  private double mTaxRate;
  private String mDefaultCurrencyCode = "USD";

  public PriceListManager getPriceListManager() { return mPriceListManager; }
  public void setPriceListManager(PriceListManager pManager) { mPriceListManager = pManager; }
  public CatalogTools getCatalogTools() { return mCatalogTools; }
  public void setCatalogTools(CatalogTools pCatalogTools) { mCatalogTools = pCatalogTools; }
  public boolean isUsingPriceLists() { return mUsingPriceLists; }
  public void setUsingPriceLists(boolean pUsingPriceLists) { mUsingPriceLists = pUsingPriceLists; }
  /** The price of shipping a group by each shipping method (Ground=5.00,...). */
  public Properties getShippingMethodPrices() { return mShippingMethodPrices; }
  public void setShippingMethodPrices(Properties pPrices) { mShippingMethodPrices = pPrices; }
  public double getTaxRate() { return mTaxRate; }
  public void setTaxRate(double pTaxRate) { mTaxRate = pTaxRate; }
  public String getDefaultCurrencyCode() { return mDefaultCurrencyCode; }
  public void setDefaultCurrencyCode(String pCode) { mDefaultCurrencyCode = pCode; }

  public static double round(double pAmount) { return Math.round(pAmount * 100.0) / 100.0; }
  /** pAmount rounded to the fraction digits of the currency pCurrencyCode (two when none is given). */
  public double round(double pAmount, String pCurrencyCode) {
    int digits = pCurrencyCode == null ? 2 : java.util.Currency.getInstance(pCurrencyCode).getDefaultFractionDigits();
    return java.math.BigDecimal.valueOf(pAmount).setScale(Math.max(digits, 0), java.math.RoundingMode.HALF_UP).doubleValue();
  }

  /** Runs a pricing operation: ITEMS prices the items only, ORDER_SUBTOTAL the items and the order without shipping
      and tax, ORDER_TOTAL (and ORDER_SUBTOTAL_SHIPPING, ORDER_SUBTOTAL_TAX) everything; NO_REPRICE nothing. */
  public void performPricingOperation(String pPricingOperation, Order pOrder, PricingModelHolder pPricingModels,
                                      Locale pLocale, RepositoryItem pProfile, Map pExtraParameters)
      throws PricingException {
    // This stub computes every price itself and never calls the engines it holds, unlike ATG's
    // PricingTools, which hands each operation to the item, order, shipping and tax pricing
    // engines.
    if (pOrder == null) throw new PricingException("No order to price");
    switch (String.valueOf(pPricingOperation)) {
      case "NO_REPRICE": return;
      case "ITEMS": priceItems(pOrder, pPricingModels, pLocale, pProfile, pExtraParameters); return;
      case "ORDER_SUBTOTAL": priceOrder(pOrder, pPricingModels, pLocale, pProfile, pExtraParameters, false); return;
      case "ORDER_TOTAL": case "ORDER_SUBTOTAL_SHIPPING": case "ORDER_SUBTOTAL_TAX": case "SHIPPING":
        priceOrder(pOrder, pPricingModels, pLocale, pProfile, pExtraParameters, true); return;
      default: throw new PricingException("Unknown pricing operation " + pPricingOperation);
    }
  }

  /** Prices the items, the order's amount, its shipping and tax; returns the order's new price. */
  public OrderPriceInfo priceOrderTotal(Order pOrder, PricingModelHolder pPricingModels, Locale pLocale,
                                        RepositoryItem pProfile, Map pExtraParameters) throws PricingException {
    return priceOrder(pOrder, pPricingModels, pLocale, pProfile, pExtraParameters, true);
  }

  private void priceItems(Order pOrder, PricingModelHolder pPricingModels, Locale pLocale, RepositoryItem pProfile,
                          Map pExtraParameters) throws PricingException {
    Collection models = pPricingModels == null ? null : pPricingModels.getItemPricingModels();
    for (Object item : pOrder.getCommerceItems()) {
      priceItem((CommerceItem) item, models, pLocale, pProfile, pExtraParameters);
    }
  }

  private OrderPriceInfo priceOrder(Order pOrder, PricingModelHolder pPricingModels, Locale pLocale,
                                    RepositoryItem pProfile, Map pExtraParameters, boolean pWithShippingAndTax)
      throws PricingException {
    priceItems(pOrder, pPricingModels, pLocale, pProfile, pExtraParameters);
    OrderPriceInfo info = new OrderPriceInfo();
    info.setCurrencyCode(currencyCode(pLocale));
    double subtotal = 0;
    for (Object item : pOrder.getCommerceItems()) subtotal += ((CommerceItem) item).getPriceInfo().getAmount();
    info.setRawSubtotal(round(subtotal));
    info.getAdjustments().add(new PricingAdjustment("Order subtotal", null, round(subtotal), 1));
    double amount = subtotal;
    for (RepositoryItem promotion : usable(pPricingModels == null ? null : pPricingModels.getOrderPricingModels())) {
      if (subtotal >= ((Number) promotion.getPropertyValue("minimumSubtotal")).doubleValue()) {
        double off = promotionDiscount(promotion, amount, 1);
        amount = round(amount - off);
        info.getAdjustments().add(new PricingAdjustment(promotion.getItemDisplayName(), promotion, -off, 1));
      }
    }
    for (Object a : pOrder.getManualAdjustments()) {
      RepositoryItem adjustment = (RepositoryItem) a;
      double value = ((Number) adjustment.getPropertyValue("amount")).doubleValue();
      if (!"amountIncrease".equals(adjustment.getPropertyValue("adjustmentType"))) value = -value;
      info.getAdjustments().add(new PricingAdjustment("Manual adjustment", null, round(value), 1));
      amount += value;
    }
    info.setAmount(round(Math.max(0, amount)));
    info.setDiscounted(info.getAmount() < info.getRawSubtotal());
    if (pWithShippingAndTax) {
      double shipping = 0;
      for (Object g : pOrder.getShippingGroups()) {
        ShippingGroup group = (ShippingGroup) g;
        ShippingPriceInfo shippingInfo = new ShippingPriceInfo();
        shippingInfo.setCurrencyCode(info.getCurrencyCode());
        String price = group.getShippingMethod() == null ? null
            : getShippingMethodPrices().getProperty(group.getShippingMethod());
        double groupShipping = group.getCommerceItemRelationshipCount() == 0 || price == null ? 0
            : Double.parseDouble(price.trim());
        shippingInfo.setRawShipping(groupShipping);
        shippingInfo.setAmount(groupShipping);
        shippingInfo.getAdjustments().add(new PricingAdjustment("Shipping price", null, groupShipping, 1));
        for (RepositoryItem promotion : usable(pPricingModels == null ? null : pPricingModels.getShippingPricingModels())) {
          if (groupShipping == 0) break;
          double off = promotionDiscount(promotion, groupShipping, 1);
          groupShipping = round(groupShipping - off);
          shippingInfo.getAdjustments().add(new PricingAdjustment(promotion.getItemDisplayName(), promotion, -off, 1));
        }
        shippingInfo.setAmount(groupShipping);
        group.setPriceInfo(shippingInfo);
        shipping += groupShipping;
      }
      info.setShipping(round(shipping));
      info.setTax(round(info.getAmount() * getTaxRate()));
    }
    pOrder.setPriceInfo(info);
    return info;
  }

  /** Prices the item: its unit price (list, or sale when lower) times its quantity; returns and sets its price. */
  public ItemPriceInfo priceItem(CommerceItem pItem, Collection pPricingModels, Locale pLocale,
                                 RepositoryItem pProfile, Map pExtraParameters) throws PricingException {
    ItemPriceInfo info = new ItemPriceInfo();
    info.setCurrencyCode(currencyCode(pLocale));
    double quantity = pItem.getQuantityWithFraction();
    try {
      if (isUsingPriceLists()) {
        RepositoryItem priceList = parameter(pExtraParameters, PRICE_LIST_PARAMETER);
        if (priceList == null) priceList = getPriceListManager().getDefaultPriceList();
        Double listPrice = priceListPrice(priceList, pItem);
        if (listPrice == null) {
          throw new PricingException("No price for SKU " + pItem.getCatalogRefId() + " in price list "
                                     + (priceList == null ? null : priceList.getRepositoryId()));
        }
        info.setPriceList(priceList);
        info.setListPrice(listPrice);
        RepositoryItem salePriceList = parameter(pExtraParameters, SALE_PRICE_LIST_PARAMETER);
        Double salePrice = salePriceList == null ? null : priceListPrice(salePriceList, pItem);
        if (salePrice != null && salePrice < listPrice) {
          info.setSalePriceList(salePriceList);
          info.setSalePrice(salePrice);
          info.setOnSale(true);
        }
      } else {
        RepositoryItem sku = getCatalogTools().findSKU(pItem.getCatalogRefId());
        Object listPrice = sku == null ? null : sku.getPropertyValue("listPrice");
        if (listPrice == null) throw new PricingException("No list price for SKU " + pItem.getCatalogRefId());
        info.setListPrice(((Number) listPrice).doubleValue());
      }
    } catch (RepositoryException | PriceListException e) {
      throw new PricingException("Cannot price SKU " + pItem.getCatalogRefId(), e);
    }
    info.setRawTotalPrice(round(info.getListPrice() * quantity));
    info.getAdjustments().add(new PricingAdjustment("Item list price", null, info.getRawTotalPrice(), pItem.getQuantity()));
    double amount = info.getRawTotalPrice();
    if (info.isOnSale()) {
      amount = round(info.getSalePrice() * quantity);
      info.getAdjustments().add(new PricingAdjustment("Item sale price", null, round(amount - info.getRawTotalPrice()),
                                                      pItem.getQuantity()));
      info.setDiscounted(true);
    }
    for (RepositoryItem promotion : usable(pPricingModels)) {
      Collection skus = (Collection) promotion.getPropertyValue("skuIds");
      if (skus.isEmpty() || skus.contains(pItem.getCatalogRefId())) {
        double off = promotionDiscount(promotion, amount, quantity);
        amount = round(amount - off);
        info.getAdjustments().add(new PricingAdjustment(promotion.getItemDisplayName(), promotion, -off, pItem.getQuantity()));
        info.setDiscounted(true);
      }
    }
    info.setAmount(amount);
    pItem.setPriceInfo(info);
    return info;
  }

  private Double priceListPrice(RepositoryItem pPriceList, CommerceItem pItem) throws PriceListException {
    if (pPriceList == null) return null;
    RepositoryItem price = getPriceListManager().getPrice(pPriceList, pItem.getAuxiliaryData().getProductId(),
                                                          pItem.getCatalogRefId());
    Object listPrice = price == null ? null : price.getPropertyValue("listPrice");
    return listPrice == null ? null : ((Number) listPrice).doubleValue();
  }

  private static RepositoryItem parameter(Map pParameters, String pName) {
    return pParameters == null ? null : (RepositoryItem) pParameters.get(pName);
  }

  private String currencyCode(Locale pLocale) {
    if (pLocale == null || pLocale.getCountry().isEmpty()) return getDefaultCurrencyCode();
    return Currency.getInstance(pLocale).getCurrencyCode();
  }

  /** A commerce item, in no order, to price a SKU on its own. */
  public CommerceItem createPricingCommerceItem(String pCatalogRefId, String pProductId, long pQuantity)
      throws CommerceException {
    CommerceItem item = new CommerceItemImpl();
    item.setCatalogRefId(pCatalogRefId);
    item.getAuxiliaryData().setProductId(pProductId);
    item.setQuantity(pQuantity);
    return item;
  }

  /** The prices of the order's priced items, to price it again at them (pParameters is not read). */
  public List generateItemPriceSources(Order pOrder, Map pParameters) {
    List sources = new ArrayList();
    for (Object o : pOrder.getCommerceItems()) {
      CommerceItem item = (CommerceItem) o;
      if (item.getPriceInfo() != null) {
        sources.add(new ItemPriceSource(item.getId(), item.getCatalogRefId(), item.getQuantityWithFraction(),
                                        item.getPriceInfo()));
      }
    }
    return sources;
  }

  /** The list price list that priced the order's items (the first item's that has one); null when none did. */
  public RepositoryItem getListPriceListFromOrder(Order pOrder) {
    for (Object item : pOrder.getCommerceItems()) {
      ItemPriceInfo info = ((CommerceItem) item).getPriceInfo();
      if (info != null && info.getPriceList() != null) return info.getPriceList();
    }
    return null;
  }

  /** The sale price list that priced one of the order's items; null when none did. */
  public RepositoryItem getSalePriceListFromOrder(Order pOrder) {
    for (Object item : pOrder.getCommerceItems()) {
      ItemPriceInfo info = ((CommerceItem) item).getPriceInfo();
      if (info != null && info.getSalePriceList() != null) return info.getSalePriceList();
    }
    return null;
  }

  // Added for the purchase process (purchase).
  private atg.web.messaging.MessageTools mMessageTools;
  /** Where pricing messages for the agent's page go. */
  public atg.web.messaging.MessageTools getMessageTools() { return mMessageTools; }
  public void setMessageTools(atg.web.messaging.MessageTools pMessageTools) { mMessageTools = pMessageTools; }
  /** The currency's number of decimal places (2 when the code is unknown). */
  public int getNumberDecimalPlacesForCurrency(String pCurrencyCode) {
    try {
      return java.util.Currency.getInstance(pCurrencyCode).getDefaultFractionDigits();
    } catch (RuntimeException e) {
      return 2;
    }
  }

  // The engines whose promotions price orders.
  private ItemPricingEngine mItemPricingEngine;
  private OrderPricingEngine mOrderPricingEngine;
  private ShippingPricingEngine mShippingPricingEngine;
  private TaxPricingEngine mTaxPricingEngine;
  private atg.commerce.promotion.PromotionTools mPromotionTools;
  public ItemPricingEngine getItemPricingEngine() { return mItemPricingEngine; }
  public void setItemPricingEngine(ItemPricingEngine pEngine) { mItemPricingEngine = pEngine; }
  public OrderPricingEngine getOrderPricingEngine() { return mOrderPricingEngine; }
  public void setOrderPricingEngine(OrderPricingEngine pEngine) { mOrderPricingEngine = pEngine; }
  public ShippingPricingEngine getShippingPricingEngine() { return mShippingPricingEngine; }
  public void setShippingPricingEngine(ShippingPricingEngine pEngine) { mShippingPricingEngine = pEngine; }
  public TaxPricingEngine getTaxPricingEngine() { return mTaxPricingEngine; }
  public void setTaxPricingEngine(TaxPricingEngine pEngine) { mTaxPricingEngine = pEngine; }
  /** Tells which pricing models are usable now. */
  public atg.commerce.promotion.PromotionTools getPromotionTools() { return mPromotionTools; }
  public void setPromotionTools(atg.commerce.promotion.PromotionTools pTools) { mPromotionTools = pTools; }

  /** The usable promotions of a holder's collection (none for none). */
  private List<RepositoryItem> usable(Collection pModels) {
    List<RepositoryItem> usable = new ArrayList<>();
    if (pModels != null) {
      for (Object m : pModels) {
        if (getPromotionTools() == null || getPromotionTools().isUsable((RepositoryItem) m)) usable.add((RepositoryItem) m);
      }
    }
    return usable;
  }

  /** What the promotion takes off pAmount: adjuster each of pQuantity (amountOff), adjuster % (percentOff), all of it
      (free); never more than pAmount. */
  private static double promotionDiscount(RepositoryItem pPromotion, double pAmount, double pQuantity) {
    double adjuster = ((Number) pPromotion.getPropertyValue("adjuster")).doubleValue();
    String type = (String) pPromotion.getPropertyValue("discountType");
    double off = "free".equals(type) ? pAmount : "percentOff".equals(type) ? pAmount * adjuster / 100 : adjuster * pQuantity;
    return round(Math.min(pAmount, off));
  }
}
