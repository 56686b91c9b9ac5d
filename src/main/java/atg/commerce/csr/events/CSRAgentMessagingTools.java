/*
 * Builds customer service agent activity events for orders, payment and shipping groups, returns,
 * promotions, scheduled orders, approvals, gift lists and wish lists, and hands them to the
 * inherited agent message source. Most send methods follow one path: a create factory makes a
 * fresh event, a populate method copies the caller's ids, amounts and quantities onto it, setType
 * stamps an activity name, and sendAgentEventMessage dispatches it with a port name and a JMS type
 * read from a configurable property of this class. The shorter send overloads delegate with a null
 * port. Approval events are only built here and are sent later through sendApprovalEvent. Credit
 * card view events are built with the card number masked by the agent tools. The only fields
 * declared here that can change are the JMS type strings, each with a default value and a setter.
 */
package atg.commerce.csr.events;

import atg.agent.events.AgentMessagingTools;
import atg.commerce.csr.approvals.Approval;
import atg.commerce.csr.util.CSRAgentTools;
import atg.commerce.order.Order;

import java.util.List;

/**
 * Relies on members inherited from AgentMessagingTools: getAgentMessageSource for dispatch,
 * getAgentTools for card masking, and isLoggingDebug with logDebug for tracing. No send method
 * catches exceptions, so anything thrown while populating or dispatching reaches the caller. An
 * event object is built fresh for each call and is not kept in any field, so concurrent sends do
 * not share event state.
 */
public class CSRAgentMessagingTools extends AgentMessagingTools
{
  public static final String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/events/CSRAgentMessagingTools.java#4 $$Change: 1179550 $";
  /**
   * Activity type names stamped on events with setType. Several send methods pass a string literal
   * equal to one of these constants rather than the constant itself, so renaming a value here
   * leaves those literals unchanged; the two must be kept equal by hand.
   */
  public static final String ADD_ORDER_FIXED_AMOUNT_ADJUSTMENT_TYPE = "AddOrderFixedAmountAdjustment";
  public static final String REMOVE_ORDER_FIXED_AMOUNT_ADJUSTMENT_TYPE = "RemoveOrderFixedAmountAdjustment";
  public static final String ADD_PAYMENT_GROUP_TYPE = "AddPaymentGroup";
  public static final String ADD_SHIPPING_GROUP_TYPE = "AddShippingGroup";
  /**
   * ApproveOrder and RejectOrder are both sent as plain OrderEvent objects with a zero amount;
   * only this type name and the JMS type tell them apart.
   */
  public static final String APPROVE_ORDER_TYPE = "ApproveOrder";
  public static final String CANCEL_ORDER_TYPE = "CancelOrder";
  public static final String CLAIM_ITEM_TYPE = "ClaimItem";
  public static final String CREATE_ORDER_TYPE = "CreateOrder";
  /**
   * SaveOrder, CreateOrder and SubmitOrder all share the OrderEvent class and the
   * populateOrderEvent path; the type name is the only field that separates them on the event
   * itself.
   */
  public static final String SAVE_ORDER_TYPE = "SaveOrder";
  public static final String CREATE_ORDER_COMMENT_TYPE = "CreateOrderComment";
  public static final String EDIT_PAYMENT_GROUP_TYPE = "EditPaymentGroup";
  public static final String EDIT_SHIPPING_GROUP_TYPE = "EditShippingGroup";
  public static final String REMOVE_PAYMENT_GROUP_TYPE = "RemovePaymentGroup";
  public static final String REMOVE_SHIPPING_GROUP_TYPE = "RemoveShippingGroup";
  /**
   * ExchangeOrder and ReturnOrder both use the ReturnOrder event class; an exchange carries a
   * replacement order id, while a plain return is populated with null in that slot.
   */
  public static final String EXCHANGE_ORDER_TYPE = "ExchangeOrder";
  public static final String ISSUE_STORE_CREDIT_TYPE = "IssueStoreCredit";
  public static final String ITEM_ADDED_TO_ORDER_TYPE = "ItemAddedToOrder";
  public static final String ITEM_REMOVED_FROM_ORDER_TYPE = "ItemRemovedFromOrder";
  public static final String ITEM_QUANTITY_CHANGED_TYPE = "ItemQuantityChanged";
  /**
   * Stamped on PriceOverride events, which carry both the old and the new price so a reader can
   * see the size of the change, for example old 20.0 and new 15.0.
   */
  public static final String PRICE_OVERRIDE_TYPE = "PriceOverride";
  public static final String RECEIVE_RETURN_ITEM_TYPE = "ReceiveReturnItem";
  public static final String REJECT_ORDER_TYPE = "RejectOrder";
  public static final String RETURN_ORDER_TYPE = "ReturnOrder";

  /**
   * SplitShippingGroup and SplitCostCenter events name a source and a destination group and the
   * quantity moved between them.
   */
  public static final String SPLIT_SHIPPING_GROUP_TYPE = "SplitShippingGroup";
  public static final String SPLIT_COST_CENTER_TYPE = "SplitCostCenter";
  public static final String SUBMIT_ORDER_TYPE = "SubmitOrder";
  /**
   * The view types are stamped on OrderEvent objects that carry no ticket id, because each view
   * send method passes null for the ticket.
   */
  public static final String VIEW_ORDER_TYPE = "ViewOrder";
  public static final String VIEW_ORDER_COST_CENTERS_TYPE = "ViewOrderCostCenters";
  public static final String VIEW_ORDER_PAYMENT_TYPE = "ViewOrderPayment";
  public static final String VIEW_ORDER_PROMOTIONS_TYPE = "ViewOrderPromotions";
  public static final String VIEW_ORDER_RETURNS_TYPE = "ViewOrderReturns";
  public static final String VIEW_ORDER_SHIPPING_TYPE = "ViewOrderShipping";
  /**
   * Passed by the one-argument-pair createCreditCardViewedAgentEvent overload as the activity type
   * of the credit card view event it builds.
   */
  public static final String VIEW_CREDIT_CARD_TYPE = "ViewCreditCard";
  public static final String GRANT_APPEASEMENT_TYPE = "GrantAppeasement";
  public static final String VIEW_PROFILE_PROMOTIONS_TYPE = "ViewProfilePromotions";
  /**
   * Scheduled order type names, each paired in its send method with a distinct numeric update type
   * between 0 and 3.
   */
  public static final String SCHEDULED_ORDER_ADD_TYPE = "AddScheduledOrder";
  public static final String SCHEDULED_ORDER_UPDATE_TYPE = "UpdateScheduledOrder";
  public static final String SCHEDULED_ORDER_ACTIVATE_TYPE = "ActivateScheduledOrder";
  public static final String SCHEDULED_ORDER_DEACTIVATE_TYPE = "DeactivateScheduledOrder";
  /**
   * Type names set by the three createAndPopulate approval methods, each paired with one of the
   * update type strings declared below.
   */
  public static final String ORDER_APPROVAL_ADDED_EVENT_TYPE = "OrderApprovalAddedEvent";
  public static final String ORDER_APPROVAL_APPROVED_EVENT_TYPE = "OrderApprovalApprovedEvent";
  public static final String ORDER_APPROVAL_REJECTED_EVENT_TYPE = "OrderApprovalRejectedEvent";
  /**
   * These values end in Event, unlike the matching default JMS types for promotions; the event
   * type and the JMS type are separate strings and need not match.
   */
  public static final String GRANT_PROMOTION_TYPE = "GrantPromotionEvent";
  public static final String IGNORE_PROMOTION_TYPE = "IgnorePromotionEvent";
  
  /**
   * Gift list and gift item type names; the wish list sends reuse the gift item event class and
   * the gift item populate methods but stamp their own WISH_LIST types.
   */
  public static final String CREATE_GIFTLIST_TYPE                 = "CreateGiftlist";
  public static final String DELETE_GIFTLIST_TYPE                 = "DeleteGiftlist";
  public static final String MODIFY_GIFTLIST_TYPE                 = "ModifyGiftlist";
  public static final String GIFT_ITEM_ADDED_TYPE                 = "GiftItemAddedToGiftlist";
  public static final String GIFT_ITEM_REMOVED_TYPE               = "GiftItemRemovedFromGiftlist";
  public static final String GIFT_ITEM_QUANTITY_CHANGED_TYPE      = "GiftItemQuantityChanged";
  
  /**
   * Update type strings set on OrderApprovalEvent objects. The ORDER_APPROVAL and APPROVAL
   * constants hold equal strings in pairs, and only the ORDER_APPROVAL set is read by the methods
   * in this class.
   */
  public static final String ORDER_APPROVAL_ADDED = "Added";
  public static final String ORDER_APPROVAL_APPROVED = "Approved";
  public static final String ORDER_APPROVAL_REJECTED = "Rejected";
  public static final String APPROVAL_ADDED = "Added";
  public static final String APPROVAL_APPROVED = "Approved";
  public static final String APPROVAL_REJECTED = "Rejected";
  
  /**
   * Stamped by sendWishlistItemAddedEvent and sendWishlistRemovedEvent so that wish list changes
   * can be told apart from gift list changes carried by the same GiftItemEvent class.
   */
  public static final String WISH_LIST_ITEM_ADDED_TYPE = "ItemAddedToWishlist";
  public static final String WISH_LIST_ITEM_REMOVED_TYPE = "ItemRemovedFromWishlist";
  
  /**
   * Each JMS type field below is package-private with a default that begins with
   * atg.commerce.csr., and is exposed as a bean property through its getter and setter so
   * configuration can replace it. Send methods read the value through the getter at send time, so
   * a change takes effect for the next event sent.
   */
  String mViewProfilePromotionsJMSType = "atg.commerce.csr.ViewProfilePromotions";
  
  public String getViewProfilePromotionsJMSType() {
	return mViewProfilePromotionsJMSType;
  }
	
  public void setViewProfilePromotionsJMSType(
		String pViewProfilePromotionsJMSType) {
	mViewProfilePromotionsJMSType = pViewProfilePromotionsJMSType;
  }

  /**
   * JMS type for credit card view events; the methods here build such events but do not dispatch
   * them, so this value is read only through its getter.
   */
  String mViewCreditCardJMSType = "atg.commerce.csr.ViewCreditCard";

  public void setViewCreditCardJMSType(String pViewCreditCardJMSType)
  {
    this.mViewCreditCardJMSType = pViewCreditCardJMSType;
  }

  public String getViewCreditCardJMSType()
  {
    return this.mViewCreditCardJMSType;
  }

  
  /**
   * Read by the port-taking sendAddPaymentGroupEvent; the short overload reaches it through
   * delegation.
   */
  String mAddPaymentGroupJMSType = "atg.commerce.csr.AddPaymentGroup";

  public void setAddPaymentGroupJMSType(String pAddPaymentGroupJMSType)
  {
    this.mAddPaymentGroupJMSType = pAddPaymentGroupJMSType;
  }

  public String getAddPaymentGroupJMSType()
  {
    return this.mAddPaymentGroupJMSType;
  }

  /**
   * Read by sendRemovePaymentGroupEvent when the payment group event with update type 1 is
   * dispatched.
   */
  String mRemovePaymentGroupJMSType = "atg.commerce.csr.RemovePaymentGroup";

  public void setRemovePaymentGroupJMSType(String pRemovePaymentGroupJMSType)
  {
    this.mRemovePaymentGroupJMSType = pRemovePaymentGroupJMSType;
  }

  public String getRemovePaymentGroupJMSType()
  {
    return this.mRemovePaymentGroupJMSType;
  }

  /**
   * Read by sendRemoveShippingGroupEvent; the shipping group add and edit paths read their own
   * properties.
   */
  String mRemoveShippingGroupJMSType = "atg.commerce.csr.RemoveShippingGroup";

  public void setRemoveShippingGroupJMSType(String pRemoveShippingGroupJMSType)
  {
    this.mRemoveShippingGroupJMSType = pRemoveShippingGroupJMSType;
  }

  public String getRemoveShippingGroupJMSType()
  {
    return this.mRemoveShippingGroupJMSType;
  }

  /**
   * Shared by nothing else: only sendAddOrderFixedAmountManualAdjustmentEvent reads it. The
   * accessor names are spelled Adjusment, so configuration must use that exact property name.
   */
  String mAddOrderManualAdjusmentJMSType = "atg.commerce.csr.AddOrderManualAdjustment";

  public void setAddOrderManualAdjusmentJMSType(String pAddOrderManualAdjusmentJMSType)
  {
    this.mAddOrderManualAdjusmentJMSType = pAddOrderManualAdjusmentJMSType;
  }

  public String getAddOrderManualAdjusmentJMSType()
  {
    return this.mAddOrderManualAdjusmentJMSType;
  }

  /**
   * Read only by sendRemoveOrderFixedAmountManualAdjustmentEvent; like the add property, its
   * accessor names use the Adjusment spelling.
   */
  String mRemoveOrderManualAdjusmentJMSType = "atg.commerce.csr.RemoveOrderManualAdjustment";

