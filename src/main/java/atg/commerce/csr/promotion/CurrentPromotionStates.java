package atg.commerce.csr.promotion;

import atg.repository.RepositoryItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Container that exists as the current promotion state of applicable promotions for
 * a profile. CurrentPromotionStates holds a list of states per promotion state type,
 * each sorted by its own comparator.
 */
public class CurrentPromotionStates
{
  public static String CLASS_VERSION =
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/promotion/CurrentPromotionStates.java#3 $$Change: 1174351 $";
   
  static final String DEFAULT_CURRENT_PROMOTION_STATES_COMPONENT_PATH = 
																							  "/atg/commerce/custsvc/promotion/CurrentPromotionStates";

  
  /**
   * Promotion State key for no promotion.
   * */
  public final static int PROMOTION_STATE_NONE = 0;
  
  /**
   * Promotion State key for the state of active.
   * */
  public final static int PROMOTION_STATE_ACTIVE = 1;
  
  /**
   * Promotion State key for the state of agentGranted.
   * */
  public final static int PROMOTION_STATE_AGENT_GRANTED = 2;
  
  /**
   * Promotion State key for the state of applied.
   * */
  public final static int PROMOTION_STATE_APPLIED = 3;
  
  /**
   * Promotion State key for the state of close.
   * */
  public final static int PROMOTION_STATE_CLOSE = 4;
  
  /**
   * Promotion State key for the state of considered.
   * */
  public final static int PROMOTION_STATE_CONSIDERED = 5;
  
  /**
   * Promotion State key for the state of ignored.
   * */
  public final static int PROMOTION_STATE_IGNORED = 6;
  
   /**
   * Promotion State key for the state of future.
   * */
  public final static int PROMOTION_STATE_FUTURE = 7;
  
  /**
   * Promotion State key for the state of global.
   * */
  public final static int PROMOTION_STATE_GLOBAL = 8;
  
  /**
   * class variable that is used for autogenerating Id's
   */
  private static Long mStateId = 0L;
  
  /**
   * Applied promotion comparator.
   */
  protected Comparator<PromotionState> mAppliedPromotionComparator;
  
  /**
   * Active promotion comparator.
   */
  protected Comparator<PromotionState> mActivePromotionComparator;
  
  /**
   * agent granted promotion comparator.
   */
  protected Comparator<PromotionState> mAgentGrantedPromotionComparator;
  
  /**
   * Close promotion comparator.
   */
  protected Comparator<PromotionState> mClosePromotionComparator;
  
  /**
   * Considered promotion comparator.
   */
  protected Comparator<PromotionState> mConsideredPromotionComparator;

  /**
   * Ignored promotion comparator.
   */
  protected Comparator<PromotionState> mIgnoredPromotionComparator;
  
  /**
   * Future promotion comparator.
   */
  protected Comparator<PromotionState> mFuturePromotionComparator;
  
  /**
   * Global promotion comparator.
   */
  protected Comparator<PromotionState> mGlobalPromotionComparator;
  
  /**
   * @return the next state id, counting up from 0.
   */
  public static synchronized String generateId() {
    // Ids are shared by every instance in the JVM and start at "0". The post-increment returns the
    // old value: the first call gives "0", the next "1". The method is synchronized on the class
    // so concurrent callers never get the same value. The counter wraps to a negative number after
    // Long.MAX_VALUE.
    return Long.toString(mStateId++);
  }
  
  //------------------------------------
  // Promotion State CRUD Operations
  //------------------------------------
  
