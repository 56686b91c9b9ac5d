/* Stand-in for the ATG platform's atg.adapter.gsa.GSAItem: an item of a GSARepository, its property values kept in
   memory. An unset property reads as its default; an unset list, set or map property as an empty one that the item
   keeps. The id property reads as the repository id. A property the item descriptor does not declare is an
   IllegalArgumentException, as in the host. */
package atg.adapter.gsa;

import atg.repository.MutableRepositoryItem;
import atg.repository.Repository;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryPropertyDescriptor;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GSAItem implements MutableRepositoryItem {
  private final GSAItemDescriptor mItemDescriptor;
  private String mRepositoryId;
  private boolean mTransient = true;
  private final Map<String, Object> mValues = new HashMap<>();

  public GSAItem(GSAItemDescriptor pItemDescriptor, String pRepositoryId) {
    mItemDescriptor = pItemDescriptor;
    mRepositoryId = pRepositoryId;
  }

  public String getRepositoryId() { return mRepositoryId; }
  void setRepositoryId(String pRepositoryId) { mRepositoryId = pRepositoryId; }
  public boolean isTransient() { return mTransient; }
  void setTransient(boolean pTransient) { mTransient = pTransient; }
  public RepositoryItemDescriptor getItemDescriptor() { return mItemDescriptor; }
  public Repository getRepository() { return mItemDescriptor.getRepository(); }

  public Object getPropertyValue(String pPropertyName) {
    RepositoryPropertyDescriptor desc = property(pPropertyName);
    if (pPropertyName.equals(mItemDescriptor.getIdProperty())) return mRepositoryId;
    if (mValues.containsKey(pPropertyName)) return mValues.get(pPropertyName);
    Object value = desc.getDefaultValue();
    Class<?> type = desc.getPropertyType();
    if (List.class.isAssignableFrom(type)) value = new ChangeAwareList();
    else if (Set.class.isAssignableFrom(type)) value = new ChangeAwareSet();
    else if (Map.class.isAssignableFrom(type)) value = new LinkedHashMap<>();
    else return value;
    mValues.put(pPropertyName, value);
    return value;
  }

  public void setPropertyValue(String pPropertyName, Object pValue) {
    property(pPropertyName);
    if (pPropertyName.equals(mItemDescriptor.getIdProperty())) {
      mRepositoryId = pValue == null ? null : pValue.toString();
      return;
    }
    Object value = pValue;
    if (value instanceof List && !(value instanceof ChangeAwareList)) value = new ChangeAwareList((List<?>) value);
    else if (value instanceof Set && !(value instanceof ChangeAwareSet)) value = new ChangeAwareSet((Set<?>) value);
    mValues.put(pPropertyName, value);
  }

  private RepositoryPropertyDescriptor property(String pPropertyName) {
    RepositoryPropertyDescriptor desc = mItemDescriptor.getPropertyDescriptor(pPropertyName);
    if (desc == null) {
      throw new IllegalArgumentException("No property " + pPropertyName + " in item descriptor "
                                         + mItemDescriptor.getItemDescriptorName());
    }
    return desc;
  }

  public java.util.Collection<String> getContextMemberships() {
    if (!mItemDescriptor.hasProperty("siteIds")) return new java.util.HashSet<>();
    return (java.util.Collection<String>) getPropertyValue("siteIds");
  }

  /** The display-name-property's value, else the descriptor's name and the id. */
  public String getItemDisplayName() {
    String property = mItemDescriptor.getDisplayNameProperty();
    Object name = property == null ? null : getPropertyValue(property);
    return name != null ? name.toString() : mItemDescriptor.getItemDescriptorName() + ":" + mRepositoryId;
  }

  public String toString() { return mItemDescriptor.getItemDescriptorName() + ":" + mRepositoryId; }
}