  public void setRemoveOrderManualAdjusmentJMSType(String pRemoveOrderManualAdjusmentJMSType)
  {
    this.mRemoveOrderManualAdjusmentJMSType = pRemoveOrderManualAdjusmentJMSType;
  }

  public String getRemoveOrderManualAdjusmentJMSType()
  {
    return this.mRemoveOrderManualAdjusmentJMSType;
  }

  /**
   * The four scheduled order JMS types are read by the four scheduled order send methods, which
   * have no short overloads and always take an explicit port name.
   */
  String mAddScheduledOrderJMSType = "atg.commerce.csr.AddScheduledOrder";

  public void setAddScheduledOrderJMSType(String pAddScheduledOrderJMSType)
  {
    this.mAddScheduledOrderJMSType = pAddScheduledOrderJMSType;
  }

  public String getAddScheduledOrderJMSType()
  {
    return this.mAddScheduledOrderJMSType;
  }

  String mUpdateScheduledOrderJMSType = "atg.commerce.csr.UpdateScheduledOrder";

  public void setUpdateScheduledOrderJMSType(String pUpdateScheduledOrderJMSType)
  {
    this.mUpdateScheduledOrderJMSType = pUpdateScheduledOrderJMSType;
  }

  public String getUpdateScheduledOrderJMSType()
  {
    return this.mUpdateScheduledOrderJMSType;
  }

  String mActivateScheduledOrderJMSType = "atg.commerce.csr.ActivateScheduledOrder";

  public void setActivateScheduledOrderJMSType(String pActivateScheduledOrderJMSType)
  {
    this.mActivateScheduledOrderJMSType = pActivateScheduledOrderJMSType;
  }

  public String getActivateScheduledOrderJMSType()
  {
    return this.mActivateScheduledOrderJMSType;
  }

  String mDeactivateScheduledOrderJMSType = "atg.commerce.csr.DeactivateScheduledOrder";

  public void setDeactivateScheduledOrderJMSType(String pDeactivateScheduledOrderJMSType)
  {
    this.mDeactivateScheduledOrderJMSType = pDeactivateScheduledOrderJMSType;
  }

  public String getDeactivateScheduledOrderJMSType()
  {
    return this.mDeactivateScheduledOrderJMSType;
  }

  /**
   * Read by sendAddShippingGroupEvent, which populates a shipping group event with null updates
   * and update type 2.
   */
  String mAddShippingGroupJMSType = "atg.commerce.csr.AddShippingGroup";

  public void setAddShippingGroupJMSType(String pAddShippingGroupJMSType)
  {
    this.mAddShippingGroupJMSType = pAddShippingGroupJMSType;
  }

  public String getAddShippingGroupJMSType()
  {
    return this.mAddShippingGroupJMSType;
  }

  /**
   * Read by sendApproveOrderEvent; the reject path reads the separate RejectOrder property even
   * though both send an OrderEvent.
   */
  String mApproveOrderJMSType = "atg.commerce.csr.ApproveOrder";

  public void setApproveOrderJMSType(String pApproveOrderJMSType)
  {
    this.mApproveOrderJMSType = pApproveOrderJMSType;
  }

  public String getApproveOrderJMSType()
  {
    return this.mApproveOrderJMSType;
  }

  String mCancelOrderJMSType = "atg.commerce.csr.CancelOrder";

  public void setCancelOrderJMSType(String pCancelOrderJMSType)
  {
    this.mCancelOrderJMSType = pCancelOrderJMSType;
  }

  public String getCancelOrderJMSType()
  {
    return this.mCancelOrderJMSType;
  }

  String mClaimItemJMSType = "atg.commerce.csr.ClaimItem";

  public void setClaimItemJMSType(String pClaimItemJMSType)
  {
    this.mClaimItemJMSType = pClaimItemJMSType;
  }

  public String getClaimItemJMSType()
  {
    return this.mClaimItemJMSType;
  }

  /**
   * Create, save and submit each have their own JMS type property, so listeners can subscribe to
   * one of them while the event payloads stay identical in shape.
   */
  String mCreateOrderJMSType = "atg.commerce.csr.CreateOrder";

  public void setCreateOrderJMSType(String pCreateOrderJMSType)
  {
    this.mCreateOrderJMSType = pCreateOrderJMSType;
  }

  public String getCreateOrderJMSType()
  {
    return this.mCreateOrderJMSType;
  }

  String mSaveOrderJMSType = "atg.commerce.csr.SaveOrder";

  public void setSaveOrderJMSType(String pSaveOrderJMSType)
  {
    this.mSaveOrderJMSType = pSaveOrderJMSType;
  }

  public String getSaveOrderJMSType()
  {
    return this.mSaveOrderJMSType;
  }

  String mCreateOrderCommentJMSType = "atg.commerce.csr.CreateOrderComment";

  public void setCreateOrderCommentJMSType(String pCreateOrderCommentJMSType)
  {
    this.mCreateOrderCommentJMSType = pCreateOrderCommentJMSType;
  }

  public String getCreateOrderCommentJMSType()
  {
    return this.mCreateOrderCommentJMSType;
  }

  String mEditPaymentGroupJMSType = "atg.commerce.csr.EditPaymentGroup";

  public void setEditPaymentGroupJMSType(String pEditPaymentGroupJMSType)
  {
    this.mEditPaymentGroupJMSType = pEditPaymentGroupJMSType;
  }

  public String getEditPaymentGroupJMSType()
  {
    return this.mEditPaymentGroupJMSType;
  }

  String mEditShippingGroupJMSType = "atg.commerce.csr.EditShippingGroup";

  public void setEditShippingGroupJMSType(String pEditShippingGroupJMSType)
  {
    this.mEditShippingGroupJMSType = pEditShippingGroupJMSType;
  }

  public String getEditShippingGroupJMSType()
  {
    return this.mEditShippingGroupJMSType;
  }

  String mExchangeOrderJMSType = "atg.commerce.csr.ExchangeOrder";

  public void setExchangeOrderJMSType(String pExchangeOrderJMSType)
  {
    this.mExchangeOrderJMSType = pExchangeOrderJMSType;
  }

  public String getExchangeOrderJMSType()
  {
    return this.mExchangeOrderJMSType;
  }

  /**
   * Read by sendIssueStoreCreditEvent, which sends a GrantAppeasement event object; this property
   * is what routes it as a store credit message.
   */
  String mIssueStoreCreditJMSType = "atg.commerce.csr.IssueStoreCredit";

  public void setIssueStoreCreditJMSType(String pIssueStoreCreditJMSType)
  {
    this.mIssueStoreCreditJMSType = pIssueStoreCreditJMSType;
  }

  public String getIssueStoreCreditJMSType()
  {
    return this.mIssueStoreCreditJMSType;
  }

  /**
   * Item added, removed and quantity changed share the CommerceItemEvent class; these three
   * properties give each its own JMS type.
   */
  String mItemAddedToOrderJMSType = "atg.commerce.csr.ItemAddedToOrder";

  public void setItemAddedToOrderJMSType(String pItemAddedToOrderJMSType)
  {
    this.mItemAddedToOrderJMSType = pItemAddedToOrderJMSType;
  }

  public String getItemAddedToOrderJMSType()
  {
    return this.mItemAddedToOrderJMSType;
  }

  String mItemRemovedFromOrderJMSType = "atg.commerce.csr.ItemRemovedFromOrder";

  public void setItemRemovedFromOrderJMSType(String pItemRemovedFromOrderJMSType)
  {
    this.mItemRemovedFromOrderJMSType = pItemRemovedFromOrderJMSType;
  }

  public String getItemRemovedFromOrderJMSType()
  {
    return this.mItemRemovedFromOrderJMSType;
  }

  String mItemQuantityChangedJMSType = "atg.commerce.csr.ItemQuantityChanged";

  public void setItemQuantityChangedJMSType(String pItemQuantityChangedJMSType)
  {
    this.mItemQuantityChangedJMSType = pItemQuantityChangedJMSType;
  }

  public String getItemQuantityChangedJMSType()
  {
    return this.mItemQuantityChangedJMSType;
  }

  String mPriceOverrideJMSType = "atg.commerce.csr.PriceOverride";

  public void setPriceOverrideJMSType(String pPriceOverrideJMSType)
  {
    this.mPriceOverrideJMSType = pPriceOverrideJMSType;
  }

  public String getPriceOverrideJMSType()
  {
    return this.mPriceOverrideJMSType;
  }

  /**
   * Read by both the long and the double overloads of sendReceiveReturnItemEvent.
   */
  String mReceiveReturnItemJMSType = "atg.commerce.csr.ReceiveReturnItem";

  public void setReceiveReturnItemJMSType(String pReceieveReturnItemJMSType)
  {
    this.mReceiveReturnItemJMSType = pReceieveReturnItemJMSType;
  }

  public String getReceiveReturnItemJMSType()
  {
    return this.mReceiveReturnItemJMSType;
  }

  String mRejectOrderJMSType = "atg.commerce.csr.RejectOrder";

  public void setRejectOrderJMSType(String pRejectOrderJMSType)
  {
    this.mRejectOrderJMSType = pRejectOrderJMSType;
  }

  public String getRejectOrderJMSType()
  {
    return this.mRejectOrderJMSType;
  }

  String mReturnOrderJMSType = "atg.commerce.csr.ReturnOrder";

  public void setReturnOrderJMSType(String pReturnOrderJMSType)
  {
    this.mReturnOrderJMSType = pReturnOrderJMSType;
  }

  public String getReturnOrderJMSType()
  {
    return this.mReturnOrderJMSType;
  }

  /**
   * Read by sendSplitCostCenterEvent; only the long-quantity send exists, although a double
   * populate overload is available for callers that build the event themselves.
   */
  String mSplitCostCenterJMSType = "atg.commerce.csr.SplitCostCenter";

  public void setSplitCostCenterJMSType(String pSplitCostCenterJMSType)
  {
    this.mSplitCostCenterJMSType = pSplitCostCenterJMSType;
  }

  public String getSplitCostCenterJMSType()
  {
    return this.mSplitCostCenterJMSType;
  }

  String mSplitShippingGroupJMSType = "atg.commerce.csr.SplitShippingGroup";

  public void setSplitShippingGroupJMSType(String pSplitShippingGroupJMSType)
  {
    this.mSplitShippingGroupJMSType = pSplitShippingGroupJMSType;
  }

  public String getSplitShippingGroupJMSType()
  {
    return this.mSplitShippingGroupJMSType;
  }

  String mSubmitOrderJMSType = "atg.commerce.csr.SubmitOrder";

  public void setSubmitOrderJMSType(String pSubmitOrderJMSType)
  {
    this.mSubmitOrderJMSType = pSubmitOrderJMSType;
  }

  public String getSubmitOrderJMSType()
  {
    return this.mSubmitOrderJMSType;
  }

  /**
   * Each view JMS type below is read by exactly one view send method.
   */
  String mViewOrderJMSType = "atg.commerce.csr.ViewOrder";

  public void setViewOrderJMSType(String pViewOrderJMSType)
  {
    this.mViewOrderJMSType = pViewOrderJMSType;
  }

  public String getViewOrderJMSType()
  {
    return this.mViewOrderJMSType;
  }

  String mViewOrderCostCentersJMSType = "atg.commerce.csr.ViewOrderCostCenters";

  public void setViewOrderCostCentersJMSType(String pViewOrderCostCentersJMSType)
  {
    this.mViewOrderCostCentersJMSType = pViewOrderCostCentersJMSType;
  }

  public String getViewOrderCostCentersJMSType()
  {
    return this.mViewOrderCostCentersJMSType;
  }

  String mViewOrderPaymentJMSType = "atg.commerce.csr.ViewOrderPayment";

  public void setViewOrderPaymentJMSType(String pViewOrderPaymentJMSType)
  {
    this.mViewOrderPaymentJMSType = pViewOrderPaymentJMSType;
  }

  public String getViewOrderPaymentJMSType()
  {
    return this.mViewOrderPaymentJMSType;
  }

  String mViewOrderPromotionsJMSType = "atg.commerce.csr.ViewOrderPromotions";

  public void setViewOrderPromotionsJMSType(String pViewOrderPromotionsJMSType)
  {
    this.mViewOrderPromotionsJMSType = pViewOrderPromotionsJMSType;
  }

  public String getViewOrderPromotionsJMSType()
  {
    return this.mViewOrderPromotionsJMSType;
  }

  String mViewOrderReturnsJMSType = "atg.commerce.csr.ViewOrderReturns";

  public void setViewOrderReturnsJMSType(String pViewOrderReturnsJMSType)
  {
    this.mViewOrderReturnsJMSType = pViewOrderReturnsJMSType;
  }

  public String getViewOrderReturnsJMSType()
  {
    return this.mViewOrderReturnsJMSType;
  }

  String mViewOrderShippingJMSType = "atg.commerce.csr.ViewOrderShipping";

