/* Stand-in for the ATG platform's atg.adapter.gsa.GSARepository, the SQL repository, kept in memory. Its item
   descriptors and their properties come from definitionFiles, in the host's repository definition XML
   (gsa-template / item-descriptor name= [super-type=] [id-property=] [display-name-property=] / property name=
   data-type= or item-type=, component-item-type= or component-data-type=, default=; properties may sit in <table>
   elements). Each file is looked up in every config layer, in order: a later layer adds item descriptors and
   properties, or overrides a property of the same name. Items are created, added (an id is given when there is
   none), updated, removed and found by id; views query them. */
package atg.adapter.gsa;

import atg.nucleus.GenericService;
import atg.nucleus.ServiceException;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryPropertyDescriptor;
import atg.repository.RepositoryView;
import java.io.File;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Items live only in the maps of this stub and last no longer than the object, whereas the real
 * GSARepository keeps them in SQL tables through its data source.
 */
public class GSARepository extends GenericService implements MutableRepository {
  private String mRepositoryName;
  private String[] mDefinitionFiles = new String[0];
  private final Map<String, GSAItemDescriptor> mItemDescriptors = new LinkedHashMap<>();
  /** Stored items by item descriptor name, then id. */
  private final Map<String, Map<String, GSAItem>> mItems = new LinkedHashMap<>();
  private long mNextId = 100000;

  public String getRepositoryName() { return mRepositoryName != null ? mRepositoryName : getName(); }
  public void setRepositoryName(String pRepositoryName) { mRepositoryName = pRepositoryName; }
  public String[] getDefinitionFiles() { return mDefinitionFiles; }
  public void setDefinitionFiles(String[] pDefinitionFiles) { mDefinitionFiles = pDefinitionFiles; }

  public void doStartService() throws ServiceException {
    // Each config layer's copy of a definition file is loaded on its own, in layer order, and no
    // xml-combine attribute is read, unlike ATG's XML file combination, which merges the layered
    // copies by those rules before the repository reads them.
    for (String path : mDefinitionFiles) {
      boolean found = false;
      for (File layer : getNucleus().getConfigLayers()) {
        File file = new File(layer, path);
        if (!file.isFile()) continue;
        found = true;
        try {
          load(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement());
        } catch (Exception e) {
          throw new ServiceException("Unable to read repository definition " + file + ": " + e.getMessage(), e);
        }
      }
      if (!found) throw new ServiceException("No repository definition " + path + " in any config layer");
    }
  }

  private void load(Element pRoot) throws ServiceException {
    NodeList descs = pRoot.getElementsByTagName("item-descriptor");
    // descriptors first, so that properties may refer to any of them
    for (int i = 0; i < descs.getLength(); i++) {
      String name = ((Element) descs.item(i)).getAttribute("name");
      mItemDescriptors.computeIfAbsent(name, n -> new GSAItemDescriptor(this, n));
    }
    for (int i = 0; i < descs.getLength(); i++) {
      Element e = (Element) descs.item(i);
      GSAItemDescriptor desc = mItemDescriptors.get(e.getAttribute("name"));
      if (e.hasAttribute("super-type")) desc.setSuperType(descriptor(e.getAttribute("super-type")));
      if (e.hasAttribute("id-property")) desc.setIdProperty(e.getAttribute("id-property"));
      if (e.hasAttribute("display-name-property")) desc.setDisplayNameProperty(e.getAttribute("display-name-property"));
      NodeList props = e.getElementsByTagName("property");
      for (int p = 0; p < props.getLength(); p++) desc.addProperty(property((Element) props.item(p)));
      if (!desc.hasProperty(desc.getIdProperty())) {
        desc.addProperty(new RepositoryPropertyDescriptor(desc.getIdProperty(), String.class));
      }
    }
  }

  private GSAItemDescriptor descriptor(String pName) throws ServiceException {
    GSAItemDescriptor desc = mItemDescriptors.get(pName);
    if (desc == null) throw new ServiceException("No item descriptor " + pName + " in repository " + getAbsoluteName());
    return desc;
  }

  private RepositoryPropertyDescriptor property(Element pElement) throws ServiceException {
    String name = pElement.getAttribute("name");
    String dataType = pElement.getAttribute("data-type");
    RepositoryPropertyDescriptor prop;
    if (pElement.hasAttribute("item-type")) {
      prop = new RepositoryPropertyDescriptor(name, RepositoryItem.class);
      prop.setPropertyItemDescriptor(descriptor(pElement.getAttribute("item-type")));
    } else if (dataType.equals("list") || dataType.equals("set") || dataType.equals("map") || dataType.equals("array")) {
      Class<?> type = dataType.equals("list") ? List.class : dataType.equals("set") ? Set.class
                    : dataType.equals("map") ? Map.class : Object[].class;
      prop = new RepositoryPropertyDescriptor(name, type);
      if (pElement.hasAttribute("component-item-type")) {
        prop.setComponentItemDescriptor(descriptor(pElement.getAttribute("component-item-type")));
        prop.setComponentPropertyType(RepositoryItem.class);
      } else {
        prop.setComponentPropertyType(type(pElement.getAttribute("component-data-type"), name));
      }
    } else {
      prop = new RepositoryPropertyDescriptor(name, type(dataType, name));
      if (pElement.hasAttribute("default")) prop.setDefaultValue(value(pElement.getAttribute("default"), prop.getPropertyType()));
    }
    if (pElement.hasAttribute("display-name")) prop.setDisplayName(pElement.getAttribute("display-name"));
    prop.setCascadeDelete(pElement.getAttribute("cascade").contains("delete"));
    if (pElement.hasAttribute("writable")) prop.setWritable(Boolean.parseBoolean(pElement.getAttribute("writable")));
    return prop;
  }

