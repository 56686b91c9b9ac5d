/* Stand-in for the ATG platform's atg.commerce.order.CommerceItemRelationship: a relationship of a commerce item (to
   a shipping group) that keeps what of its quantity has been returned. */
package atg.commerce.order;

public interface CommerceItemRelationship extends CommerceIdentifier {
  long getReturnedQuantity();
  double getReturnedQuantityWithFraction();
  /** True when the item is sold in fractional units. */
  boolean isFractional();
}
