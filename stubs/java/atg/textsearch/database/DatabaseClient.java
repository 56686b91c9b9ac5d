/* Stand-in for the ATG platform's atg.textsearch.database.DatabaseClient: a text search client of one database; it
   builds the database's full-text expression from a search request and runs the search. */
package atg.textsearch.database;

import atg.repository.RepositoryException;
import atg.textsearch.client.SearchRequest;
import atg.textsearch.client.SearchResponse;

public interface DatabaseClient {
  String buildExpression(SearchRequest pRequest);
  SearchResponse search(SearchRequest pRequest) throws RepositoryException;
}
