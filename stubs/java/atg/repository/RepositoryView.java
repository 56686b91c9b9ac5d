/* Stand-in for the ATG platform's atg.repository.RepositoryView: the items of one item descriptor, queried. The
   query methods return null when no item matches, as the host's do. */
package atg.repository;

public interface RepositoryView {
  String getViewName();
  RepositoryItemDescriptor getItemDescriptor() throws RepositoryException;
  QueryBuilder getQueryBuilder();
  RepositoryItem[] executeQuery(Query pQuery) throws RepositoryException;
  RepositoryItem[] executeQuery(Query pQuery, QueryOptions pOptions) throws RepositoryException;
  RepositoryItem[] executeQuery(Query pQuery, int pStartIndex, int pEndIndex, SortDirectives pSortDirectives)
      throws RepositoryException;
  RepositoryItem[] executeQuery(Query pQuery, SortDirectives pSortDirectives) throws RepositoryException;
  int executeCountQuery(Query pQuery) throws RepositoryException;
}
