package atg.commerce.csr.promotion;

import atg.commerce.CommerceException;
import atg.commerce.csr.environment.CSREnvironmentTools;
import atg.commerce.csr.events.CSRAgentMessagingTools;
import atg.commerce.order.Order;
import atg.commerce.pricing.AmountInfo;
import atg.commerce.pricing.ItemPricingEngine;
import atg.commerce.pricing.OrderPricingEngine;
import atg.commerce.pricing.PricingAdjustment;
import atg.commerce.pricing.PricingEngineService;
import atg.commerce.pricing.PricingModelHolder;
import atg.commerce.pricing.PricingModelProperties;
import atg.commerce.pricing.PricingTools;
import atg.commerce.pricing.ShippingPricingEngine;
import atg.commerce.pricing.TaxPricingEngine;
import atg.commerce.promotion.PromotionException;
import atg.commerce.promotion.PromotionTools;
import atg.commerce.promotion.PromotionUpsellTools;
import atg.nucleus.GenericService;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.userprofiling.Profile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This is a utility class providing simplified APIs for managing promotions and the
 * promotion wallet as well as the promotion state lists during the course of a
 * CSR session.
 *
 * <p/>This class provides the capability to add a promotion to the current state
 * lists and safely control the add/removal so that the promotion wallet is
 * properly synchronized with the application of the adjustments. In other words
 * as long as we do a sufficient maintenance of the promotion wallet as well as the
 * promotion state lists when we run pricing we can manipulate the internals to
 * drive the changes in the effective price for a given item or an order.
 *
 *
 */
public class PromotionWalletTools extends GenericService {

    //-------------------------------------
    // class version string

    /** standard version string */
    public static final String CLASS_VERSION =
            "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/promotion/PromotionWalletTools.java#3 $$Change: 1174351 $";

    //-------------------------------------
    // property: CSREnvironmentTools
    protected CSREnvironmentTools mCSREnvironmentTools;

    /**
     * @param pCSREnvironmentTools the CSREnvironmentTools to set
     */
    public void setCSREnvironmentTools(CSREnvironmentTools pCSREnvironmentTools) {
        mCSREnvironmentTools = pCSREnvironmentTools;
    }

    /**
     * @return the CSREnvironmentTools
     */
    public CSREnvironmentTools getCSREnvironmentTools() {
        return mCSREnvironmentTools;
    }

    //-------------------------------------
    // property: AgentMessagingTools
    protected CSRAgentMessagingTools mAgentMessagingTools;

    /**
     * @param pAgentMessagingTools the AgentMessagingTools to set
     */
    public void setAgentMessagingTools(CSRAgentMessagingTools pAgentMessagingTools) {
        mAgentMessagingTools = pAgentMessagingTools;
    }

    /**
     * @return the AgentMessagingTools
     */
    public CSRAgentMessagingTools getAgentMessagingTools() {
        return mAgentMessagingTools;
    }

    //-------------------------------------
    // property: PricingModelProperties
    protected PricingModelProperties mPricingModelProperties;

    /**
     * @param pPricingModelProperties the PricingModelProperties to set
     */
    public void setPricingModelProperties(PricingModelProperties pPricingModelProperties) {
        mPricingModelProperties = pPricingModelProperties;
    }

    /**
     * @return the PricingModelProperties
     */
    public PricingModelProperties getPricingModelProperties() {
        return mPricingModelProperties;
    }

    //-------------------------------------
    // property: PromotionRepository
    protected Repository mPromotionRepository;

    /**
     * @param pPromotionRepository the PromotionRepository to set
     */
    public void setPromotionRepository(Repository pPromotionRepository) {
        mPromotionRepository = pPromotionRepository;
    }

    /**
     * @return the PromotionRepository
     */
    public Repository getPromotionRepository() {
        return mPromotionRepository;
    }

    //-------------------------------------
    // property: ItemDiscountItemDescriptorName
    protected String mItemDiscountItemDescriptorName;

    /**
     * @param pItemDiscountItemDescriptorName the ItemDiscountItemDescriptorName to set
     */
    public void setItemDiscountItemDescriptorName(String pItemDiscountItemDescriptorName) {
        mItemDiscountItemDescriptorName = pItemDiscountItemDescriptorName;
    }

    /**
     * @return the ItemDiscountItemDescriptorName
     */
    public String getItemDiscountItemDescriptorName() {
        return mItemDiscountItemDescriptorName;
    }

    //-------------------------------------
    // property: OrderDiscountItemDescriptorName
    protected String mOrderDiscountItemDescriptorName;

    /**
     * @param pOrderDiscountItemDescriptorName the OrderDiscountItemDescriptorName to set
     */
    public void setOrderDiscountItemDescriptorName(String pOrderDiscountItemDescriptorName) {
        mOrderDiscountItemDescriptorName = pOrderDiscountItemDescriptorName;
    }

    /**
     * @return the OrderDiscountItemDescriptorName
     */
    public String getOrderDiscountItemDescriptorName() {
        return mOrderDiscountItemDescriptorName;
    }

    //-------------------------------------
    // property: ShippingDiscountItemDescriptorName
    protected String mShippingDiscountItemDescriptorName;

    /**
     * @param pShippingDiscountItemDescriptorName the ShippingDiscountItemDescriptorName to set
     */
    public void setShippingDiscountItemDescriptorName(String pShippingDiscountItemDescriptorName) {
        mShippingDiscountItemDescriptorName = pShippingDiscountItemDescriptorName;
    }

    /**
     * @return the ShippingDiscountItemDescriptorName
     */
    public String getShippingDiscountItemDescriptorName() {
        return mShippingDiscountItemDescriptorName;
    }

    //-------------------------------------
    // property: TaxDiscountItemDescriptorName
    protected String mTaxDiscountItemDescriptorName;

    /**
     * @param pTaxDiscountItemDescriptorName the TaxDiscountItemDescriptorName to set
     */
    public void setTaxDiscountItemDescriptorName(String pTaxDiscountItemDescriptorName) {
        mTaxDiscountItemDescriptorName = pTaxDiscountItemDescriptorName;
    }

    /**
     * @return the TaxDiscountItemDescriptorName
     */
    public String getTaxDiscountItemDescriptorName() {
        return mTaxDiscountItemDescriptorName;
    }

    //-------------------------------------
    // property: PricingTools
    protected PricingTools mPricingTools;

    /**
     * @return PricingTools component
     */
    public PricingTools getPricingTools() {
        return mPricingTools;
    }

    /**
     * @param pPricingTools the PricingTools component to set
     */
    public void setPricingTools(PricingTools pPricingTools) {
        mPricingTools = pPricingTools;
    }

    //-------------------------------------
    // property: ItemPricingEngine
    protected ItemPricingEngine mItemPricingEngine;

    /**
     * @return the ItemPricingEngine
     */
    public ItemPricingEngine getItemPricingEngine() {
        // Falls back to the PricingTools engine on first access and caches it. A configured engine
        // takes precedence, and null is returned when neither is set.
        if (mItemPricingEngine == null && getPricingTools() != null) {
            mItemPricingEngine = getPricingTools().getItemPricingEngine();
        }
        return mItemPricingEngine;
    }

    /**
     * @param pPricingEngine the ItemPricingEngine to set
     */
    public void setItemPricingEngine(ItemPricingEngine pPricingEngine) {
        mItemPricingEngine = pPricingEngine;
    }

    //-------------------------------------
    // property: ShippingPricingEngine
    protected ShippingPricingEngine mShippingPricingEngine;

    /**
     * @return the ShippingPricingEngine
     */
    public ShippingPricingEngine getShippingPricingEngine() {
        // Same lazy fallback to PricingTools as the item engine.
        if (mShippingPricingEngine == null && getPricingTools() != null) {
            mShippingPricingEngine = getPricingTools().getShippingPricingEngine();
        }
        return mShippingPricingEngine;
    }

    /**
     * @param pPricingEngine the ShippingPricingEngine to set
     */
    public void setShippingPricingEngine(ShippingPricingEngine pPricingEngine) {
        mShippingPricingEngine = pPricingEngine;
    }

    //-------------------------------------
    // property: TaxPricingEngine
    protected TaxPricingEngine mTaxPricingEngine;

    /**
     * @return the TaxPricingEngine
     */
    public TaxPricingEngine getTaxPricingEngine() {
        // Same lazy fallback to PricingTools as the item engine.
        if (mTaxPricingEngine == null && getPricingTools() != null) {
            mTaxPricingEngine = getPricingTools().getTaxPricingEngine();
        }
        return mTaxPricingEngine;
    }

    /**
     * @param pPricingEngine the TaxPricingEngine to set
     */
    public void setTaxPricingEngine(TaxPricingEngine pPricingEngine) {
        mTaxPricingEngine = pPricingEngine;
    }

    //-------------------------------------
    // property:OrderPricingEngine
    protected OrderPricingEngine mOrderPricingEngine;

    /**
     * @return the OrderPricingEngine
     */
    public OrderPricingEngine getOrderPricingEngine() {
        // Same lazy fallback to PricingTools as the item engine.
        if (mOrderPricingEngine == null && getPricingTools() != null) {
            mOrderPricingEngine = getPricingTools().getOrderPricingEngine();
        }
        return mOrderPricingEngine;
    }

    /**
     * @param pPricingEngine the OrderPricingEngine to set
     */
    public void setOrderPricingEngine(OrderPricingEngine pPricingEngine) {
        mOrderPricingEngine = pPricingEngine;
    }

    //-------------------------------------
    // property: PromotionUpsellTools
    protected PromotionUpsellTools mPromotionUpsellTools;

    /**
     * @return PromotionUpsellTools component
     */
    public PromotionUpsellTools getPromotionUpsellTools() {
        return mPromotionUpsellTools;
    }

