package atg.commerce.csr.promotion;

import atg.repository.RepositoryItem;

/**
 * The state of one promotion for the agent's order: which list of CurrentPromotionStates holds it
 * (currentState, one of CurrentPromotionStates.PROMOTION_STATE_*), the flags that tell where it came from
 * (active in the profile, granted by the agent) and what pricing made of it (applied with a discount, close,
 * considered, ignored, usable). Each state has its own id, made when it is created and kept by its copies.
 */
public class PromotionState implements PromotionHolder {

  protected String mId = CurrentPromotionStates.generateId();
  protected RepositoryItem mPromotion;
  protected int mCurrentState = CurrentPromotionStates.PROMOTION_STATE_NONE;
  protected double mDiscount;
  protected boolean mActive;
  protected boolean mAgentGranted;
  protected boolean mApplied;
  protected boolean mClose;
  protected boolean mConsidered;
  protected boolean mIgnored;
  protected boolean mUsable;

  /** A copy of pState (the same id, promotion, list and flags), for another CurrentPromotionStates. */
  public static PromotionState newInstance(PromotionState pState) {
    PromotionState copy = new PromotionState();
    copy.mId = pState.mId;
    copy.mPromotion = pState.mPromotion;
    copy.mCurrentState = pState.mCurrentState;
    copy.mDiscount = pState.mDiscount;
    copy.mActive = pState.mActive;
    copy.mAgentGranted = pState.mAgentGranted;
    copy.mApplied = pState.mApplied;
    copy.mClose = pState.mClose;
    copy.mConsidered = pState.mConsidered;
    copy.mIgnored = pState.mIgnored;
    copy.mUsable = pState.mUsable;
    return copy;
  }

  public String getId() { return mId; }
  public RepositoryItem getPromotion() { return mPromotion; }
  public void setPromotion(RepositoryItem pPromotion) { mPromotion = pPromotion; }
  public int getCurrentState() { return mCurrentState; }
  public void setCurrentState(int pCurrentState) { mCurrentState = pCurrentState; }

  /** The amount pricing gave the order with this promotion (an adjustment: a discount is negative). */
  public double getDiscount() { return mDiscount; }
  public void setDiscount(double pDiscount) { mDiscount = pDiscount; }
  /** Whether a discount is set on this state. */
  public boolean isHasDiscount() { return mDiscount != 0; }
  public void clearDiscount() { mDiscount = 0; }

  public boolean isActive() { return mActive; }
  public void setActive(boolean pActive) { mActive = pActive; }
  public boolean isAgentGranted() { return mAgentGranted; }
  public void setAgentGranted(boolean pAgentGranted) { mAgentGranted = pAgentGranted; }
  public boolean isApplied() { return mApplied; }
  public void setApplied(boolean pApplied) { mApplied = pApplied; }
  public boolean isClose() { return mClose; }
  public void setClose(boolean pClose) { mClose = pClose; }
  public boolean isConsidered() { return mConsidered; }
  public void setConsidered(boolean pConsidered) { mConsidered = pConsidered; }
  public boolean isIgnored() { return mIgnored; }
  public void setIgnored(boolean pIgnored) { mIgnored = pIgnored; }
  public boolean isUsable() { return mUsable; }
  public void setUsable(boolean pUsable) { mUsable = pUsable; }

  @Override
  public String toString() {
    return "PromotionState[" + mId + " " + (mPromotion == null ? null : mPromotion.getRepositoryId()) + " state="
        + mCurrentState + " discount=" + mDiscount + "]";
  }
}
