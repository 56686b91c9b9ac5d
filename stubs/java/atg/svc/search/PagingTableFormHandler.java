/* Stand-in for the ATG platform's atg.svc.search.PagingTableFormHandler: a form handler that searches and keeps one
   page of the results (pageSize items of page currentPage, counted from 1) and the total count; handleSearch runs
   search and redirects to the success or error URL. */
package atg.svc.search;

import atg.droplet.GenericFormHandler;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.servlet.ServletException;

public abstract class PagingTableFormHandler extends GenericFormHandler {
  private int mPageSize = 10;
  private int mCurrentPage = 1;
  private int mTotalItemCount;
  private List mSearchResults = new ArrayList();
  private String mSuccessURL;
  private String mErrorURL;

  public int getPageSize() { return mPageSize; }
  public void setPageSize(int pPageSize) { mPageSize = pPageSize; }
  public int getCurrentPage() { return mCurrentPage; }
  public void setCurrentPage(int pCurrentPage) { mCurrentPage = pCurrentPage; }
  public int getTotalItemCount() { return mTotalItemCount; }
  public void setTotalItemCount(int pCount) { mTotalItemCount = pCount; }
  public List getSearchResults() { return mSearchResults; }
  public void setSearchResults(List pResults) { mSearchResults = pResults; }
  public String getSuccessURL() { return mSuccessURL; }
  public void setSuccessURL(String pURL) { mSuccessURL = pURL; }
  public String getErrorURL() { return mErrorURL; }
  public void setErrorURL(String pURL) { mErrorURL = pURL; }

  /** Searches, sets the total count and the current page's results, and returns those results. */
  public abstract List search(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse);

  /** The index of the current page's first result. */
  protected Integer calculateStartIndex(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) {
    return Math.max(0, (getCurrentPage() - 1) * getPageSize());
  }
  /** The index after the current page's last result (before it is cut to the total count). */
  protected Integer calculateEndIndex(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) {
    return calculateStartIndex(pRequest, pResponse) + getPageSize();
  }

  public boolean handleSearch(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
      throws ServletException, IOException {
    search(pRequest, pResponse);
    return checkFormRedirect(getSuccessURL(), getErrorURL(), pRequest, pResponse);
  }
}
