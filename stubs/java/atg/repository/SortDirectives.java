/* Stand-in for the ATG platform's atg.repository.SortDirectives: the sort directives of a query, in order. */
package atg.repository;

import java.util.ArrayList;
import java.util.List;

public class SortDirectives {
  private final List<SortDirective> mDirectives = new ArrayList<>();

  public void addDirective(SortDirective pDirective) { mDirectives.add(pDirective); }
  public SortDirective[] getDirectives() { return mDirectives.toArray(new SortDirective[0]); }
  public int getDirectiveCount() { return mDirectives.size(); }
}