  /**
   * @param pSource the source CurrentPromotionStates to copy from
   * @param pTarget the target CurrentPromotionStates to copy source CurrentPromotionStates into.
   */
  public static void copyInstance(CurrentPromotionStates pSource, 
      CurrentPromotionStates pTarget)
  {
    // Clearing first also resets needsUpdate and both index maps in the target. The target keeps
    // its own comparators and hasAgentSaved flag, because neither is taken from the source.
    pTarget.clear();
    // The source lists are read through their getters, so each one is sorted in place by the
    // source's comparator as a side effect.
    copyList(pSource.getActive(), pTarget.getActive(), pTarget);
    copyList(pSource.getAgentGranted(), pTarget.getAgentGranted(), pTarget);
    copyList(pSource.getApplied(), pTarget.getApplied(), pTarget);
    copyList(pSource.getClose(), pTarget.getClose(), pTarget);
    copyList(pSource.getConsidered(), pTarget.getConsidered(), pTarget);
    copyList(pSource.getFuture(), pTarget.getFuture(), pTarget);
    copyList(pSource.getGlobal(), pTarget.getGlobal(), pTarget);
    copyList(pSource.getIgnored(), pTarget.getIgnored(), pTarget);
  }
  
  /**
   * Only the target list is cleared. The index maps in pInstance are only ever added to, so
   * entries for states that were in pTarget remain unless the caller cleared them first, as
   * copyInstance does.
   */
  protected static void copyList(List<PromotionState> pSource, 
      List<PromotionState> pTarget, CurrentPromotionStates pInstance)
  {
    //Clears the target list
    pTarget.clear();
    PromotionState pNewState;
    for (PromotionState pState : pSource) {
      // The value returned by newInstance is what gets stored and indexed, not the source state.
      pNewState = PromotionState.newInstance(pState);
      pTarget.add(pNewState);
      // Indexing each new state lets getPromotionStateById and isHasPromotion find it in the
      // target.
      addPromotionStateIndex(pNewState, pInstance.mStateIds, pInstance.mPromotionStates);
    }
  }
  
  /**
   * Static method to add the index of a Pomotion State to the respective Pomotion State Maps
   * @param pState The promotion state to index.
   * @param pStateIds The stateIds map that maps the state ids to the states
   * @param pPromotionStates The map that maps promotion repository ids to their states
   */
  protected static void addPromotionStateIndex(PromotionState pState, 
      Map<String, PromotionState> pStateIds,
      Map<String, List<PromotionState>> pPromotionStates)
  {
    // A state with an id that is already present replaces the earlier entry, so the last one wins.
    pStateIds.put(pState.getId(), pState);
    addPromotionStateKeyValue(pState, pPromotionStates);
  }
  
  /**
   * Static adds the promotionState to the promotionState repository Id map, mPromotionStates.
   * @param pState the state object to add
   * @param pPromotionStates promotionStates mapped to promotion repository Ids
   */
  protected static void addPromotionStateKeyValue(PromotionState pState,
      Map<String, List<PromotionState>> pPromotionStates)
  {
    List<PromotionState> stateList;
    // The first state for a promotion creates its list. Later states are appended unless an equal
    // one is already there. For example, two distinct states for promotion "p1" give "p1" a list
    // of both. getPromotion() must not be null.
    if(!pPromotionStates.containsKey(pState.getPromotion().getRepositoryId()))
    {
      stateList = new ArrayList<PromotionState>();
      stateList.add(pState);
      pPromotionStates.put(pState.getPromotion().getRepositoryId(), stateList);
    }
    else if(!pPromotionStates.get(pState.getPromotion().getRepositoryId()).contains(pState)) {
      pPromotionStates.get(pState.getPromotion().getRepositoryId()).add(pState);
    }
  }
  
  /**
   * Sets the applied promotion comparator.
   * @param pComparator The comparator being set
   */
  public void setAppliedPromotionComparator(Comparator<PromotionState> pComparator){
    mAppliedPromotionComparator = pComparator;
  }
  
  /**
   * Gets the applied promotion comparator.
   * 
   * @return Comparator<PromotionState> A promotion state comparator to compare
   * applied promotions.
   */
  public Comparator<PromotionState> getAppliedPromotionComparator()
  {
    return mAppliedPromotionComparator;
  }
  
  /**
   * Sets the active promotion comparator.
   * @param pComparator The comparator being set
   */
  public void setActivePromotionComparator(Comparator<PromotionState> pComparator){
    mActivePromotionComparator = pComparator;
  }
  