    /**
     * @param pPromotionUpsellTools the PromotionUpsellTools component to set
     */
    public void setPromotionUpsellTools(PromotionUpsellTools pPromotionUpsellTools) {
        mPromotionUpsellTools = pPromotionUpsellTools;
    }

    //-------------------------------------
    // property: PromotionTools
    protected PromotionTools mPromotionTools;

    /**
     * @return PromotionTools component
     */
    public PromotionTools getPromotionTools() {
        return mPromotionTools;
    }

    /**
     * @param pPromotionTools the PromotionTools component to set
     */
    public void setPromotionTools(PromotionTools pPromotionTools) {
        mPromotionTools = pPromotionTools;
    }

    //-------------------------------------
    // property: AgentGrantedPromotionsProperty
    protected String mAgentGrantedPromotionsProperty;

    /**
     * @param pAgentGrantedPromotionsProperty the AgentGrantedPromotionsProperty to set
     */
    public void setAgentGrantedPromotionsProperty(String pAgentGrantedPromotionsProperty) {
        mAgentGrantedPromotionsProperty = pAgentGrantedPromotionsProperty;
    }

    /**
     * @return the AgentGrantedPromotionsProperty
     */
    public String getAgentGrantedPromotionsProperty() {
        return mAgentGrantedPromotionsProperty;
    }

    //-------------------------------------
    // property: ProfileProperties
    protected String[] mProfileProps;

    /**
     * @param pProfileProps the ProfileProperties to set
     */
    public void setProfileProperties(String[] pProfileProps) {
        mProfileProps = pProfileProps;
    }

    /**
     * @return the ProfileProperties
     */
    public String[] getProfileProperties() {
        return mProfileProps;
    }

    //-------------------------------------

    /**
     * This method saves all of the agent granted promotions to the profile and also with
     * the current promotion states we mark the promotions that where once agent granted
     * as not in an agent granted state anymore. This will take the agent granted promotion
     * list and append it to the normal profile promotions. We will then also clear out the
     * agent granted promotions, since they are now persisted.
     *
     * @param pProfile The profile who is having his agent granted promotions saved.
     * @param pPromotionStates The current state of all promotions for the given order.
     *
     * @throws CommerceException An error occurred while attempting to save the promotions.
     */
    @SuppressWarnings("unchecked")
    public void saveAgentGrantedPromotions(Profile pProfile, CurrentPromotionStates pPromotionStates)
            throws CommerceException {
        try {
            List<RepositoryItem> activePromotions =
                    (List<RepositoryItem>) pProfile.getPropertyValue(getPromotionTools().getActivePromotionsProperty());
            List<MutableRepositoryItem> agentGrantedPromotions =
                    (List<MutableRepositoryItem>) pProfile.getPropertyValue(getAgentGrantedPromotionsProperty());

            // The loop iterates over a copy because each state is removed from and re-added to
            // pPromotionStates inside it.
            List<PromotionState> agentGrantedStates = new ArrayList<PromotionState>();
            agentGrantedStates.addAll(pPromotionStates.getAgentGranted());

            // Remove the agent granted promotions from the current states and add them back
            // as being independent promotions.
            for (PromotionState state : agentGrantedStates) {
                // Only a state that was actually removed is re-added as code 1 with the agent
                // granted flag cleared. A state that cannot be removed keeps its list.
                if (pPromotionStates.removePromotionState(state)) {
                    state.setActive(true);
                    state.setAgentGranted(false);
                    pPromotionStates.addPromotionState(state, 1);
                }
            }
            // These states only have their flags switched to active. They are not moved between
            // lists here.
            List<PromotionState> otherAgentGrantedStates = new ArrayList<PromotionState>();
            otherAgentGrantedStates.addAll(pPromotionStates.getAllAgentGrantedStates());
            for (PromotionState state : otherAgentGrantedStates) {
                state.setActive(true);
                state.setAgentGranted(false);
            }

            // Make these promotions persistent by adding them to the profile.
            for (MutableRepositoryItem promotionStatus : agentGrantedPromotions) {
                RepositoryItem promotion = getPromotionFromPromotionStatus(promotionStatus);
                // Global promotions are skipped entirely. They are neither stored in the profile
                // repository nor added to the active list, and no grant event is sent for them.
                Boolean global = (Boolean) promotion.getPropertyValue(getPricingModelProperties().getGlobal());
                if (!global) {
                    // Avoid adding persisted item read-only items to the local repository as well
                    // as trying to store global pricing models into the profile.
                    if (!pProfile.isTransient()) {
                        // A transient profile has no persisted counterpart, so the status item
                        // stays only in the in-memory active promotions list.
                        MutableRepository profileRepository = getPromotionTools().getProfileRepository();
                        profileRepository.addItem(promotionStatus);
                    }
                    activePromotions.add(promotionStatus);
                    getAgentMessagingTools().sendGrantPromotionEvent(pProfile.getRepositoryId(),
                            promotion.getRepositoryId(), getCSREnvironmentTools().getEnvironmentTools().getActiveTicketId());
                }
            }

            // The updated list is set back on the profile. The agent granted list is cleared only
            // after every status has been moved, so a RepositoryException part way through leaves
            // the agent granted property uncleared.
            pProfile.setPropertyValue(getPromotionTools().getActivePromotionsProperty(), activePromotions);

            // Clear out the agent granted promotions
            clearAgentGrantedPromotions(pProfile);

        } catch (RepositoryException ex) {
            throw new CommerceException(ex);
        }
    }

    /**
     * This method will clear any agent granted promotions from the profile. This will
     * perform no action other than change the content of the settings on the profile.
     *
     * @param pProfile The profile to have the promotions cleared from.
     */
    @SuppressWarnings("unchecked")
    public void clearAgentGrantedPromotions(Profile pProfile) {
        pProfile.setPropertyValue(getAgentGrantedPromotionsProperty(), new ArrayList<RepositoryItem>());
    }

    /**
     * This method will grant the given promotion to the profile as an agent granted promotion
     * if the user is allowed to receive the promotion. The promotion that is granted will not
     * be created in the repository but will be accessed as a holder for AgentGrantedPromotions
     * list setting on the profile.
     *
     * @param pProfile The profile to grant the promotion to.
     * @param pPromoId The repository id of the promotion to grant.
     * @param pOrder The order to be evaluated for promotions.
     * @param pWallet The promotion wallet to add the promotion to.
     * @param pPromotionStates The promotion states to add the promotion to.
     *
     * @return Indicates if the promotion was granted, true for yes and false for no. If the
     * user is not allowed for the promotion, then this will return false.
     * @throws CommerceException In case there was a problem granting the promotion.
     * @throws PromotionException In case there was a problem granting the promotion.
     */
    @SuppressWarnings("unchecked")
    public boolean grantPromotion(Profile pProfile, String pPromoId, Order pOrder,
            PricingModelHolder pWallet, CurrentPromotionStates pPromotionStates)
            throws CommerceException, PromotionException {

        boolean isGranted = false;
        try {
            RepositoryItem promotion = getPromotionById(pPromoId);

            // Check if the promotion grant is allowed for the profile.
            if (getPromotionTools().checkPromotionGrant(pProfile, promotion, getProfileProperties())) {
                Integer uses = (Integer) promotion.getPropertyValue(getPromotionTools().getUsesProperty());
                // The status is transient and is held only in the agent granted profile list until
                // saveAgentGrantedPromotions moves it to the active list.
                RepositoryItem promotionStatus = getPromotionTools().
                        createTransientPromotionStatus(pProfile, promotion, uses);
                List<RepositoryItem> agentGrantedPromotions =
                        (List<RepositoryItem>) pProfile.getPropertyValue(getAgentGrantedPromotionsProperty());
                agentGrantedPromotions.add(promotionStatus);
                pProfile.setPropertyValue(getAgentGrantedPromotionsProperty(), agentGrantedPromotions);

                // A future promotion gets code 7 and stays out of the wallet, because
                // addItemToWallet would skip it anyway when isUsable is false. Any other granted
                // promotion gets code 2 and goes into the wallet.
                if (isFuture(promotion)) {
                	// Promotion can only be placed into the future state in the promotion states.
                    pPromotionStates.addPromotionState(generateFuturePromotionState(promotion, pProfile), 7);
                } else {
                    pPromotionStates.addPromotionState(generateUsablePromotionState(promotion, pProfile), 2);
                    addItemToWallet(promotion, pWallet);
                }
                isGranted = true;
            }

        } catch (PromotionException ex) {
            // Both failures are logged before being passed on. A PromotionException keeps its
            // type, and a RepositoryException is wrapped in a CommerceException.
            if (isLoggingError()) {
                logError(ex);
            }
            throw ex;
        } catch (RepositoryException ex) {
            if (isLoggingError()) {
                logError(ex);
            }
            throw new CommerceException(ex);
        }

        // False means checkPromotionGrant refused the grant, and in that case the profile, the
        // states and the wallet are unchanged.
        return isGranted;
    }

    /**
     * This method will remove an agent granted promotion from the order based on the promotion id.
     *
     * @param pProfile The profile to have the promotion removed from.
     * @param pStateId The state id to be removed.
     * @param pWallet The promotion wallet to remove the promotion from.
     * @param pPromotionStates The promotion states to remove the promotion from.
     *
     * @return Indicates if the promotion was removed.
     * @throws CommerceException In case there was a problem removing the promotion.
     */
    public boolean removeAgentGrantedPromotion(Profile pProfile, String pStateId,
            PricingModelHolder pWallet, CurrentPromotionStates pPromotionStates)
            throws CommerceException {

        boolean isRemoved = false;

        try {
            PromotionState state = pPromotionStates.getPromotionStateById(pStateId);
            // The profile list is changed first. If the state is then not removed, the method
            // returns false even though the profile no longer holds the grant.
            if (removeAgentGrantedFromProfile(pProfile, state.getPromotion().getRepositoryId())) {
            	// Only if the agent granted promotion was found and removed will we remove the promotion
            	// state for this order.
                if (pPromotionStates.removePromotionState(state)) {
                    // The wallet is only touched once both the profile entry and the state are
                    // gone.
                    removeItemFromWallet(state.getPromotion(), pWallet);
                    isRemoved = true;
                }
            }
        } catch (RepositoryException ex) {
            throw new CommerceException(ex);
        }
        return isRemoved;
    }

