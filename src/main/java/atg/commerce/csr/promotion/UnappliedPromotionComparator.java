package atg.commerce.csr.promotion;

import java.util.Comparator;

/**
 * Comparator for comparing two PromotionState objects.
 * <p>
 * 
 */
public final class UnappliedPromotionComparator implements Comparator<PromotionState> {
	
	public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/promotion/UnappliedPromotionComparator.java#3 $$Change: 1174351 $";
	/**
	 * Implementation of Comparator interface method compare.
	 * Compares two PromotionState objects by comparing their promotion item display name. 
	 * 
	 * @param ps1 the first PromotionState to compare.
	 * @param ps2 the second PromotionState to compare.
	 * @return a value less than 0 if ps1 < ps2, 0 if ps1 == ps2, a value greater than 0 if ps1 > ps2.
	 */
	@Override
	public int compare(PromotionState ps1, PromotionState ps2){
		// The comparison ignores case, so names differing only in case compare as equal and a
		// sorted set would keep just one. A null promotion or display name throws
		// NullPointerException.
		return ps1.getPromotion().getItemDisplayName().compareToIgnoreCase(ps2.getPromotion().getItemDisplayName());
	}
	@Override
	public boolean equals(Object obj){
		  // The comparator holds no state, so every instance orders the same way and counts as
		  // equal.
		  if (obj instanceof UnappliedPromotionComparator)
		    return true;
		  return false;
	}
}
