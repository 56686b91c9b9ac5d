package atg.commerce.csr.catalog.endeca;

import atg.nucleus.naming.ParameterName;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.DynamoServlet;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * <p>
 * This servlet renders the Endeca paging component. When this servlet's
 * {@link #service(DynamoHttpServletRequest, DynamoHttpServletResponse)} method
 * is invoked, it will render the open parameters
 * {@link #PREV_PAGEGROUP_OPARAM prevPageGroup},
 * {@link #PAGE_OPARAM page},
 * {@link #CURRENT_PAGE_OPARAM currentPage}, and
 * {@link #NEXT_PAGEGROUP_OPARAM nextPageGroup} as needed.
 * </p>
 *
 * <p>
 * The number of the pages within a group is determined by the
 * {@link #getPagesPerGroup() pagesPerGroup} property.
 * </p>
 *
 * <p>Request parameters:
 * <dl><dt>recordsPerPage</dt>
 *  <dd>The number of records per page.</dd>
 *  <dt>currentRecordIndex</dt>
 *  <dd>The index of the current record.</dd>
 *  <dt>totalRecords</dt>
 *  <dd>The total number of records in the results.</dd>
 * </dl>
 *
 */
public class PagingDroplet extends DynamoServlet {

  /**
   * The class version string.
   */
  public static final String CLASS_VERSION= 
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/catalog/endeca/" 
        + "PagingDroplet.java#3 $$Change: 1174351 $";

  /**
   * Name of the request parameter containing the total number of records
   * per page.
   */
  public static final ParameterName RECORDS_PER_PAGE = ParameterName
      .getParameterName("recordsPerPage");

  /**
   * Name of the request parameter containing the index of the first
   * record in the current page of the record set.
   */
  public static final ParameterName CURRENT_RECORD_INDEX = ParameterName
      .getParameterName("currentRecordIndex");

  /**
   * Name of the request parameter containing the total number of records in
   * the results.
   */
  public static final ParameterName TOTAL_RECORDS = ParameterName
      .getParameterName("totalRecords");

  /**
   * Name of the request parameter containing the starting record index of
   * the previous page group relative to the current page group.
   */
  public static final String PREV_PAGEGROUP_RECORD_INDEX = "prevPageGroupRecordIndex";

  /**
   * Name of the request parameter containing the starting record index of
   * the next page group relative to the current page group.
   */
  public static final String NEXT_PAGEGROUP_RECORD_INDEX = "nextPageGroupRecordIndex";

  /**
   * Name of the request parameter containing the number of the page being
   * rendered.
   */
  public static final String PAGE_NUMBER = "pageNumber";

  /**
   * Name of the request parameter containing the starting record index of
   * the page being rendered.
   */
  public static final String PAGE_RECORD_INDEX= "pageRecordIndex";

  /**
   * Name of the local parameter representing a single page.
   */
  public static final String PAGE_OPARAM = "page";

  /**
   * Name of the local parameter representing the previous page group relative to the
   * current one.
   */
  public static final String PREV_PAGEGROUP_OPARAM = "prevPageGroup";

  /**
   * Name of the local parameter representing the next page group relative to the
   * current one.
   */
  public static final String NEXT_PAGEGROUP_OPARAM = "nextPageGroup";

  /**
   * Name of the local parameter representing the current page.
   */
  public static final String CURRENT_PAGE_OPARAM = "currentPage";

  //------------------------------------
  // property: pagesPerGroup
  //------------------------------------
  /**
   * {@link #getPagesPerGroup()}.
   */
  protected Integer mPagesPerGroup= 5;

  /**
   * Get the max of page numbers that will be listed in one page group list
   * @return the mPagesPerGroup
   */
  public Integer getPagesPerGroup() {
    return mPagesPerGroup;
  }

  /**
   * @param pPagesPerGroup the mPagesPerGroup to set
   */
  public void setPagesPerGroup(Integer pPagesPerGroup) {
    this.mPagesPerGroup= pPagesPerGroup;
  }

  /**
   * Calculates the starting indices of the previous and next page groups.
   * If there are not previous/next page groups remaining then they parameters
   * are not created in <code>pRequest</code>. The page numbers and starting
   * indices of the pages in the current page group are also calculated.
   *
   * @param pRequest Second input parameter.
   * @param pResponse Second output parameter.
   */
  public void service (DynamoHttpServletRequest pRequest,
      DynamoHttpServletResponse pResponse)
    throws ServletException, IOException {
    // All three parameters must be Long objects, because of the casts and unboxing; recsPerPage is
    // used as a divisor below.
    long recsPerPage =  (Long)pRequest.getObjectParameter(RECORDS_PER_PAGE);
    long currentRecordIndex =  (Long)pRequest.getObjectParameter(CURRENT_RECORD_INDEX);
    long totalRecords =  (Long)pRequest.getObjectParameter(TOTAL_RECORDS);

    // With no records, nothing is rendered at all, including the page links and group links.
    if (totalRecords ==0) {
      return;
    }

    long recordsPerPageGroup = recsPerPage *
        getPagesPerGroup();

    // Example: recsPerPage 10, pagesPerGroup 5 and currentRecordIndex 120 give recordsPerPageGroup
    // 50 and group index 2.
    long currentPageGroupIndex= currentRecordIndex / recordsPerPageGroup;

    if (currentPageGroupIndex > 0) {
      //create previous page group parameter
      long lastPageStartingIndex = recordsPerPageGroup * currentPageGroupIndex -
          recsPerPage;
      // This points at the last page of the previous group, not its first page. In the example,
      // 50*2-10 = 90, the start of page 10.
      pRequest.setParameter(PREV_PAGEGROUP_RECORD_INDEX, lastPageStartingIndex);
      pRequest.serviceLocalParameter(PREV_PAGEGROUP_OPARAM, pRequest, pResponse);
    }

    //calculate the page numbers
    long firstPage= getPagesPerGroup() * currentPageGroupIndex + 1;
    // In the example, firstPage = 5*2+1 = 11 and lastPage = 15.
    long lastPage= firstPage + (getPagesPerGroup() - 1);

    //adjust if over total page number
    long lastPageForTotalRecords = ((totalRecords - 1)/ recsPerPage) + 1;
    // The division rounds the page count up: 134 records give (133/10)+1 = 14, so lastPage is
    // capped at 14.
    lastPage = (lastPage > lastPageForTotalRecords) ? lastPageForTotalRecords : lastPage;

    // get the page number for the current page
    long currentPage = currentRecordIndex/recsPerPage + 1;

    //set requests parameters for the pages
    long pageRecordIndex = currentPageGroupIndex * recordsPerPageGroup;
    // The same request parameters are overwritten on each pass, so the page open parameters must
    // read them while they render. In the example, pages 11 to 14 get indices 100, 110, 120 and
    // 130, and page 13 (120/10+1) renders as currentPage.
    for (long i = firstPage; i<= lastPage; i++) {
      pRequest.setParameter(PAGE_RECORD_INDEX, pageRecordIndex);
      pRequest.setParameter(PAGE_NUMBER, i);
      if (i == currentPage) {
        pRequest.serviceLocalParameter(CURRENT_PAGE_OPARAM, pRequest, pResponse);
      } else {
        pRequest.serviceLocalParameter(PAGE_OPARAM, pRequest, pResponse);
      }
      pageRecordIndex += recsPerPage;
    }

    //goto next page group
    long nextPageGroupIndex = currentPageGroupIndex + 1;
    // In the example the next group starts at 3*50 = 150, the first record of page 16.
    long startingIndexForNextPageGroup =
        nextPageGroupIndex * recordsPerPageGroup;

    //display the next page group if any record lies at or beyond its start
    if (totalRecords > startingIndexForNextPageGroup) {
      // This points at the first page of the next group. With 134 records it is skipped; with 160
      // it is rendered with index 150.
      pRequest.setParameter(NEXT_PAGEGROUP_RECORD_INDEX,
          startingIndexForNextPageGroup);
      pRequest.serviceLocalParameter(NEXT_PAGEGROUP_OPARAM, pRequest, pResponse);
    }
  }

}