    /* add all the global promotions for the given profile. This is used when the current
     * promotion state list is initialized.
     *
     * @param pProfile The profile associated with the order.
     *
     * @return The collection of all global promotions.
     */
    @SuppressWarnings("unchecked")
    public List<RepositoryItem> getGlobalPromotions(Profile pProfile) {
    	
    	// Merges the global promotions of all four engines in the order item, order, shipping,
    	// tax, keeping the first occurrence. Each engine must be a PricingEngineService at
    	// runtime, or the cast throws ClassCastException.
    	List<RepositoryItem> allPromotions = new ArrayList<RepositoryItem>();
    	
    	addAllUnique(allPromotions,
    			((PricingEngineService) ((Object) getItemPricingEngine())).getGlobalPromotions()); 
    	addAllUnique(allPromotions,
    			((PricingEngineService) ((Object) getOrderPricingEngine())).getGlobalPromotions()); 
    	addAllUnique(allPromotions,
    			((PricingEngineService) getShippingPricingEngine()).getGlobalPromotions());  
    	addAllUnique(allPromotions,
    			((PricingEngineService) ((Object) getTaxPricingEngine())).getGlobalPromotions()); 
    	
        return allPromotions;
    }

    /**
     * This method will mark the promotion for inclusion in the given order or return. If the promotion is
     * currently in a void or an ignored state, it will be moved back into its usable state for the given
     * order or return, no longer marked as ignored and placed into the correct wallet.
     *
     * @param pPromoId The promotion to be included in the given order or return.
     * @param pWallet The promotion wallet to add the promotion to.
     * @param pPromotionStates The promotion states to add the promotion to.
     *
     * @throws CommerceException In case there was a problem including the promotion to the order.
     */
    public void includeForOrder(String pPromoId, PricingModelHolder pWallet,
            CurrentPromotionStates pPromotionStates) throws CommerceException {

        // The loop works on a copy because it removes and re-adds states. An empty state map
        // leaves nothing to include.
        List<PromotionState> states = new ArrayList<PromotionState>();
        Map<String, List<PromotionState>> promoStates = pPromotionStates.getPromotionStates();
        if (!promoStates.isEmpty()) {
            states.addAll(promoStates.get(pPromoId));
        }

        // We have at least one promotion associated to this promotion on this order.
        for (PromotionState state : states) {
            // We only have to fix any states that are set to void or ignored.
            if (state.getCurrentState() == 5 ||
                    state.getCurrentState() == 6) {

                // Only states in code 5 or 6, the codes excludeForOrder moves states into, are
                // handled.
                if (pPromotionStates.removePromotionState(state)) {

                    // The target list follows the profile flags in priority order: active (1),
                    // then agent granted (2), then close (4), otherwise code 8. A promotion that
                    // is both active and agent granted therefore returns to code 1.
                    if (state.isActive()) {
                        pPromotionStates.addPromotionState(state, 1);
                    } else if (state.isAgentGranted()) {
                        pPromotionStates.addPromotionState(state, 2);
                    } else if (state.isClose()) {
                        pPromotionStates.addPromotionState(state, 4);
                    } else {
                        pPromotionStates.addPromotionState(state, 8);
                    }

                    // The wallet only receives the promotion if isUsable allows it. The ignored
                    // flag is cleared last, so a CommerceException from the wallet step leaves the
                    // state moved but still ignored.
                    addItemToWallet(state.getPromotion(), pWallet);
                    state.setIgnored(false);
                }
            }
        }
    }

    /**
     * This method will exclude the promotion on the current order if this order is currently
     * in an applied state. If this order is in the close or usable state, we will set this
     * promotion IGNORED for the given order.
     *
     * @param pPromoId The promotion to be excluded from the given order.
     * @param pWallet The promotion wallet to add the promotion to.
     * @param pPromotionStates The promotion states to add the promotion to.
     *
     * @throws CommerceException In case there was a problem excluding the promotion from the order.
     */
    public void excludeForOrder(String pPromoId, PricingModelHolder pWallet,
            CurrentPromotionStates pPromotionStates) throws CommerceException {

        // The loop works on a copy for the same reason as includeForOrder.
        List<PromotionState> states = new ArrayList<PromotionState>();
        states.addAll(pPromotionStates.getPromotionStates().get(pPromoId));

        // We have at least one promotion associated to this promotion on this order.
        for (PromotionState state : states) {
            // The branches are tried in order, and each one attempts the removal itself, so a
            // state whose removal fails in one branch is tried again by the next. An applied state
            // goes to code 5 with its discount cleared and is marked considered. A close state
            // loses its close flag and goes to code 6, and any other state goes to code 6 as well.
            if (state.isApplied() && pPromotionStates.removePromotionState(state)) {

                state.setApplied(false);
                state.clearDiscount();
                pPromotionStates.addPromotionState(state, 5);
                state.setConsidered(true);
                removeItemFromWallet(state.getPromotion(), pWallet);
            } else if (state.isClose() && pPromotionStates.removePromotionState(state)) {

                state.setClose(false);
                pPromotionStates.addPromotionState(state, 6);
                removeItemFromWallet(state.getPromotion(), pWallet);
            } else if (pPromotionStates.removePromotionState(state)) {
                pPromotionStates.addPromotionState(state, 6);
                removeItemFromWallet(state.getPromotion(), pWallet);
            }
            // The ignored flag is set on every state of the promotion, including one whose removal
            // failed and which stays in its list. applyPromotion skips ignored states, so later
            // pricing will not upgrade them until includeForOrder clears the flag.
            state.setIgnored(true);
        }
    }

    /**
     * This method will update the wallet and current promotion states with all the promotions that
     * are found to be applied to the order. This will update the currentstates based on what is found
     * to be applied. This method will update the wallet and the promotion states for any additional
     * promotion that is added and remove promotions from the wallet and the promotions state if they
     * were removed from being applied on the order.
     *
     * <p/>Also this method will check to ensure that there are no promotions that were previously
     * close so that they are just now being marked as applied in the state lists.
     *
     * @param pProfile The profile associated with the order.
     * @param pOrder The order to be evaluated for promotions.
     * @param pWallet The promotion wallet to add the promotion to.
     * @param pPromotionStates The promotion states to add the promotion to.
     *
     * @throws CommerceException If there was a problem loading the previous close promotion
     * or creating the close promotion state.
     */
    @SuppressWarnings("unchecked")
    public void updateWallet(Profile pProfile, Order pOrder, PricingModelHolder pWallet,
            CurrentPromotionStates pPromotionStates) throws CommerceException {

        // Ensure that all close promotions stay still in a close state.
        List<RepositoryItem> closenessQualifiers =
                getPromotionUpsellTools().compileAllClosenessQualifiers(pOrder);

        // The close list is copied because states that are no longer close are removed from it
        // inside the loop.
        List<PromotionState> closePromotionStates = new ArrayList<PromotionState>();
        closePromotionStates.addAll(pPromotionStates.getClose());

        try {
            // Remove any close promotions that are no longer close
            for (PromotionState state : closePromotionStates) {
                boolean found = false;
                for (RepositoryItem closenessQualifier : closenessQualifiers) {
                    // Qualifiers without a promotion (the vacuous ones handled below) never match.
                    RepositoryItem item = (RepositoryItem) closenessQualifier.getPropertyValue("promotion");
                    if (item != null) {
                        if (item.getRepositoryId().equals(state.getPromotion().getRepositoryId())) {
                            found = true;
                            break;
                        }
                    }
                }

                // A state that is no longer close is replaced, not moved. The old object is
                // dropped and a new one is built from the profile and order. The wallet flag
                // returned by createUnappliedPromotionState is not used, so the wallet keeps what
                // it held.
                if (!found) {
                    // The promotion was close and no longer is close.
                    pPromotionStates.removePromotionState(state);
                    createUnappliedPromotionState(state.getPromotion(), pProfile, pOrder, pPromotionStates);
                }
            }
        } catch (RepositoryException e) {
            throw new CommerceException(e);
        }

        // Update the states to include any promotions that are close.
        for (RepositoryItem closenessQualifier : closenessQualifiers) {
        	RepositoryItem item = (RepositoryItem) closenessQualifier.getPropertyValue("promotion");
            if (item == null) {
                // This happens in the case of Vacuous closeness qualifiers.
                continue;
            }

            if (pPromotionStates.isHasPromotionKey(item.getRepositoryId())) {
                List<PromotionState> closeStates = new ArrayList<PromotionState>();
                closeStates.addAll(pPromotionStates.getPromotionStateKeyValues(item.getRepositoryId()));

                for (PromotionState state : closeStates) {
                    // Ensure that all the promotions in this close have their close flag set.
                    if (state.getCurrentState() != 4) {
                        // A state already in code 4 is left alone. An applied state (code 3)
                        // becomes close with a zero discount. applyPromotions at the end can move
                        // it back to applied while the order still carries its adjustment, since
                        // close processing runs first.
                        if (state.getCurrentState() == 3) {
                            state.setApplied(false);
                            state.setDiscount(0);
                        }
                        state.setClose(true);

                        // The close flag is set even when the state cannot be moved into code 4.
                        if (pPromotionStates.removePromotionState(state)) {
                            pPromotionStates.addPromotionState(state, 4);
                        }
                    }
                }
            } else {
                // No promotion state was found for this close promotion so generate one.
                pPromotionStates.addPromotionState(generateClosePromotionState(item, pProfile), 4);
            }
        }

        // Applied promotions are read from the order after close handling, so the applied
        // reconciliation below has the last word.
        List<AppliedPromotion> appliedPromotions = getAppliedPromotions(pOrder);

        // Loop through the current applied states and mark the ones which are no longer applied as void.
        List<PromotionState> states = new ArrayList<PromotionState>();
        states.addAll(pPromotionStates.getApplied());

        for (PromotionState state : states) {
            boolean isApplied = false;
            for (AppliedPromotion appliedPromotion : appliedPromotions) {

                // Comparing the ids with compareTo == 0 gives the same result as equals.
                if (appliedPromotion.getPromotion().getRepositoryId().compareTo(state.getPromotion().getRepositoryId()) == 0) {
                    isApplied = true;
                    break;
                }
            }

            if (!isApplied) {
                if (pPromotionStates.removePromotionState(state)) {
                    // This item is now not applied so mark it as void.
                    state.setApplied(false);
                    state.clearDiscount();
                    pPromotionStates.addPromotionState(state, 5);
                    state.setConsidered(true);
                }
            }
        }

        // Reconciles applied counts, upgrades states and adds newly applied promotions to the
        // wallet. States voided above have already left the applied list, so they do not count as
        // current.
        applyPromotions(appliedPromotions, pProfile, pWallet, pPromotionStates);
    }

