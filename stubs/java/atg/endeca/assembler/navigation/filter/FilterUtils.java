/* Stand-in for the ATG platform's atg.endeca.assembler.navigation.filter.FilterUtils: writes record filters in
   Endeca's syntax: "property:value", "OR(f1,f2,...)", "AND(f1,f2,...)". */
package atg.endeca.assembler.navigation.filter;

import java.util.List;

public class FilterUtils {
  public static String toString(PropertyConstraint pConstraint) {
    return pConstraint.getPropertyName() + ":" + pConstraint.getValue();
  }

  /** The filter pOperator (AND, OR) of pFilters; the filter itself when there is one, null when none. */
  public static String combine(String pOperator, List<String> pFilters) {
    if (pFilters.isEmpty()) return null;
    return pFilters.size() == 1 ? pFilters.get(0) : pOperator + "(" + String.join(",", pFilters) + ")";
  }
}
