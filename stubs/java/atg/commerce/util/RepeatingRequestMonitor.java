/* Stand-in for the ATG platform's atg.commerce.util.RepeatingRequestMonitor: keeps a form handler method from running
   twice at once for the same shopper: an entry is taken while the method runs and removed when it ends. */
package atg.commerce.util;

import atg.nucleus.GenericService;
import java.util.HashSet;
import java.util.Set;

public class RepeatingRequestMonitor extends GenericService {
  private final Set<String> mEntries = new HashSet<>();

  /** Takes the entry; false when it is taken already (the same request is still running). */
  public synchronized boolean isUniqueRequestEntry(String pIdentifier) { return mEntries.add(pIdentifier); }

  public synchronized void removeRequestEntry(String pIdentifier) { mEntries.remove(pIdentifier); }
}