    /**
     * This method will initialize the wallet with the contents that are considered UPSELL
     * or in an applied state. This method will update the wallet with all applied promotions and close promotions. Then
     * the current state list will be populated with the active, grant, unapplied as well as
     * with the close as well as the applied promotions. The unapplied are obtained from a comparison
     * of the close promotions as well as the active and granted promotions. This will return any
     * successful results as well as any unsuccessful results in the current promotion states.
     *
     * @param pProfile The profile to initialize the promotion states for.
     * @param pOrder The order to initialize the promotion states for.
     * @param pWallet The promotion wallet to add the promotion to.
     * @param pPromotionStates The promotion states to add the promotion to.
     *
     * @throws CommerceException If there was a problem initializing the promotion states
     */
    public void initializeWallet(Profile pProfile, Order pOrder, PricingModelHolder pWallet,
            CurrentPromotionStates pPromotionStates) throws CommerceException {
        // The wallet is rebuilt from scratch. It is emptied first and then refilled only with
        // promotions for which a state is created and which isUsable accepts.
        try {
            // Clear and update the wallet as well as the promotion states.
            clearWallet(pWallet);

            // Clear out all agent granted promotions.
            @SuppressWarnings("unchecked")
            List<RepositoryItem> agentGrantedPromotions =
                    (List<RepositoryItem>) pProfile.getPropertyValue(getAgentGrantedPromotionsProperty());
            // Agent grants not yet saved through saveAgentGrantedPromotions are discarded here.
            // The list is cleared in place and set back on the profile.
            agentGrantedPromotions.clear();
            pProfile.setPropertyValue(getAgentGrantedPromotionsProperty(), agentGrantedPromotions);
            // Collect the adjustments of all the promotions applied to the order.
            List<PricingAdjustment> orderAdjustments = new ArrayList<PricingAdjustment>();
            List<PricingAdjustment> taxAdjustments = new ArrayList<PricingAdjustment>();
            List<PricingAdjustment> itemAdjustments = new ArrayList<PricingAdjustment>();
            List<PricingAdjustment> shippingAdjustments = new ArrayList<PricingAdjustment>();

            // Unapplied states are created before the applied ones. That way applyPromotions finds
            // a state for every promotion already held and upgrades it, instead of adding a second
            // state for the same promotion.
            getPromotionTools().getOrderPromotions(pOrder, orderAdjustments, taxAdjustments, itemAdjustments,
                    shippingAdjustments, true);

            // Add in all the active promotions into the promotion states and wallet.
            createUnappliedPromotionStates(getActivePromotions(pProfile), pProfile,
                    pOrder, pWallet, pPromotionStates);

            // Add in all the agent granted promotions into the promotion states and wallet.
            createUnappliedPromotionStates(getAgentGrantedPromotions(pProfile), pProfile,
                    pOrder, pWallet, pPromotionStates);

            // Add in all the global promotions into the promotion states and wallet.
            createUnappliedPromotionStates(getGlobalPromotions(pProfile), pProfile,
                    pOrder, pWallet, pPromotionStates);

            // Create all applied promotion states.
            List<AppliedPromotion> allApplied = new ArrayList<AppliedPromotion>();
            // Zero amount item and order adjustments are dropped, while shipping and tax
            // adjustments are kept even at zero, matching getAppliedPromotions.
            allApplied.addAll(getAppliedPromotionsFromAdjustments(itemAdjustments, false));
            allApplied.addAll(getAppliedPromotionsFromAdjustments(orderAdjustments, false));
            allApplied.addAll(getAppliedPromotionsFromAdjustments(shippingAdjustments, true));
            allApplied.addAll(getAppliedPromotionsFromAdjustments(taxAdjustments, true));

            // Add all the promotions into the applied states.
            applyPromotions(allApplied, pProfile, pWallet, pPromotionStates);
        } catch (RepositoryException ex) {
            throw new CommerceException(ex);
        }
    }

    /**
     * This method will check if a given promotion is stored in the given order as a
     * promotion stored as a close qualifier.
     *
     * @param pPromoId The repository id of the promotion to check.
     * @param pOrder The order to be checked.
     *
     * @return Indicates if the promotion is close.
     */
    public boolean isClose(String pPromoId, Order pOrder) {
        boolean isClose = false;
        PromotionUpsellTools promotionUpsellTools = getPromotionUpsellTools();
        List<RepositoryItem> closenessQualifiers = promotionUpsellTools.compileAllClosenessQualifiers(pOrder);

        // Every qualifier is scanned with no early exit, and qualifiers without a promotion are
        // skipped. The qualifiers are compiled anew on each call.
        for (RepositoryItem closenessQualifier : closenessQualifiers) {
            RepositoryItem promotion = (RepositoryItem) closenessQualifier.getPropertyValue("promotion");

            if (promotion != null) {
                if (promotion.getRepositoryId().equals(pPromoId)) {
                    isClose = true;
                }
            }
        }

        return isClose;
    }

    /**
     * This method will check if a given promotion is a future promotion and
     * so is not useable.
     *
     * @param pPromotion The promotion to check.
     *
     * @return Indicates if the promotion is in the future and not usable.
     */
    public boolean isFuture(RepositoryItem pPromotion) {
    	// Any promotion rejected by isUsable counts as future here, and null is never future.
    	if (pPromotion != null) {
            // If the promotion in not usable then it is in the future.
	   		return !getPromotionTools().isUsable(pPromotion);
    	}
    	
    	return false;
    }

    /**
     * This method will check if a given promotion is in the given profile. This will
     * search for the promotion on all the properties passed into this instance.
     *
     * @param pProfile The profile to check.
     * @param pPromoId The repository id of the promotion to check.
     *
     * @return Indicates if the promotion is active in the profile.
     * @throws CommerceException In case there was a problem.
     */
    @SuppressWarnings("unchecked")
    public boolean isActivePromotion(Profile pProfile, String pPromoId) throws CommerceException {
        boolean found = false;

        // A null id returns false without reading the profile.
        if (pPromoId == null) {
            return false;
        }

        try {
            String[] profileProps = getProfileProperties();
            for (int i = 0; i < profileProps.length; i++) {
                // Null entries and the agent granted property are skipped, so agent grants are
                // reported only by isAgentGrantedPromotion.
                if (profileProps[i] == null || profileProps[i].equals(getAgentGrantedPromotionsProperty())) {
                    continue;
                }

                List<RepositoryItem> promotions = (List<RepositoryItem>) pProfile.getPropertyValue(profileProps[i]);
                for (RepositoryItem promotionHolder : promotions) {
                    // Holders may be status items or promotions, and both resolve to the
                    // promotion.
                    RepositoryItem promotion = getPromotionFromItem(promotionHolder);
                    if (pPromoId.equals(promotion.getRepositoryId())) {
                        found = true;
                        // The break leaves only the inner loop. The remaining properties are still
                        // read, but found stays true.
                        break;
                    }
                }
            }


        } catch (RepositoryException ex) {
            throw new CommerceException(ex);
        }

        return found;
    }

    /**
     * This method will return if the promotion being passed in is in the profile's agent granted
     * promotions list. If this promotion is stored there, the method will return true, else the
     * method will return false.
     *
     * @param pProfile The profile to check the contents for the promotion.
     * @param pPromoId The name of the promotion to find.
     *
     * @return Indicates if this promotion resides in the profile.
     *
     * @throws CommerceException In case there was a problem retrieving the profile.
     */
    @SuppressWarnings("unchecked")
    public boolean isAgentGrantedPromotion(Profile pProfile, String pPromoId) throws CommerceException {

        boolean found = false;

        if (pPromoId == null) {
            return false;
        }

        try {
            List<RepositoryItem> promotions =
                (List<RepositoryItem>) pProfile.getPropertyValue(getAgentGrantedPromotionsProperty());
            for (RepositoryItem item : promotions) {
                // Status items resolve to their promotion before the ids are compared.
                RepositoryItem promotion = getPromotionFromItem(item);
                if (pPromoId.equals(promotion.getRepositoryId())) {
                    found = true;
                    break;
                }
            }
        } catch (RepositoryException ex) {
            throw new CommerceException(ex);
        }

        return found;
    }