  /**
   * Gets the active promotion comparator.
   * 
   * @return Comparator<PromotionState> A promotion state comparator to compare
   * active promotions.
   */
  public Comparator<PromotionState> getActivePromotionComparator()
  {
    return mActivePromotionComparator;
  }
  
  /**
   * Sets the agent granted promotion comparator.
   * @param pComparator The comparator being set
   */
  public void setAgentGrantedPromotionComparator(Comparator<PromotionState> pComparator){
    mAgentGrantedPromotionComparator = pComparator;
  }
  
  /**
   * Gets the agent granted promotion comparator.
   * 
   * @return Comparator<PromotionState> A promotion state comparator to compare
   * agent granted promotions.
   */
  public Comparator<PromotionState> getAgentGrantedPromotionComparator()
  {
     return mAgentGrantedPromotionComparator;
  }
  
  /**
   * Sets the close promotion comparator.
   * @param pComparator The comparator being set
   */
  public void setClosePromotionComparator(Comparator<PromotionState> pComparator){
    mClosePromotionComparator = pComparator;
  }
  
  /**
   * Gets the close promotion comparator.
   * 
   * @return Comparator<PromotionState> A promotion state comparator to compare
   * close promotions.
   */
  public Comparator<PromotionState> getClosePromotionComparator()
  {
    return mClosePromotionComparator;
  }
  
  /**
   * Sets the considered promotion comparator.
   * @param pComparator The comparator being set
   */
  public void setConsideredPromotionComparator(Comparator<PromotionState> pComparator){
    mConsideredPromotionComparator = pComparator;
  }
  
  /**
   * Gets the considered promotion comparator.
   * 
   * @return Comparator<PromotionState> A promotion state comparator to compare
   * considered promotions.
   */
  public Comparator<PromotionState> getConsideredPromotionComparator()
  {
    return mConsideredPromotionComparator;
  }
  
  /**
   * Sets the ignored promotion comparator.
   * @param pComparator The comparator being set
   */
  public void setIgnoredPromotionComparator(Comparator<PromotionState> pComparator){
    mIgnoredPromotionComparator = pComparator;
  }
  
  /**
   * Gets the ignored promotion comparator.
   * 
   * @return Comparator<PromotionState> A promotion state comparator to compare
   * ignored promotions.
   */
  public Comparator<PromotionState> getIgnoredPromotionComparator()
  {
    return mIgnoredPromotionComparator;
  }
  
  /**
   * Sets the future promotion comparator.
   * @param pComparator The comparator being set
   */
  public void setFuturePromotionComparator(Comparator<PromotionState> pComparator){
    mFuturePromotionComparator = pComparator;
  }
  
  /**
   * Gets the future promotion comparator.
   * 
   * @return Comparator<PromotionState> A promotion state comparator to compare
   * future promotions.
   */
  public Comparator<PromotionState> getFuturePromotionComparator()
  {
    return mFuturePromotionComparator;
  }
  
  /**
   * Sets the global promotion comparator.
   * @param pComparator The comparator being set
   */
  public void setGlobalPromotionComparator(Comparator<PromotionState> pComparator){
    mGlobalPromotionComparator = pComparator;
  }
  
  /**
   * Gets the global promotion comparator.
   * 
   * @return Comparator<PromotionState> A promotion state comparator to compare
   * global promotions.
   */
  public Comparator<PromotionState> getGlobalPromotionComparator()
  {
    return mGlobalPromotionComparator;
  }
  
  /**
   * Whether the agent has saved these promotion states.
   */
  protected boolean mHasAgentSaved = false;
  
  /**
   * @return True if the agent has saved these promotion states.
   */
  public boolean isHasAgentSaved() {
    return mHasAgentSaved;
  }
  /**
   * @param pHasAgentSaved True if the agent has saved these promotion states.
   */
  public void setHasAgentSaved(boolean pHasAgentSaved) {
    mHasAgentSaved = pHasAgentSaved;
  }
  