  public void setViewOrderShippingJMSType(String pViewOrderShippingJMSType)
  {
    this.mViewOrderShippingJMSType = pViewOrderShippingJMSType;
  }

  public String getViewOrderShippingJMSType()
  {
    return this.mViewOrderShippingJMSType;
  }
  
  /**
   * Default differs from GRANT_PROMOTION_TYPE, which ends in Event; sendGrantPromotionEvent uses
   * this property for routing and the constant for the event's type.
   */
  String mGrantPromotionJMSType = "atg.commerce.csr.GrantPromotion";

  public void setGrantPromotionJMSType(String pGrantPromotionJMSType)
  {
    this.mGrantPromotionJMSType = pGrantPromotionJMSType;
  }

  public String getGrantPromotionJMSType()
  {
    return this.mGrantPromotionJMSType;
  }
  
  /**
   * Read by sendIgnorePromotionEvent; the ignore event carries an order id while the grant event
   * does not.
   */
  String mIgnorePromotionJMSType = "atg.commerce.csr.IgnorePromotion";

  public void setIgnorePromotionJMSType(String pIgnorePromotionJMSType)
  {
    this.mIgnorePromotionJMSType = pIgnorePromotionJMSType;
  }

  public String getIgnorePromotionJMSType()
  {
    return this.mIgnorePromotionJMSType;
  }
  
  /**
   * Create Giftlist Event
   */
  String mCreateGiftlistJMSType = "atg.commerce.csr.CreateGiftlist";

  /**
   * Gift list create, delete and modify each have their own property, although all three send the
   * same GiftlistEvent class.
   */
  public void setCreateGiftlistJMSType(String pCreateGiftlistJMSType)
  {
    this.mCreateGiftlistJMSType = pCreateGiftlistJMSType;
  }

  public String getCreateGiftlistJMSType()
  {
    return this.mCreateGiftlistJMSType;
  }
  
  /**
   * Delete Giftlist Event
   */
  String mDeleteGiftlistJMSType = "atg.commerce.csr.DeleteGiftlist";

  public void setDeleteGiftlistJMSType(String pDeleteGiftlistJMSType)
  {
    this.mDeleteGiftlistJMSType = pDeleteGiftlistJMSType;
  }

  public String getDeleteGiftlistJMSType()
  {
    return this.mDeleteGiftlistJMSType;
  }
  
  /**
   * Modify Giftlist Event
   */
  String mModifyGiftlistJMSType = "atg.commerce.csr.ModifyGiftlist";

  public void setModifyGiftlistJMSType(String pModifyGiftlistJMSType)
  {
    this.mModifyGiftlistJMSType = pModifyGiftlistJMSType;
  }

  public String getModifyGiftlistJMSType()
  {
    return this.mModifyGiftlistJMSType;
  }
  
  /**
   * Add Wishlist Item Event
   */
  String mWishlistItemAddedJMSType = "atg.commerce.csr.WishlistItemAdded";
  

  /**
   * Read by both sendWishlistItemAddedEvent overloads, so whole and fractional quantities share
   * one JMS type.
   */
  public void setWishlistItemAddedJMSType(String pWishlistItemAddedJMSType)
  {
    this.mWishlistItemAddedJMSType = pWishlistItemAddedJMSType;
  }

  public String getWishlistItemAddedJMSType()
  {
    return this.mWishlistItemAddedJMSType;
  }
  
  
/**
   * Remove Wishlist Item Event
   */
  String mWishlistItemRemovedJMSType = "atg.commerce.csr.WishlistItemRemoved";
  

  /**
   * Read by sendWishlistRemovedEvent, whose name lacks the word Item unlike this property.
   */
  public void setWishlistItemRemovedJMSType(String pWishlistItemRemovedJMSType)
  {
    this.mWishlistItemRemovedJMSType = pWishlistItemRemovedJMSType;
  }

  public String getWishlistItemRemovedJMSType()
  {
    return this.mWishlistItemRemovedJMSType;
  }
  
  /**
   * Add Gift Item Event
   */
  String mGiftItemAddedJMSType = "atg.commerce.csr.GiftItemAdded";
  

  /**
   * Read by both sendGiftItemAddedEvent variants that take a port, including the Double quantity
   * one.
   */
  public void setGiftItemAddedJMSType(String pGiftItemAddedJMSType)
  {
    this.mGiftItemAddedJMSType = pGiftItemAddedJMSType;
  }

  public String getGiftItemAddedJMSType()
  {
    return this.mGiftItemAddedJMSType;
  }
  
  
  /**
   * Remove Gift Item Event
   */
  String mGiftItemRemovedJMSType = "atg.commerce.csr.GiftItemRemoved";
  

  /**
   * Read only by the port-taking sendGiftItemRemovedEvent; the wish list removal reads the wish
   * list property instead.
   */
  public void setGiftItemRemovedJMSType(String pGiftItemRemovedJMSType)
  {
    this.mGiftItemRemovedJMSType = pGiftItemRemovedJMSType;
  }

  public String getGiftItemRemovedJMSType()
  {
    return this.mGiftItemRemovedJMSType;
  }
  
  /**
   * Change Gift Item Quantity Event
   */
  String mGiftItemQuantityChangedJMSType = "atg.commerce.csr.GiftItemQuantityChanged";
  

  /**
   * Read by the port-taking sendGiftItemQuantityChangedEvent, which carries whole Long quantities.
   */
  public void setGiftItemQuantityChangedJMSType(String pGiftItemQuantityChangedJMSType)
  {
    this.mGiftItemQuantityChangedJMSType = pGiftItemQuantityChangedJMSType;
  }

  public String getGiftItemQuantityChangedJMSType()
  {
    return this.mGiftItemQuantityChangedJMSType;
  }
  

  /**
   * Factory methods return a new event object on every call and are the single place each send
   * method obtains its event, so a subclass can override one to supply a subclass of the event
   * without changing the send logic.
   */
  public ClaimItem createClaimItemEvent()
  {
    return new ClaimItem();
  }

  /**
   * Used by the item added, removed and quantity changed sends; the same class carries all three,
   * distinguished later by setType.
   */
  public CommerceItemEvent createCommerceItemEvent() {
    return new CommerceItemEvent();
  }
  
  /**
   * Returns the same kind of object as createCreateGiftlistEvent, createDeleteGiftlistEvent and
   * createModifyGiftlistEvent, but no send method in this class calls it.
   */
  public GiftlistEvent createGiftlistEvent() {
    return new GiftlistEvent();
  }
  
  public GiftItemEvent createGiftItemEvent() {
    return new GiftItemEvent();
  }
  
  public CreateOrderComment createCreateOrderCommentEvent() {
    return new CreateOrderComment();
  }

  public GrantAppeasement createGrantAppeasementEvent() {
    return new GrantAppeasement();
  }

  /**
   * Shared by approve, reject, cancel, save, create, submit and all view sends.
   */
  public OrderEvent createOrderEvent() {
    return new OrderEvent();
  }

  public PaymentGroupEvent createPaymentGroupEvent() {
    return new PaymentGroupEvent();
  }

  public PriceOverride createPriceOverrideEvent() {
    return new PriceOverride();
  }

  public ReceiveReturnItem createReceiveReturnItemEvent() {
    return new ReceiveReturnItem();
  }

  public ReturnOrder createReturnOrderEvent() {
    return new ReturnOrder();
  }
  
  public ShippingGroupEvent createShippingGroupEvent() {
    return new ShippingGroupEvent();
  }

  /**
   * Used by both the add and remove fixed amount adjustment sends; the update type set later (0 or
   * 1) separates them on the event.
   */
  public OrderManualAdjustmentEvent createOrderManualAdjustmentEvent() {
    return new OrderManualAdjustmentEvent();
  }

  public SplitCostCenter createSplitCostCenterEvent() {
    return new SplitCostCenter();
  }

  public SplitShippingGroup createSplitShippingGroupEvent() {
    return new SplitShippingGroup();
  }
  
  public ScheduledOrderEvent createScheduledOrderEvent()
  {
    return new ScheduledOrderEvent();
  }
  
  public GrantPromotionEvent createGrantPromotionEvent()
  {
    return new GrantPromotionEvent();
  }
  
  public IgnorePromotionEvent createIgnorePromotionEvent()
  {
    return new IgnorePromotionEvent();
  }
  
  /**
   * The three gift list factories return identical objects; keeping them separate lets a subclass
   * override the event used for one gift list action while the other two keep the default.
   */
  public GiftlistEvent createCreateGiftlistEvent()
  {
    return new GiftlistEvent();
  }
  
  public GiftlistEvent createDeleteGiftlistEvent()
  {
    return new GiftlistEvent();
  }
  
  public GiftlistEvent createModifyGiftlistEvent()
  {
    return new GiftlistEvent();
  }
  
  /**
   * Also used by the wish list added sends, so overriding it changes the event class for both gift
   * list and wish list additions.
   */
  public GiftItemEvent createGiftItemAddedEvent()
  {
    return new GiftItemEvent();
  }
  
  /**
   * Also used by sendWishlistRemovedEvent.
   */
  public GiftItemEvent createGiftItemRemovedEvent()
  {
    return new GiftItemEvent();
  }
  
  public GiftItemEvent createGiftItemQuantityChangedEvent()
  {
    return new GiftItemEvent();
  }

  /**
   * Copies each argument straight onto the event with no checks; null ids and any amount,
   * including zero or negative, are stored as given.
   */
  public void populateClaimItemEvent(ClaimItem pEvent, String pCustomerProfileId, String pClaimableId, String pOrderId, double pAmount, String pClaimableType, String pTicketId)
  {
    pEvent.setCustomerProfileId(pCustomerProfileId);
    pEvent.setClaimableId(pClaimableId);
    pEvent.setOrderId(pOrderId);
    pEvent.setAmount(pAmount);
    pEvent.setClaimableType(pClaimableType);
    pEvent.setTicketId(pTicketId);
  }

  /**
   * The long overload sets only the whole-number quantity properties and leaves the fraction
   * properties at whatever the new event holds. Java picks this overload for int or long
   * arguments, since widening to long is preferred over widening to double.
   */
  public void populateCommerceItemEvent(CommerceItemEvent pEvent, String pCustomerProfileId, String pOrderId, String pCommerceItemId, long pOldQuantity, long pNewQuantity, String pTicketId) {

    pEvent.setCustomerProfileId(pCustomerProfileId);
    pEvent.setOrderId(pOrderId);
    pEvent.setCommerceItemId(pCommerceItemId);
    pEvent.setOldQuantity(pOldQuantity);
    pEvent.setNewQuantity(pNewQuantity);
    pEvent.setTicketId(pTicketId);
  }

  /**
   * Fractional counterpart that sets only the WithFraction properties. No send method in this
   * class calls it; the item sends pass long quantities and reach the other overload.
   */
  public void populateCommerceItemEvent(CommerceItemEvent pEvent, String pCustomerProfileId, String pOrderId, String pCommerceItemId, double pOldQuantityWithFraction, double pNewQuantityWithFraction, String pTicketId) {

    pEvent.setCustomerProfileId(pCustomerProfileId);
    pEvent.setOrderId(pOrderId);
    pEvent.setCommerceItemId(pCommerceItemId);
    pEvent.setOldQuantityWithFraction(pOldQuantityWithFraction);
    pEvent.setNewQuantityWithFraction(pNewQuantityWithFraction);
    pEvent.setTicketId(pTicketId);
  }
  
  /**
   * Populate Create Giftlist Event
   * @param pEvent
   * @param pCustomerProfileId
   * @param pGiftlistId
   * @param pEventName
   * @param pTicketId
   */
  public void populateCreateGiftlistEvent(GiftlistEvent pEvent, String pCustomerProfileId, String pGiftlistId, String pEventName, String pTicketId) {
    // Sets the customer, gift list id, event name and ticket without reading the event's prior
    // state, so reusing an event object overwrites these four fields only.
    pEvent.setCustomerProfileId(pCustomerProfileId);
    pEvent.setGiftlistId(pGiftlistId);
    pEvent.setEventName(pEventName);
    pEvent.setTicketId(pTicketId);
  }
  
  /**
   * Populate Delete Giftlist Event
   * @param pEvent
   * @param pCustomerProfileId
   * @param pGiftlistId
   * @param pEventName
   * @param pTicketId
   */
  public void populateDeleteGiftlistEvent(GiftlistEvent pEvent, String pCustomerProfileId, String pGiftlistId, String pEventName, String pTicketId) {
    // Same field set as the create populate; the delete send stamps a different type and JMS type
    // after this call.
    pEvent.setCustomerProfileId(pCustomerProfileId);
    pEvent.setGiftlistId(pGiftlistId);
    pEvent.setEventName(pEventName);
    pEvent.setTicketId(pTicketId);
  }
  