    /**
     * This method will return if the given promotion is an item type of promotion. The validation
     * is done by loading the class type from the repository.
     *
     * @param pItem The promotion to check.
     *
     * @return Indicates if the promotion is a item type promotion.
     * @throws CommerceException In case there is a problem validating the promotion.
     */
    public boolean isItemTypePromotion(RepositoryItem pItem) throws CommerceException {

        boolean isItemType = false;
        try {
            // Each call looks up the configured descriptor in the promotion repository and tests
            // the item with isInstance.
            isItemType = getPromotionRepository()
                    .getItemDescriptor(getItemDiscountItemDescriptorName()).isInstance(pItem);
        } catch (RepositoryException ex) {
            throw new CommerceException(ex);
        }

        return isItemType;
    }

    /**
     * This method will return if the given promotion is an order type of promotion. The validation
     * is done by loading the class type from the repository.
     *
     * @param pItem The promotion to check.
     *
     * @return Indicates if the promotion is a order type promotion.
     * @throws CommerceException In case there is a problem validating the promotion.
     */
    public boolean isOrderTypePromotion(RepositoryItem pItem) throws CommerceException {

        boolean isOrderType = false;
        try {
            isOrderType = getPromotionRepository()
                    .getItemDescriptor(getOrderDiscountItemDescriptorName()).isInstance(pItem);
        } catch (RepositoryException ex) {
            throw new CommerceException(ex);
        }

        return isOrderType;
    }

    /**
     * This method will return if the given promotion is an shipping type of promotion. The validation
     * is done by loading the class type from the repository.
     *
     * @param pItem The promotion to check.
     *
     * @return Indicates if the promotion is a shipping type promotion.
     * @throws CommerceException In case there is a problem validating the promotion.
     */
    public boolean isShippingTypePromotion(RepositoryItem pItem) throws CommerceException {

        boolean isShippingType = false;
        try {
            isShippingType = getPromotionRepository()
                    .getItemDescriptor(getShippingDiscountItemDescriptorName()).isInstance(pItem);
        } catch (RepositoryException ex) {
            throw new CommerceException(ex);
        }

        return isShippingType;
    }

    /**
     * This method will return if the given promotion is an tax type of promotion. The validation
     * is done by loading the class type from the repository.
     *
     * @param pItem The promotion to check.
     *
     * @return Indicates if the promotion is a tax type promotion.
     * @throws CommerceException In case there is a problem validating the promotion.
     */
    public boolean isTaxTypePromotion(RepositoryItem pItem) throws CommerceException {

        boolean isTaxType = false;
        try {
            isTaxType = getPromotionRepository()
                    .getItemDescriptor(getTaxDiscountItemDescriptorName()).isInstance(pItem);
        } catch (RepositoryException ex) {
            throw new CommerceException(ex);
        }

        return isTaxType;
    }

    /**
     * This method will attempt to acquire the promotion based on the repository id.
     *
     * @param pPromoId The promotion to load.
     *
     * @return The loaded promotion.
     *
     * @throws CommerceException In case the promotion cannot be loaded.
     */
    public RepositoryItem getPromotionById(String pPromoId)
            throws CommerceException {
        RepositoryItem promotion = null;
        try {
            promotion =
                    getPromotionTools().getPromotions().
                            getItem(pPromoId, getPromotionTools().getBasePromotionItemType());
        } catch (RepositoryException ex) {
            throw new CommerceException(ex);
        }

        return promotion;
    }

    /**
     * This method will return the promotion id from the potential promotion status being
     * passed in.
     *
     * @param pItem The item of either promotion or promotion status.
     *
     * @return The repository id from the promotion.
     * @throws RepositoryException In case there is a problem building the key.
     */
    protected String getPromotionIdFromItem(RepositoryItem pItem) throws RepositoryException {
        String id = null;

        // A status item is resolved through its promotion property, and any other item is taken to
        // be the promotion itself.
        if (isPromotionStatusItem(pItem)) {
            id = getPromotionFromPromotionStatus(pItem).getRepositoryId();
        } else {
            id = pItem.getRepositoryId();
        }

        return id;
    }

    /**
     * This method will return the promotion from the potential promotion status being
     * passed in.
     *
     * @param pItem The item of either promotion or promotion status.
     *
     * @return The promotion.
     * @throws RepositoryException In case there is a problem building the key.
     */
    protected RepositoryItem getPromotionFromItem(RepositoryItem pItem) throws RepositoryException {
        RepositoryItem promotionItem = pItem;
        if (isPromotionStatusItem(pItem)) {
            promotionItem = getPromotionFromPromotionStatus(pItem);
        }

        return promotionItem;
    }

    /**
     * This method will return the promotion from the promotion status.
     *
     * @param pPromotionStatus The promotion status to load the promotion from.
     *
     * @return The loaded promotion.
     */
    protected RepositoryItem getPromotionFromPromotionStatus(RepositoryItem pPromotionStatus) {
        // A null status gives a null promotion.
        return (RepositoryItem) (pPromotionStatus == null ? null : 
                pPromotionStatus.getPropertyValue(getPromotionTools().getPromoStatusPromoProperty()));
    }

    /**
     * This method will find the given promotion and will add this promotion to the correct
     * collection (ItemPricingModels, OrderPricingModels, ShippingPricingModels and
     * TaxPricingModels).
     *
     * @param pItem Promotion to add to the wallet.
     * @param pWallet The wallet to add the promotion to.
     *
     * @throws CommerceException In case there is a problem.
     */
    protected void addItemToWallet(RepositoryItem pItem, PricingModelHolder pWallet)
            throws CommerceException {
        // Promotions rejected by isUsable never enter the wallet. The type checks run in the order
        // item, order, shipping, tax and the first match wins. A promotion of none of these types
        // is ignored.
        if (getPromotionTools().isUsable(pItem)) {

            if (isItemTypePromotion(pItem)) {
                addItemPromotionToWallet(pItem, pWallet);
            } else if (isOrderTypePromotion(pItem)) {
                addOrderPromotionToWallet(pItem, pWallet);
            } else if (isShippingTypePromotion(pItem)) {
                addShippingPromotionToWallet(pItem, pWallet);
            } else if (isTaxTypePromotion(pItem)) {
                addTaxPromotionToWallet(pItem, pWallet);
            }
        }
    }

    /**
     * This method will find the given promotion and will remove this promotion from the correct
     * collection (ItemPricingModels, OrderPricingModels, ShippingPricingModels and
     * TaxPricingModels).
     *
     * @param pItem Promotion to remove from the wallet.
     * @param pWallet The wallet to remove the promotion from.
     *
     * @throws CommerceException In case there is a problem.
     */
    protected void removeItemFromWallet(RepositoryItem pItem, PricingModelHolder pWallet)
            throws CommerceException {
        // There is no usability check, so removal is attempted for any promotion.
        // Collection.remove drops one occurrence, so a promotion held twice keeps one entry. The
        // collection is changed in place and then set back on the wallet.
        if (isItemTypePromotion(pItem)) {
            Collection<RepositoryItem> items = pWallet.getItemPricingModels();
            if (items != null) {
                if (items.contains(pItem)) {
                    items.remove(pItem);
                    pWallet.setItemPricingModels(items);
                }
            }
        } else if (isOrderTypePromotion(pItem)) {
            Collection<RepositoryItem> items = pWallet.getOrderPricingModels();
            if (items != null) {
                if (items.contains(pItem)) {
                    items.remove(pItem);
                    pWallet.setOrderPricingModels(items);
                }
            }
        } else if (isShippingTypePromotion(pItem)) {
            Collection<RepositoryItem> items = pWallet.getShippingPricingModels();
            if (items != null) {
                if (items.contains(pItem)) {
                    items.remove(pItem);
                    pWallet.setShippingPricingModels(items);
                }
            }
        } else if (isTaxTypePromotion(pItem)) {
            Collection<RepositoryItem> items = pWallet.getTaxPricingModels();
            if (items != null) {
                if (items.contains(pItem)) {
                    items.remove(pItem);
                    pWallet.setTaxPricingModels(items);
                }
            }
        }
    }

    /**
     * This method will determine if the item being passed into this method is a promotion status.
     *
     * @param pItem The item to check to see if a promotion status.
     *
     * @return Indicates if the item is a promotion status.
     * @throws RepositoryException In case there is a problem determining if this item is a PS.
     */
    protected boolean isPromotionStatusItem(RepositoryItem pItem)
            throws RepositoryException {

        return pItem.getItemDescriptor().getItemDescriptorName().
                equals(getPromotionTools().getPromoStatusDescriptorName());
    }

    /**
     * This method will retrieve the amount that was discounted by this promotion. If this promotion
     * is found to be applied on the PriceInfo, then this method will return the amount of the
     * discount, if not or the assumption was wrong, then this will return a zero as the discount amount.
     *
     * @param pPromoId The repository id of the promotion to find the discount amount.
     * @param pPriceInfo The price info to evaluate the discount.
     *
     * @return The discount applied.
     */
    protected double getPromotionDiscountAmount(String pPromoId, AmountInfo pPriceInfo) {
        double amount = 0;
        @SuppressWarnings("unchecked")
        List<PricingAdjustment> adjustments = pPriceInfo.getAdjustments();

        // Only the first adjustment for the promotion counts, and the result is 0 when none
        // matches. Adjustments without a pricing model are skipped.
        for (PricingAdjustment adjustment : adjustments) {
            RepositoryItem promotion = adjustment.getPricingModel();
            if (promotion != null) {
                if (promotion.getRepositoryId().equals(pPromoId)) {
                    amount = adjustment.getTotalAdjustment();
                    break;
                }
            }
        }

        return amount;
    }

