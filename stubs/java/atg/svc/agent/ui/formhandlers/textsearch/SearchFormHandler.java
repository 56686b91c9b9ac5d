/* Stand-in for the ATG platform's atg.svc.agent.ui.formhandlers.textsearch.SearchFormHandler: the agent's text
   search form. handleSearch builds a SearchRequest from the form's fields that have a value (with the configured
   repository, item type and indexed tokens with their defaults), runs beforeSearch, the search through the session's database client
   and afterSearch, and keeps the response and a new request chain token in the search request tracker.
   handleClearForm empties the fields' values. */
package atg.svc.agent.ui.formhandlers.textsearch;

import atg.beans.PropertyNotFoundException;
import atg.droplet.DropletException;
import atg.droplet.GenericFormHandler;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.svc.agent.ui.AgentSearchRequestTracker;
import atg.textsearch.client.Field;
import atg.textsearch.client.SearchRequest;
import atg.textsearch.client.SearchResponse;
import atg.textsearch.client.SearchSession;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.servlet.ServletException;

public class SearchFormHandler extends GenericFormHandler {
  private Field[] mFields = new Field[0];
  private Repository mRepository;
  private String mItemDescriptorName;
  private Map<String, String> mTokenProperties;
  private Map<String, String> mTokenDefaults;
  private SearchSession mSearchSession;
  private String mAgentSearchRequestTrackerPath;
  private String mSuccessURL;
  private String mErrorURL;

  /** The form's fields: name (a property path, or a comma list of them), operation and value. */
  public Field[] getFields() { return mFields; }
  public void setFields(Field[] pFields) { mFields = pFields; }
  public Repository getRepository() { return mRepository; }
  public void setRepository(Repository pRepository) { mRepository = pRepository; }
  public String getItemDescriptorName() { return mItemDescriptorName; }
  public void setItemDescriptorName(String pItemDescriptorName) { mItemDescriptorName = pItemDescriptorName; }
  public Map<String, String> getTokenProperties() { return mTokenProperties; }
  public void setTokenProperties(Map<String, String> pTokenProperties) { mTokenProperties = pTokenProperties; }
  public Map<String, String> getTokenDefaults() { return mTokenDefaults; }
  public void setTokenDefaults(Map<String, String> pTokenDefaults) { mTokenDefaults = pTokenDefaults; }
  public SearchSession getSearchSession() { return mSearchSession; }
  public void setSearchSession(SearchSession pSearchSession) { mSearchSession = pSearchSession; }
  public String getAgentSearchRequestTrackerPath() { return mAgentSearchRequestTrackerPath; }
  public void setAgentSearchRequestTrackerPath(String pPath) { mAgentSearchRequestTrackerPath = pPath; }
  public String getSuccessURL() { return mSuccessURL; }
  public void setSuccessURL(String pSuccessURL) { mSuccessURL = pSuccessURL; }
  public String getErrorURL() { return mErrorURL; }
  public void setErrorURL(String pErrorURL) { mErrorURL = pErrorURL; }

  protected SearchRequest beforeSearch(SearchRequest pRequest, SearchSession pSession) { return pRequest; }

  protected SearchResponse afterSearch(SearchRequest pRequest, SearchResponse pResults, SearchSession pSession) {
    return pResults;
  }

  public boolean handleSearch(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    resetFormExceptions();
    List<Field> fields = new ArrayList<>();
    for (Field field : mFields) {
      if (field != null && field.getValue() != null && !field.getValue().trim().isEmpty()) fields.add(field);
    }
    if (fields.isEmpty()) {
      addFormException(new DropletException("Enter a value in at least one search field.", "noSearchCriteria"));
      return checkFormRedirect(mSuccessURL, mErrorURL, pRequest, pResponse);
    }
    SearchRequest request = new SearchRequest();
    request.setFields(fields.toArray(new Field[0]));
    request.setRepository(mRepository);
    request.setItemDescriptorName(mItemDescriptorName);
    request.setTokenProperties(mTokenProperties);
    request.setTokenDefaults(mTokenDefaults);
    request = beforeSearch(request, mSearchSession);
    SearchResponse response;
    try {
      response = mSearchSession.getDatabaseClient().search(request);
    } catch (RepositoryException | PropertyNotFoundException | IllegalArgumentException e) {
      if (isLoggingError()) logError(e);
      addFormException(new DropletException("The search failed: " + e.getMessage(), e, "searchFailed"));
      return checkFormRedirect(mSuccessURL, mErrorURL, pRequest, pResponse);
    }
    response = afterSearch(request, response, mSearchSession);
    AgentSearchRequestTracker tracker = mAgentSearchRequestTrackerPath == null ? null
        : (AgentSearchRequestTracker) pRequest.resolveName(mAgentSearchRequestTrackerPath);
    if (tracker != null) {
      tracker.setSearchResponse(response);
      tracker.setRequestChainToken(mSearchSession.nextRequestChainToken());
    }
    return checkFormRedirect(mSuccessURL, mErrorURL, pRequest, pResponse);
  }

  public boolean handleClearForm(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    resetFormExceptions();
    for (Field field : mFields) if (field != null) field.setValue(null);
    return checkFormRedirect(mSuccessURL, mErrorURL, pRequest, pResponse);
  }
}
