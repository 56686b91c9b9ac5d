/* Stand-in for the ATG platform's atg.beans.propertycollector.PropertyCollector: collects the values at a dotted
   property path of a bean. A step ending in "[]" (the content specifier) goes through each value of the map, list or
   set it names, so "creditCards[]" gives one CollectedProperty per card and "a[].b" the b of each; with
   ignoreFinalContentSpecifier the last step's "[]" is ignored and the container itself is collected. */
package atg.beans.propertycollector;

import atg.beans.DynamicBeans;
import atg.beans.DynamicPropertyDescriptor;
import atg.beans.PropertyNotFoundException;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class PropertyCollector {
  private boolean mIgnoreFinalContentSpecifier;

  public void setIgnoreFinalContentSpecifier(boolean pIgnore) { mIgnoreFinalContentSpecifier = pIgnore; }

  public List<CollectedProperty> getPropertyValues(Object pBean, String pPropertyPath) throws PropertyCollectorException {
    List<CollectedProperty> result = new ArrayList<>();
    collect(pBean, "", pPropertyPath.trim().split("\\."), 0, result);
    return result;
  }

  private void collect(Object pBean, String pParentPath, String[] pSteps, int pIndex, List<CollectedProperty> pResult)
      throws PropertyCollectorException {
    boolean last = pIndex == pSteps.length - 1;
    String step = pSteps[pIndex];
    boolean each = step.endsWith("[]") && !(last && mIgnoreFinalContentSpecifier);
    String name = step.endsWith("[]") ? step.substring(0, step.length() - 2) : step;
    String path = pParentPath.isEmpty() ? name : pParentPath + "." + name;
    Object value;
    DynamicPropertyDescriptor descriptor = null;
    try {
      value = DynamicBeans.getPropertyValue(pBean, name);
      if (pBean instanceof RepositoryItem) descriptor = ((RepositoryItem) pBean).getItemDescriptor().getPropertyDescriptor(name);
    } catch (PropertyNotFoundException | RepositoryException e) {
      throw new PropertyCollectorException("Unable to read " + path, e);
    }
    if (!each) {
      if (last) pResult.add(new CollectedProperty(pBean, name, path, value, descriptor, null));
      else if (value != null) collect(value, path, pSteps, pIndex + 1, pResult);
      return;
    }
    if (value instanceof Map) {
      for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
        element(pBean, name, path + "[" + e.getKey() + "]", e.getValue(), descriptor, e.getKey(), pSteps, pIndex, pResult);
      }
    } else if (value instanceof Collection) {
      int i = 0;
      for (Object element : (Collection<?>) value) {
        element(pBean, name, path + "[" + i++ + "]", element, descriptor, null, pSteps, pIndex, pResult);
      }
    }
  }

  private void element(Object pBean, String pName, String pPath, Object pValue, DynamicPropertyDescriptor pDescriptor,
                       Object pKey, String[] pSteps, int pIndex, List<CollectedProperty> pResult)
      throws PropertyCollectorException {
    if (pIndex == pSteps.length - 1) pResult.add(new CollectedProperty(pBean, pName, pPath, pValue, pDescriptor, pKey));
    else if (pValue != null) collect(pValue, pPath, pSteps, pIndex + 1, pResult);
  }
}