    /**
     * This method will compile all the profile active promotions into a
     * single collection to be evaluated. This will extract all the active promotions
     * from all the profile property promotion lists except for the agent granted promotions.
     *
     * @param pProfile The profile to get all the active promotions from.
     *
     * @return The collection of all active promotion items.
     * @throws RepositoryException In case there is a problem querying the profile properties.
     */
    @SuppressWarnings("unchecked")
    protected List<RepositoryItem> getActivePromotions(Profile pProfile)
            throws RepositoryException {
        List<RepositoryItem> activePromotions = new ArrayList<RepositoryItem>();

        String[] profileProps = getProfileProperties();
        for (int i = 0; i < profileProps.length; i++) {
            if (profileProps[i] == null || profileProps[i].equals(getAgentGrantedPromotionsProperty())) {
                continue;
            }

            List<RepositoryItem> promotions = 
                (List<RepositoryItem>) pProfile.getPropertyValue(profileProps[i]);
            for (RepositoryItem promotionHolder : promotions) {
                // Status items resolve to their promotion. A promotion held in several properties
                // appears once per holder.
                activePromotions.add(getPromotionFromItem(promotionHolder));
            }
        }

        return activePromotions;
    }

    /**
     * This method will compile all the promotions from the agent granted promotion list into
     * a singular list.
     *
     * @param pProfile The profile to get the agent granted promotions from.
     *
     * @return The collection of all agent granted promotion items.
     * @throws RepositoryException In case there is a problem querying the profile properties.
     */
    @SuppressWarnings("unchecked")
    protected List<RepositoryItem> getAgentGrantedPromotions(Profile pProfile)
            throws RepositoryException {
        List<RepositoryItem> agentPromotions = new ArrayList<RepositoryItem>();
        List<RepositoryItem> promotions =
                (List<RepositoryItem>) pProfile.getPropertyValue(getAgentGrantedPromotionsProperty());

        for (RepositoryItem promotionHolder : promotions) {
            // Status items resolve to their promotion, so the list holds promotions only.
            agentPromotions.add(getPromotionFromItem(promotionHolder));
        }

        return agentPromotions;
    }

    /**
     * This method will add the item type promotion to the wallet.
     *
     * @param pItem The item promotion to be added.
     * @param pWallet The wallet holding the promotion.
     */
    protected void addItemPromotionToWallet(RepositoryItem pItem, PricingModelHolder pWallet) {
        // A null collection is replaced by an empty list first so the copy below always has a
        // source.
        if (pWallet.getItemPricingModels() == null) {
            pWallet.setItemPricingModels(new ArrayList<RepositoryItem>());
        }
        // The engine adds to a fresh copy, and the copy then replaces the wallet collection. The
        // collection the wallet held before is therefore not changed.
        List<RepositoryItem> pricingModels = new ArrayList<RepositoryItem>();

        @SuppressWarnings("unchecked")
        Collection<RepositoryItem> itemPricingModels = pWallet.getItemPricingModels();
        pricingModels.addAll(itemPricingModels);
        
        ((PricingEngineService) ((Object) getItemPricingEngine())).addPromotionToList(pItem, pricingModels, pWallet.getProfile());
        pWallet.setItemPricingModels(pricingModels);
    }

    /**
     * This method will add the order type promotion to the
     * wallet.
     *
     * @param pItem The order promotion to be added.
     * @param pWallet The wallet holding the promotion.
     */
    protected void addOrderPromotionToWallet(RepositoryItem pItem, PricingModelHolder pWallet) {
        // Same steps as addItemPromotionToWallet, using the order engine and the order pricing
        // models.
        if (pWallet.getOrderPricingModels() == null) {
            pWallet.setOrderPricingModels(new ArrayList<RepositoryItem>());
        }
        List<RepositoryItem> pricingModels = new ArrayList<RepositoryItem>();

        @SuppressWarnings("unchecked")
        Collection<RepositoryItem> orderPricingModels = pWallet.getOrderPricingModels();
        pricingModels.addAll(orderPricingModels);
        
        ((PricingEngineService) ((Object) getOrderPricingEngine()))
        		.addPromotionToList(pItem, pricingModels, pWallet.getProfile());
        pWallet.setOrderPricingModels(pricingModels);
    }

    /**
     * This method will add the shipping type promotion to the
     * wallet.
     *
     * @param pItem The shipping promotion to be added.
     * @param pWallet The wallet holding the promotion.
     */
    protected void addShippingPromotionToWallet(RepositoryItem pItem, PricingModelHolder pWallet) {
        // Same steps as addItemPromotionToWallet, using the shipping engine and the shipping
        // pricing models.
        if (pWallet.getShippingPricingModels() == null) {
            pWallet.setShippingPricingModels(new ArrayList<RepositoryItem>());
        }
        List<RepositoryItem> pricingModels = new ArrayList<RepositoryItem>();

        @SuppressWarnings("unchecked")
        Collection<RepositoryItem> shippingPricingModels = pWallet.getShippingPricingModels();
        pricingModels.addAll(shippingPricingModels);

        ((PricingEngineService) getShippingPricingEngine())
        		.addPromotionToList(pItem, pricingModels, pWallet.getProfile());
        pWallet.setShippingPricingModels(pricingModels);
    }

    /**
     * This method will add the tax type promotion to the
     * wallet.
     *
     * @param pItem The tax promotion to be added.
     * @param pWallet The wallet holding the promotion.
     */
    protected void addTaxPromotionToWallet(RepositoryItem pItem, PricingModelHolder pWallet) {
        // Same steps as addItemPromotionToWallet, using the tax engine and the tax pricing models.
        if (pWallet.getTaxPricingModels() == null) {
            pWallet.setTaxPricingModels(new ArrayList<RepositoryItem>());
        }
        List<RepositoryItem> pricingModels = new ArrayList<RepositoryItem>();

        @SuppressWarnings("unchecked")
        Collection<RepositoryItem> taxPricingModels = pWallet.getTaxPricingModels();
        pricingModels.addAll(taxPricingModels);

        ((PricingEngineService) ((Object) getTaxPricingEngine()))
        		.addPromotionToList(pItem, pricingModels, pWallet.getProfile());
        pWallet.setTaxPricingModels(pricingModels);
    }

    /**
     * This method will clear the content of the given promotion wallet.
     *
     * @param pWallet The wallet to be cleared.
     */
    protected void clearWallet(PricingModelHolder pWallet) {

        // New lists are set instead of clearing the old ones, so a caller holding a previous
        // collection keeps its contents.
        pWallet.setItemPricingModels(new ArrayList<RepositoryItem>());
        pWallet.setOrderPricingModels(new ArrayList<RepositoryItem>());
        pWallet.setShippingPricingModels(new ArrayList<RepositoryItem>());
        pWallet.setTaxPricingModels(new ArrayList<RepositoryItem>());
    }

    /**
     * This method will add each item of the source list into the target list
     * unless the target list already contains it.
     *
     * @param pTarget The list to add the items to.
     * @param pSource The list of items to be added.
     */
    protected void addAllUnique(List<RepositoryItem> pTarget, List<RepositoryItem> pSource) {
    	
		// contains compares with equals and scans the whole target, so the cost grows with the
		// product of both sizes.
		for (RepositoryItem item : pSource) {
			if (!pTarget.contains(item)) pTarget.add(item);
		}
    }
    
    /**
     * This method will create all UNAPPLIED states for the given promotions and
     * add them to the wallet and the promotion states.
     *
     * @param pPromotions Collection of promotions to be created for the wallet.
     * @param pProfile The profile for this wallet and state.
     * @param pOrder The order associated with this wallet and states instance.
     * @param pWallet The wallet area to add the promotions to.
     * @param pPromotionStates The promotion states to add the promotions to.
     *
     * @throws RepositoryException In case there was a problem evaluating the contents of a promotion.
     * @throws CommerceException In case there was a problem creating the given promotion.
     */
    public void createUnappliedPromotionStates(Collection<RepositoryItem> pPromotions, Profile pProfile,
            Order pOrder, PricingModelHolder pWallet, CurrentPromotionStates pPromotionStates)
                    throws RepositoryException, CommerceException {

        // The wallet only receives promotions for which the state method returns true, which
        // leaves out future promotions.
        for (RepositoryItem item : pPromotions) {
            if (createUnappliedPromotionState(item, pProfile, pOrder, pPromotionStates)) {
                addItemToWallet(item, pWallet);
            }
        }
    }

    /**
     * This method will add an unapplied promotion state for the given promotion to the
     * promotion states. The state is chosen by checking, in order, if the promotion is
     * close, in the future, active on the profile or agent granted; otherwise it is added
     * as a usable promotion that is not held by the profile.
     *
     * @param pPromotion Promotion to add to the promotion states.
     * @param pProfile The profile associated with the promotion state
     * @param pOrder The order associated with the promotion state.
     * @param pPromotionStates The current state of the promotions for this order.
     *
     * @return Indicates if the promotion should be added to the wallet.
     *
     * @throws RepositoryException In case there is a problem creating the states.
     * @throws CommerceException In case there is a problem creating the states.
     */
    protected boolean createUnappliedPromotionState(RepositoryItem pPromotion, Profile pProfile,
            Order pOrder, CurrentPromotionStates pPromotionStates)
                    throws RepositoryException, CommerceException {

        boolean isAddToWallet = false;

        // The checks run in this order, so close wins over future, active and agent granted. Close
        // promotions still go to the wallet. The qualifiers are compiled again for every promotion
        // checked.
        if (isClose(pPromotion.getRepositoryId(), pOrder)) {
            pPromotionStates.addPromotionState(generateClosePromotionState(pPromotion, pProfile), 4);
            isAddToWallet = true;
        } else if (isFuture(pPromotion)) {
            // Future promotions get a state but no wallet entry.
            pPromotionStates.addPromotionState(generateFuturePromotionState(pPromotion, pProfile), 7);
        } else if (isActivePromotion(pProfile, pPromotion.getRepositoryId())) {
            // Active on the profile takes priority over agent granted.
            pPromotionStates.addPromotionState(generateUsablePromotionState(pPromotion, pProfile), 1);
            isAddToWallet = true;
        } else if (isAgentGrantedPromotion(pProfile, pPromotion.getRepositoryId())) {
            pPromotionStates.addPromotionState(generateUsablePromotionState(pPromotion, pProfile), 2);
            // Add the promotion to the wallet.
            isAddToWallet = true;
        } else {
            // Usable promotions held in neither profile list end up here, which is where global
            // promotions not on the profile land.
            pPromotionStates.addPromotionState(generateUsablePromotionState(pPromotion, pProfile), 8);
            isAddToWallet = true;
        }
        return isAddToWallet;
    }

