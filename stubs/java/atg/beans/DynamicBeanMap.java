/* Stand-in for the ATG platform's atg.beans.DynamicBeanMap: a bean seen as a read-only map of its properties, read
   through DynamicBeans (a repository item's entries are its item descriptor's properties); a missing property reads
   as null. */
package atg.beans;

import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class DynamicBeanMap extends AbstractMap<String, Object> {
  private final Object mBean;

  public DynamicBeanMap(Object pBean, boolean pReadOnly) { mBean = pBean; }

  public Object get(Object pKey) {
    try {
      return DynamicBeans.getPropertyValue(mBean, String.valueOf(pKey));
    } catch (PropertyNotFoundException e) {
      return null;
    }
  }

  public Set<Entry<String, Object>> entrySet() {
    Map<String, Object> values = new LinkedHashMap<>();
    try {
      if (mBean instanceof RepositoryItem) {
        for (String name : ((RepositoryItem) mBean).getItemDescriptor().getPropertyNames()) values.put(name, get(name));
      }
    } catch (RepositoryException e) {
      throw new IllegalStateException(e);
    }
    return values.entrySet();
  }
}
