/* Stand-in for the ATG platform's atg.web.tree.repository.RepositoryTreeDefinition: a tree of repository items - the
   roots are the items of rootItemType, a node's children the values of its child properties (childPropertyNames:
   "itemType.property", in order). */
package atg.web.tree.repository;

import atg.nucleus.GenericService;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;
import atg.web.tree.TreeDefinition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Roots come from an unconstrained query over rootItemType, with a null query result giving an
 * empty list; a node's children are the values of entries prefixed by its own item type, with
 * collections flattened and nulls skipped.
 */
public class RepositoryTreeDefinition extends GenericService implements TreeDefinition {
  private Repository mRepository;
  private String mRootItemType;
  private String[] mChildPropertyNames = new String[0];

  public Repository getRepository() { return mRepository; }
  public void setRepository(Repository pRepository) { mRepository = pRepository; }
  public String getRootItemType() { return mRootItemType; }
  public void setRootItemType(String pType) { mRootItemType = pType; }
  public String[] getChildPropertyNames() { return mChildPropertyNames; }
  public void setChildPropertyNames(String[] pNames) { mChildPropertyNames = pNames; }

  public List getRootNodes() throws RepositoryException { return getRootRepositoryItemNodes(); }

  /** All the items of rootItemType. */
  public List getRootRepositoryItemNodes() throws RepositoryException {
    RepositoryView view = getRepository().getView(getRootItemType());
    RepositoryItem[] items = view.executeQuery(view.getQueryBuilder().createUnconstrainedQuery());
    return items == null ? new ArrayList() : Arrays.asList(items);
  }

  public List getChildNodes(Object pNode) throws RepositoryException {
    RepositoryItem item = (RepositoryItem) pNode;
    String type = item.getItemDescriptor().getItemDescriptorName();
    List children = new ArrayList();
    for (String name : getChildPropertyNames()) {
      if (!name.startsWith(type + ".")) continue;
      Object value = item.getPropertyValue(name.substring(type.length() + 1));
      if (value instanceof Collection) children.addAll((Collection) value);
      else if (value != null) children.add(value);
    }
    return children;
  }

  public boolean countChildrenEnabled() { return true; }
}