  /**
   * Populate Modify Giftlist Event
   * @param pEvent
   * @param pCustomerProfileId
   * @param pGiftlistId
   * @param pEventName
   * @param pPropertyUpdates
   * @param pTicketId
   */
  public void populateModifyGiftlistEvent(GiftlistEvent pEvent, String pCustomerProfileId, String pGiftlistId, String pEventName, List pPropertyUpdates, String pTicketId) {
    // The property update list is stored as passed, with no copy made here, so later changes by
    // the caller to that list object are visible through the event.
    pEvent.setCustomerProfileId(pCustomerProfileId);
    pEvent.setGiftlistId(pGiftlistId);
    pEvent.setEventName(pEventName);
    pEvent.setPropertyUpdates(pPropertyUpdates);
    pEvent.setTicketId(pTicketId);
  }
  
  /**
   * Populate Add Gift Item Event
   * @param pEvent
   * @param pCustomerProfileId
   * @param pGiftlistId
   * @param pEventName
   * @param pCatalogRefId
   * @param pNewQuantity
   * @param pTicketId
   */
  public void populateGiftItemAddedEvent(GiftItemEvent pEvent, String pCustomerProfileId, String pGiftlistId, String pEventName, String pCatalogRefId, Long pNewQuantity, String pTicketId) {
    // The quantity is a boxed Long, so a null passes through to setNewQuantity unchanged; no old
    // quantity is set for an addition.
    pEvent.setCustomerProfileId(pCustomerProfileId);
    pEvent.setGiftlistId(pGiftlistId);
    pEvent.setEventName(pEventName);
    pEvent.setCatalogRefId(pCatalogRefId);
    pEvent.setNewQuantity(pNewQuantity);
    pEvent.setTicketId(pTicketId);
  }
  
  /**
   * Populate Add Gift Item Event
   * @param pEvent
   * @param pCustomerProfileId
   * @param pGiftlistId
   * @param pEventName
   * @param pCatalogRefId
   * @param pNewQuantityWithFraction
   * @param pTicketId
   */
  public void populateGiftItemAddedEvent(GiftItemEvent pEvent, String pCustomerProfileId, String pGiftlistId, String pEventName, String pCatalogRefId, Double pNewQuantityWithFraction, String pTicketId) {
    // Chosen when the caller passes a Double; a null literal would match both this and the Long
    // overload and fail to compile, so null quantities must be typed.
    pEvent.setCustomerProfileId(pCustomerProfileId);
    pEvent.setGiftlistId(pGiftlistId);
    pEvent.setEventName(pEventName);
    pEvent.setCatalogRefId(pCatalogRefId);
    pEvent.setNewQuantityWithFraction(pNewQuantityWithFraction);
    pEvent.setTicketId(pTicketId);
  }
  
  /**
   * Populate Remove Gift Item Event
   * @param pEvent
   * @param pCustomerProfileId
   * @param pGiftlistId
   * @param pEventName
   * @param pCatalogRefId
   * @param pTicketId
   */
  public void populateGiftItemRemovedEvent(GiftItemEvent pEvent, String pCustomerProfileId, String pGiftlistId, String pEventName, String pCatalogRefId, String pTicketId) {
    // Sets no quantity at all, since a removal carries only the catalog reference that was taken
    // off the list.
    pEvent.setCustomerProfileId(pCustomerProfileId);
    pEvent.setGiftlistId(pGiftlistId);
    pEvent.setEventName(pEventName);
    pEvent.setCatalogRefId(pCatalogRefId);
    pEvent.setTicketId(pTicketId);
  }
  
  /**
   * Populate Change Quantity Gift Item Event
   * @param pEvent
   * @param pCustomerProfileId
   * @param pGiftlistId
   * @param pEventName
   * @param pCatalogRefId
   * @param pOldQuantity
   * @param pNewQuantity
   * @param pTicketId
   */
  public void populateGiftItemQuantityChangedEvent(GiftItemEvent pEvent, String pCustomerProfileId, String pGiftlistId, String pEventName, String pCatalogRefId, Long pOldQuantity, Long pNewQuantity, String pTicketId) {
    // Sets both old and new Long quantities, for example 2 and 5 when a gift list line grows by
    // three.
    pEvent.setCustomerProfileId(pCustomerProfileId);
    pEvent.setGiftlistId(pGiftlistId);
    pEvent.setEventName(pEventName);
    pEvent.setCatalogRefId(pCatalogRefId);
    pEvent.setOldQuantity(pOldQuantity);
    pEvent.setNewQuantity(pNewQuantity);
    pEvent.setTicketId(pTicketId);
  }
  
  /**
   * Populate Change Quantity Gift Item Event
   * @param pEvent
   * @param pCustomerProfileId
   * @param pGiftlistId
   * @param pEventName
   * @param pCatalogRefId
   * @param pOldQuantityWithFraction
   * @param pNewQuantityWithFraction
   * @param pTicketId
   */
  public void populateGiftItemQuantityChangedEvent(GiftItemEvent pEvent, String pCustomerProfileId, String pGiftlistId, String pEventName, String pCatalogRefId, Double pOldQuantityWithFraction, Double pNewQuantityWithFraction, String pTicketId) {
    // Fractional version that fills only the WithFraction quantity properties; no send method here
    // calls it.
    pEvent.setCustomerProfileId(pCustomerProfileId);
    pEvent.setGiftlistId(pGiftlistId);
    pEvent.setEventName(pEventName);
    pEvent.setCatalogRefId(pCatalogRefId);
    pEvent.setOldQuantityWithFraction(pOldQuantityWithFraction);
    pEvent.setNewQuantityWithFraction(pNewQuantityWithFraction);
    pEvent.setTicketId(pTicketId);
  }
  
  public void populateCreateOrderCommentEvent(CreateOrderComment pEvent, String pCustomerProfileId, String pOrderId, String pCommentId, String pTicketId)
  {
    // Records only the comment id; the comment text is not placed on the event.
    pEvent.setCustomerProfileId(pCustomerProfileId);
    pEvent.setOrderId(pOrderId);
    pEvent.setCommentId(pCommentId);
    pEvent.setTicketId(pTicketId);
  }


  public void populateGrantAppeasementEvent(GrantAppeasement pEvent, String pCustomerProfileId, String pAppeasementId, double pAmount, String pTicketId) {

    // Used for store credit as well: sendIssueStoreCreditEvent passes its store credit id in the
    // appeasement id slot.
    pEvent.setCustomerProfileId(pCustomerProfileId);
    pEvent.setAppeasementId(pAppeasementId);
    pEvent.setAmount(pAmount);
    pEvent.setTicketId(pTicketId);
  }

  public void populateOrderEvent(OrderEvent pEvent, String pCustomerProfileId, String pOrderId, double pAmount, String pTicketId)
  {
    // Amount is stored as a double; approve and reject pass 0.0 and the view sends pass whatever
    // amount the caller gives.
    pEvent.setCustomerProfileId(pCustomerProfileId);
    pEvent.setOrderId(pOrderId);
    pEvent.setAmount(pAmount);
    pEvent.setTicketId(pTicketId);
  }

  public void populatePaymentGroupEvent(PaymentGroupEvent pEvent, String pCustomerProfileId, String pOrderId, String pPaymentGroupId, List pUpdates, int pUpdateType, String pTicketId)
  {
    // The update list and update type are caller-chosen; the send methods here pass null updates
    // with type 2 for add and type 1 for remove, and the caller's list with type 0 for edit.
    pEvent.setCustomerProfileId(pCustomerProfileId);
    pEvent.setOrderId(pOrderId);
    pEvent.setPaymentGroupId(pPaymentGroupId);
    pEvent.setPropertyUpdates(pUpdates);
    pEvent.setUpdateType(pUpdateType);
    pEvent.setTicketId(pTicketId);
  }

  public void populatePriceOverrideEvent(PriceOverride pEvent, String pCustomerProfileId, String pOrderId, String pComponentId, String pComponentType, double pOldPrice, double pNewPrice, String pTicketId) {

    // Component id and type are kept as opaque strings, so the same event can describe a price
    // change on any order component the caller names.
    pEvent.setCustomerProfileId(pCustomerProfileId);
    pEvent.setOrderId(pOrderId);
    pEvent.setComponentId(pComponentId);
    pEvent.setComponentType(pComponentType);
    pEvent.setOldPrice(pOldPrice);
    pEvent.setNewPrice(pNewPrice);
    pEvent.setTicketId(pTicketId);
  }

  public void populateReturnOrderEvent(ReturnOrder pEvent, String pCustomerProfileId, String pOrderId, String pReturnRequestId, double pAmount, String pReplacementOrderId, String pTicketId)
  {
    // Replacement order id may be null; sendReturnOrderEvent always passes null here while
    // sendExchangeOrderEvent passes the caller's value.
    pEvent.setCustomerProfileId(pCustomerProfileId);
    pEvent.setOrderId(pOrderId);
    pEvent.setReturnRequestId(pReturnRequestId);
    pEvent.setAmount(pAmount);
    pEvent.setReplacementOrderId(pReplacementOrderId);
    pEvent.setTicketId(pTicketId);
  }

  public void populateReceiveReturnItemEvent(ReceiveReturnItem pEvent, String pCustomerProfileId, String pOrderId, String pCommerceItemId, long pQuantity, String pReturnRequestId, String pTicketId)
  {
    // Long quantity path; sets quantity and leaves the fractional quantity untouched.
    pEvent.setCustomerProfileId(pCustomerProfileId);
    pEvent.setOrderId(pOrderId);
    pEvent.setCommerceItemId(pCommerceItemId);
    pEvent.setQuantity(pQuantity);
    pEvent.setReturnRequestId(pReturnRequestId);
    pEvent.setTicketId(pTicketId);
  }

  public void populateReceiveReturnItemEvent(ReceiveReturnItem pEvent, String pCustomerProfileId, String pOrderId, String pCommerceItemId, double pQuantityWithFraction, String pReturnRequestId, String pTicketId)
  {
    // Fractional quantity path, reached from the double sendReceiveReturnItemEvent overloads.
    pEvent.setCustomerProfileId(pCustomerProfileId);
    pEvent.setOrderId(pOrderId);
    pEvent.setCommerceItemId(pCommerceItemId);
    pEvent.setQuantityWithFraction(pQuantityWithFraction);
    pEvent.setReturnRequestId(pReturnRequestId);
    pEvent.setTicketId(pTicketId);
  }

  public void populateShippingGroupEvent(ShippingGroupEvent pEvent, String pCustomerProfileId, String pOrderId, String pShippingGroupId, List pUpdates, int pUpdateType, String pTicketId)
  {
    // Mirrors populatePaymentGroupEvent with a shipping group id; the shipping sends use the same
    // 0, 1 and 2 update type values as the payment sends.
    pEvent.setCustomerProfileId(pCustomerProfileId);
    pEvent.setOrderId(pOrderId);
    pEvent.setShippingGroupId(pShippingGroupId);
    pEvent.setPropertyUpdates(pUpdates);
    pEvent.setUpdateType(pUpdateType);
    pEvent.setTicketId(pTicketId);
  }

  public void populateSplitCostCenterEvent(SplitCostCenter pEvent, String pCustomerProfileId, String pOrderId, String pSourceCostCenterId, String pDestinationCostCenterId, String pCommerceIdentifierId, long pQuantity, String pTicketId)
  {
    // Commerce identifier id names whatever is being split across cost centers; quantity is a
    // whole count on this overload.
    pEvent.setCustomerProfileId(pCustomerProfileId);
    pEvent.setOrderId(pOrderId);
    pEvent.setSourceCostCenterId(pSourceCostCenterId);
    pEvent.setDestinationCostCenterId(pDestinationCostCenterId);
    pEvent.setCommerceIdentifierId(pCommerceIdentifierId);
    pEvent.setQuantity(pQuantity);
    pEvent.setTicketId(pTicketId);
  }

  public void populateSplitCostCenterEvent(SplitCostCenter pEvent, String pCustomerProfileId, String pOrderId, String pSourceCostCenterId, String pDestinationCostCenterId, String pCommerceIdentifierId, double pQuantityWithFraction, String pTicketId)
  {
    // Fractional cost center split; no send method here calls this overload.
    pEvent.setCustomerProfileId(pCustomerProfileId);
    pEvent.setOrderId(pOrderId);
    pEvent.setSourceCostCenterId(pSourceCostCenterId);
    pEvent.setDestinationCostCenterId(pDestinationCostCenterId);
    pEvent.setCommerceIdentifierId(pCommerceIdentifierId);
    pEvent.setQuantityWithFraction(pQuantityWithFraction);
    pEvent.setTicketId(pTicketId);
  }

  public void populateSplitShippingGroupEvent(SplitShippingGroup pEvent, String pCustomerProfileId, String pOrderId, String pSourceShippingGroupId, String pDestinationShippingGroupId, String pCommerceItemId, long pQuantity, String pTicketId)
  {
    // Only a long quantity overload exists for shipping group splits.
    pEvent.setCustomerProfileId(pCustomerProfileId);
    pEvent.setOrderId(pOrderId);
    pEvent.setSourceShippingGroupId(pSourceShippingGroupId);
    pEvent.setDestinationShippingGroupId(pDestinationShippingGroupId);
    pEvent.setCommerceItemId(pCommerceItemId);
    pEvent.setQuantity(pQuantity);
    pEvent.setTicketId(pTicketId);
  }
  
