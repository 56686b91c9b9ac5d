/* Stand-in for the ATG platform's atg.svc.agent.ticketing.Messages: the agent ticketing messages of the bundle
   atg.svc.agent.ticketing.Resources, by key. */
package atg.svc.agent.ticketing;

import atg.core.util.ResourceUtils;

public class Messages {
  private static final String BUNDLE_NAME = "atg.svc.agent.ticketing.Resources";

  public static String getString(String pKey) { return ResourceUtils.getMsgResource(pKey, BUNDLE_NAME, null); }
}
