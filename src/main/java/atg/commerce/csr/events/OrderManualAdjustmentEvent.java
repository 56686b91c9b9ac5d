/*
 * Records one manual adjustment on an order, identified by its id, with its type and reason code.
 * The amount is inherited from OrderEvent.
 */
package atg.commerce.csr.events;

/** A manual adjustment added to (0) or removed from (1) an order: its id, type, reason code and amount. */
public class OrderManualAdjustmentEvent extends OrderEvent {
  private static final long serialVersionUID = 1L;
  private String mManualAdjustmentId;
  private String mAdjustmentType;
  private String mReasonCode;
  /**
   * This is a plain int with no named constants: 0 means added, 1 means removed, and an event
   * whose type is never set reads 0, that is, added.
   */
  private int mUpdateType;

  public String getManualAdjustmentId() { return mManualAdjustmentId; }
  public void setManualAdjustmentId(String pManualAdjustmentId) { mManualAdjustmentId = pManualAdjustmentId; }
  public String getAdjustmentType() { return mAdjustmentType; }
  public void setAdjustmentType(String pAdjustmentType) { mAdjustmentType = pAdjustmentType; }
  public String getReasonCode() { return mReasonCode; }
  public void setReasonCode(String pReasonCode) { mReasonCode = pReasonCode; }
  public int getUpdateType() { return mUpdateType; }
  public void setUpdateType(int pUpdateType) { mUpdateType = pUpdateType; }
}
