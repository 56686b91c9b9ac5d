/* Stand-in for the ATG platform's atg.repository.RepositoryPropertyDescriptor: a property of an item descriptor, with
   its type, the item type it refers to (item-type or component-item-type) and its default. */
package atg.repository;

import atg.beans.DynamicPropertyDescriptor;

public class RepositoryPropertyDescriptor extends DynamicPropertyDescriptor {
  private RepositoryItemDescriptor mPropertyItemDescriptor;
  private RepositoryItemDescriptor mComponentItemDescriptor;
  private Class<?> mComponentPropertyType;
  private Object mDefaultValue;
  private boolean mCascadeDelete;

  public RepositoryPropertyDescriptor(String pName, Class<?> pPropertyType) { super(pName, pPropertyType); }

  /** The item descriptor of a property holding one item (item-type). */
  public RepositoryItemDescriptor getPropertyItemDescriptor() { return mPropertyItemDescriptor; }
  public void setPropertyItemDescriptor(RepositoryItemDescriptor pDesc) { mPropertyItemDescriptor = pDesc; }
  /** The item descriptor of the items of a collection property (component-item-type). */
  public RepositoryItemDescriptor getComponentItemDescriptor() { return mComponentItemDescriptor; }
  public void setComponentItemDescriptor(RepositoryItemDescriptor pDesc) { mComponentItemDescriptor = pDesc; }
  public Class<?> getComponentPropertyType() { return mComponentPropertyType; }
  public void setComponentPropertyType(Class<?> pType) { mComponentPropertyType = pType; }
  public Object getDefaultValue() { return mDefaultValue; }
  public void setDefaultValue(Object pDefaultValue) { mDefaultValue = pDefaultValue; }

  /** True when removing the item removes the items this property holds (cascade="delete"). */
  public boolean getCascadeDelete() { return mCascadeDelete; }
  public void setCascadeDelete(boolean pCascadeDelete) { mCascadeDelete = pCascadeDelete; }

  /** True for a list, set, map or array property. */
  public boolean isMultiValued() {
    Class<?> type = getPropertyType();
    return type.isArray() || java.util.Collection.class.isAssignableFrom(type)
        || java.util.Map.class.isAssignableFrom(type);
  }
}
