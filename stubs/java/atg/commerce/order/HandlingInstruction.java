/* Stand-in for the ATG platform's atg.commerce.order.HandlingInstruction: how a quantity of an item of a shipping group
   is to be handled (gift wrap, a gift list's item, ...). */
package atg.commerce.order;

public interface HandlingInstruction {
  String getId();
  long getQuantity();
  double getQuantityWithFraction();
  boolean isFractional();
}
