/* Stand-in for the ATG platform's atg.commerce.profile.CommercePropertyManager: the names of a commerce profile's
   properties (its price lists, ...). */
package atg.commerce.profile;

import atg.nucleus.GenericService;

public class CommercePropertyManager extends GenericService {
  private String mPriceListPropertyName = "priceList";
  private String mSalePriceListPropertyName = "salePriceList";

  public String getPriceListPropertyName() { return mPriceListPropertyName; }
  public void setPriceListPropertyName(String pName) { mPriceListPropertyName = pName; }
  public String getSalePriceListPropertyName() { return mSalePriceListPropertyName; }
  public void setSalePriceListPropertyName(String pName) { mSalePriceListPropertyName = pName; }
}
