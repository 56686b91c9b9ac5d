package atg.commerce.csr.util;

import atg.commerce.catalog.CatalogTools;
import atg.commerce.catalog.custom.CustomCatalogTools;
import atg.commerce.csr.order.CommerceTypeConfiguration;
import atg.commerce.pricing.PricingTools;
import atg.commerce.units.FractionalUnitsConfiguration;
import atg.nucleus.GenericService;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 *  This component provides configuration for
 *  the CSR application.
 */
public class CSRConfigurator
  extends GenericService
{
  /** 
   * Class version string
   */
  public static String CLASS_VERSION =
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/util/CSRConfigurator.java#4 $$Change: 1179550 $";

  /**
   * True if using Endeca Catalog Search.
   */
  protected boolean mUsingEndecaCatalogSearch = false;

  /**
   * True if the Endeca Catalog Search should be used.
   * 
   * @return boolean
   */
  public boolean isUsingEndecaCatalogSearch() {
    // Defaults to false until configured.
    return mUsingEndecaCatalogSearch;
  }

  /**
   * Sets to true if the Endeca Catalog Search should be used.
   * 
   * @param pUsingEndecaCatalogSearch
   */
  public void setUsingEndecaCatalogSearch(boolean pUsingEndecaCatalogSearch) {
    mUsingEndecaCatalogSearch = pUsingEndecaCatalogSearch;
  }
  
  /**
   * True if using scheduled orders.
   */
  protected boolean mUsingScheduledOrders = false;
  
  /**
   * True if scheduled orders should be used.
   * 
   * @return boolean
   */
  public boolean isUsingScheduledOrders() {
    return mUsingScheduledOrders;
  }

  /**
   * Sets to true if scheduled orders should be used.
   * 
   * @param pUsingScheduledOrders
   */
  public void setUsingScheduledOrders(boolean pUsingScheduledOrders) {
    mUsingScheduledOrders = pUsingScheduledOrders;
  }

  /**
   * True if using giftlists.
   */
  protected boolean mUsingGiftlists = false;

  /**
   * True if giftlists should be used.
   * 
   * @return boolean
   */
  public boolean isUsingGiftlists() {
    return mUsingGiftlists;
  }

  /**
   * Sets to true if giftlists should be used.
   * 
   * @param pUsingGiftlists
   */
  public void setUsingGiftlists(boolean pUsingGiftlists) {
    mUsingGiftlists = pUsingGiftlists;
  }
  
  /**
   * True if using in-store pickup.
   */
  protected boolean mUsingInStorePickup = false;

  /**
   * True if in-store pickup should be used and displayed on the UI.
   * 
   * @return boolean
   */
  public boolean isUsingInStorePickup() {
    return mUsingInStorePickup;
  }

  /**
   * Sets to true if in-store pickup should be used and displayed on the UI.
   * 
   * @param pUsingInStorePickup
   */
  public void setUsingInStorePickup(boolean pUsingInStorePickup) {
    mUsingInStorePickup = pUsingInStorePickup;
  }

  /**
   * True if returns can be processed immediately upon item condition selection,
   * instead of having to submit
   */
  boolean mProcessReturnRequestImmediately;

  public boolean isProcessReturnRequestImmediately() {
    return mProcessReturnRequestImmediately;
  }

  public void setProcessReturnRequestImmediately(boolean pProcessReturnRequestImmediately) {
    mProcessReturnRequestImmediately = pProcessReturnRequestImmediately;
  }

  /**
   * CatalogTools component.
   */
  CatalogTools mCatalogTools;
  
  /**
   * Set the CatalogTools component.
   * 
   * @param pCatalogTools
   */
  public void setCatalogTools(CatalogTools pCatalogTools) { mCatalogTools = pCatalogTools; }

  /**
   * Get the CatalogTools component.
   *
   * @return CatalogTools
   */
  public CatalogTools getCatalogTools() { return mCatalogTools; }
  
  /**
   * True if using Custom Catalogs.
   * Unless set explicitly, on first access this is derived from whether the
   * CatalogTools component is a CustomCatalogTools.
   */
  boolean mCustomCatalogs;
  
  /**
   * True once mCustomCatalogs has been set explicitly or derived from the CatalogTools component.
   */
  boolean mCustomCatalogsInitialized = false;

  /**
   * Use this to set custom Catalogs.
   *
   * @param pCustomCatalogs
   */
  public void setCustomCatalogs(boolean pCustomCatalogs) { mCustomCatalogs = pCustomCatalogs; mCustomCatalogsInitialized = true; }

  /**
   * Returns true if using Custom Catalogs.
   *
   * @return true if using Custom Catalogs.
   */
  public boolean isCustomCatalogs() {
    // The derived value is cached through setCustomCatalogs, which also sets the initialized flag.
    // The CatalogTools type is checked only on the first call, and replacing CatalogTools
    // afterwards does not change the answer. A null CatalogTools fails the instanceof test, so the
    // value becomes false.
    if (!mCustomCatalogsInitialized){
      // Derive the value from the type of the configured CatalogTools.
      if (getCatalogTools() instanceof CustomCatalogTools) {
        // setCustomCatalogs is used here rather than a direct field write so that
        // mCustomCatalogsInitialized is set in the same step.
        setCustomCatalogs(true);
      }
      else {
        setCustomCatalogs(false);
      }
    }
    return mCustomCatalogs;
  }

  /**
   * If true, usePriceLists is turned on.
   * Unless set explicitly, this value is taken from the PricingTools.
   */
  boolean mUsingPriceLists;

  /**
   * True if the price list settings were explicitly set by a call to
   * {@link #setUsingPriceLists(boolean)} or {@link #setUsingSalePriceLists(boolean)}.
   * When this variable is set to true, the value is no longer taken from the PricingTools.
   */
  private boolean mUsingPriceListsExplicitlySet = false;
  
  /**
   * Sets the value for the usePriceLists parameter.
   * @param pUsingPriceLists true if the PriceLists function is installed and active
   */
  public void setUsingPriceLists(boolean pUsingPriceLists)
  {
    // After this call, both isUsingPriceLists and isUsingSalePriceLists stop consulting
    // PricingTools, because they share the explicit flag.
    mUsingPriceLists = pUsingPriceLists;
    mUsingPriceListsExplicitlySet = true;
  }

  /**
   * Returns usePriceLists parameter
   *
   * @return true if the PriceLists function is installed and active
   */
  public boolean isUsingPriceLists()
  {
    // Unlike isCustomCatalogs, this is not cached. Until a setter runs, every call reads
    // PricingTools again, so PricingTools must be configured or this call throws
    // NullPointerException.
    if (!mUsingPriceListsExplicitlySet){
      // If no value was set explicitly, take it from the PricingTools.
      mUsingPriceLists = getPricingTools().isUsingPriceLists();
    }
    return mUsingPriceLists;
  }
  
  /**
   * If true, useSalePriceLists is turned on.
   * Unless set explicitly, this value is taken from the PricingTools.
   */
  boolean mUsingSalePriceLists;

  /**
   * Sets the value for the useSalePriceLists parameter.
   * @param pUsingSalePriceLists true if the SalePriceLists function is installed and active
   */
  public void setUsingSalePriceLists(boolean pUsingSalePriceLists)
  {
    mUsingSalePriceLists = pUsingSalePriceLists;
    // This marks the shared flag, so calling only this setter also freezes isUsingPriceLists at
    // whatever mUsingPriceLists holds. That is false by default, or the last value read from
    // PricingTools.
    mUsingPriceListsExplicitlySet = true;
  }

  /**
   * Returns useSalePriceLists parameter
   *
   * @return true if the SalePriceLists function is installed and active
   */
  public boolean isUsingSalePriceLists()
  {
    // This shares the explicit flag with the regular price list setting. Setting either property
    // stops both from being derived.
    if (!mUsingPriceListsExplicitlySet){
      // If no value was set explicitly, take it from the PricingTools.
      mUsingSalePriceLists = getPricingTools().isUsingPriceLists();
    }
    return mUsingSalePriceLists;
  }
  
  /**
   * The context root for this application.
   */
  String mContextRoot;

  /**
   * Set the context root for this application.
   */
  public void setContextRoot(String pContextRoot) { mContextRoot = pContextRoot; }

  /**
   * Get the context root for this application.
   */
  public String getContextRoot() { return mContextRoot; }
  
  /**
   * The default catalog id.
   */
  String mDefaultCatalogId;

  /**
   * Set the default catalog ID for this application.
   */
  public void setDefaultCatalogId(String pDefaultCatalogId) { mDefaultCatalogId = pDefaultCatalogId; }

  /**
   * Gets the default catalog ID for this application.
   *
   * @return The default catalog ID for this application.
   */
  public String getDefaultCatalogId() { return mDefaultCatalogId; }

  /**
   * Limits the total number of almost qualified promotions in the ShortList.<br>
   * 
   * Default limit is 6.
   */
  int mMaximumAlmostQualifiedForPromotionsInShortList = 6;

  /**
   * Returns the mMaximumAlmostQualifiedForPromotionsInShortList property.
   * 
   * @return int
   */
  public int getMaximumAlmostQualifiedForPromotionsInShortList() {
    return mMaximumAlmostQualifiedForPromotionsInShortList;
  }

  /**
   * Sets the mMaximumAlmostQualifiedForPromotionsInShortList property.
   * 
   * @param pMax maximum almost qualified promotions count in the short list.
   */
  public void setMaximumAlmostQualifiedForPromotionsInShortList(int pMax) {
    mMaximumAlmostQualifiedForPromotionsInShortList = pMax;
  }

  /**
   * Quantity input tag size.
   */
  int mQuantityInputTagSize = String.valueOf(Integer.MAX_VALUE).length() - 1;

  /**
   * Return quantity input tag size to display in quantity inputs tags.
   * 
   * @return int quantity input tag size
   */
  public int getQuantityInputTagSize() {
    return mQuantityInputTagSize;
  }

  /**
   * Set quantity input tag size to display in quantity inputs tags.
   * 
   * @param pSize quantity input tag size
   */
  public void setQuantityInputTagSize(int pSize) {
    mQuantityInputTagSize = pSize;
  }


  /**
   * The maximum number of characters allowed on the type of quantity inputs used in add to cart forms.
   */
  int mQuantityInputTagMaxlength = String.valueOf(Integer.MAX_VALUE).length() - 1;

  /**
   * Returns the quantity input tag maxlength.
   *
   * @return int
   */
  public int getQuantityInputTagMaxlength() {
    return mQuantityInputTagMaxlength;
  }

  /**
   * Sets the quantity input tag maxlength.
   *
   * @param pMax The maximum numbers of characters alowed to this type of inputs.
   */
  public void setQuantityInputTagMaxlength(int pMax) {
    mQuantityInputTagMaxlength = pMax;
  }

  /**
   * Shipping Group Types that will be initialized
   * and configured in this installation.<br>
   * Example: "hardgoodShippingGroup,electronicShippingGroup,emailShippingGroup,inStorePickupShippingGroup".
   */
  protected String mShippingGroupTypesToBeInitialized;

  /**
   * Shipping group types configurations.
   */
  protected CommerceTypeConfiguration[] mShippingGroupTypeConfigurations;

  /**
   * Convenience map for accessing shipping group configurations by type.
   */
  protected Map mShippingGroupTypeConfigurationsAsMap = null;

  /*-----------------------------------------------------------------------
   * ShippingGroupTypeConfigurations Property Accessor Methods
   *-----------------------------------------------------------------------*/
  /**
   * Gets the Types of ShippingGroups that will be initialized
   * and configured in this installation.<br>
   * Example: "hardgoodShippingGroup,electronicShippingGroup,emailShippingGroup,inStorePickupShippingGroup".
   * 
   * @return Types of ShippingGroups
   */
  public String getShippingGroupTypesToBeInitialized() { return mShippingGroupTypesToBeInitialized; }
  
  /**
   * Sets the Types of ShippingGroups that will be initialized
   * and configured in this installation.<br>
   * Example: "hardgoodShippingGroup,electronicShippingGroup,emailShippingGroup,inStorePickupShippingGroup".
   * 
   * @param pShippingGroupTypesToBeInitialized - Types of ShippingGroups
   */
  public void setShippingGroupTypesToBeInitialized(String pShippingGroupTypesToBeInitialized) { mShippingGroupTypesToBeInitialized = pShippingGroupTypesToBeInitialized; }
  
  /**
   * Payment Group Types that will be initialized and configured
   * in this installation.<br>
   * Example: "creditCard,giftCertificate,storeCredit".
   * When using in-store pickup, "inStorePayment" is appended
   * by the getter.
   */
  protected String mPaymentGroupTypesToBeInitialized;

  /**
   * Payment group type configurations.
   */
  protected CommerceTypeConfiguration[] mPaymentGroupTypeConfigurations;

  /**
   * Convenience map for accessing payment group configurations by type.
   */
  protected Map mPaymentGroupTypeConfigurationsAsMap = null;

  /**
   * Configuration used for unknown payment group types.
   */
  protected CommerceTypeConfiguration mUnknownPaymentGroupType = null;

  /*-----------------------------------------------------------------------
   * PaymentGroupTypeConfigurations Property Accessor Methods
   *-----------------------------------------------------------------------*/
  /**
   * Gets the type of PaymentGroups that will be initialized
   * and configured in this installation.<br>
   * Example: "creditCard,giftCertificate,storeCredit".
   * 
   * @return Types of PaymentGroups
   */
  public String getPaymentGroupTypesToBeInitialized() {
    // The suffix is appended on every read and is never stored. A configured value that already
    // lists inStorePayment will return it twice when in-store pickup is on.
    if (isUsingInStorePickup()) {
      return mPaymentGroupTypesToBeInitialized + ",inStorePayment";
    }
    return mPaymentGroupTypesToBeInitialized; 
  }
  
  /**
   * Sets the type of PaymentGroups that will be initialized
   * and configured in this installation.<br>
   * Example: "creditCard,giftCertificate,storeCredit".
   * 
   * @param pPaymentGroupTypesToBeInitialized - Types of PaymentGroups
   */
  public void setPaymentGroupTypesToBeInitialized(String pPaymentGroupTypesToBeInitialized) { mPaymentGroupTypesToBeInitialized = pPaymentGroupTypesToBeInitialized; }
  
  /**
   * Returns the shipping group type configurations.<br>
   * 
   * @return shipping group types configurations.
   */
  public CommerceTypeConfiguration[] getShippingGroupTypeConfigurations() { return mShippingGroupTypeConfigurations; }

  /**
   * Sets the shipping group type configurations.
   * 
   * @param pShippingGroupTypeConfigurations shipping group types configurations.
   */
  public void setShippingGroupTypeConfigurations(CommerceTypeConfiguration[] pShippingGroupTypeConfigurations) { mShippingGroupTypeConfigurations = pShippingGroupTypeConfigurations; }

  /**
   * Returns an indexable map (by shipping group type) of shipping group type configurations.<br>
   * 
   * This was created for random access.
   * 
   * @return shipping group types configurations.
   */
  public Map getShippingGroupTypeConfigurationsAsMap() {
    // The map is built once, on first access. Setting a new configuration array later does not
    // clear it, so the map keeps the entries from the array as it was at that first call.
    if (mShippingGroupTypeConfigurationsAsMap == null) {
      mShippingGroupTypeConfigurationsAsMap = convertArraysToMapByType(getShippingGroupTypeConfigurations());
    }
    return mShippingGroupTypeConfigurationsAsMap;
  }
  
  /**
   * Returns the payment group type configurations.<br>
   * 
   * @return payment group types configurations.
   */
  public CommerceTypeConfiguration[] getPaymentGroupTypeConfigurations() { return mPaymentGroupTypeConfigurations; }
  
  /**
   * Sets the payment group type configurations.<br>
   * @param pPaymentGroupTypeConfigurations the paymen group types configuration
   */
  public void setPaymentGroupTypeConfigurations(CommerceTypeConfiguration[] pPaymentGroupTypeConfigurations) { mPaymentGroupTypeConfigurations = pPaymentGroupTypeConfigurations; }

  /**
   * Gets the unknown payment group type configuration. 
   * @return unknown payment group type
   */
  public CommerceTypeConfiguration getUnknownPaymentGroupType() { return mUnknownPaymentGroupType; }

  /**
   * Sets the unknown payment group type.
   * @param pUnknownPaymentGroupType the unknown payment group type
   */
  public void setUnknownPaymentGroupType(CommerceTypeConfiguration pUnknownPaymentGroupType) { mUnknownPaymentGroupType = pUnknownPaymentGroupType; }

  /**
   * Returns an indexable map (by payment group type) of payment group type configurations.<br>
   * 
   * This was created for random access.
   * 
   * @return payment group types configurations.
   */
  public Map getPaymentGroupTypeConfigurationsAsMap() {
    // Built once on first access, like the shipping map. Later calls to
    // setPaymentGroupTypeConfigurations are not reflected here.
    if (mPaymentGroupTypeConfigurationsAsMap == null) {
      mPaymentGroupTypeConfigurationsAsMap = convertArraysToMapByType(getPaymentGroupTypeConfigurations());
    }
    return mPaymentGroupTypeConfigurationsAsMap;
  }
  
  /**
   * Array of PaymentGroupConfiguration types.
   */
  String [] mPaymentGroupConfigurationTypes = null;

  /**
   * Convenience method.
   * 
   * @return a String array of available PaymentGroupConfigurationTypes.
   */
  public String [] getPaymentGroupConfigurationTypes() {
    // The array is cached after the first call and comes from HashMap key iteration. Its order is
    // unspecified and need not match the configured array order.
    if (mPaymentGroupConfigurationTypes == null) {
      Map paymentGroupConfigs = getPaymentGroupTypeConfigurationsAsMap();
      Collection keys = paymentGroupConfigs.keySet();
      mPaymentGroupConfigurationTypes = (String[]) keys.toArray(new String[keys.size()]);
    }
    return mPaymentGroupConfigurationTypes;
  }


  /**
   * The following property stores the list of supported payment
   * group types.  By default this is null.  This can be overriden with
   * the setSupportedPaymentGroupTypes() call below.
   */
  protected String[] mSupportedPaymentGroupTypes = null;

  public String[] getSupportedPaymentGroupTypes() {
    return mSupportedPaymentGroupTypes;
  }

  public void setSupportedPaymentGroupTypes(String []ptypes) {
    mSupportedPaymentGroupTypes = ptypes;
  }

  /*-----------------------------------------------------------------------
   * Utility Methods
   *-----------------------------------------------------------------------*/
  /**
   * Convert configuration array to map with type as key.
   * A simple utility method for converting an array of 
   * CommerceTypeConfiguration (shipping, payment) into a 
   * map (indexed by the type property of the array) of 
   * CommerceTypeConfiguration objects.
   * 
   * @param pTypeConfigurations to be converted
   * @return converted Map
   */
  protected Map convertArraysToMapByType(CommerceTypeConfiguration[] pTypeConfigurations) {
    // A null array gives an empty map. A null element throws NullPointerException on getType. When
    // two configurations share a type, the later one in the array replaces the earlier.
    HashMap map = new HashMap();
    if (pTypeConfigurations != null) {
      for (CommerceTypeConfiguration config : pTypeConfigurations) {
        map.put(config.getType(), config);
      }
    }

    return map;
  }

  
  /**
   * Default site id.
   */
  protected String mDefaultSiteId;  

  /**
   * Gets the default site id.<br>
   * 
   * @return String
   */
  public String getDefaultSiteId() { return mDefaultSiteId; }
  
  /**
   * Sets the default site id.<br>
   * 
   * @param pDefaultSiteId the default site id 
   */
  public void setDefaultSiteId(String pDefaultSiteId) { mDefaultSiteId = pDefaultSiteId; }
  
  
  /**
   * Cart Shareable Type Id
   */
  protected String mCartShareableTypeId;  
  
  /**
   * Gets the cartShareableTypeId.<br>
   * 
   * @return String
   */
  public String getCartShareableTypeId() { return mCartShareableTypeId; }
  
  /**
   * Sets the cartShareableTypeId.<br>
   * 
   * @param pCartShareableTypeId the id 
   */
  public void setCartShareableTypeId(String pCartShareableTypeId) { mCartShareableTypeId = pCartShareableTypeId; }

  ///////////////////////////////////////////////////////////////////////////
  // Appeasement Approvals related properties
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Returns true if this is an approvals installation.  False by default.
   */
  protected boolean mUsingAppeasementApprovals = false;
  
  /**
   * True to indicate you are using appeasement approvals.
   * False otherwise.<br>
   *
   * @return true if you are using approvals
   */
  public boolean isUsingAppeasementApprovals() {
    // Defaults to false.
    return mUsingAppeasementApprovals;
  }

  /**
   * True to indicate you are using appeasement approvals.
   * False otherwise.<br>
   *
   */
  public void setUsingAppeasementApprovals(boolean pUsingAppeasementApprovals) {
    mUsingAppeasementApprovals = pUsingAppeasementApprovals;
  }
  
  ///////////////////////////////////////////////////////////////////////////
  // Order Approvals related properties
  ///////////////////////////////////////////////////////////////////////////
  
  /**
   * Returns true if this is an approvals installation.  False by default.
   */
  protected boolean mUsingOrderApprovals = false;

  /**
   * True to indicate you are using order approvals.
   * False otherwise.<br>
   * @return true if you are using order approvals 
   */
  public boolean isUsingOrderApprovals() {
	return mUsingOrderApprovals;
  }

  /**
   * True to indicate you are using order approvals.
   * False otherwise.<br>
   * @param pUsingOrderApprovals
   */
  public void setUsingOrderApprovals(boolean pUsingOrderApprovals) {
	mUsingOrderApprovals = pUsingOrderApprovals;
  }

  ///////////////////////////////////////////////////////////////////////////
  // Commerce site type
  ///////////////////////////////////////////////////////////////////////////
  
  /**
   * The type of commerce site.
   */
  protected String mCommerceSiteType;  
  
  /**
   * @return the type of commerce site
   */
  public String getCommerceSiteType() { return mCommerceSiteType; }
  
  /**
   * Sets the type of commerce site.
   * @param pCommerceSiteType the type of commerce site
   */
  public void setCommerceSiteType(String pCommerceSiteType) { mCommerceSiteType = pCommerceSiteType; }

  ///////////////////////////////////////////////////////////////////////////
  // Default appeasement limits
  ///////////////////////////////////////////////////////////////////////////
  
  /**
* Defines the property for these default appeasement limits, keyed by currency code.<br>
* Setting values for mDefaultAppeasementLimits  in CSRConfigurator as an example:<br>
* default-appeasement-limits/USD = 50.00<br>
* default-appeasement-limits/EUR = 37.28<br>
  */
  private Properties mDefaultAppeasementLimits;

  /**
   * Sets the mDefaultAppeasementLimits property.
   * Setting values for mDefaultAppeasementLimits  in CSRConfigurator as an example:<br>
   * default-appeasement-limits/USD = 50.00<br>
   * default-appeasement-limits/EUR = 37.28<br>
   * 
   * @param pDefaultAppeasementLimits new default values for appeasement limits 
   */
  public void setDefaultAppeasementLimits(Properties pDefaultAppeasementLimits) {
	  mDefaultAppeasementLimits = pDefaultAppeasementLimits;
  }

  /**
   * Returns the mDefaultAppeasementLimits property used for the default 
   * values related to appeasement limits.
   * 
   * @return the default appeasement limits
   */
  public Properties getDefaultAppeasementLimits() {
	  return mDefaultAppeasementLimits;
  }
  
  /**
   * Returns the mDefaultAppeasementLimit property of the defaultValues for 
   * the appeasement limits in the respective currency.
   * 
   * @param pCurrencyCode currency used to localise the appeasement limit
   * 
   * @return the default appeasement limit value
   */
  public String getDefaultAppeasementLimit(String pCurrencyCode) {
	  if (getDefaultAppeasementLimits() != null) {
		  // Returns the raw property string, for example "50.00" for USD, without parsing it.
		  // Returns null when no limits are configured or the currency has no entry.
		  return getDefaultAppeasementLimits().getProperty(pCurrencyCode);
	  }
	  return null; 
  }
  
  ///////////////////////////////////////////////////////////////////////////
  // Default site icon
  ///////////////////////////////////////////////////////////////////////////
  
  protected String mDefaultSiteIconURL;
  
  public String getDefaultSiteIconURL() {
	return mDefaultSiteIconURL;
  }

  public void setDefaultSiteIconURL(String pDefaultSiteIconURL) {
	mDefaultSiteIconURL = pDefaultSiteIconURL;
  }
  
  // Parameter to determine if Product/SKU id are used
  
  protected boolean mUseSKUId = true;
  
  public boolean isUseSKUId() {
    return mUseSKUId;
  }
  
  public void setUseSKUId(boolean pUseSKUId) {
    mUseSKUId = pUseSKUId;
  }
  
  protected boolean mUseProductId = true;
  
  /**
   * If both flags are false, product IDs are reported as in use. Together with isUseSKUId, at
   * least one identifier is therefore always reported as in use.
   */
  public boolean isUseProductId() {
    // if both productId and skuId are set to false
    // let default to productId
    if ((!mUseProductId) && (!mUseSKUId)) { return true; }
    return mUseProductId;
  }
  
  public void setUseProductId(boolean pUseProductId) {
    mUseProductId = pUseProductId;
  }
  
  ///////////////////////////////////////////////////////////////////////////
  // PricingTools related properties
  ///////////////////////////////////////////////////////////////////////////
  
  /**
   * Property to hold a reference to the PricingTools object.
   */
  protected PricingTools mPricingTools;
  
  /**
   * Sets the PricingTools object reference.
   * @param pPricingTools
   */
  public void setPricingTools(PricingTools pPricingTools) {
    mPricingTools = pPricingTools;
  }
  
  /**
   * Gets the PricingTools object reference.
   * @return the PricingTools object
   */
  public PricingTools getPricingTools() {
    return mPricingTools;
  }

  ///////////////////////////////////////////////////////////////////////////
  // FractionalUnitsConfiguration related properties
  ///////////////////////////////////////////////////////////////////////////
  
  private FractionalUnitsConfiguration mFractionalUnitsConfiguration;

  /**
   * Return the fractional units configuration.
   * @return the fractional units configuration
   */
  public FractionalUnitsConfiguration getFractionalUnitsConfiguration() {
    return mFractionalUnitsConfiguration;
  }

  /**
   * Set the fractional units configuration
   * @param pFractionalUnitsConfiguration the value to set as mFractionalUnitsConfiguration.
   */
  public void setFractionalUnitsConfiguration(
      FractionalUnitsConfiguration pFractionalUnitsConfiguration) {
    mFractionalUnitsConfiguration = pFractionalUnitsConfiguration;
  }
    
}
