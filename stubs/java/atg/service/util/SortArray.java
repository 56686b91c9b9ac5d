/* Stand-in for the ATG platform's atg.service.util.SortArray: sorts an array of beans (repository items, sites, ...)
   by their properties in turn, each ascending (+) or descending (-); text compares in the locale's order, an unset
   value comes last. The output array has the input array's type. */
package atg.service.util;

import atg.beans.DynamicBeans;
import atg.beans.PropertyNotFoundException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public class SortArray {
  private Object[] mInputArray;
  private Locale mLocale;
  private String[] mSortProperties = new String[0];
  private String mSortDirections = "";

  public void setInputArray(Object[] pInputArray) { mInputArray = pInputArray; }
  public void setLocale(Locale pLocale) { mLocale = pLocale; }
  public void setSortProperties(String[] pSortProperties) { mSortProperties = pSortProperties; }
  public void setSortDirections(String pSortDirections) { mSortDirections = pSortDirections; }

  public Object[] getOutputArray() {
    Object[] output = Arrays.copyOf(mInputArray, mInputArray.length);
    Collator collator = Collator.getInstance(mLocale == null ? Locale.getDefault() : mLocale);
    Comparator<Object> order = (a, b) -> 0;
    for (int i = 0; i < mSortProperties.length; i++) {
      String property = mSortProperties[i];
      boolean descending = i < mSortDirections.length() && mSortDirections.charAt(i) == '-';
      Comparator<Object> one = (a, b) -> {
        Object va = value(a, property), vb = value(b, property);
        if (va == null || vb == null) return va == vb ? 0 : va == null ? 1 : -1;
        int c = va instanceof String ? collator.compare(va, vb) : ((Comparable) va).compareTo(vb);
        return descending ? -c : c;
      };
      order = order.thenComparing(one);
    }
    Arrays.sort(output, order);
    return output;
  }

  /** The bean's dynamic property, else its getter's value (e.g. a repository item's itemDisplayName). */
  private static Object value(Object pBean, String pProperty) {
    try {
      return DynamicBeans.getPropertyValue(pBean, pProperty);
    } catch (PropertyNotFoundException e) {
      try {
        for (PropertyDescriptor pd : Introspector.getBeanInfo(pBean.getClass()).getPropertyDescriptors()) {
          if (pd.getName().equals(pProperty) && pd.getReadMethod() != null) return pd.getReadMethod().invoke(pBean);
        }
      } catch (Exception x) {
        // not readable either
      }
      throw new IllegalArgumentException("No property " + pProperty + " to sort " + pBean + " by");
    }
  }
}
