/* Stand-in for the ATG platform's atg.core.util.StringUtils: the string helpers that the code calls. */
package atg.core.util;

import java.util.ArrayList;
import java.util.List;

public class StringUtils {
  public static boolean isEmpty(String pValue) { return pValue == null || pValue.length() == 0; }
  public static boolean isNotEmpty(String pValue) { return !isEmpty(pValue); }
  public static boolean isBlank(String pValue) { return pValue == null || pValue.trim().length() == 0; }

  /** pValue split at each pSeparator; null for null. */
  public static String[] splitStringAtCharacter(String pValue, char pSeparator) {
    if (pValue == null) return null;
    List<String> parts = new ArrayList<>();
    int start = 0;
    for (int i = 0; i <= pValue.length(); i++) {
      if (i == pValue.length() || pValue.charAt(i) == pSeparator) {
        parts.add(pValue.substring(start, i));
        start = i + 1;
      }
    }
    return parts.toArray(new String[0]);
  }

  public static String joinStrings(String[] pValues, char pSeparator) {
    return pValues == null ? null : String.join(String.valueOf(pSeparator), pValues);
  }
  public static String joinStrings(String[] pValues, String pSeparator) {
    return pValues == null ? null : String.join(pSeparator, pValues);
  }

  public static int numOccurrences(String pValue, String pPart) {
    if (pValue == null || isEmpty(pPart)) return 0;
    int count = 0;
    for (int i = pValue.indexOf(pPart); i >= 0; i = pValue.indexOf(pPart, i + pPart.length())) count++;
    return count;
  }

  public static String removeWhiteSpace(String pValue) {
    return pValue == null ? null : pValue.replaceAll("\\s", "");
  }

  public static String replace(String pValue, String pOld, String pNew) {
    return pValue == null ? null : pValue.replace(pOld, pNew);
  }

  public static String replaceSubstrings(String pValue, String pOld, String pNew) {
    return replace(pValue, pOld, pNew);
  }

  /** pValue with each pPairs[2i] replaced by pPairs[2i+1] (a pair whose replacement is null is left alone). */
  public static String replaceSubstrings(String pValue, String[] pPairs) {
    String value = pValue;
    for (int i = 0; value != null && i + 1 < pPairs.length; i += 2) {
      if (pPairs[i] != null && pPairs[i + 1] != null) value = value.replace(pPairs[i], pPairs[i + 1]);
    }
    return value;
  }
}
