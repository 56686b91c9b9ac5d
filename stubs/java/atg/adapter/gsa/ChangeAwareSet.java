/* Stand-in for the ATG platform's atg.adapter.gsa.ChangeAwareSet: the set value of a set property of a GSAItem. */
package atg.adapter.gsa;

import java.util.Collection;
import java.util.LinkedHashSet;

public class ChangeAwareSet extends LinkedHashSet<Object> {
  public ChangeAwareSet() {}
  public ChangeAwareSet(Collection<?> pValues) { super(pValues); }
}
