/* Stand-in for the ATG platform's atg.adapter.gsa.ChangeAwareList: the list value of a list property of a GSAItem. */
package atg.adapter.gsa;

import java.util.ArrayList;
import java.util.Collection;

public class ChangeAwareList extends ArrayList<Object> {
  public ChangeAwareList() {}
  public ChangeAwareList(Collection<?> pValues) { super(pValues); }
}