  /**
   * Whether the states have been modified and need to be persisted.
   */
   protected boolean mNeedsUpdate = false;
  
  
  /**
   * @return The boolean value for if update is needed.
   */
  public boolean isNeedsUpdate() {
    return mNeedsUpdate;
  }
  
  /**
   * @param pNeedsUpdate A bool to set if update is needed.
   */
  public void setNeedsUpdate(boolean pNeedsUpdate) {
    mNeedsUpdate = pNeedsUpdate;
  }
    
  /** 
   * Applied promotions
   */
  protected List<PromotionState> mApplied = new LinkedList<PromotionState>();
  
  /**
   * @return The list of applied promotion states.
   */
  public List<PromotionState> getApplied() {
    // Sorting happens in place on every call, and the live list is returned. With a null
    // comparator, Collections.sort falls back to natural ordering. Changes made through the
    // returned list bypass both index maps. The other list getters behave the same way.
    Collections.sort(mApplied, getAppliedPromotionComparator());
    return mApplied;
  }
  
  /**
   * @param pStates the list of applied promotion states to set.
   */
  public void setApplied(List<PromotionState> pStates) {
    // The list is replaced without reindexing, so mStateIds and mPromotionStates still describe
    // the previous list. The same holds for the other list setters.
    mApplied = pStates;
  }

  /** 
   * Close promotions
   */
  protected List<PromotionState> mClose = new LinkedList<PromotionState>();
  
  /**
   * @return The list of close promotion states.
   */
  public List<PromotionState> getClose() {
    Collections.sort(mClose, getClosePromotionComparator());
    return mClose;
  }
  
  /**
   * @param pClose the list of close promotion states to set.
   */
  public void setClose(List<PromotionState> pClose) {
    mClose = pClose;
  }
  
  /** 
   * Active promotions
   */
  protected List<PromotionState> mActive = new LinkedList<PromotionState>();
  
  /**
   * @return The list of active promotion states.
   */
  public List<PromotionState> getActive() {
    Collections.sort(mActive, getActivePromotionComparator());
    return mActive;
  }
  
  /**
   * @param pStates the list of active promotion states to set.
   */
  public void setActive(List<PromotionState> pStates) {
    mActive = pStates;
  }
  
  /** 
   * Agent Granted promotions
   */
  protected List<PromotionState> mAgentGranted = new LinkedList<PromotionState>();
  
  /**
   * @return The list of agent granted promotion states.
   */
  public List<PromotionState> getAgentGranted() {
    Collections.sort(mAgentGranted, getAgentGrantedPromotionComparator());
    return mAgentGranted;
  }
  
  /**
   * @param pStates the list of agent granted promotion states to set.
   */
  public void setAgentGranted(List<PromotionState> pStates) {
    mAgentGranted = pStates;
  }
  
  /** 
   * Considered promotions
   */
  protected List<PromotionState> mConsidered = new LinkedList<PromotionState>();
  
  /**
   * @return The list of considered promotion states.
   */
  public List<PromotionState> getConsidered() {
    Collections.sort(mConsidered, getConsideredPromotionComparator());
    return mConsidered;
  }
  
  /**
   * @param pStates the list of considered promotion states to set.
   */
  public void setConsidered(List<PromotionState> pStates) {
    mConsidered = pStates;
  }

  /** 
   * Ignored promotions
   */
  protected List<PromotionState> mIgnored = new LinkedList<PromotionState>();
    
  /**
   * @return The list of ignored promotion states.
   */
  public List<PromotionState> getIgnored() {
    Collections.sort(mIgnored, getIgnoredPromotionComparator());
    return mIgnored;
  }
  
  /**
   * @param pStates the list of ignored promotion states to set.
   */
  public void setIgnored(List<PromotionState> pStates) {
    mIgnored = pStates;
  }
  
  /** 
   * Global promotions
   */
  protected List<PromotionState> mGlobal = new LinkedList<PromotionState>();
    
  /**
   * @return The list of global promotion states.
   */
  public List<PromotionState> getGlobal() {
    Collections.sort(mGlobal, getGlobalPromotionComparator());
    return mGlobal;
  }
  
