/*
 * Orders promotion states by ascending discount, so a sort puts the smallest discount first.
 */
package atg.commerce.csr.promotion;

import java.util.Comparator;

/**
 * A comparator used to sort PromotionState objects on #getDiscount.
 */
public final class AppliedPromotionComparator implements Comparator<PromotionState>
{
  public static String CLASS_VERSION =
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/promotion/AppliedPromotionComparator.java#3 $$Change: 1174351 $";
 
  @Override
  public int compare(PromotionState ps1, PromotionState ps2) {
    Double discount1 = ps1.getDiscount();
    
    // Double.compareTo gives a total order: for discounts 5.0 and 12.5 it returns a negative
    // value, so the 5.0 state sorts first; NaN sorts after every number.
    return discount1.compareTo(ps2.getDiscount());
  }
  
  @Override
  public boolean equals(Object object) {
    return (object instanceof AppliedPromotionComparator);
  }
}
