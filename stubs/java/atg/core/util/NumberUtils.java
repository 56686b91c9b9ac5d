/* Stand-in for the ATG platform's atg.core.util.NumberUtils: arithmetic on numbers without binary rounding slips. */
package atg.core.util;

import java.math.BigDecimal;

public class NumberUtils {
  /** pA less pB, computed in decimal. */
  public static Number subtract(Number pA, Number pB) {
    return new BigDecimal(pA.toString()).subtract(new BigDecimal(pB.toString()));
  }
}
