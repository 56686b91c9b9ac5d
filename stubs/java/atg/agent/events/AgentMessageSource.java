/* Stand-in for the ATG platform's atg.agent.events.AgentMessageSource: sends an agent event as a JMS ObjectMessage of
   the given JMS type through the patch bay, which delivers it in process to the sinks that its config names. */
package atg.agent.events;

import atg.dms.patchbay.PatchBay;
import atg.nucleus.GenericService;

public class AgentMessageSource extends GenericService {
  private PatchBay mPatchBay;

  public PatchBay getPatchBay() { return mPatchBay; }
  public void setPatchBay(PatchBay pPatchBay) { mPatchBay = pPatchBay; }
  /** The agent whose events these are: an event without a profile id gets the agent's. */
  private atg.repository.RepositoryItem mAgentProfile;
  public atg.repository.RepositoryItem getAgentProfile() { return mAgentProfile; }
  public void setAgentProfile(atg.repository.RepositoryItem pAgentProfile) { mAgentProfile = pAgentProfile; }

  /** Sends pEvent on pPortName (the default port when null) with JMS type pJMSType. */
  public void sendAgentEventMessage(AgentEvent pEvent, String pPortName, String pJMSType) {
    if (pEvent == null) return;
    if (pEvent.getProfileId() == null && getAgentProfile() != null) pEvent.setProfileId(getAgentProfile().getRepositoryId());
    if (isLoggingDebug()) logDebug("sending " + pEvent + " as " + pJMSType);
    getPatchBay().sendObjectMessage(pEvent, pJMSType, pPortName);
  }
}
