/* Stand-in for the ATG platform's atg.repository.SortDirective: sort results on a property, ascending (1) or
   descending (2). */
package atg.repository;

public class SortDirective {
  public static final int DIR_ASCENDING = 1;
  public static final int DIR_DESCENDING = 2;
  private final String mPropertyName;
  private final int mDirection;

  public SortDirective(String pPropertyName, int pDirection) {
    mPropertyName = pPropertyName;
    mDirection = pDirection;
  }
  public SortDirective(String pPropertyName) { this(pPropertyName, DIR_ASCENDING); }

  public String getPropertyName() { return mPropertyName; }
  public int getDirection() { return mDirection; }
}