  /**
   * @param pStates the list of global promotion states to set.
   */
  public void setGlobal(List<PromotionState> pStates) {
    mGlobal = pStates;
  }
  
  /** 
   * Future promotions
   */
  protected List<PromotionState> mFuture = new LinkedList<PromotionState>();
    
  /**
   * @return The list of future promotion states.
   */
  public List<PromotionState> getFuture() {
    Collections.sort(mFuture, getFuturePromotionComparator());
    return mFuture;
  }
  
  /**
   * @param pStates the list of future promotion states to set.
   */
  public void setFuture(List<PromotionState> pStates) {
    mFuture = pStates;
  }
  
  /**
   * This method adds a promotion state to the CurrentPromotionStates. It does not replace any
   * preexisting promotionState object if it already exists. 
   * @param pState The promotionState to add the list.
   * @param pCurrentState The list to add the promotion state to.
   * @return True only if the promotion has been successfully added. False if the state
   * already exists in the provided list that we are attemping to add to. 
   */
  public boolean addPromotionState(PromotionState pState, int pCurrentState)
  {
    boolean isAdd = false;
    // The state's current state is overwritten before the duplicate check. It changes even when
    // false is returned, and removePromotionState later searches only the list named by this
    // value.
    pState.setCurrentState(pCurrentState);
    switch(pCurrentState) {
      // NONE and unknown keys put the state in no list and return false.
      case PROMOTION_STATE_NONE:
        break;
      case PROMOTION_STATE_ACTIVE:
        // contains uses PromotionState.equals. An equal state that is already listed is neither
        // added nor reindexed.
        if(!mActive.contains(pState)) {
          mActive.add(pState);
          isAdd=true;
        }
        break;
      case PROMOTION_STATE_AGENT_GRANTED:
        if(!mAgentGranted.contains(pState)) {
          mAgentGranted.add(pState);
          isAdd=true;
        }
        break;
      case PROMOTION_STATE_APPLIED:
        if(!mApplied.contains(pState)) {
          mApplied.add(pState);
          isAdd=true;
        }
        break;
      case PROMOTION_STATE_CLOSE:
        if(!mClose.contains(pState)) {
          mClose.add(pState);
          isAdd=true;
        }
        break;
      case PROMOTION_STATE_CONSIDERED:
        if(!mConsidered.contains(pState)) {
          mConsidered.add(pState);
          isAdd=true;
        }
        break;
      case PROMOTION_STATE_IGNORED:
        if(!mIgnored.contains(pState)) {
          mIgnored.add(pState);
          isAdd=true;
        }
        break;
      case PROMOTION_STATE_FUTURE:
        if(!mFuture.contains(pState)) {
          mFuture.add(pState);
          isAdd=true;
        }
        break;
      case PROMOTION_STATE_GLOBAL:
        if(!mGlobal.contains(pState)) {
          mGlobal.add(pState);
          isAdd=true;
        }
        break;
      default:
        
    }
    // The index maps change only when a list actually gained the state.
    if(isAdd) addPromotionStateIndex(pState, mStateIds, mPromotionStates);
    return isAdd;
  }
    
  /**
   * Removes the promotion with the specified id.
   * @param pId The promotion to remove
   * @return True if we successfully remove the promotion.
   */
  public boolean removePromotionStateById(String pId) {
    boolean isRemove = false;
    // An unknown id returns false without touching any list.
    if(mStateIds.containsKey(pId)) isRemove = removePromotionState(mStateIds.get(pId));
    return isRemove;
  }
  
