/* Stand-in for the ATG platform's atg.commerce.order.edit.CollectionEditHandler: the changes an edit made to one
   collection of the order (collectionPropertyName), found by comparing the clone's with the original's by id
   (idPropertyName): objects added, removed, and those whose updatePropertyNames changed. computeChanges keeps them
   in the edit's state; reconcile applies them to the original (adds, removes, sets the changed properties). */
package atg.commerce.order.edit;

import atg.beans.DynamicBeans;
import atg.beans.PropertyNotFoundException;
import atg.commerce.CommerceException;
import atg.nucleus.GenericService;
import atg.userprofiling.PropertyUpdate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class CollectionEditHandler extends GenericService implements CloneEditHandler {
  private CloneEditManager mCloneEditManager;
  private String mCollectionPropertyName;
  private String mIdPropertyName = "id";
  private String[] mUpdatePropertyNames = {};

  public CloneEditManager getCloneEditManager() { return mCloneEditManager; }
  public void setCloneEditManager(CloneEditManager pManager) { mCloneEditManager = pManager; }
  public String getCollectionPropertyName() { return mCollectionPropertyName; }
  public void setCollectionPropertyName(String pName) { mCollectionPropertyName = pName; }
  public String getIdPropertyName() { return mIdPropertyName; }
  public void setIdPropertyName(String pName) { mIdPropertyName = pName; }
  public String[] getUpdatePropertyNames() { return mUpdatePropertyNames; }
  public void setUpdatePropertyNames(String[] pNames) { mUpdatePropertyNames = pNames; }

  /** The container's collection; null for no container. */
  protected Collection getCollection(Object pCollectionContainer) throws PropertyNotFoundException {
    return pCollectionContainer == null ? null
        : (Collection) DynamicBeans.getPropertyValue(pCollectionContainer, getCollectionPropertyName());
  }

  public Map getAddItems(CloneEditState pState) { return changes(pState, "add"); }
  public Map getUpdateItems(CloneEditState pState) { return changes(pState, "update"); }
  public Map getDeleteItems(CloneEditState pState) { return changes(pState, "delete"); }

  private Map changes(CloneEditState pState, String pKind) {
    String key = getAbsoluteName() + ":" + pKind;
    Map changes = (Map) pState.getStateData(key);
    if (changes == null) pState.addStateData(key, changes = new LinkedHashMap());
    return changes;
  }

  /** Finds the edit's changes of the collection (by id) and keeps them in the state. */
  public void computeChanges(CloneEditState pState) throws CommerceException {
    try {
      Map<String, Object> original = byId(getCollection(pState.getOriginalOrder()));
      Map<String, Object> clone = byId(getCollection(pState.getCloneOrder()));
      getAddItems(pState).clear();
      getUpdateItems(pState).clear();
      getDeleteItems(pState).clear();
      for (Map.Entry<String, Object> e : clone.entrySet()) {
        Object before = original.get(e.getKey());
        if (before == null) {
          getAddItems(pState).put(e.getKey(), new AddItem(pState.getOriginalOrder(), e.getValue()));
          continue;
        }
        List updates = new ArrayList();
        for (String name : getUpdatePropertyNames()) {
          Object oldValue = value(before, name), newValue = value(e.getValue(), name);
          if (!Objects.equals(oldValue, newValue)) updates.add(new PropertyUpdate(0, name, oldValue, newValue));
        }
        if (!updates.isEmpty()) getUpdateItems(pState).put(e.getKey(), new UpdateItem(before, updates));
      }
      for (Map.Entry<String, Object> e : original.entrySet()) {
        if (clone.containsKey(e.getKey())) continue;
        Map values = new LinkedHashMap();
        values.put(getIdPropertyName(), e.getKey());
        for (String name : getUpdatePropertyNames()) values.put(name, value(e.getValue(), name));
        getDeleteItems(pState).put(e.getKey(), new DeleteItem(e.getKey(), values));
      }
    } catch (PropertyNotFoundException e) {
      throw new CommerceException(e);
    }
  }

  /** Applies the kept changes to the original order. */
  public void reconcile(CloneEditState pState) throws CommerceException {
    for (Object d : getDeleteItems(pState).values()) deleteItem(pState, (DeleteItem) d);
    for (Object a : getAddItems(pState).values()) addItem(pState, (AddItem) a);
    for (Object u : getUpdateItems(pState).values()) updateItem(pState, (UpdateItem) u);
  }

  protected void addItem(CloneEditState pState, AddItem pAddItem) throws CommerceException {
    try {
      Collection target = getCollection(pAddItem.getOriginalContainer());
      if (target != null && !target.contains(pAddItem.getOriginalItem())) target.add(pAddItem.getOriginalItem());
    } catch (PropertyNotFoundException e) {
      throw new CommerceException(e);
    }
  }

  protected void updateItem(CloneEditState pState, UpdateItem pUpdateItem) throws CommerceException {
    try {
      for (Object u : pUpdateItem.getPropertyUpdates()) {
        PropertyUpdate update = (PropertyUpdate) u;
        DynamicBeans.setPropertyValue(pUpdateItem.getOriginalItem(), update.getPropertyName(), update.getNewValue());
      }
    } catch (PropertyNotFoundException e) {
      throw new CommerceException(e);
    }
  }

  protected void deleteItem(CloneEditState pState, DeleteItem pDeleteItem) throws CommerceException {
    try {
      Collection target = getCollection(pState.getOriginalOrder());
      if (target == null) return;
      for (Object o : new ArrayList(target)) {
        if (pDeleteItem.getId().equals(String.valueOf(value(o, getIdPropertyName())))) target.remove(o);
      }
    } catch (PropertyNotFoundException e) {
      throw new CommerceException(e);
    }
  }

  private Map<String, Object> byId(Collection pObjects) throws PropertyNotFoundException {
    Map<String, Object> byId = new LinkedHashMap<>();
    if (pObjects != null) for (Object o : pObjects) byId.put(String.valueOf(value(o, getIdPropertyName())), o);
    return byId;
  }

  /** The object's property (a dotted path); null when it has no such property. */
  private static Object value(Object pObject, String pName) {
    try {
      return DynamicBeans.getSubPropertyValue(pObject, pName);
    } catch (PropertyNotFoundException e) {
      return null;
    }
  }
}
