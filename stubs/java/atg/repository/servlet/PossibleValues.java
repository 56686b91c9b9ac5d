/* Stand-in for the ATG platform's atg.repository.servlet.PossibleValues: the values a page may offer for a
   property; here the items of an item descriptor, sorted. */
package atg.repository.servlet;

import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryView;
import atg.repository.SortDirective;
import atg.repository.SortDirectives;
import atg.servlet.DynamoServlet;

public class PossibleValues extends DynamoServlet {
  /** Ascending sort directives on the properties pPropertyNames, in order. */
  public static SortDirectives buildSortDirectives(String[] pPropertyNames) {
    SortDirectives directives = new SortDirectives();
    for (String name : pPropertyNames) directives.addDirective(new SortDirective(name, SortDirective.DIR_ASCENDING));
    return directives;
  }

  /** The items of pItemDescriptorName in pRepository sorted by pSortDirectives (a RepositoryItem[]), or null when
      there are none or the lookup fails. */
  public Object getRepositoryValues(Repository pRepository, String pItemDescriptorName, String pPropertyName,
                                    boolean pUseCodeForValue, SortDirectives pSortDirectives) {
    try {
      RepositoryView view = pRepository.getView(pItemDescriptorName);
      return view.executeQuery(view.getQueryBuilder().createUnconstrainedQuery(), pSortDirectives);
    } catch (RepositoryException e) {
      if (isLoggingError()) logError(e);
      return null;
    }
  }
}