  public void populateGrantPromotionEvent(GrantPromotionEvent pEvent, String pCustomerProfileId, String pPromotionId, String pTicketId) {

    // Records no order id, since granting a promotion in this path is tied to the customer profile
    // rather than an order.
    pEvent.setCustomerProfileId(pCustomerProfileId);
    pEvent.setPromotionId(pPromotionId);
    pEvent.setTicketId(pTicketId);
  }
  
  public void populateIgnorePromotionEvent(IgnorePromotionEvent pEvent, String pCustomerProfileId, String pOrderId, String pPromotionId, String pTicketId) {

    // Unlike the grant populate, this one takes the order the promotion is ignored on.
    pEvent.setCustomerProfileId(pCustomerProfileId);
    pEvent.setOrderId(pOrderId);
    pEvent.setPromotionId(pPromotionId);
    pEvent.setTicketId(pTicketId);
  }

  /**
   * Convenience overload; passes null as the port name and leaves its handling to the message
   * source.
   */
  public void sendAddPaymentGroupEvent(String pCustomerProfileId, String pOrderId, String pPaymentGroupId, String pTicketId)
  {
    sendAddPaymentGroupEvent(pCustomerProfileId, pOrderId, pPaymentGroupId, pTicketId, null);
  }

  public void sendAddPaymentGroupEvent(String pCustomerProfileId, String pOrderId, String pPaymentGroupId, String pTicketId, String pPortName)
  {
    PaymentGroupEvent event = createPaymentGroupEvent();
    // Update list is null because an added group has no property changes to report, and type 2 is
    // the same value the shipping group add uses.
    populatePaymentGroupEvent(event, pCustomerProfileId, pOrderId, pPaymentGroupId, null, 2, pTicketId);
    // Literal equals ADD_PAYMENT_GROUP_TYPE.
    event.setType("AddPaymentGroup");

    // Dispatch happens last, after every field is set, so the message reflects the fully populated
    // event.
    getAgentMessageSource().sendAgentEventMessage(event, pPortName, getAddPaymentGroupJMSType());
  }

  public void sendAddShippingGroupEvent(String pCustomerProfileId, String pOrderId, String pShippingGroupId, String pTicketId)
  {
    sendAddShippingGroupEvent(pCustomerProfileId, pOrderId, pShippingGroupId, pTicketId, null);
  }

  public void sendAddShippingGroupEvent(String pCustomerProfileId, String pOrderId, String pShippingGroupId, String pTicketId, String pPortName)
  {
    ShippingGroupEvent event = createShippingGroupEvent();
    // Null updates with type 2, matching sendAddPaymentGroupEvent.
    populateShippingGroupEvent(event, pCustomerProfileId, pOrderId, pShippingGroupId, null, 2, pTicketId);
    event.setType("AddShippingGroup");

    getAgentMessageSource().sendAgentEventMessage(event, pPortName, getAddShippingGroupJMSType());
  }

  public void sendRemoveOrderFixedAmountManualAdjustmentEvent(String pCustomerProfileId, String pOrderId, String pManualAdjustmentId, double pAmount, String pReasonCode, String pAdjustmentType, String pTicketId)
  {
    // Delegates with a null port, keeping argument order unchanged.
    sendRemoveOrderFixedAmountManualAdjustmentEvent(pCustomerProfileId, pOrderId, pManualAdjustmentId, pAmount, pReasonCode, pAdjustmentType, pTicketId, null);
  }

  public void sendRemoveOrderFixedAmountManualAdjustmentEvent(String pCustomerProfileId, String pOrderId, String pManualAdjustmentId, double pAmount, String pReasonCode, String pAdjustmentType, String pTicketId, String pPortName)
  {
    OrderManualAdjustmentEvent event = createOrderManualAdjustmentEvent();
    // Update type 1 marks removal here, while the add adjustment passes 0; the amount and reason
    // code are recorded for the removed adjustment just as for an added one.
    populateOrderManualAdjustmentEvent(event, pCustomerProfileId, pOrderId, pManualAdjustmentId, pAmount, pReasonCode, pAdjustmentType, 1, pTicketId);

    // Literal equals REMOVE_ORDER_FIXED_AMOUNT_ADJUSTMENT_TYPE.
    event.setType("RemoveOrderFixedAmountAdjustment");

    getAgentMessageSource().sendAgentEventMessage(event, pPortName, getRemoveOrderManualAdjusmentJMSType());
  }

  public void sendAddOrderFixedAmountManualAdjustmentEvent(String pCustomerProfileId, String pOrderId, String pManualAdjustmentId, double pAmount, String pReasonCode, String pAdjustmentType, String pTicketId)
  {
    sendAddOrderFixedAmountManualAdjustmentEvent(pCustomerProfileId, pOrderId, pManualAdjustmentId, pAmount, pReasonCode, pAdjustmentType, pTicketId, null);
  }

  public void sendAddOrderFixedAmountManualAdjustmentEvent(String pCustomerProfileId, String pOrderId, String pManualAdjustmentId, double pAmount, String pReasonCode, String pAdjustmentType, String pTicketId, String pPortName)
  {
    OrderManualAdjustmentEvent event = createOrderManualAdjustmentEvent();
    // Update type 0 is the add counterpart of the 1 used on removal.
    populateOrderManualAdjustmentEvent(event, pCustomerProfileId, pOrderId, pManualAdjustmentId, pAmount, pReasonCode, pAdjustmentType, 0, pTicketId);

    // Literal equals ADD_ORDER_FIXED_AMOUNT_ADJUSTMENT_TYPE.
    event.setType("AddOrderFixedAmountAdjustment");

    getAgentMessageSource().sendAgentEventMessage(event, pPortName, getAddOrderManualAdjusmentJMSType());
  }

  /**
   * Shared by both fixed amount adjustment sends. The adjustment type argument is a caller string
   * placed on the event, distinct from the activity type that setType assigns afterwards.
   */
  public void populateOrderManualAdjustmentEvent(OrderManualAdjustmentEvent pEvent, String pCustomerProfileId, String pOrderId, String pManualAdjustmentId, double pAmount, String pReasonCode, String pAdjustmentType, int pUpdateType, String pTicketId)
  {
    pEvent.setCustomerProfileId(pCustomerProfileId);
    pEvent.setOrderId(pOrderId);
    pEvent.setAmount(pAmount);
    pEvent.setManualAdjustmentId(pManualAdjustmentId);
    pEvent.setAdjustmentType(pAdjustmentType);
    pEvent.setUpdateType(pUpdateType);
    pEvent.setTicketId(pTicketId);
    pEvent.setReasonCode(pReasonCode);
  }

  public void sendRemoveShippingGroupEvent(String pCustomerProfileId, String pOrderId, String pShippingGroupId, String pTicketId)
  {
    sendRemoveShippingGroupEvent(pCustomerProfileId, pOrderId, pShippingGroupId, pTicketId, null);
  }

  public void sendRemoveShippingGroupEvent(String pCustomerProfileId, String pOrderId, String pShippingGroupId, String pTicketId, String pPortName)
  {
    ShippingGroupEvent event = createShippingGroupEvent();
    // Update type 1 with null updates, matching the payment group removal.
    populateShippingGroupEvent(event, pCustomerProfileId, pOrderId, pShippingGroupId, null, 1, pTicketId);
    event.setType("RemoveShippingGroup");

    getAgentMessageSource().sendAgentEventMessage(event, pPortName, getRemoveShippingGroupJMSType());
  }

  public void sendRemovePaymentGroupEvent(String pCustomerProfileId, String pOrderId, String pPaymentGroupId, String pTicketId)
  {
    sendRemovePaymentGroupEvent(pCustomerProfileId, pOrderId, pPaymentGroupId, pTicketId, null);
  }

  public void sendRemovePaymentGroupEvent(String pCustomerProfileId, String pOrderId, String pPaymentGroupId, String pTicketId, String pPortName)
  {
    PaymentGroupEvent event = createPaymentGroupEvent();
    // Same shape as the shipping group removal: null updates and update type 1.
    populatePaymentGroupEvent(event, pCustomerProfileId, pOrderId, pPaymentGroupId, null, 1, pTicketId);
    event.setType("RemovePaymentGroup");

    getAgentMessageSource().sendAgentEventMessage(event, pPortName, getRemovePaymentGroupJMSType());
  }

  public void sendApproveOrderEvent(String pCustomerProfileId, String pOrderId, String pTicketId)
  {
    sendApproveOrderEvent(pCustomerProfileId, pOrderId, pTicketId, null);
  }

  public void sendApproveOrderEvent(String pCustomerProfileId, String pOrderId, String pTicketId, String pPortName)
  {
    OrderEvent event = createOrderEvent();
    // Amount is fixed at 0.0 because the approve send takes no amount argument.
    populateOrderEvent(event, pCustomerProfileId, pOrderId, 0.0D, pTicketId);
    event.setType("ApproveOrder");

    getAgentMessageSource().sendAgentEventMessage(event, pPortName, getApproveOrderJMSType());
  }

  public void sendCancelOrderEvent(String pCustomerProfileId, String pOrderId, double pAmount, String pTicketId)
  {
    sendCancelOrderEvent(pCustomerProfileId, pOrderId, pAmount, pTicketId, null);
  }

  public void sendCancelOrderEvent(String pCustomerProfileId, String pOrderId, double pAmount, String pTicketId, String pPortName)
  {
    OrderEvent event = createOrderEvent();
    // Cancel passes the caller's amount, unlike approve and reject.
    populateOrderEvent(event, pCustomerProfileId, pOrderId, pAmount, pTicketId);
    event.setType("CancelOrder");

    getAgentMessageSource().sendAgentEventMessage(event, pPortName, getCancelOrderJMSType());
  }

  public void sendClaimItemEvent(String pCustomerProfileId, String pClaimableId, String pOrderId, double pAmount, String pClaimableType, String pTicketId)
  {
    sendClaimItemEvent(pCustomerProfileId, pClaimableId, pOrderId, pAmount, pClaimableType, pTicketId, null);
  }

  public void sendClaimItemEvent(String pCustomerProfileId, String pClaimableId, String pOrderId, double pAmount, String pClaimableType, String pTicketId, String pPortName)
  {
    ClaimItem event = createClaimItemEvent();
    // Note the argument order differs from the send signature only in naming; the claimable id
    // precedes the order id in both.
    populateClaimItemEvent(event, pCustomerProfileId, pClaimableId, pOrderId, pAmount, pClaimableType, pTicketId);
    event.setType("ClaimItem");

    getAgentMessageSource().sendAgentEventMessage(event, pPortName, getClaimItemJMSType());
  }

  public void sendSaveOrderEvent(String pCustomerProfileId, String pOrderId, double pAmount, String pTicketId)
  {
    sendSaveOrderEvent(pCustomerProfileId, pOrderId, pAmount, pTicketId, null);
  }

  public void sendSaveOrderEvent(String pCustomerProfileId, String pOrderId, double pAmount, String pTicketId, String pPortName)
  {
    OrderEvent event = createOrderEvent();
    // Save, create and submit share this exact populate call and differ only in the type string
    // and JMS type.
    populateOrderEvent(event, pCustomerProfileId, pOrderId, pAmount, pTicketId);
    event.setType("SaveOrder");

    getAgentMessageSource().sendAgentEventMessage(event, pPortName, getSaveOrderJMSType());
  }

  public void sendCreateOrderEvent(String pCustomerProfileId, String pOrderId, double pAmount, String pTicketId)
  {
    sendCreateOrderEvent(pCustomerProfileId, pOrderId, pAmount, pTicketId, null);
  }

  public void sendCreateOrderEvent(String pCustomerProfileId, String pOrderId, double pAmount, String pTicketId, String pPortName)
  {
    OrderEvent event = createOrderEvent();
    // Literal equals CREATE_ORDER_TYPE.
    populateOrderEvent(event, pCustomerProfileId, pOrderId, pAmount, pTicketId);
    event.setType("CreateOrder");

    getAgentMessageSource().sendAgentEventMessage(event, pPortName, getCreateOrderJMSType());
  }

  public void sendCreateOrderCommentEvent(String pCustomerProfileId, String pOrderId, String pCommentId, String pTicketId)
  {
    sendCreateOrderCommentEvent(pCustomerProfileId, pOrderId, pCommentId, pTicketId, null);
  }

  public void sendCreateOrderCommentEvent(String pCustomerProfileId, String pOrderId, String pCommentId, String pTicketId, String pPortName)
  {
    CreateOrderComment event = createCreateOrderCommentEvent();
    // The comment must already exist under pCommentId; this method only reports its id.
    populateCreateOrderCommentEvent(event, pCustomerProfileId, pOrderId, pCommentId, pTicketId);
    event.setType("CreateOrderComment");

    getAgentMessageSource().sendAgentEventMessage(event, pPortName, getCreateOrderCommentJMSType());
  }

