/* Stand-in for the ATG platform's atg.agent.events.AgentMessageSource: sends an agent event as a JMS ObjectMessage of
   the given JMS type through the patch bay, which delivers it in process to the sinks that its config names. */
package atg.agent.events;

import atg.dms.patchbay.PatchBay;
import atg.nucleus.GenericService;

public class AgentMessageSource extends GenericService {
  private PatchBay mPatchBay;

  public PatchBay getPatchBay() { return mPatchBay; }
  public void setPatchBay(PatchBay pPatchBay) { mPatchBay = pPatchBay; }

  /** Sends pEvent on pPortName (the default port when null) with JMS type pJMSType. */
  public void sendAgentEventMessage(AgentEvent pEvent, String pPortName, String pJMSType) {
    if (pEvent == null) return;
    if (isLoggingDebug()) logDebug("sending " + pEvent + " as " + pJMSType);
    getPatchBay().sendObjectMessage(pEvent, pJMSType, pPortName);
  }
}
