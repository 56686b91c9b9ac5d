/* Stand-in for the ATG platform's atg.svc.search.RepositoryQueryTableFormHandler: a paging search of the items of
   one item descriptor (itemDescriptorName of repository) that match the subclass's createSearchQuery, sorted by
   sortProperty (sortDirection ascending or descending); the page's items go through assembleSearchResults. */
package atg.svc.search;

import atg.repository.Query;
import atg.repository.QueryBuilder;
import atg.repository.QueryOptions;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;
import atg.repository.SortDirective;
import atg.repository.SortDirectives;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.droplet.DropletException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class RepositoryQueryTableFormHandler extends PagingTableFormHandler {
  private Repository mRepository;
  private String mItemDescriptorName;
  private String mSortProperty;
  private String mSortDirection = "ascending";

  public Repository getRepository() { return mRepository; }
  public void setRepository(Repository pRepository) { mRepository = pRepository; }
  public String getItemDescriptorName() { return mItemDescriptorName; }
  public void setItemDescriptorName(String pName) { mItemDescriptorName = pName; }
  public String getSortProperty() { return mSortProperty; }
  public void setSortProperty(String pSortProperty) { mSortProperty = pSortProperty; }
  public String getSortDirection() { return mSortDirection; }
  public void setSortDirection(String pSortDirection) { mSortDirection = pSortDirection; }

  /** The query of the items to list; null lists none. */
  protected abstract Query createSearchQuery(QueryBuilder pQueryBuilder) throws RepositoryException;

  /** The view searched: the item descriptor's of the repository. */
  protected RepositoryView getRepositoryView() {
    try {
      return getRepository().getView(getItemDescriptorName());
    } catch (RepositoryException e) {
      if (isLoggingError()) logError(e);
      return null;
    }
  }

  /** What the page shows for the items found: the items themselves. */
  protected List assembleSearchResults(RepositoryItem[] pResults) { return new ArrayList(Arrays.asList(pResults)); }

  public List search(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) {
    List results = new ArrayList();
    setTotalItemCount(0);
    try {
      RepositoryView view = getRepositoryView();
      if (view == null) throw new RepositoryException("No repository view " + getItemDescriptorName() + " to search");
      Query query = createSearchQuery(view.getQueryBuilder());
      if (query != null) {
        setTotalItemCount(view.executeCountQuery(query));
        SortDirectives sort = new SortDirectives();
        if (getSortProperty() != null) {
          sort.addDirective(new SortDirective(getSortProperty(), "descending".equals(getSortDirection())
              ? SortDirective.DIR_DESCENDING : SortDirective.DIR_ASCENDING));
        }
        RepositoryItem[] items = view.executeQuery(query, new QueryOptions(calculateStartIndex(pRequest, pResponse),
            calculateEndIndex(pRequest, pResponse), sort, null));
        if (items != null) results = assembleSearchResults(items);
      }
    } catch (RepositoryException e) {
      if (isLoggingError()) logError(e);
      addFormException(new DropletException(e.getMessage(), e));
    }
    setSearchResults(results);
    return results;
  }
}