  public void sendEditPaymentGroupEvent(String pCustomerProfileId, String pOrderId, String pPaymentGroupId, List pUpdates, String pTicketId)
  {
    sendEditPaymentGroupEvent(pCustomerProfileId, pOrderId, pPaymentGroupId, pUpdates, pTicketId, null);
  }

  public void sendEditPaymentGroupEvent(String pCustomerProfileId, String pOrderId, String pPaymentGroupId, List pUpdates, String pTicketId, String pPortName)
  {
    PaymentGroupEvent event = createPaymentGroupEvent();
    // Update type 0 with the caller's list marks an edit, in contrast to the null list used on add
    // and remove.
    populatePaymentGroupEvent(event, pCustomerProfileId, pOrderId, pPaymentGroupId, pUpdates, 0, pTicketId);
    event.setType("EditPaymentGroup");

    getAgentMessageSource().sendAgentEventMessage(event, pPortName, getEditPaymentGroupJMSType());
  }

  public void sendEditShippingGroupEvent(String pCustomerProfileId, String pOrderId, String pShippingGroupId, List pUpdates, String pTicketId)
  {
    sendEditShippingGroupEvent(pCustomerProfileId, pOrderId, pShippingGroupId, pUpdates, pTicketId, null);
  }

  public void sendEditShippingGroupEvent(String pCustomerProfileId, String pOrderId, String pShippingGroupId, List pUpdates, String pTicketId, String pPortName)
  {
    ShippingGroupEvent event = createShippingGroupEvent();
    // The caller's update list is passed through unchanged; an empty or null list is sent as
    // given.
    populateShippingGroupEvent(event, pCustomerProfileId, pOrderId, pShippingGroupId, pUpdates, 0, pTicketId);

    event.setType("EditShippingGroup");

    getAgentMessageSource().sendAgentEventMessage(event, pPortName, getEditShippingGroupJMSType());
  }

  public void sendExchangeOrderEvent(String pCustomerProfileId, String pOrderId, String pReturnRequestId, double pAmount, String pReplacementOrderId, String pTicketId)
  {
    sendExchangeOrderEvent(pCustomerProfileId, pOrderId, pReturnRequestId, pAmount, pReplacementOrderId, pTicketId, null);
  }

  public void sendExchangeOrderEvent(String pCustomerProfileId, String pOrderId, String pReturnRequestId, double pAmount, String pReplacementOrderId, String pTicketId, String pPortName)
  {
    ReturnOrder event = createReturnOrderEvent();
    // Exchange passes the replacement order id; the rest of the payload is the same as a return.
    populateReturnOrderEvent(event, pCustomerProfileId, pOrderId, pReturnRequestId, pAmount, pReplacementOrderId, pTicketId);
    // Literal equals EXCHANGE_ORDER_TYPE.
    event.setType("ExchangeOrder");

    getAgentMessageSource().sendAgentEventMessage(event, pPortName, getExchangeOrderJMSType());
  }

  public void sendIssueStoreCreditEvent(String pCustomerProfileId, String pStoreCreditId, double pAmount, String pTicketId)
  {
    sendIssueStoreCreditEvent(pCustomerProfileId, pStoreCreditId, pAmount, pTicketId, null);
  }

  public void sendIssueStoreCreditEvent(String pCustomerProfileId, String pStoreCreditId, double pAmount, String pTicketId, String pPortName)
  {
    GrantAppeasement event = createGrantAppeasementEvent();
    // The store credit id travels in the appeasement id field of a GrantAppeasement event.
    populateGrantAppeasementEvent(event, pCustomerProfileId, pStoreCreditId, pAmount, pTicketId);
    // Type string equals GRANT_APPEASEMENT_TYPE, while the JMS type on the next call comes from
    // the issue store credit property.
    event.setType("GrantAppeasement");

    getAgentMessageSource().sendAgentEventMessage(event, pPortName, getIssueStoreCreditJMSType());
  }

  public void sendItemAddedToOrderEvent(String pCustomerProfileId, String pOrderId, String pCommerceItemId, long pQuantity, String pTicketId)
  {
    sendItemAddedToOrderEvent(pCustomerProfileId, pOrderId, pCommerceItemId, pQuantity, pTicketId, null);
  }

  public void sendItemAddedToOrderEvent(String pCustomerProfileId, String pOrderId, String pCommerceItemId, long pQuantity, String pTicketId, String pPortName)
  {
    CommerceItemEvent event = createCommerceItemEvent();
    // An addition is recorded as a change from 0 to the given quantity, so adding 3 units yields
    // old quantity 0 and new quantity 3.
    populateCommerceItemEvent(event, pCustomerProfileId, pOrderId, pCommerceItemId, 0L, pQuantity, pTicketId);

    event.setType("ItemAddedToOrder");

    getAgentMessageSource().sendAgentEventMessage(event, pPortName, getItemAddedToOrderJMSType());
  }

  public void sendItemRemovedFromOrderEvent(String pCustomerProfileId, String pOrderId, String pCommerceItemId, long pQuantity, String pTicketId)
  {
    sendItemRemovedFromOrderEvent(pCustomerProfileId, pOrderId, pCommerceItemId, pQuantity, pTicketId, null);
  }

  public void sendItemRemovedFromOrderEvent(String pCustomerProfileId, String pOrderId, String pCommerceItemId, long pQuantity, String pTicketId, String pPortName)
  {
    CommerceItemEvent event = createCommerceItemEvent();
    // A removal is the mirror image: removing 3 units yields old quantity 3 and new quantity 0.
    populateCommerceItemEvent(event, pCustomerProfileId, pOrderId, pCommerceItemId, pQuantity, 0L, pTicketId);

    event.setType("ItemRemovedFromOrder");

    getAgentMessageSource().sendAgentEventMessage(event, pPortName, getItemRemovedFromOrderJMSType());
  }

  public void sendItemQuantityChangedEvent(String pCustomerProfileId, String pOrderId, String pCommerceItemId, long pOldQuantity, long pNewQuantity, String pTicketId)
  {
    sendItemQuantityChangedEvent(pCustomerProfileId, pOrderId, pCommerceItemId, pOldQuantity, pNewQuantity, pTicketId, null);
  }

  public void sendItemQuantityChangedEvent(String pCustomerProfileId, String pOrderId, String pCommerceItemId, long pOldQuantity, long pNewQuantity, String pTicketId, String pPortName)
  {
    CommerceItemEvent event = createCommerceItemEvent();
    // Both quantities come from the caller; no check stops old and new from being equal.
    populateCommerceItemEvent(event, pCustomerProfileId, pOrderId, pCommerceItemId, pOldQuantity, pNewQuantity, pTicketId);

    event.setType("ItemQuantityChanged");

    getAgentMessageSource().sendAgentEventMessage(event, pPortName, getItemQuantityChangedJMSType());
  }

  public void sendPriceOverrideEvent(String pCustomerProfileId, String pOrderId, String pComponentId, String pComponentType, double pOldPrice, double pNewPrice, String pTicketId)
  {
    sendPriceOverrideEvent(pCustomerProfileId, pOrderId, pComponentId, pComponentType, pOldPrice, pNewPrice, pTicketId, null);
  }

  public void sendPriceOverrideEvent(String pCustomerProfileId, String pOrderId, String pComponentId, String pComponentType, double pOldPrice, double pNewPrice, String pTicketId, String pPortName)
  {
    PriceOverride event = createPriceOverrideEvent();
    // Prices are passed as double values without rounding.
    populatePriceOverrideEvent(event, pCustomerProfileId, pOrderId, pComponentId, pComponentType, pOldPrice, pNewPrice, pTicketId);
    event.setType("PriceOverride");

    getAgentMessageSource().sendAgentEventMessage(event, pPortName, getPriceOverrideJMSType());
  }

  /**
   * Double quantity overload. A caller passing an int literal such as 5 reaches the long overload
   * instead, because Java prefers widening int to long over widening it to double.
   */
  public void sendReceiveReturnItemEvent(String pCustomerProfileId, String pOrderId, String pCommerceItemId, double pQuantity, String pReturnRequestId, String pTicketId)
  {
    sendReceiveReturnItemEvent(pCustomerProfileId, pOrderId, pCommerceItemId, pQuantity, pReturnRequestId, pTicketId, null);
  }

  public void sendReceiveReturnItemEvent(String pCustomerProfileId, String pOrderId, String pCommerceItemId, double pQuantity, String pReturnRequestId, String pTicketId, String pPortName)
  {
    ReceiveReturnItem event = createReceiveReturnItemEvent();
    // With a double quantity this resolves to the fractional populate, which sets
    // quantityWithFraction.
    populateReceiveReturnItemEvent(event, pCustomerProfileId, pOrderId, pCommerceItemId, pQuantity, pReturnRequestId, pTicketId);

    event.setType("ReceiveReturnItem");

    getAgentMessageSource().sendAgentEventMessage(event, pPortName, getReceiveReturnItemJMSType());
  }

  public void sendReceiveReturnItemEvent(String pCustomerProfileId, String pOrderId, String pCommerceItemId, long pQuantity, String pReturnRequestId, String pTicketId)
  {
    // Passes a long on, so Java resolves the delegate call to the long port-taking overload rather
    // than the double one.
    sendReceiveReturnItemEvent(pCustomerProfileId, pOrderId, pCommerceItemId, pQuantity, pReturnRequestId, pTicketId, null);
  }

  public void sendReceiveReturnItemEvent(String pCustomerProfileId, String pOrderId, String pCommerceItemId, long pQuantity, String pReturnRequestId, String pTicketId, String pPortName)
  {
    ReceiveReturnItem event = createReceiveReturnItemEvent();
    // Resolves to the long populate, which sets quantity only.
    populateReceiveReturnItemEvent(event, pCustomerProfileId, pOrderId, pCommerceItemId, pQuantity, pReturnRequestId, pTicketId);

    event.setType("ReceiveReturnItem");

    getAgentMessageSource().sendAgentEventMessage(event, pPortName, getReceiveReturnItemJMSType());
  }

  public void sendRejectOrderEvent(String pCustomerProfileId, String pOrderId, String pTicketId)
  {
    sendRejectOrderEvent(pCustomerProfileId, pOrderId, pTicketId, null);
  }

  public void sendRejectOrderEvent(String pCustomerProfileId, String pOrderId, String pTicketId, String pPortName)
  {
    OrderEvent event = createOrderEvent();
    // Reject mirrors approve: zero amount and the RejectOrder type and JMS type.
    populateOrderEvent(event, pCustomerProfileId, pOrderId, 0.0D, pTicketId);
    event.setType("RejectOrder");

    getAgentMessageSource().sendAgentEventMessage(event, pPortName, getRejectOrderJMSType());
  }

  public void sendReturnOrderEvent(String pCustomerProfileId, String pOrderId, String pReturnRequestId, double pAmount, String pTicketId)
  {
    sendReturnOrderEvent(pCustomerProfileId, pOrderId, pReturnRequestId, pAmount, pTicketId, null);
  }

  public void sendReturnOrderEvent(String pCustomerProfileId, String pOrderId, String pReturnRequestId, double pAmount, String pTicketId, String pPortName)
  {
    ReturnOrder event = createReturnOrderEvent();
    // Null replacement order id distinguishes a plain return from an exchange.
    populateReturnOrderEvent(event, pCustomerProfileId, pOrderId, pReturnRequestId, pAmount, null, pTicketId);
    event.setType("ReturnOrder");

    getAgentMessageSource().sendAgentEventMessage(event, pPortName, getReturnOrderJMSType());
  }

  public void sendSplitCostCenterEvent(String pCustomerProfileId, String pOrderId, String pSourceCostCenterId, String pDestinationCostCenterId, String pCommerceIdentifierId, long pQuantity, String pTicketId)
  {
    sendSplitCostCenterEvent(pCustomerProfileId, pOrderId, pSourceCostCenterId, pDestinationCostCenterId, pCommerceIdentifierId, pQuantity, pTicketId, null);
  }

  public void sendSplitCostCenterEvent(String pCustomerProfileId, String pOrderId, String pSourceCostCenterId, String pDestinationCostCenterId, String pCommerceIdentifierId, long pQuantity, String pTicketId, String pPortName)
  {
    SplitCostCenter event = createSplitCostCenterEvent();
    // Quantity is long, so the whole-number populate overload is chosen.
    populateSplitCostCenterEvent(event, pCustomerProfileId, pOrderId, pSourceCostCenterId, pDestinationCostCenterId, pCommerceIdentifierId, pQuantity, pTicketId);

    event.setType("SplitCostCenter");

    getAgentMessageSource().sendAgentEventMessage(event, pPortName, getSplitCostCenterJMSType());
  }

