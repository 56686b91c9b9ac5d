/* Stand-in for the ATG platform's atg.adapter.gsa.GSAItemDescriptor: an item-descriptor of a GSARepository's
   definition, with its properties (those of its super-type first), and its view: queries are evaluated over the
   repository's items of this descriptor and its sub-types, sorted and sliced as the options ask. */
package atg.adapter.gsa;

import atg.repository.Query;
import atg.repository.QueryBuilder;
import atg.repository.QueryOptions;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryPropertyDescriptor;
import atg.repository.RepositoryView;
import atg.repository.SortDirective;
import atg.repository.SortDirectives;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GSAItemDescriptor implements RepositoryItemDescriptor, RepositoryView {
  private final GSARepository mRepository;
  private final String mName;
  private GSAItemDescriptor mSuperType;
  private String mIdProperty = "id";
  private String mDisplayNameProperty;
  private final Map<String, RepositoryPropertyDescriptor> mProperties = new LinkedHashMap<>();

  public GSAItemDescriptor(GSARepository pRepository, String pName) {
    mRepository = pRepository;
    mName = pName;
  }

  public String getItemDescriptorName() { return mName; }
  public String getViewName() { return mName; }
  public Repository getRepository() { return mRepository; }
  public RepositoryView getRepositoryView() { return this; }
  public RepositoryItemDescriptor getItemDescriptor() { return this; }
  public QueryBuilder getQueryBuilder() { return GSAQueryBuilder.INSTANCE; }

  public GSAItemDescriptor getSuperType() { return mSuperType; }
  void setSuperType(GSAItemDescriptor pSuperType) { mSuperType = pSuperType; }
  public String getIdProperty() { return mIdProperty; }
  void setIdProperty(String pIdProperty) { mIdProperty = pIdProperty; }
  public String getDisplayNameProperty() {
    return mDisplayNameProperty == null && mSuperType != null ? mSuperType.getDisplayNameProperty() : mDisplayNameProperty;
  }
  void setDisplayNameProperty(String pDisplayNameProperty) { mDisplayNameProperty = pDisplayNameProperty; }
  void addProperty(RepositoryPropertyDescriptor pProperty) { mProperties.put(pProperty.getName(), pProperty); }

  public String[] getPropertyNames() {
    List<String> names = new ArrayList<>();
    if (mSuperType != null) for (String name : mSuperType.getPropertyNames()) names.add(name);
    for (String name : mProperties.keySet()) if (!names.contains(name)) names.add(name);
    return names.toArray(new String[0]);
  }

  public RepositoryPropertyDescriptor getPropertyDescriptor(String pName) {
    RepositoryPropertyDescriptor desc = mProperties.get(pName);
    return desc == null && mSuperType != null ? mSuperType.getPropertyDescriptor(pName) : desc;
  }

  public boolean hasProperty(String pName) { return getPropertyDescriptor(pName) != null; }

  public boolean isInstance(Object pObject) {
    if (!(pObject instanceof GSAItem)) return false;
    for (GSAItemDescriptor d = (GSAItemDescriptor) ((GSAItem) pObject).getItemDescriptor(); d != null; d = d.mSuperType) {
      if (d == this) return true;
    }
    return false;
  }

  public RepositoryItem[] executeQuery(Query pQuery) throws RepositoryException {
    return executeQuery(pQuery, 0, -1, null);
  }
  public RepositoryItem[] executeQuery(Query pQuery, SortDirectives pSortDirectives) throws RepositoryException {
    return executeQuery(pQuery, 0, -1, pSortDirectives);
  }
  public RepositoryItem[] executeQuery(Query pQuery, QueryOptions pOptions) throws RepositoryException {
    if (pOptions == null) return executeQuery(pQuery);
    return executeQuery(pQuery, pOptions.getStartingIndex(), pOptions.getEndingIndex(), pOptions.getSortDirectives());
  }

  /** The items matching pQuery, sorted, from pStartIndex to pEndIndex (exclusive, -1 for all); null if none. */
  public RepositoryItem[] executeQuery(Query pQuery, int pStartIndex, int pEndIndex, SortDirectives pSortDirectives)
      throws RepositoryException {
    // Queries are answered by testing every stored item in memory, in the order the repository
    // holds them, where the real GSA runs them as SQL against its tables; sorting goes through
    // GSAQueryBuilder.compare, so strings order by Java's String.compareTo rather than by the
    // database's collation used in an SQL ORDER BY.
    List<RepositoryItem> items = matching(pQuery);
    if (pSortDirectives != null) {
      Comparator<RepositoryItem> order = (a, b) -> 0;
      for (SortDirective directive : pSortDirectives.getDirectives()) {
        Comparator<RepositoryItem> one = Comparator.comparing(
            item -> GSAQueryBuilder.path(item, directive.getPropertyName()), GSAQueryBuilder::compare);
        order = order.thenComparing(directive.getDirection() == SortDirective.DIR_DESCENDING ? one.reversed() : one);
      }
      try {
        items.sort(order);
      } catch (IllegalArgumentException e) {
        throw new RepositoryException("Can't sort " + mName + " items: " + e.getMessage(), e);
      }
    }
    int start = Math.max(0, pStartIndex);
    int end = pEndIndex < 0 ? items.size() : Math.min(pEndIndex, items.size());
    if (start >= end) return null;
    return items.subList(start, end).toArray(new RepositoryItem[0]);
  }

  public int executeCountQuery(Query pQuery) throws RepositoryException { return matching(pQuery).size(); }

  private List<RepositoryItem> matching(Query pQuery) throws RepositoryException {
    if (pQuery == null) throw new RepositoryException("No query for view " + mName);
    List<RepositoryItem> items = new ArrayList<>();
    try {
      for (GSAItem item : mRepository.items()) {
        if (isInstance(item) && pQuery.matches(item)) items.add(item);
      }
    } catch (IllegalArgumentException | ClassCastException e) {
      throw new RepositoryException("Query " + pQuery + " on " + mName + " failed: " + e.getMessage(), e);
    }
    return items;
  }

  public String toString() { return mName; }
}