  /**
   * This method removes a promotion state from the CurrentPromotionStates.
   * removePromotionState queries the PromotionState for its set current
   * promotion state and removes it from the list that references it.
   * @param pState The state we want to remove.
   * @return True if we successfully remove the promotion.
   */
  public boolean removePromotionState(PromotionState pState)
  {
    boolean isRemove = false;
    // Only the list matching the state's current state is searched. A state held in a different
    // list is not found and stays indexed.
    switch(pState.getCurrentState()) {
      case PROMOTION_STATE_NONE:
        break;
      case PROMOTION_STATE_ACTIVE:
        isRemove = mActive.remove(pState);
        break;
      case PROMOTION_STATE_AGENT_GRANTED:
        isRemove = mAgentGranted.remove(pState);
        break;
      case PROMOTION_STATE_APPLIED:
        isRemove = mApplied.remove(pState);
        break;
      case PROMOTION_STATE_CLOSE:
        isRemove = mClose.remove(pState);
        break;
      case PROMOTION_STATE_CONSIDERED:
        isRemove = mConsidered.remove(pState);
        break;
      case PROMOTION_STATE_IGNORED:
        isRemove = mIgnored.remove(pState);
        break;
      case PROMOTION_STATE_FUTURE:
        isRemove = mFuture.remove(pState);
        break;
      case PROMOTION_STATE_GLOBAL:
        isRemove = mGlobal.remove(pState);
        break;
      default:
        
    }
    // Index entries are dropped only after the list removal succeeds, which keeps the maps in step
    // with the lists.
    if(isRemove) {
      mStateIds.remove(pState.getId());
      removePromotionStateKeyValue(pState);
    }
    return isRemove;
  }
  
  /**
   * A map that contains the state ids mapped to state objects. When updating a state,
   * we get it and modify it by reference. 
   */
  protected Map<String, PromotionState> mStateIds = new HashMap<String, PromotionState>();
  
  /**
   * Given a state id, returns the corresponding PromotionState.
   * @param pStateId The state id.
   * @return The promotion state.
   */
  public PromotionState getPromotionStateById(String pStateId)
  {
    // Returns null for an id that was never indexed or has been removed.
    return mStateIds.get(pStateId);
  }
  
  /**
   * A map of promotion repository id keys and corresponding PromotionState values
   */
  protected Map<String, List<PromotionState>> mPromotionStates = new HashMap<String, List<PromotionState>>();
  
  /**
   * @return a map of Ids to promotion states
   */
  public Map<String, List<PromotionState>> getPromotionStates() {
    // This is the live map, so changes to it bypass the lists and mStateIds.
    return mPromotionStates;
  }
  
  /**
   * @param pPromotionStates a map of promotion states to set
   */
  public void setPromotionStates(Map<String, List<PromotionState>> pPromotionStates) {
    // The map is replaced without touching mStateIds or the state lists.
    mPromotionStates = pPromotionStates;
  }
  
  /**
   * Checks to see if this repository item has a state. 
   * @param pPromotion The promotion being compared.
   * @return True if pPromotion is found in any of the states, 
   * applied, active, considered, closing, or ignored. 
   */
  public boolean isHasPromotion(RepositoryItem pPromotion) {
    // A promotion counts as present if any list holds an indexed state for it, whatever that state
    // is.
    return isHasPromotionKey(pPromotion.getRepositoryId());
  }

  /**
   * Checks to see if the key value relates to a valid promotionOffer. 
   * @param pPromoId The promotion offer Id being compared.
   * @return True if the promotion offer Id was found in any of the states, 
   * applied, active, considered, closing, or ignored. 
   */
  public boolean isHasPromotionKey(String pPromoId) {
    return mPromotionStates.containsKey(pPromoId);
  }
  
  /**
   * removes a promotionId/PromotionState key Value. 
   * @param pState The state to remove from the promotionStates map
   */
  public void removePromotionStateKeyValue(PromotionState pState)
  {
    // A list of size one is removed whole, without checking that its entry is pState. A missing
    // key makes this a no-op.
    if(isHasPromotionKey(pState.getPromotion().getRepositoryId()) && 
        mPromotionStates.get(pState.getPromotion().getRepositoryId()).size() > 1)
    {
      mPromotionStates.get(pState.getPromotion().getRepositoryId()).remove(pState);
    } else {
      mPromotionStates.remove(pState.getPromotion().getRepositoryId());
    }
  }
  