  public void sendSplitShippingGroupEvent(String pCustomerProfileId, String pOrderId, String pSourceShippingGroupId, String pDestinationShippingGroupId, String pCommerceItemId, long pQuantity, String pTicketId)
  {
    sendSplitShippingGroupEvent(pCustomerProfileId, pOrderId, pSourceShippingGroupId, pDestinationShippingGroupId, pCommerceItemId, pQuantity, pTicketId, null);
  }

  public void sendSplitShippingGroupEvent(String pCustomerProfileId, String pOrderId, String pSourceShippingGroupId, String pDestinationShippingGroupId, String pCommerceItemId, long pQuantity, String pTicketId, String pPortName)
  {
    SplitShippingGroup event = createSplitShippingGroupEvent();

    // Source and destination ids are recorded as given; nothing checks that they differ.
    populateSplitShippingGroupEvent(event, pCustomerProfileId, pOrderId, pSourceShippingGroupId, pDestinationShippingGroupId, pCommerceItemId, pQuantity, pTicketId);

    event.setType("SplitShippingGroup");

    getAgentMessageSource().sendAgentEventMessage(event, pPortName, getSplitShippingGroupJMSType());
  }

  public void sendSubmitOrderEvent(String pCustomerProfileId, String pOrderId, double pAmount, String pTicketId)
  {
    sendSubmitOrderEvent(pCustomerProfileId, pOrderId, pAmount, pTicketId, null);
  }

  public void sendSubmitOrderEvent(String pCustomerProfileId, String pOrderId, double pAmount, String pTicketId, String pPortName)
  {
    OrderEvent event = createOrderEvent();
    // Submit carries the caller's amount, like save and create.
    populateOrderEvent(event, pCustomerProfileId, pOrderId, pAmount, pTicketId);
    event.setType("SubmitOrder");

    getAgentMessageSource().sendAgentEventMessage(event, pPortName, getSubmitOrderJMSType());
  }

  public void sendViewOrderEvent(String pCustomerProfileId, String pOrderId, double pAmount)
  {
    // View sends take no ticket id at all, so the short overload only adds the null port.
    sendViewOrderEvent(pCustomerProfileId, pOrderId, pAmount, null);
  }

  public void sendViewOrderEvent(String pCustomerProfileId, String pOrderId, double pAmount, String pPortName)
  {
    OrderEvent event = createOrderEvent();
    // Null ticket: views are recorded without a ticket.
    populateOrderEvent(event, pCustomerProfileId, pOrderId, pAmount, null);
    event.setType("ViewOrder");

    getAgentMessageSource().sendAgentEventMessage(event, pPortName, getViewOrderJMSType());
  }

  public void sendViewOrderCostCentersEvent(String pCustomerProfileId, String pOrderId, double pAmount)
  {
    sendViewOrderCostCentersEvent(pCustomerProfileId, pOrderId, pAmount, null);
  }

  public void sendViewOrderCostCentersEvent(String pCustomerProfileId, String pOrderId, double pAmount, String pPortName)
  {
    OrderEvent event = createOrderEvent();
    // Same null-ticket populate as the other view sends; only the type and JMS type change.
    populateOrderEvent(event, pCustomerProfileId, pOrderId, pAmount, null);
    event.setType("ViewOrderCostCenters");

    getAgentMessageSource().sendAgentEventMessage(event, pPortName, getViewOrderCostCentersJMSType());
  }

  public void sendViewOrderPaymentEvent(String pCustomerProfileId, String pOrderId, double pAmount)
  {
    sendViewOrderPaymentEvent(pCustomerProfileId, pOrderId, pAmount, null);
  }

  public void sendViewOrderPaymentEvent(String pCustomerProfileId, String pOrderId, double pAmount, String pPortName)
  {
    OrderEvent event = createOrderEvent();
    // Payment view; the amount is whatever the caller passes.
    populateOrderEvent(event, pCustomerProfileId, pOrderId, pAmount, null);
    event.setType("ViewOrderPayment");

    getAgentMessageSource().sendAgentEventMessage(event, pPortName, getViewOrderPaymentJMSType());
  }

  public void sendViewOrderPromotionsEvent(String pCustomerProfileId, String pOrderId, double pAmount)
  {
    sendViewOrderPromotionsEvent(pCustomerProfileId, pOrderId, pAmount, null);
  }

  public void sendViewOrderPromotionsEvent(String pCustomerProfileId, String pOrderId, double pAmount, String pPortName)
  {
    OrderEvent event = createOrderEvent();
    // Promotions view on an order, separate from the profile promotions JMS type property.
    populateOrderEvent(event, pCustomerProfileId, pOrderId, pAmount, null);
    event.setType("ViewOrderPromotions");

    getAgentMessageSource().sendAgentEventMessage(event, pPortName, getViewOrderPromotionsJMSType());
  }

  public void sendViewOrderReturnsEvent(String pCustomerProfileId, String pOrderId, double pAmount)
  {
    sendViewOrderReturnsEvent(pCustomerProfileId, pOrderId, pAmount, null);
  }

  public void sendViewOrderReturnsEvent(String pCustomerProfileId, String pOrderId, double pAmount, String pPortName)
  {
    OrderEvent event = createOrderEvent();
    // Returns view; the event does not list the returns, only the order id and amount.
    populateOrderEvent(event, pCustomerProfileId, pOrderId, pAmount, null);
    event.setType("ViewOrderReturns");

    getAgentMessageSource().sendAgentEventMessage(event, pPortName, getViewOrderReturnsJMSType());
  }

  public void sendViewOrderShippingEvent(String pCustomerProfileId, String pOrderId, double pAmount)
  {
    sendViewOrderShippingEvent(pCustomerProfileId, pOrderId, pAmount, null);
  }

  public void sendViewOrderShippingEvent(String pCustomerProfileId, String pOrderId, double pAmount, String pPortName)
  {
    OrderEvent event = createOrderEvent();
    // Last of the view sends; all six share this populate call.
    populateOrderEvent(event, pCustomerProfileId, pOrderId, pAmount, null);
    event.setType("ViewOrderShipping");

    getAgentMessageSource().sendAgentEventMessage(event, pPortName, getViewOrderShippingJMSType());
  }

  /**
   * Builds but does not send the event. Debug output is written here and again by the overload it
   * calls, so one call logs the started message twice when debugging is on.
   */
  public ViewCreditCardEvent createCreditCardViewedAgentEvent( String pViewedCustomerProfileId, String pCreditCardNumber )
  {
    if( isLoggingDebug() ) 
    {  
      logDebug( "createCreditCardViewedAgentEvent: started" );
    }
    
    // Supplies VIEW_CREDIT_CARD_TYPE as the activity type; callers wanting a different type use
    // the three-argument overload directly.
    ViewCreditCardEvent event = createCreditCardViewedAgentEvent( VIEW_CREDIT_CARD_TYPE, pViewedCustomerProfileId, pCreditCardNumber );
    return event;
  }
  
  /**
   * Returns a new OrderApprovalEvent per call and is the only source of approval events for the
   * three createAndPopulate methods.
   */
  public OrderApprovalEvent createOrderApprovalEvent() {
    return new OrderApprovalEvent();
  }
  
  /**
   * Requires an approval with a ticket and an ORDER_TO_APPROVE attribute holding an Order. A
   * missing ticket or attribute makes a later dereference throw NullPointerException, and a
   * non-Order attribute throws ClassCastException. The event is returned, not sent.
   */
  public OrderApprovalEvent createAndPopulateOrderApprovalCreateEvent( Approval approval){
    
    if( isLoggingDebug() ) 
    {  
      logDebug( "createAndPopulateOrderApprovalEvent: started" );
    }
    
    OrderApprovalEvent event = createOrderApprovalEvent();
    event.setApprovalId(approval.getId());
    event.setCustomerProfileId(approval.getCustomerProfileId());
    // The ticket id is the repository id of the approval's ticket object.
    event.setTicketId(approval.getTicket().getRepositoryId());
    
    // The order is looked up by a fixed attribute key; only its id is copied onto the event.
    Order order = (Order)approval.getAttribute("ORDER_TO_APPROVE");
    event.setOrderId(order.getId());
    // Pairs the ADDED event type with the Added update type string.
    event.setType(ORDER_APPROVAL_ADDED_EVENT_TYPE);
    event.setUpdateType(ORDER_APPROVAL_ADDED);

    return event;
  }
  
  /**
   * Same preconditions and field copying as the create variant; only the type pair differs.
   */
  public OrderApprovalEvent createAndPopulateOrderApprovalAcceptedEvent( Approval approval)
  {
    if( isLoggingDebug() ) 
    {  
      logDebug( "createAndPopulateOrderApprovalAcceptedEvent: started" );
    }
    
    OrderApprovalEvent event = createOrderApprovalEvent();
    event.setApprovalId(approval.getId());
    event.setCustomerProfileId(approval.getCustomerProfileId());
    event.setTicketId(approval.getTicket().getRepositoryId());
    
    Order order = (Order)approval.getAttribute("ORDER_TO_APPROVE");
    event.setOrderId(order.getId());
    
    // Approved event type with the Approved update type string.
    event.setType(ORDER_APPROVAL_APPROVED_EVENT_TYPE);
    event.setUpdateType(ORDER_APPROVAL_APPROVED);
    
    return event;
  }
  
  /**
   * Same preconditions as the other two approval builders; the debug message text matches the
   * accepted variant.
   */
  public OrderApprovalEvent createAndPopulateOrderApprovalRejectedEvent( Approval approval)
  {
    if( isLoggingDebug() ) 
    {  
      logDebug( "createAndPopulateOrderApprovalAcceptedEvent: started" );
    }
    
    OrderApprovalEvent event = createOrderApprovalEvent();
    event.setApprovalId(approval.getId());
    event.setCustomerProfileId(approval.getCustomerProfileId());
    event.setTicketId(approval.getTicket().getRepositoryId());
    
    Order order = (Order)approval.getAttribute("ORDER_TO_APPROVE");
    event.setOrderId(order.getId());
    
    // Rejected event type with the Rejected update type string.
    event.setType(ORDER_APPROVAL_REJECTED_EVENT_TYPE);
    event.setUpdateType(ORDER_APPROVAL_REJECTED);

    return event;
  }
  
  /**
   * Sends any approval event with a caller-chosen port and JMS type; unlike the other sends, this
   * one neither builds nor stamps the event, so the caller must populate it first, for example
   * with a createAndPopulate method.
   */
  public void sendApprovalEvent(ApprovalEvent pEvent, String pPortName, String pJMSType){    
    getAgentMessageSource().sendAgentEventMessage(pEvent, pPortName, pJMSType);
  }

  /**
   * Builds a credit card view event with any activity type, setting the type before populating;
   * neither step depends on the other.
   */
  public ViewCreditCardEvent createCreditCardViewedAgentEvent( String pActivityType, String pViewedCustomerProfileId, String pCreditCardNumber )
  {
    if( isLoggingDebug() ) 
    {  
      logDebug( "createCreditCardViewedAgentEvent: started" );
    }
    
    // Calls the no-argument overload, which is the single factory for these events.
    ViewCreditCardEvent event = createCreditCardViewedAgentEvent();
    event.setType( pActivityType );

    populateViewCreditCardEvent( event, pViewedCustomerProfileId, pCreditCardNumber );
    
    return event;
  }
  
  public ViewCreditCardEvent createCreditCardViewedAgentEvent()
  {
    return new ViewCreditCardEvent();
  }

  /**
   * Requires getAgentTools to return a CSRAgentTools; any other class makes the cast throw
   * ClassCastException. Only the masked number returned by maskCreditCardNumber is stored on the
   * event; the raw number passed in is not.
   */
  public void populateViewCreditCardEvent( ViewCreditCardEvent pViewCreditCardEvent, String pCustomerProfileId, String pCreditCardNumber )
  {
    pViewCreditCardEvent.setCustomerProfileId( pCustomerProfileId );

    CSRAgentTools csrAgentTools = (CSRAgentTools) getAgentTools();
    // Masking is done by CSRAgentTools; this method stores whatever string it returns, including
    // null if that is what comes back.
    String ccnumber = csrAgentTools.maskCreditCardNumber( pCreditCardNumber );

    pViewCreditCardEvent.setCreditCardNumber( ccnumber );
  }
  
  /**
   * The template order id is stored as the event's order id, and the scheduled order id goes in
   * its own property.
   */
  public void populateScheduledOrderEvent( ScheduledOrderEvent pEvent, String pCustomerProfileId, String pTemplateOrderId, String pScheduledOrderId, int pUpdateType, String pTicketId)
  {
    pEvent.setCustomerProfileId( pCustomerProfileId );
    pEvent.setOrderId( pTemplateOrderId );
    pEvent.setScheduledOrderId( pScheduledOrderId );
    pEvent.setUpdateType( pUpdateType );
    pEvent.setTicketId( pTicketId );
  }
  
