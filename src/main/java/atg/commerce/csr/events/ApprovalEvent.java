package atg.commerce.csr.events;

import atg.agent.events.AgentEvent;

/** An approval added, approved or rejected (updateType Added, Approved or Rejected). */
public class ApprovalEvent extends AgentEvent {
  private static final long serialVersionUID = 1L;
  private String mApprovalId;
  private String mUpdateType;

  public String getApprovalId() { return mApprovalId; }
  public void setApprovalId(String pApprovalId) { mApprovalId = pApprovalId; }
  public String getUpdateType() { return mUpdateType; }
  public void setUpdateType(String pUpdateType) { mUpdateType = pUpdateType; }
}
