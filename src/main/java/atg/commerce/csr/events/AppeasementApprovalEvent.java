package atg.commerce.csr.events;

/** An approval of an appeasement added, approved or rejected. */
public class AppeasementApprovalEvent extends ApprovalEvent {
  private static final long serialVersionUID = 1L;
  private String mAppeasementId;

  public String getAppeasementId() { return mAppeasementId; }
  public void setAppeasementId(String pAppeasementId) { mAppeasementId = pAppeasementId; }
}