  /**
   * returns a promotionId/PromotionState key Value. 
   * @param pPromoId the parent of the promotion.
   * @return the list of promotionStates mapped to the parent pPromoId.
   */
  public List<PromotionState> getPromotionStateKeyValues(String pPromoId)
  {
    // Returns null when the promotion has no state.
    return mPromotionStates.get(pPromoId);
  }
  
  /**
   * Returns a list of all the PromotionStates
   * @return A list of all promotion states
   */
  public List<PromotionState> getAllStates()
  {
    // Every getter sorts its list, so all eight lists are re-sorted in place. The result is
    // grouped in the fixed order applied, close, ignored, agentGranted, considered, active,
    // global, future. Each group is in its comparator's order, and a state held in two lists
    // appears twice.
    List<PromotionState> allStates = new LinkedList<PromotionState>();
    allStates.addAll(getApplied());
    allStates.addAll(getClose());
    allStates.addAll(getIgnored());
    allStates.addAll(getAgentGranted());
    allStates.addAll(getConsidered());
    allStates.addAll(getActive());
    allStates.addAll(getGlobal());
    allStates.addAll(getFuture());
    return allStates;
  }
  
  /**
   * Returns a list of all ignored states & considered states.
   * @return A list of all ignored & considered states.
   */
  public List<PromotionState> getAllIgnoredStates()
  {
    List<PromotionState> ignoredStates = new LinkedList<PromotionState>();
    ignoredStates.addAll(getIgnored());
    ignoredStates.addAll(getConsidered());
    return ignoredStates;
  }
  
  /**
   * Returns a list of all agent granted promotion states.
   * @return A list of all agentGranted states.
   */
  public List<PromotionState> getAllAgentGrantedStates()
  {
    // The agentGranted list comes first, then flagged states from applied, considered, ignored,
    // close and future. The active and global lists are not scanned. A flagged state that is also
    // in the agentGranted list appears twice.
    List<PromotionState> agentGrantedStates = new LinkedList<PromotionState>();
    agentGrantedStates.addAll(getAgentGranted());
    for(PromotionState state : getApplied())
    {
      if(state.isAgentGranted()) {
        agentGrantedStates.add(state);
      }
    }
    for(PromotionState state : getConsidered())
    {
      if(state.isAgentGranted()) {
        agentGrantedStates.add(state);
      }
    }
    for(PromotionState state : getIgnored())
    {
      if(state.isAgentGranted()) {
        agentGrantedStates.add(state);
      }
    }
    for(PromotionState state : getClose())
    {
      if(state.isAgentGranted()) {
        agentGrantedStates.add(state);
      }
    }
    for(PromotionState state : getFuture())
    {
      if(state.isAgentGranted()) {
        agentGrantedStates.add(state);
      }
    }
    return agentGrantedStates;
  }
  
  /**
   * Returns a value for whether or not the promotion states are initialized.
   * @return True if the promotion states aren't empty.
   */
  public boolean isInitialized()
  {
    //If its true, the promotion states are initialized
    return !mPromotionStates.isEmpty();
  }
  
  /**
   * This method clears all the promotion states from the CurrentPromotionStates.
   */
  public void clear()
  {
    // hasAgentSaved and the comparators survive a clear. Only the states, both index maps and
    // needsUpdate are reset.
    mNeedsUpdate = false;
    mPromotionStates.clear();
    mStateIds.clear();
    mActive.clear();
    mAgentGranted.clear();
    mApplied.clear();
    mClose.clear();
    mConsidered.clear();
    mFuture.clear();
    mGlobal.clear();
    mIgnored.clear();
  }
  
  /**
   * Resets the discount of each applied PromotionState to 0.
   */
  public void clearAllDiscounts()
  {
    // Only applied states are reset. Going through getApplied sorts the list first. Afterwards
    // every discount is 0, so a discount comparator sees them all as ties.
    for(PromotionState state : getApplied())
    {
      state.setDiscount(0);
    }
  }
  
  /**
   * Override the parent #toString to print out the promotion states.
   */
  @Override
  public String toString()
  {
    // Printing sorts every list in place, as getAllStates does.
    return getAllStates().toString();
  }
}
