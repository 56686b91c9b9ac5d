/* Stand-in for the ATG platform's atg.commerce.catalog.custom.CatalogSearchFormHandler: searches the catalog items of
   the item types in the repositories: the keywords of searchInput in the keyword properties, the property values
   given (equal), only items of the catalogs searched and, while a site is current, of that site; results by page
   (maxResultsPerPage, currentResultPageNum from 1). */
package atg.commerce.catalog.custom;

import atg.droplet.DropletFormException;
import atg.droplet.GenericFormHandler;
import atg.multisite.SiteContextManager;
import atg.repository.Query;
import atg.repository.QueryBuilder;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryView;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import javax.servlet.ServletException;

/**
 * Runs a catalog search in this stub: handleSearch, which handleCurrentResultPageNum merely
 * repeats, prepares the per-type and per-repository maps. It then rejects an empty search when
 * allowEmptySearch is false. Otherwise, for each item type, generateResultSet queries every
 * repository with the AND that generateSearchQuery builds from keywords, per-type property values,
 * catalogs and the current site. Only one page is fetched, with the same window for each
 * repository: page 3 at 10 per page asks for rows 20 to 30. A failing type adds a form error and
 * is left out. resultSetSize becomes the fetched count unless enableCountQuery is set.
 */
public class CatalogSearchFormHandler extends GenericFormHandler {
  protected ArrayList mSearchResults = new ArrayList();
  protected HashMap mSearchResultsByItemType = new HashMap();
  protected HashMap mPreviousQuery = new HashMap();
  protected HashMap mAdvancedSearchPropertyValues = new HashMap();
  protected HashMap mPropertyValues = new HashMap();
  protected int mStartIndex;
  protected int mEndIndex;
  protected boolean mPreviouslySubmitted;
  protected String[] mCatalogs;
  private Repository[] mRepositories;
  private String[] mItemTypes = {"product"};
  private String mSearchInput;
  private String[] mKeywordPropertyNames = {"displayName"};
  private String mCatalogsPropertyName = "catalogs";
  private String mSiteIdsPropertyName = "siteIds";
  private int mMaxResultsPerPage = 10;
  private int mCurrentResultPageNum = 1;
  private int mMaxRowCount = -1;
  private int mResultSetSize;
  private boolean mEnableCountQuery;
  private boolean mAllowEmptySearch = true;
  private boolean mAllowRefine;
  private String mSuccessURL;
  private String mErrorURL;

  public Repository[] getRepositories() { return mRepositories; }
  public void setRepositories(Repository[] pRepositories) { mRepositories = pRepositories; }
  public String[] getItemTypes() { return mItemTypes; }
  public void setItemTypes(String[] pTypes) { mItemTypes = pTypes; }
  public String getSearchInput() { return mSearchInput; }
  public void setSearchInput(String pSearchInput) { mSearchInput = pSearchInput; }
  public String[] getKeywordPropertyNames() { return mKeywordPropertyNames; }
  public void setKeywordPropertyNames(String[] pNames) { mKeywordPropertyNames = pNames; }
  public String getCatalogsPropertyName() { return mCatalogsPropertyName; }
  public void setCatalogsPropertyName(String pName) { mCatalogsPropertyName = pName; }
  public String getSiteIdsPropertyName() { return mSiteIdsPropertyName; }
  public void setSiteIdsPropertyName(String pName) { mSiteIdsPropertyName = pName; }
  public String[] getCatalogs() { return mCatalogs; }
  public void setCatalogs(String[] pCatalogs) { mCatalogs = pCatalogs; }
  /** The property values searched for in every item type (property name to value). */
  public HashMap getPropertyValues() { return mPropertyValues; }
  /** The property values searched for, by item type. */
  public HashMap getAdvancedSearchPropertyValues() { return mAdvancedSearchPropertyValues; }
  public int getMaxResultsPerPage() { return mMaxResultsPerPage; }
  public void setMaxResultsPerPage(int pMax) { mMaxResultsPerPage = pMax; }
  public int getCurrentResultPageNum() { return mCurrentResultPageNum; }
  public void setCurrentResultPageNum(int pPage) { mCurrentResultPageNum = pPage; }
  public int getMaxRowCount() { return mMaxRowCount; }
  public void setMaxRowCount(int pMax) { mMaxRowCount = pMax; }
  public int getResultSetSize() { return mResultSetSize; }
  public void setResultSetSize(int pSize) { mResultSetSize = pSize; }
  public boolean isEnableCountQuery() { return mEnableCountQuery; }
  public void setEnableCountQuery(boolean pEnable) { mEnableCountQuery = pEnable; }
  public boolean getAllowEmptySearch() { return mAllowEmptySearch; }
  public void setAllowEmptySearch(boolean pAllow) { mAllowEmptySearch = pAllow; }
  public boolean getAllowRefine() { return mAllowRefine; }
  public void setAllowRefine(boolean pAllow) { mAllowRefine = pAllow; }
  public String getSuccessURL() { return mSuccessURL; }
  public void setSuccessURL(String pURL) { mSuccessURL = pURL; }
  public String getErrorURL() { return mErrorURL; }
  public void setErrorURL(String pURL) { mErrorURL = pURL; }
  public Map getSearchResultsByItemType() { return mSearchResultsByItemType; }
  public int getStartIndex() { return mStartIndex; }
  public int getEndIndex() { return mEndIndex; }