    /**
     * This method will create a new instance of a promotion state that conforms to an applied
     * state being passed into this method.
     *
     * @param pPromotion The promotion to be added.
     * @param pProfile The profile for this order.
     * @param pDiscountAmount The discount to be set on this new state.
     *
     * @return The items promotion state with an applied state set.
     * @throws CommerceException In case there is a problem.
     */
    protected PromotionState generateAppliedPromotionState(RepositoryItem pPromotion,
            Profile pProfile, double pDiscountAmount)
            throws CommerceException {

        // An applied state is always usable. Its active and agent granted flags come from the
        // profile and decide where unapplyStates puts it later.
        PromotionState ps = createPromotionState();
        ps.setPromotion(pPromotion);
        ps.setApplied(true);
        ps.setDiscount(pDiscountAmount);
        ps.setUsable(true);

        setPromotionStateProfileFlags(pPromotion, pProfile, ps);

        return ps;
    }

    /**
     * This method will create a new instance of a promotion state that conforms to a close qualifier
     * or tripped closeness qualifier.
     *
     * @param pPromotion The promotion to be added.
     * @param pProfile The profile for this order.
     *
     * @return The items promotion state with a close state set.
     *
     * @throws CommerceException In case there is a problem.
     */
    protected PromotionState generateClosePromotionState(RepositoryItem pPromotion, Profile pProfile)
            throws CommerceException {

        return generateUnappliedPromotionState(pPromotion, pProfile, true, true);
    }

    /**
     * This method will create a new instance of a promotion state that conforms to a usable
     * status for this promotion state.
     *
     * @param pPromotion The promotion to be added.
     * @param pProfile The profile for this order.
     *
     * @return The items promotion state with a usable state set.
     *
     * @throws CommerceException In case there is a problem.
     */
    protected PromotionState generateUsablePromotionState(RepositoryItem pPromotion, Profile pProfile)
            throws CommerceException {

        return generateUnappliedPromotionState(pPromotion, pProfile, false, true);
    }

    /**
     * This method will create a new instance of a promotion state that conforms to a future
     * status for this promotion state.
     *
     * @param pPromotion The promotion to be added.
     * @param pProfile The profile for this order.
     *
     * @return The items promotion state with a future state set.
     *
     * @throws CommerceException In case there is a problem.
     */
    protected PromotionState generateFuturePromotionState(RepositoryItem pPromotion, Profile pProfile)
            throws CommerceException {

        return generateUnappliedPromotionState(pPromotion, pProfile, false, false);
    }

    /**
     * This method will create a new instance of a promotion state that conforms to a not applied
     * state, in other words there is no $$ discount state associated to this promotion state.
     *
     * @param pPromotion The promotion to be added.
     * @param pProfile The profile for this order.
     * @param pClose Indicates if this promotion should be close.
     * @param pUsable Indicates if this promotion should be usable.
     *
     * @return The items promotion state with close and usable set.
     *
     * @throws CommerceException In case there is a problem.
     */
    protected PromotionState generateUnappliedPromotionState(RepositoryItem pPromotion, Profile pProfile,
            boolean pClose, boolean pUsable)
            throws CommerceException {

        // The callers pass close and usable as (true, true) for close, (false, true) for usable
        // and (false, false) for future.
        PromotionState ps = createPromotionState();

        ps.setPromotion(pPromotion);
        ps.setClose(pClose);
        ps.setUsable(pUsable);

        setPromotionStateProfileFlags(pPromotion, pProfile, ps);

        return ps;
    }

    /**
     * This method will check for certain general flags that relate back to the profile of the user
     * such as active or agent granted promotions and set the respective flags on the promotion state.
     *
     * @param pPromotion The promotion which is to be added to the promotion state.
     * @param pProfile The profile associated with the order.
     * @param pState The state object to be initialized.
     *
     * @throws CommerceException In case there is a problem.
     */
    protected void setPromotionStateProfileFlags(RepositoryItem pPromotion, Profile pProfile, PromotionState pState)
            throws CommerceException {

        // Each flag reads the profile lists again. Both flags are true when the promotion sits in
        // an active list and in the agent granted list.
        pState.setActive(isActivePromotion(pProfile, pPromotion.getRepositoryId()));
        pState.setAgentGranted(isAgentGrantedPromotion(pProfile, pPromotion.getRepositoryId()));
    }

    /**
     * This method will remove from the given profile the agent granted promotion
     * granted by the agent. We will remove the promotion and update the profile
     * and return true.
     *
     * @param pProfile The profile to have the promotion removed from.
     * @param pPromoId The promotion repository id to remove.
     *
     * @return True if the promotion was in the list and has been removed.
     *
     * @throws RepositoryException In case there was a problem accessing the profile.
     */
    @SuppressWarnings("unchecked")
    protected boolean removeAgentGrantedFromProfile(Profile pProfile, String pPromoId)
            throws RepositoryException {

        boolean isRemove = false;
        List<RepositoryItem> agentGrantedPromotions =
                (List<RepositoryItem>) pProfile.getPropertyValue(getAgentGrantedPromotionsProperty());

        // Only the first entry with the id is removed. The property is set back even when nothing
        // was removed.
        Iterator<RepositoryItem> it = agentGrantedPromotions.iterator();

        while (it.hasNext()) {
            RepositoryItem item = it.next();
            if (getPromotionIdFromItem(item).equals(pPromoId)) {
                it.remove();
                isRemove = true;
                break;
            }
        }

        pProfile.setPropertyValue(getAgentGrantedPromotionsProperty(), agentGrantedPromotions);

        return isRemove;
    }

    /**
     * This method will extract all the applied promotions for the given order
     * and will return the order promotion stored in the order.
     *
     * @param pOrder The order to extract all the applied promotions from.
     *
     * @return The applied promotions to the order.
     */
    protected List<AppliedPromotion> getAppliedPromotions(Order pOrder) {
        List<AppliedPromotion> appliedPromotions = new ArrayList<AppliedPromotion>();

        List<PricingAdjustment> orderAdjustments = new ArrayList<PricingAdjustment>();
        List<PricingAdjustment> taxAdjustments = new ArrayList<PricingAdjustment>();
        List<PricingAdjustment> itemAdjustments = new ArrayList<PricingAdjustment>();
        List<PricingAdjustment> shippingAdjustments = new ArrayList<PricingAdjustment>();

        // The lists are filled by getOrderPromotions. Zero amount item and order adjustments are
        // dropped, while shipping and tax adjustments are kept at zero.
        getPromotionTools().getOrderPromotions(pOrder, orderAdjustments, taxAdjustments,
                itemAdjustments, shippingAdjustments, true);

        appliedPromotions.addAll(getAppliedPromotionsFromAdjustments(itemAdjustments, false));
        appliedPromotions.addAll(getAppliedPromotionsFromAdjustments(orderAdjustments, false));
        appliedPromotions.addAll(getAppliedPromotionsFromAdjustments(shippingAdjustments, true));
        appliedPromotions.addAll(getAppliedPromotionsFromAdjustments(taxAdjustments, true));

        return appliedPromotions;
    }

    /**
     * This method will create a collection of applied promotions from the pricing
     * adjustments being passed into this method.
     *
     * @param pAdjustments The adjustments to extract the promotions from.
     * @param pAllowZeroAmount Indicate if zero amount discounts are to be allowed.
     *
     * @return The list of applied promotions.
     */
    protected List<AppliedPromotion>
            getAppliedPromotionsFromAdjustments(List<PricingAdjustment> pAdjustments, boolean pAllowZeroAmount) {
        List<AppliedPromotion> appliedPromotions = new ArrayList<AppliedPromotion>();

        for (PricingAdjustment adjustment : pAdjustments) {
            // Adjustments without a pricing model carry no promotion and are skipped. Example:
            // item adjustments A at -5.0 and B at 0.0 give one entry, A with -5.0, when
            // pAllowZeroAmount is false, and two entries when it is true.
            if (adjustment.getPricingModel() != null) {
                double amount = adjustment.getTotalAdjustment();
                if (amount != 0 || pAllowZeroAmount) {
                    AppliedPromotion applied = new AppliedPromotion();
                    applied.setDiscountAmount(amount);
                    applied.setPromotion(adjustment.getPricingModel());
                    appliedPromotions.add(applied);
                }
            }
        }

        return appliedPromotions;
    }

    /**
     * This method will create a new promotion state object for the use by this method.
     *
     * @return The promotion state object.
     */
    protected PromotionState createPromotionState() {
        return new PromotionState();
    }

