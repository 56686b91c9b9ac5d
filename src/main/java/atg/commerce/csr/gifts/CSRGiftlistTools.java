package atg.commerce.csr.gifts;

import atg.commerce.gifts.GiftlistTools;

/**
 * This class adds additional capabilities for the CSRGiftlist component that is specific
 * to the CSR module.
 * 
 *
 */
public class CSRGiftlistTools extends GiftlistTools {

  public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/gifts/CSRGiftlistTools.java#3 $$Change: 1174351 $";

  /**
   * This property controls if queries should include items from disabled sites.  This property has a default
   * value of true, which includes items from disabled sites.
   */
  boolean mIncludeDisabledSites = true;
  
  /**
   * Establishes that instances of this class should show all items, regardless of site or site status.
   *
   * @param pIncludeDisabledSites a boolean indicating if items from disabled sites should be included.  If true,
   * all items will be included.  Default value is true.
   */
  // @JavaBean
  // @displayName=Include Disabled Sites
  public void setIncludeDisabledSites(boolean pIncludeDisabledSites) {
    // Only stored in this class. Any effect comes from code that reads isIncludeDisabledSites.
    mIncludeDisabledSites = pIncludeDisabledSites;
  }
  
  /**
   * Returns if instances of this class show all items, regardless of site or site status.
   *
   * @return the includeDisabledSites flag.
   */
  public boolean isIncludeDisabledSites() {
    return mIncludeDisabledSites;
  }

}
