/* Stand-in for the ATG platform's atg.textsearch.client.SearchResponse: the items a text search found, with the
   full-text expression that the database client built for it. */
package atg.textsearch.client;

import atg.repository.RepositoryItem;
import java.util.List;

public class SearchResponse {
  private final String mExpression;
  private final List<RepositoryItem> mResults;

  public SearchResponse(String pExpression, List<RepositoryItem> pResults) {
    mExpression = pExpression;
    mResults = pResults;
  }

  public String getExpression() { return mExpression; }
  public List<RepositoryItem> getResults() { return mResults; }
  public int getResultCount() { return mResults.size(); }
}
