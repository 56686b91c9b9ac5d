/* Stand-in for the ATG platform's atg.beans.DynamicBeans: reads and writes a named property of any bean: a
   repository item's property, a map's entry, or a JavaBean property through its getter/setter. A sub-property is
   a dotted path. */
package atg.beans;

import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryItem;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Map;

public class DynamicBeans {
  public static Object getPropertyValue(Object pBean, String pPropertyName) throws PropertyNotFoundException {
    if (pBean == null) return null;
    if (pBean instanceof RepositoryItem) {
      try {
        return ((RepositoryItem) pBean).getPropertyValue(pPropertyName);
      } catch (IllegalArgumentException e) {
        throw new PropertyNotFoundException(e.getMessage());
      }
    }
    if (pBean instanceof Map) return ((Map) pBean).get(pPropertyName);
    if (pBean instanceof atg.multisite.Site) {
      try {
        return ((atg.multisite.Site) pBean).getPropertyValue(pPropertyName);
      } catch (IllegalArgumentException e) {
        throw new PropertyNotFoundException(e.getMessage());
      }
    }
    Method getter = descriptor(pBean, pPropertyName).getReadMethod();
    if (getter == null) throw new PropertyNotFoundException("Property " + pPropertyName + " is not readable");
    return invoke(getter, pBean);
  }

  /** The value at the dotted path pPropertyPath (null as soon as a step is null). */
  public static Object getSubPropertyValue(Object pBean, String pPropertyPath) throws PropertyNotFoundException {
    Object value = pBean;
    for (String name : pPropertyPath.split("\\.")) {
      if (value == null) return null;
      value = getPropertyValue(value, name);
    }
    return value;
  }

  public static void setPropertyValue(Object pBean, String pPropertyName, Object pValue)
      throws PropertyNotFoundException {
    if (pBean instanceof MutableRepositoryItem) {
      try {
        ((MutableRepositoryItem) pBean).setPropertyValue(pPropertyName, pValue);
      } catch (IllegalArgumentException e) {
        throw new PropertyNotFoundException(e.getMessage());
      }
    } else if (pBean instanceof Map) {
      ((Map) pBean).put(pPropertyName, pValue);
    } else {
      Method setter = descriptor(pBean, pPropertyName).getWriteMethod();
      if (setter == null) throw new PropertyNotFoundException("Property " + pPropertyName + " is not writable");
      invoke(setter, pBean, pValue);
    }
  }

  private static PropertyDescriptor descriptor(Object pBean, String pName) throws PropertyNotFoundException {
    try {
      BeanInfo info = Introspector.getBeanInfo(pBean.getClass());
      for (PropertyDescriptor pd : info.getPropertyDescriptors()) if (pd.getName().equals(pName)) return pd;
    } catch (IntrospectionException e) {
      throw new PropertyNotFoundException(e.getMessage());
    }
    throw new PropertyNotFoundException("No property " + pName + " in " + pBean.getClass().getName());
  }

  private static Object invoke(Method pMethod, Object pBean, Object... pArgs) throws PropertyNotFoundException {
    try {
      return pMethod.invoke(pBean, pArgs);
    } catch (ReflectiveOperationException e) {
      throw new PropertyNotFoundException("Property access " + pMethod.getName() + " failed: " + e.getCause());
    }
  }
}
