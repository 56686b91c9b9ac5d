/* Stand-in for the ATG platform's atg.svc.agent.ui.AgentSearchRequestTracker: keeps, for the agent's search page,
   the last search response, the token of the request chain and the form's string settings (search summary). */
package atg.svc.agent.ui;

import atg.textsearch.client.SearchResponse;
import java.util.HashMap;
import java.util.Map;

public class AgentSearchRequestTracker {
  private SearchResponse mSearchResponse;
  private String mRequestChainToken;
  private final Map<String, String> mProperties = new HashMap<>();

  public SearchResponse getSearchResponse() { return mSearchResponse; }
  public void setSearchResponse(SearchResponse pSearchResponse) { mSearchResponse = pSearchResponse; }
  public String getRequestChainToken() { return mRequestChainToken; }
  public void setRequestChainToken(String pRequestChainToken) { mRequestChainToken = pRequestChainToken; }
  public String getProperty(String pName) { return mProperties.get(pName); }
  /** Sets a setting; null removes it. */
  public void setProperty(String pName, String pValue) {
    if (pValue == null) mProperties.remove(pName); else mProperties.put(pName, pValue);
  }
}
