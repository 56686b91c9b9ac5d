package atg.commerce.csr.events;

/** A claimable item (gift certificate, store credit, coupon) claimed for an order. */
public class ClaimItem extends OrderEvent {
  private static final long serialVersionUID = 1L;
  private String mClaimableId;
  private String mClaimableType;

  public String getClaimableId() { return mClaimableId; }
  public void setClaimableId(String pClaimableId) { mClaimableId = pClaimableId; }
  public String getClaimableType() { return mClaimableType; }
  public void setClaimableType(String pClaimableType) { mClaimableType = pClaimableType; }
}
