/* Stand-in for the ATG platform's atg.adapter.util.RepositoryUtils: the items of a repository that refer to an item
   (in a property holding it, or in a list, set, map or array property). */
package atg.adapter.util;

import atg.repository.Query;
import atg.repository.QueryBuilder;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryPropertyDescriptor;
import atg.repository.RepositoryView;
import java.util.ArrayList;
import java.util.List;

public class RepositoryUtils {
  /** The items of pItem's repository that hold pItem in one of their item properties. */
  public static List getItemsWithReference(RepositoryItem pItem) throws RepositoryException {
    Repository repository = pItem.getRepository();
    List<RepositoryItem> found = new ArrayList<>();
    for (String name : repository.getItemDescriptorNames()) {
      RepositoryItemDescriptor desc = repository.getItemDescriptor(name);
      RepositoryView view = desc.getRepositoryView();
      QueryBuilder qb = view.getQueryBuilder();
      for (String propertyName : desc.getPropertyNames()) {
        RepositoryPropertyDescriptor prop = (RepositoryPropertyDescriptor) desc.getPropertyDescriptor(propertyName);
        if (prop.getComponentItemDescriptor() == null && prop.getPropertyItemDescriptor() == null) continue;
        Query query = prop.isMultiValued()
            ? qb.createIncludesQuery(qb.createPropertyQueryExpression(propertyName), qb.createConstantQueryExpression(pItem))
            : qb.createComparisonQuery(qb.createPropertyQueryExpression(propertyName),
                                       qb.createConstantQueryExpression(pItem), QueryBuilder.EQUALS);
        RepositoryItem[] items = view.executeQuery(query);
        if (items == null) continue;
        for (RepositoryItem item : items) {
          if (item.getItemDescriptor().getItemDescriptorName().equals(name) && !found.contains(item)) found.add(item);
        }
      }
    }
    return found;
  }
}