    /**
     * This method will apply all promotions into the wallet and the promotion states.
     *
     * @param pApplied The applied promotions to be applied to the order.
     * @param pProfile The profile associated with this order and wallet and promotion states.
     * @param pWallet The wallet which holds the promotions.
     * @param pPromotionStates The promotion states which hold the promotions for this order and profile.
     *
     * @throws CommerceException In case there is a problem creating the promotion states.
     */
    protected void applyPromotions(List<AppliedPromotion> pApplied, Profile pProfile,
            PricingModelHolder pWallet, CurrentPromotionStates pPromotionStates)
            throws CommerceException {
        // Count up the number of instances of a promotion being applied to this order.

        Map<String, Integer> orderAppliedCounts = countPromotionInstances(pApplied);

        // Count up the number of instances of a promotion being applied from the current promotion
        // states.
        Map<String, Integer> currentAppliedCounts =
                countPromotionInstances(pPromotionStates.getApplied());


        // Loop through the current state of promotions and unapply any promotions
        // that are currently applied and no longer part of the applied list.
        List<PromotionState> statesToUnapply = new ArrayList<PromotionState>();
        // Current counts are taken before anything is unapplied. The states unapplied here belong
        // to promotions absent from the order, and the loop below only looks up counts for
        // promotions in the order, so those stale counts are never read.
        for (PromotionState state : pPromotionStates.getApplied()) {
            if (!orderAppliedCounts.containsKey(state.getPromotion().getRepositoryId())) {
                statesToUnapply.add(state);
            }
        }

        // Unapply all these states.
        unapplyStates(statesToUnapply, pPromotionStates);

        // First ensure that all promotions that are still applied have their discounts cleared.
        pPromotionStates.clearAllDiscounts();

        // Example: the order carries promotion A twice and the states hold one applied A, so
        // orderCount is 2 and currentCount is 1. The first A entry takes the over applied branch.
        // It upgrades or creates a second applied state with its discount and raises currentCount
        // to 2. The second A entry then finds the counts equal and puts its discount on the
        // applied state that clearAllDiscounts left without one.
        for (AppliedPromotion applied : pApplied) {
            String promoId = applied.getPromotion().getRepositoryId();

            // The key check covers states in any list, not only applied ones. A usable or close
            // state of a promotion in the order has currentCount 0, so it goes through
            // applyPromotion and is upgraded instead of being duplicated.
            if (pPromotionStates.isHasPromotionKey(promoId)) {
                int currentCount = (currentAppliedCounts.containsKey(promoId)) ?
                        currentAppliedCounts.get(promoId).intValue() : 0;
                int orderCount = (orderAppliedCounts.containsKey(promoId)) ?
                        orderAppliedCounts.get(promoId).intValue() : 0;

                // Each entry moves the current count by at most one step. If the order holds one A
                // and the states hold three, the single A entry removes one state and two applied
                // states remain. The discount of an entry is only recorded by the equal branch or
                // by applyPromotion.
                if (currentCount == orderCount) {
                    // Just add this discount to the next state, else ignore.
                    setAppliedPromotionDiscount(applied, pPromotionStates);
                } else if (orderCount > currentCount) {
                    // We have an over applied promotion so we need to add to the applied state.
                    if (applyPromotion(applied, pProfile, pWallet, pPromotionStates)) {
                        currentCount++;
                        currentAppliedCounts.put(promoId, currentCount);
                    }
                } else if (orderCount < currentCount) {
                    // We have an under applied promotion so we need to remove one state.
                    if (removePromotion(promoId, pPromotionStates)) {
                        currentCount--;
                        currentAppliedCounts.put(promoId, currentCount);
                    }
                }
            } else {
                // This promotion is not currently in any state so add it.
                if (pPromotionStates.addPromotionState(generateAppliedPromotionState(applied.getPromotion(),
                        pProfile, applied.getDiscountAmount()), 3)) {
                    // The wallet only gets the promotion if the new state was accepted. The count
                    // starts at 1, so a second entry for the same id sees 1 against the order
                    // count and goes through applyPromotion.
                    addItemToWallet(applied.getPromotion(), pWallet);
                    currentAppliedCounts.put(promoId, 1);
                }
            }
        }
    }

    /**
     * This method will set the discount amount on a promotion state, if one is
     * found in the previous promotion state collected from the applied promotion states.
     *
     * @param pApplied The promotion applied.
     * @param pPromotionStates The current state of the repository.
     *
     * @return True if we have set the discount on this state.
     *
     * @throws CommerceException In case there is problem adding the promotion to the new state.
     */
    protected boolean setAppliedPromotionDiscount(AppliedPromotion pApplied,
            CurrentPromotionStates pPromotionStates) throws CommerceException {
        boolean isFound = false;

        for (PromotionState state : pPromotionStates
                .getPromotionStateKeyValues(pApplied.getPromotion().getRepositoryId())) {

            // Picks the first applied state without a discount. After clearAllDiscounts in
            // applyPromotions, such a state is one not yet matched to an applied entry in the
            // current pass. Returns false when every applied state already has a discount.
            if (state.getCurrentState() == 3 &&
                    !state.isHasDiscount()) {
                state.setDiscount(pApplied.getDiscountAmount());
                isFound = true;
                break;
            }
        }

        return isFound;
    }

    /**
     * This method will change a non-applied promotion to an applied one and be added to
     * the applied state list; if no such state exists, a new applied state is created and
     * the promotion is added to the wallet.
     *
     * @param pApplied The applied promotion.
     * @param pProfile The profile associated with this promotion state objects.
     * @param pWallet The wallet to add this promotion.
     * @param pPromotionStates The promotion states to apply.
     *
     * @return True if a promotion found a promotion state to be upgraded to applied.
     *
     * @throws CommerceException In case there is problem adding the promotion to the states.
     */
    protected boolean applyPromotion(AppliedPromotion pApplied, Profile pProfile,
            PricingModelHolder pWallet, CurrentPromotionStates pPromotionStates)
            throws CommerceException {

        boolean isAdded = false;

        List<PromotionState> states = new ArrayList<PromotionState>();
        states.addAll(pPromotionStates.getPromotionStateKeyValues(pApplied.getPromotion().getRepositoryId()));

        for (PromotionState state : states) {
            // Already applied states keep their discount, and ignored states stay as excluded by
            // excludeForOrder.
            if (state.getCurrentState() == 3 ||
                    state.isIgnored()) {
                // Don't change any promotions that are already applied or are currently
                // considered to be ignored by this order.
                continue;
            }

            // The first remaining state is upgraded whatever its list, close and void states
            // included.
            if (pPromotionStates.removePromotionState(state)) {
                pPromotionStates.addPromotionState(state, 3);
                state.setApplied(true);
                state.setDiscount(pApplied.getDiscountAmount());
                isAdded = true;
                break;
            }
        }

        // When no state could be upgraded, a new applied state is added. The wallet gets the
        // promotion only if the states accepted it.
        if (!isAdded) {
            isAdded = pPromotionStates.addPromotionState(
                    generateAppliedPromotionState(pApplied.getPromotion(), pProfile, pApplied.getDiscountAmount()),
                            3);
            if (isAdded) {
                addItemToWallet(pApplied.getPromotion(), pWallet);
            }
        }

        return isAdded;
    }

    /**
     * This method will remove a promotion from the promotion states. We will remove the promotion from the
     * applied promotion states and change the promotion state of the promotion into a usable state.
     *
     * @param pPromoId The promotion to remove.
     * @param pPromotionStates The promotion states of the order in question.
     *
     * @return True if a promotion was removed.
     */
    protected boolean removePromotion(String pPromoId, CurrentPromotionStates pPromotionStates) {

        List<PromotionState> statesToUnapply = new ArrayList<PromotionState>();
        // Only an applied state without a discount is picked, that is, one not yet matched in the
        // current applyPromotions pass. States that already hold a discount are kept. Returns true
        // only when that single state was moved.
        for (PromotionState state : pPromotionStates.getPromotionStateKeyValues(pPromoId)) {
            // Find the first applied promotion state that has no discount and remove
            // this entry from the promotion states.
            if (state.getCurrentState() == 3 &&
                    !state.isHasDiscount()) {
                statesToUnapply.add(state);
                break;
            }
        }

        return unapplyStates(statesToUnapply, pPromotionStates) == 1;
    }

    /**
     * This method will unapply the given promotion states, moving each state that could be
     * removed from the promotion states back into its active, agent granted or free state.
     *
     * @param pUnapplyStates The list of states to be unapplied.
     * @param pPromotionStates The promotion states to have these states unapplied.
     *
     * @return The number of states that were unapplied.
     */
    protected int unapplyStates(List<PromotionState> pUnapplyStates,
            CurrentPromotionStates pPromotionStates) {
        int removeCount = 0;

        for (PromotionState state : pUnapplyStates) {
            // A state that cannot be removed is skipped and not counted.
            boolean isRemove = pPromotionStates.removePromotionState(state);
            if (!isRemove) {
                continue;
            }

            state.clearDiscount();

            // The target follows the profile flags: active (1), agent granted (2), otherwise code
            // 8. Close is not considered here, unlike in includeForOrder. A state that is removed
            // but refused by addPromotionState ends up in no list and is not counted.
            if (state.isActive()) {
                if (pPromotionStates.addPromotionState(state, 1)) {
                    removeCount++;
                }
            } else if (state.isAgentGranted()) {
                if (pPromotionStates.addPromotionState(state, 2)) {
                    removeCount++;
                }
            } else if (pPromotionStates.addPromotionState(state, 8)) {
                removeCount++;
            }
        }

        return removeCount;
    }

    /**
     * This method will provide a map of all the id's of the promotions and indicate how many
     * times this promotion appears on the given list. This will return in case the promotion
     * appears multiple times on the single list it is evaluating.
     *
     * @param pPromotionList The promotion list to be counted.
     *
     * @return The map of promotion id's with the value as an Integer.
     */
    protected Map<String, Integer> countPromotionInstances(List<? extends PromotionHolder> pPromotionList) {
        Map<String, Integer> instanceCounts = new HashMap<String, Integer>();

        Iterator<? extends PromotionHolder> it = pPromotionList.iterator();
        while (it.hasNext()) {
            // Example: promotions A, B, A give {A=2, B=1}. Both applied promotions and states are
            // counted, since both are read through PromotionHolder.
            RepositoryItem item = it.next().getPromotion();

            if (instanceCounts.containsKey(item.getRepositoryId())) {
                Integer count = instanceCounts.get(item.getRepositoryId());
                count = count.intValue() + 1;
                instanceCounts.put(item.getRepositoryId(), count);
            } else {
                instanceCounts.put(item.getRepositoryId(), 1);
            }
        }

        return instanceCounts;
    }
}
