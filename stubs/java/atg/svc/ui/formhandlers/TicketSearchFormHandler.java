/* Stand-in for the ATG platform's atg.svc.ui.formhandlers.TicketSearchFormHandler: searches the tickets of the
   ticketing manager's repository. handleSearch builds the query with assembleQueryFromParamMap (each search field of
   paramMap that has a value must equal the ticket property of that name; no field: every ticket) and keeps the
   tickets found in searchResults; a field the ticket does not have, or a failed search, is a form exception. */
package atg.svc.ui.formhandlers;

import atg.core.util.StringUtils;
import atg.droplet.DropletException;
import atg.droplet.GenericFormHandler;
import atg.repository.Query;
import atg.repository.QueryBuilder;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.svc.ui.formhandlers.exception.TicketSearchException;
import atg.ticketing.TicketingManager;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.servlet.ServletException;

public class TicketSearchFormHandler extends GenericFormHandler {
  private TicketingManager mManager;
  private Map<String, String> mParamMap = new LinkedHashMap<>();
  private RepositoryItem[] mSearchResults = new RepositoryItem[0];
  private String mSuccessURL;
  private String mErrorURL;

  public TicketingManager getManager() { return mManager; }
  public void setManager(TicketingManager pManager) { mManager = pManager; }
  public Map<String, String> getParamMap() { return mParamMap; }
  public void setParamMap(Map<String, String> pParamMap) { mParamMap = pParamMap; }
  public RepositoryItem[] getSearchResults() { return mSearchResults; }
  public String getSuccessURL() { return mSuccessURL; }
  public void setSuccessURL(String pSuccessURL) { mSuccessURL = pSuccessURL; }
  public String getErrorURL() { return mErrorURL; }
  public void setErrorURL(String pErrorURL) { mErrorURL = pErrorURL; }

  protected Query assembleQueryFromParamMap() throws TicketSearchException {
    try {
      RepositoryView view = getManager().getTicketRepositoryView();
      QueryBuilder qb = view.getQueryBuilder();
      List<Query> terms = new ArrayList<>();
      for (Map.Entry<String, String> field : getParamMap().entrySet()) {
        if (StringUtils.isBlank(field.getValue())) continue;
        if (!view.getItemDescriptor().hasProperty(field.getKey())) {
          throw new TicketSearchException("Tickets have no search field " + field.getKey());
        }
        terms.add(qb.createComparisonQuery(qb.createPropertyQueryExpression(field.getKey()),
            qb.createConstantQueryExpression(field.getValue().trim()), QueryBuilder.EQUALS));
      }
      if (terms.isEmpty()) return qb.createUnconstrainedQuery();
      return terms.size() == 1 ? terms.get(0) : qb.createAndQuery(terms.toArray(new Query[0]));
    } catch (RepositoryException e) {
      throw new TicketSearchException(e);
    }
  }

  public boolean handleSearch(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    mSearchResults = new RepositoryItem[0];
    try {
      RepositoryItem[] found = getManager().getTicketRepositoryView().executeQuery(assembleQueryFromParamMap());
      if (found != null) mSearchResults = found;
    } catch (TicketSearchException | RepositoryException e) {
      if (isLoggingError()) logError(e);
      addFormException(new DropletException(e.getMessage(), e));
    }
    return checkFormRedirect(getSuccessURL(), getErrorURL(), pRequest, pResponse);
  }
}