  /**
   * No short overload exists, so callers always supply the port. Update type 0 is used for
   * additions.
   */
  public void sendAddScheduledOrderEvent( String pCustomerProfileId, String pTemplateOrderId, String pScheduledOrderId, String pTicketId, String pPortName)
  {
    ScheduledOrderEvent event = createScheduledOrderEvent();

    populateScheduledOrderEvent( event, pCustomerProfileId, pTemplateOrderId, pScheduledOrderId, 0, pTicketId );
    event.setType( SCHEDULED_ORDER_ADD_TYPE );

    getAgentMessageSource().sendAgentEventMessage( event, pPortName, getAddScheduledOrderJMSType() );
  }
  
  public void sendUpdateScheduledOrderEvent( String pCustomerProfileId, String pTemplateOrderId, String pScheduledOrderId, List pPropertyUpdates, String pTicketId, String pPortName)
  {
    ScheduledOrderEvent event = createScheduledOrderEvent();

    // Update type 1 for updates. The property update list is set after populating, because
    // populateScheduledOrderEvent has no parameter for it.
    populateScheduledOrderEvent( event, pCustomerProfileId, pTemplateOrderId, pScheduledOrderId, 1, pTicketId );
    event.setType( SCHEDULED_ORDER_UPDATE_TYPE );

    event.setPropertyUpdates( pPropertyUpdates );

    getAgentMessageSource().sendAgentEventMessage( event, pPortName, getUpdateScheduledOrderJMSType() );
  }
  
  public void sendActivateScheduledOrderEvent( String pCustomerProfileId, String pTemplateOrderId, String pScheduledOrderId, String pTicketId, String pPortName)
  {
    ScheduledOrderEvent event = createScheduledOrderEvent();

    // Update type 2 for activation.
    populateScheduledOrderEvent( event, pCustomerProfileId, pTemplateOrderId, pScheduledOrderId, 2, pTicketId );
    event.setType( SCHEDULED_ORDER_ACTIVATE_TYPE );

    getAgentMessageSource().sendAgentEventMessage( event, pPortName, getActivateScheduledOrderJMSType() );
  }
  
  public void sendDeactivateScheduledOrderEvent( String pCustomerProfileId, String pTemplateOrderId, String pScheduledOrderId, String pTicketId, String pPortName)
  {
    ScheduledOrderEvent event = createScheduledOrderEvent();

    // Update type 3 for deactivation, completing the 0 to 3 sequence across the four scheduled
    // order sends.
    populateScheduledOrderEvent( event, pCustomerProfileId, pTemplateOrderId, pScheduledOrderId, 3, pTicketId );
    event.setType( SCHEDULED_ORDER_DEACTIVATE_TYPE );
    
    getAgentMessageSource().sendAgentEventMessage( event, pPortName, getDeactivateScheduledOrderJMSType() );
  }
  
  public void sendGrantPromotionEvent(String pCustomerProfileId, String pPromotionId, String pTicketId)
  {
    sendGrantPromotionEvent(pCustomerProfileId, pPromotionId, pTicketId, null);
  }

  public void sendGrantPromotionEvent(String pCustomerProfileId, String pPromotionId, String pTicketId, String pPortName)
  {
    GrantPromotionEvent event = createGrantPromotionEvent();
    // The grant promotion type comes from a constant rather than a literal, unlike most of the
    // order sends.
    populateGrantPromotionEvent(event, pCustomerProfileId, pPromotionId, pTicketId);
    event.setType(GRANT_PROMOTION_TYPE);

    getAgentMessageSource().sendAgentEventMessage(event, pPortName, getGrantPromotionJMSType());
  }
  
  public void sendIgnorePromotionEvent(String pCustomerProfileId, String pOrderId, String pPromotionId, String pTicketId)
  {
    sendIgnorePromotionEvent(pCustomerProfileId, pOrderId, pPromotionId, pTicketId, null);
  }

  public void sendIgnorePromotionEvent(String pCustomerProfileId, String pOrderId, String pPromotionId, String pTicketId, String pPortName)
  {
    IgnorePromotionEvent event = createIgnorePromotionEvent();
    // Records the order the promotion is ignored on, in addition to profile, promotion and ticket.
    populateIgnorePromotionEvent(event, pCustomerProfileId, pOrderId, pPromotionId, pTicketId);
    event.setType(IGNORE_PROMOTION_TYPE);

    getAgentMessageSource().sendAgentEventMessage(event, pPortName, getIgnorePromotionJMSType());
  }
  
  public void sendCreateGiftlistEvent(String pCustomerProfileId, String pGiftlistId, String pEventName, String pTicketId)
  {
    sendCreateGiftlistEvent(pCustomerProfileId, pGiftlistId, pEventName, pTicketId, null);
  }

  public void sendCreateGiftlistEvent(String pCustomerProfileId, String pGiftlistId, String pEventName, String pTicketId, String pPortName)
  {
    // Each gift list send calls its own factory and populate method, so a subclass can change one
    // action without touching the other two.
    GiftlistEvent event = createCreateGiftlistEvent();
    populateCreateGiftlistEvent(event, pCustomerProfileId, pGiftlistId, pEventName, pTicketId);
    event.setType(CREATE_GIFTLIST_TYPE);

    getAgentMessageSource().sendAgentEventMessage(event, pPortName, getCreateGiftlistJMSType());
  }
  
  public void sendDeleteGiftlistEvent(String pCustomerProfileId, String pGiftlistId, String pEventName, String pTicketId)
  {
    sendDeleteGiftlistEvent(pCustomerProfileId, pGiftlistId, pEventName, pTicketId, null);
  }

  public void sendDeleteGiftlistEvent(String pCustomerProfileId, String pGiftlistId, String pEventName, String pTicketId, String pPortName)
  {
    GiftlistEvent event = createDeleteGiftlistEvent();
    // Delete uses the same fields as create; the gift list id identifies the list that was
    // removed.
    populateDeleteGiftlistEvent(event, pCustomerProfileId, pGiftlistId, pEventName, pTicketId);
    event.setType(DELETE_GIFTLIST_TYPE);

    getAgentMessageSource().sendAgentEventMessage(event, pPortName, getDeleteGiftlistJMSType());
  }
  
  public void sendModifyGiftlistEvent(String pCustomerProfileId, String pGiftlistId, String pEventName, List pPropertyUpdates, String pTicketId)
  {
    sendModifyGiftlistEvent(pCustomerProfileId, pGiftlistId, pEventName, pPropertyUpdates, pTicketId, null);
  }

  public void sendModifyGiftlistEvent(String pCustomerProfileId, String pGiftlistId, String pEventName, List pPropertyUpdates, String pTicketId, String pPortName)
  {
    GiftlistEvent event = createModifyGiftlistEvent();
    // Modify is the only gift list send that carries a property update list.
    populateModifyGiftlistEvent(event, pCustomerProfileId, pGiftlistId, pEventName, pPropertyUpdates, pTicketId);
    event.setType(MODIFY_GIFTLIST_TYPE);

    getAgentMessageSource().sendAgentEventMessage(event, pPortName, getModifyGiftlistJMSType());
  }
  
  public void sendGiftItemAddedEvent(String pCustomerProfileId, String pGiftlistId, String pEventName, String pCatalogRefId, Long pNewQuantity, String pTicketId)
  {
    sendGiftItemAddedEvent(pCustomerProfileId, pGiftlistId, pEventName, pCatalogRefId, pNewQuantity, pTicketId, null);
  }

  public void sendGiftItemAddedEvent(String pCustomerProfileId, String pGiftlistId, String pEventName, String pCatalogRefId, Long pNewQuantity, String pTicketId, String pPortName)
  {
    GiftItemEvent event = createGiftItemAddedEvent();
    // The Long quantity selects the whole-number populate overload.
    populateGiftItemAddedEvent(event, pCustomerProfileId, pGiftlistId, pEventName, pCatalogRefId, pNewQuantity, pTicketId);
    event.setType(GIFT_ITEM_ADDED_TYPE);

    getAgentMessageSource().sendAgentEventMessage(event, pPortName, getGiftItemAddedJMSType());
  }
  
  /**
   * Fractional gift item addition; unlike the Long form, it has no overload without a port name.
   */
  public void sendGiftItemAddedEvent(String pCustomerProfileId, String pGiftlistId, String pEventName, String pCatalogRefId, Double pNewQuantityWithFraction, String pTicketId, String pPortName)
  {
    GiftItemEvent event = createGiftItemAddedEvent();
    // The Double argument selects the fractional populate overload, which sets
    // newQuantityWithFraction only.
    populateGiftItemAddedEvent(event, pCustomerProfileId, pGiftlistId, pEventName, pCatalogRefId, pNewQuantityWithFraction, pTicketId);
    event.setType(GIFT_ITEM_ADDED_TYPE);

    getAgentMessageSource().sendAgentEventMessage(event, pPortName, getGiftItemAddedJMSType());
  }
  
  public void sendGiftItemRemovedEvent(String pCustomerProfileId, String pGiftlistId, String pEventName, String pCatalogRefId, String pTicketId)
  {
    sendGiftItemRemovedEvent(pCustomerProfileId, pGiftlistId, pEventName, pCatalogRefId, pTicketId, null);
  }

  public void sendGiftItemRemovedEvent(String pCustomerProfileId, String pGiftlistId, String pEventName, String pCatalogRefId, String pTicketId, String pPortName)
  {
    GiftItemEvent event = createGiftItemRemovedEvent();
    // No quantity is recorded for removals.
    populateGiftItemRemovedEvent(event, pCustomerProfileId, pGiftlistId, pEventName, pCatalogRefId, pTicketId);
    event.setType(GIFT_ITEM_REMOVED_TYPE);

    getAgentMessageSource().sendAgentEventMessage(event, pPortName, getGiftItemRemovedJMSType());
  }
  
  public void sendGiftItemQuantityChangedEvent(String pCustomerProfileId, String pGiftlistId, String pEventName, String pCatalogRefId, Long pOldQuantity, Long pNewQuantity, String pTicketId)
  {
    sendGiftItemQuantityChangedEvent(pCustomerProfileId, pGiftlistId, pEventName, pCatalogRefId, pOldQuantity, pNewQuantity, pTicketId, null);
  }

  public void sendGiftItemQuantityChangedEvent(String pCustomerProfileId, String pGiftlistId, String pEventName, String pCatalogRefId, Long pOldQuantity, Long pNewQuantity, String pTicketId, String pPortName)
  {
    GiftItemEvent event = createGiftItemQuantityChangedEvent();
    // Both Long quantities are forwarded as given, including null values.
    populateGiftItemQuantityChangedEvent(event, pCustomerProfileId, pGiftlistId, pEventName, pCatalogRefId, pOldQuantity, pNewQuantity, pTicketId);
    event.setType(GIFT_ITEM_QUANTITY_CHANGED_TYPE);

    getAgentMessageSource().sendAgentEventMessage(event, pPortName, getGiftItemQuantityChangedJMSType());
  }

  /**
   * Wish list additions reuse the gift item event class, factory and populate method; the wish
   * list id is stored in the event's gift list id property, and only the type and JMS type mark it
   * as a wish list change.
   */
  public void sendWishlistItemAddedEvent(String pCustomerProfileId, String pWishlistId, String pEventName, String pCatalogRefId, Long pNewQuantity, String pTicketId, String pPortName)
  {
    GiftItemEvent event = createGiftItemAddedEvent();
    populateGiftItemAddedEvent(event, pCustomerProfileId, pWishlistId, pEventName, pCatalogRefId, pNewQuantity, pTicketId);
    event.setType(WISH_LIST_ITEM_ADDED_TYPE);

    getAgentMessageSource().sendAgentEventMessage(event, pPortName, getWishlistItemAddedJMSType());
  }
  
  /**
   * Fractional wish list addition; the Double argument selects the fractional gift item populate
   * overload.
   */
  public void sendWishlistItemAddedEvent(String pCustomerProfileId, String pWishlistId, String pEventName, String pCatalogRefId, Double pNewQuantityWithFraction, String pTicketId, String pPortName)
  {
    GiftItemEvent event = createGiftItemAddedEvent();
    populateGiftItemAddedEvent(event, pCustomerProfileId, pWishlistId, pEventName, pCatalogRefId, pNewQuantityWithFraction, pTicketId);
    event.setType(WISH_LIST_ITEM_ADDED_TYPE);

    getAgentMessageSource().sendAgentEventMessage(event, pPortName, getWishlistItemAddedJMSType());
  }
  
  /**
   * Wish list removal through the gift item removal factory and populate; the wish list id again
   * fills the gift list id property.
   */
  public void sendWishlistRemovedEvent(String pCustomerProfileId, String pWishlistId, String pEventName,  String pCatalogRefId, String pTicketId, String pPortName)
  {
    GiftItemEvent event = createGiftItemRemovedEvent();
    populateGiftItemRemovedEvent(event, pCustomerProfileId, pWishlistId, pEventName, pCatalogRefId, pTicketId);
    event.setType(WISH_LIST_ITEM_REMOVED_TYPE);

    // Routed with the wish list removed JMS type, not the gift item removed one.
    getAgentMessageSource().sendAgentEventMessage(event, pPortName, getWishlistItemRemovedJMSType());
  }
}
