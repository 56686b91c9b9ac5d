package atg.commerce.csr.environment;

import atg.repository.RepositoryItem;

/**
 * This holder object represents the priceList and sale Price List objects which
 * should both be set to be active in the session state as a tuple. 
 *
 */
public class CurrentPriceListHolder 
{
  public static String CLASS_VERSION =
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/environment/CurrentPriceListHolder.java#3 $$Change: 1174351 $"; 
  
  /**
   * Stores the current price list.
   */
  protected RepositoryItem mCurrentPriceList;
  
  /**
   * Stores the sale price list object 
   */
  protected RepositoryItem mCurrentSalePriceList;
  
  /**
   * Default Constructor for the CurrentPriceListHolder
   */
  public CurrentPriceListHolder() {
    // intentionally blank
  }
  
  /**
   * Get the Price List.
   *  
   * @return the mCurrentPriceList.
   */
  public RepositoryItem getCurrentPriceList() {
    // This may be null if no price list has been set.
    return mCurrentPriceList;
  }

  /**
   * Set the Price List
   * 
   * @param pCurrentPriceList to set.
   */
  public void setCurrentPriceList(RepositoryItem pCurrentPriceList) {
    // The two setters are independent. Callers must set both lists to keep them a matching pair.
    this.mCurrentPriceList = pCurrentPriceList;
  }

  /**
   * Get the current Sale Price List item
   * 
   * @return the mCurrentSalePriceList.
   */
  public RepositoryItem getCurrentSalePriceList() {
    return mCurrentSalePriceList;
  }
 
  /**
   * Set the Current Sale Price List item
   * 
   * @param pCurrentSalePriceList The mCurrentSalePriceList to set.
   */
  public void setCurrentSalePriceList(RepositoryItem pCurrentSalePriceList) {
    // The sale price list is stored as given, and null clears it.
    this.mCurrentSalePriceList = pCurrentSalePriceList;
  }
}
