/* Stand-in for the ATG platform's atg.commerce.endeca.assembler.navigation.filter.PriceListPairFilterBuilder: keeps
   the records priced in a pair of price lists (the record property priceListPairPropertyName holds
   "saleListId<separator>listListId" for each pair); the subclass builds the filter. */
package atg.commerce.endeca.assembler.navigation.filter;

import atg.commerce.pricing.priceLists.PriceListManager;
import atg.endeca.assembler.navigation.filter.RecordFilterBuilderImpl;

public abstract class PriceListPairFilterBuilder extends RecordFilterBuilderImpl {
  private PriceListManager mPriceListManager;
  private char mSeparator = '_';
  private String mPriceListPairPropertyName = "priceListPairs";

  public PriceListManager getPriceListManager() { return mPriceListManager; }
  public void setPriceListManager(PriceListManager pManager) { mPriceListManager = pManager; }
  public char getSeparator() { return mSeparator; }
  public void setSeparator(char pSeparator) { mSeparator = pSeparator; }
  public String getPriceListPairPropertyName() { return mPriceListPairPropertyName; }
  public void setPriceListPairPropertyName(String pName) { mPriceListPairPropertyName = pName; }
}
