package atg.commerce.csr.appeasement;

import java.io.Serializable;

/**
 * What happened to an appeasement (type AppeasementPending, AppeasementCompleted or AppeasementProcessed), for the
 * order and the customer it concerns; sent by the AppeasementEventMessageSource.
 */
public class AppeasementEvent implements Serializable {
  private static final long serialVersionUID = 1L;

  protected String mType;
  public String getType() { return mType; }
  public void setType(String pType) { mType = pType; }

  protected Appeasement mAppeasement;
  public Appeasement getAppeasement() { return mAppeasement; }
  public void setAppeasement(Appeasement pAppeasement) { mAppeasement = pAppeasement; }

  protected String mOrderId;
  public String getOrderId() { return mOrderId; }
  public void setOrderId(String pOrderId) { mOrderId = pOrderId; }

  protected String mProfileId;
  public String getProfileId() { return mProfileId; }
  public void setProfileId(String pProfileId) { mProfileId = pProfileId; }

  protected String mSiteId;
  public String getSiteId() { return mSiteId; }
  public void setSiteId(String pSiteId) { mSiteId = pSiteId; }
}
