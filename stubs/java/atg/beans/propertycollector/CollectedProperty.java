/* Stand-in for the ATG platform's atg.beans.propertycollector.CollectedProperty: one value found at a property path -
   the bean holding the property, the property's name and descriptor, the value's full path ("creditCards[visa]" for a
   map's entry) and the map key it is stored under. */
package atg.beans.propertycollector;

import atg.beans.DynamicPropertyDescriptor;

public class CollectedProperty {
  private final Object mParent;
  private final String mPropertyName;
  private final String mPropertyPath;
  private final Object mPropertyValue;
  private final DynamicPropertyDescriptor mPropertyDescriptor;
  private final Object mMapKey;

  public CollectedProperty(Object pParent, String pPropertyName, String pPropertyPath, Object pPropertyValue,
                           DynamicPropertyDescriptor pPropertyDescriptor, Object pMapKey) {
    mParent = pParent;
    mPropertyName = pPropertyName;
    mPropertyPath = pPropertyPath;
    mPropertyValue = pPropertyValue;
    mPropertyDescriptor = pPropertyDescriptor;
    mMapKey = pMapKey;
  }

  public Object getParent() { return mParent; }
  public String getPropertyName() { return mPropertyName; }
  public String getPropertyPath() { return mPropertyPath; }
  public Object getPropertyValue() { return mPropertyValue; }
  public DynamicPropertyDescriptor getPropertyDescriptor() { return mPropertyDescriptor; }
  public Object getMapKey() { return mMapKey; }
  public String toString() { return "CollectedProperty[" + mPropertyPath + "=" + mPropertyValue + "]"; }
}