  /** Gets the maps of values by item type and of previous queries by repository ready. */
  protected void prepare(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) {
    for (String type : getItemTypes()) mAdvancedSearchPropertyValues.putIfAbsent(type, new HashMap());
    for (Repository repository : getRepositories()) mPreviousQuery.putIfAbsent(repository.getRepositoryName(), new HashMap());
  }

  protected boolean areSearchValuesEmpty() {
    if (mSearchInput != null && !mSearchInput.trim().isEmpty()) return false;
    for (Object values : mAdvancedSearchPropertyValues.values()) {
      for (Object value : ((Map) values).values()) if (value != null && !value.toString().isEmpty()) return false;
    }
    return true;
  }

  public boolean handleSearch(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    prepare(pRequest, pResponse);
    if (!getAllowEmptySearch() && areSearchValuesEmpty()) {
      addFormException(new DropletFormException(getMessage("noSearchValues", new Object[0]),
          getAbsoluteName() + ".searchInput", "noSearchValues"));
      return checkFormRedirect(getSuccessURL(), getErrorURL(), pRequest, pResponse);
    }
    mSearchResults.clear();
    mSearchResultsByItemType.clear();
    for (String type : getItemTypes()) {
      Collection results = generateResultSet(type);
      if (results != null) {
        mSearchResults.addAll(results);
        mSearchResultsByItemType.put(type, results);
      }
    }
    if (!isEnableCountQuery()) setResultSetSize(mSearchResults.size());
    mPreviouslySubmitted = true;
    return checkFormRedirect(getSuccessURL(), getErrorURL(), pRequest, pResponse);
  }

  /** Searches again for the page currentResultPageNum. */
  public boolean handleCurrentResultPageNum(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    return handleSearch(pRequest, pResponse);
  }

  /** The items of pItemType that the search finds, on the current page; null (with a form error) when it fails. */
  protected Collection generateResultSet(String pItemType) {
    List results = new ArrayList();
    mStartIndex = (getCurrentResultPageNum() - 1) * getMaxResultsPerPage();
    mEndIndex = mStartIndex + getMaxResultsPerPage();
    try {
      for (Repository repository : getRepositories()) {
        RepositoryView view = repository.getView(pItemType);
        Query query = generateSearchQuery(repository, pItemType, view.getQueryBuilder());
        RepositoryItem[] items = query == null ? null : view.executeQuery(query, mStartIndex, mEndIndex, null);
        if (items != null) results.addAll(Arrays.asList(items));
      }
      return results;
    } catch (RepositoryException e) {
      addFormException(new DropletFormException(getMessage("queryFailed", new Object[] {pItemType}), e,
          getAbsoluteName() + ".itemTypes", "queryFailed"));
    } catch (DropletFormException e) {
      addFormException(e);
    }
    return null;
  }

  /** The AND of the keyword, property value, catalog and current site conditions that apply; all items when none
      does. A property value of a property that the item type lacks is a form error. */
  protected Query generateSearchQuery(Repository pRepository, String pItemType, QueryBuilder pBuilder)
      throws RepositoryException, DropletFormException {
    RepositoryItemDescriptor desc = pRepository.getItemDescriptor(pItemType);
    List<Query> parts = new ArrayList<>();
    if (mSearchInput != null && !mSearchInput.trim().isEmpty()) {
      List<Query> keywords = new ArrayList<>();
      for (String name : getKeywordPropertyNames()) {
        keywords.add(pBuilder.createPatternMatchQuery(pBuilder.createPropertyQueryExpression(name),
            pBuilder.createConstantQueryExpression(mSearchInput.trim()), QueryBuilder.CONTAINS, true));
      }
      parts.add(pBuilder.createOrQuery(keywords.toArray(new Query[0])));
    }
    Map values = (Map) mAdvancedSearchPropertyValues.get(pItemType);
    for (Object o : values == null ? new HashMap().entrySet() : values.entrySet()) {
      Map.Entry entry = (Map.Entry) o;
      if (entry.getValue() == null || entry.getValue().toString().isEmpty()) continue;
      String name = entry.getKey().toString();
      if (!desc.hasProperty(name)) {
        throw new DropletFormException(getMessage("invalidProperty", new Object[] {name, pItemType}),
            getAbsoluteName() + ".propertyValues." + name, "invalidProperty");
      }
      parts.add(pBuilder.createComparisonQuery(pBuilder.createPropertyQueryExpression(name),
          pBuilder.createConstantQueryExpression(entry.getValue()), QueryBuilder.EQUALS));
    }
    String[] catalogs = getCatalogs();
    if (catalogs != null && catalogs.length > 0 && desc.hasProperty(getCatalogsPropertyName())) {
      parts.add(pBuilder.createIncludesAnyQuery(pBuilder.createPropertyQueryExpression(getCatalogsPropertyName()),
          pBuilder.createConstantQueryExpression(catalogs)));
    }
    String siteId = SiteContextManager.getCurrentSiteId();
    if (siteId != null && desc.hasProperty(getSiteIdsPropertyName())) {
      parts.add(pBuilder.createIncludesQuery(pBuilder.createPropertyQueryExpression(getSiteIdsPropertyName()),
          pBuilder.createConstantQueryExpression(siteId)));
    }
    return parts.isEmpty() ? pBuilder.createUnconstrainedQuery() : pBuilder.createAndQuery(parts.toArray(new Query[0]));
  }

  /** The message pKey of the host's search bundle, formatted with pArgs. */
  protected String getMessage(String pKey, Object[] pArgs) {
    return MessageFormat.format(ResourceBundle.getBundle("atg.commerce.catalog.custom.SearchResources").getString(pKey), pArgs);
  }
}
