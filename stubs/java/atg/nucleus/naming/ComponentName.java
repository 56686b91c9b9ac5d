/* Stand-in for the ATG platform's atg.nucleus.naming.ComponentName: the interned path of a Nucleus component. */
package atg.nucleus.naming;

import java.util.concurrent.ConcurrentHashMap;

public final class ComponentName {
  private static final ConcurrentHashMap<String, ComponentName> sNames = new ConcurrentHashMap<>();
  private final String mName;
  private ComponentName(String pName) { mName = pName; }
  public static ComponentName getComponentName(String pName) {
    return sNames.computeIfAbsent(pName, ComponentName::new);
  }
  public String getName() { return mName; }
  public String toString() { return mName; }
}
