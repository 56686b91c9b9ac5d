/* Stand-in for the ATG platform's atg.repository.QueryOptions: the range of results (start index, end index
   exclusive, -1 for all) and their sort directives. */
package atg.repository;

public class QueryOptions {
  private final int mStartingIndex;
  private final int mEndingIndex;
  private final SortDirectives mSortDirectives;
  private final String[] mPrecachedPropertyNames;

  public QueryOptions(int pStartingIndex, int pEndingIndex, SortDirectives pSortDirectives,
                      String[] pPrecachedPropertyNames) {
    mStartingIndex = pStartingIndex;
    mEndingIndex = pEndingIndex;
    mSortDirectives = pSortDirectives;
    mPrecachedPropertyNames = pPrecachedPropertyNames;
  }

  public int getStartingIndex() { return mStartingIndex; }
  public int getEndingIndex() { return mEndingIndex; }
  public SortDirectives getSortDirectives() { return mSortDirectives; }
  public String[] getPrecachedPropertyNames() { return mPrecachedPropertyNames; }
}