  private static Class<?> type(String pDataType, String pProperty) throws ServiceException {
    switch (pDataType.isEmpty() ? "string" : pDataType) {
      case "string": case "enumerated": case "big_string": return String.class;
      case "int": return Integer.class;
      case "long": return Long.class;
      case "short": return Short.class;
      case "double": return Double.class;
      case "float": return Float.class;
      case "boolean": return Boolean.class;
      case "timestamp": return Timestamp.class;
      case "date": return Date.class;
      case "big_decimal": return BigDecimal.class;
      default: throw new ServiceException("Unknown data-type " + pDataType + " of property " + pProperty);
    }
  }

  private static Object value(String pText, Class<?> pType) {
    if (pType == Integer.class) return Integer.valueOf(pText);
    if (pType == Long.class) return Long.valueOf(pText);
    if (pType == Short.class) return Short.valueOf(pText);
    if (pType == Double.class) return Double.valueOf(pText);
    if (pType == Float.class) return Float.valueOf(pText);
    if (pType == Boolean.class) return Boolean.valueOf(pText);
    if (pType == BigDecimal.class) return new BigDecimal(pText);
    return pText;
  }

  // ---- Repository

  public String getDefaultViewName() {
    return mItemDescriptors.isEmpty() ? null : mItemDescriptors.keySet().iterator().next();
  }
  public String[] getItemDescriptorNames() { return mItemDescriptors.keySet().toArray(new String[0]); }

  public GSAItemDescriptor getItemDescriptor(String pName) throws RepositoryException {
    GSAItemDescriptor desc = mItemDescriptors.get(pName);
    if (desc == null) throw new RepositoryException("No item descriptor " + pName + " in " + getRepositoryName());
    return desc;
  }
  public RepositoryView getView(String pName) throws RepositoryException { return getItemDescriptor(pName); }

  public RepositoryItem getItem(String pId) throws RepositoryException { return getItem(pId, getDefaultViewName()); }

  /** The stored item pId of pDescriptorName or of one of its sub-types, or null. */
  public RepositoryItem getItem(String pId, String pDescriptorName) throws RepositoryException {
    return find(pId, getItemDescriptor(pDescriptorName));
  }

  private GSAItem find(String pId, GSAItemDescriptor pDesc) {
    if (pId == null) return null;
    for (Map<String, GSAItem> items : mItems.values()) {
      GSAItem item = items.get(pId);
      if (item != null && pDesc.isInstance(item)) return item;
    }
    return null;
  }

  public RepositoryItem[] getItems(String[] pIds, String pDescriptorName) throws RepositoryException {
    RepositoryItem[] items = new RepositoryItem[pIds.length];
    for (int i = 0; i < pIds.length; i++) items[i] = getItem(pIds[i], pDescriptorName);
    return items;
  }

  /** Every stored item. */
  List<GSAItem> items() {
    List<GSAItem> all = new ArrayList<>();
    for (Map<String, GSAItem> items : mItems.values()) all.addAll(items.values());
    return all;
  }

  // ---- MutableRepository

  public MutableRepositoryItem createItem(String pDescriptorName) throws RepositoryException {
    return createItem(null, pDescriptorName);
  }
  public MutableRepositoryItem createItem(String pId, String pDescriptorName) throws RepositoryException {
    return new GSAItem(getItemDescriptor(pDescriptorName), pId);
  }

  public synchronized RepositoryItem addItem(MutableRepositoryItem pItem) throws RepositoryException {
    GSAItem item = own(pItem);
    // A missing id is taken from an in-memory counter starting at 100000, unlike the real GSA,
    // which draws ids from its id generator service.
    if (item.getRepositoryId() == null) item.setRepositoryId(String.valueOf(mNextId++));
    String descName = item.getItemDescriptor().getItemDescriptorName();
    Map<String, GSAItem> items = mItems.computeIfAbsent(descName, n -> new LinkedHashMap<>());
    if (items.containsKey(item.getRepositoryId())) {
      throw new RepositoryException("An item " + descName + ":" + item.getRepositoryId() + " already exists");
    }
    items.put(item.getRepositoryId(), item);
    item.setTransient(false);
    return item;
  }

  /** Items are kept in memory, so their values are stored as they are set; a transient item keeps its values until
      it is added (AppeasementManager updates a transient store credit, then persists it). */
  public void updateItem(MutableRepositoryItem pItem) throws RepositoryException {
    own(pItem);
  }

  public void removeItem(String pId, String pDescriptorName) throws RepositoryException {
    GSAItem item = find(pId, getItemDescriptor(pDescriptorName));
    if (item == null) throw new RepositoryException("No item " + pDescriptorName + ":" + pId + " to remove");
    mItems.get(item.getItemDescriptor().getItemDescriptorName()).remove(pId);
    item.setTransient(true);
  }

  public MutableRepositoryItem getItemForUpdate(String pId, String pDescriptorName) throws RepositoryException {
    return find(pId, getItemDescriptor(pDescriptorName));
  }

  private GSAItem own(MutableRepositoryItem pItem) throws RepositoryException {
    if (!(pItem instanceof GSAItem) || pItem.getRepository() != this) {
      throw new RepositoryException("Item " + pItem + " is not an item of " + getRepositoryName());
    }
    return (GSAItem) pItem;
  }
}
