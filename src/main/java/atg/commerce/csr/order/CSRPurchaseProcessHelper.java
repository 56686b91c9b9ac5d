package atg.commerce.csr.order;

import atg.commerce.csr.events.CSRAgentMessagingTools;
import atg.commerce.csr.util.CSRAgentTools;
import atg.commerce.fulfillment.OrderFulfillmentTools;
import atg.commerce.messaging.MessageSender;
import atg.commerce.order.CommerceItem;
import atg.commerce.order.Order;
import atg.commerce.order.PaymentGroup;
import atg.commerce.order.ShippingGroup;
import atg.commerce.order.purchase.PurchaseProcessHelper;
import atg.commerce.states.OrderStates;
import atg.commerce.states.PaymentGroupStates;
import atg.commerce.states.ShippingGroupStates;
import atg.commerce.util.PipelineErrorHandler;
import atg.service.pipeline.RunProcessException;
import atg.svc.agent.environment.EnvironmentTools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class extends PurchaseProcessHelper, and provide additional events sending
 *   scenarios for CSR
 * 
 */

public class CSRPurchaseProcessHelper extends PurchaseProcessHelper {
  public static final String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/CSRPurchaseProcessHelper.java#3 $$Change: 1174351 $";
  
  //
  // ---------------------------------------------
  // Properties
  // ---------------------------------------------
 
  //----------------------------------------
  // property: AgentMessagingTools
  //----------------------------------------
  CSRAgentMessagingTools mAgentMessagingTools;
  public void setAgentMessagingTools(CSRAgentMessagingTools pAgentMessagingTools) { 
      mAgentMessagingTools = pAgentMessagingTools; 
  }
  /**
   * Get AgentMessagingTools used to send agent events.
   **/
  public CSRAgentMessagingTools getAgentMessagingTools() {
      return mAgentMessagingTools;
  }

  //----------------------------------------
  // property: AgentTools
  //----------------------------------------
  CSRAgentTools mAgentTools;
  public void setAgentTools(CSRAgentTools pAgentTools) { 
      mAgentTools = pAgentTools; 
  }
  /**
   * Get AgentTools. The tools for agent functions.
   **/
  public CSRAgentTools getAgentTools() {
      return mAgentTools;
  }

  //----------------------------------------
  // Property: MessageSender
  //----------------------------------------
  MessageSender mMessageSender;
  public void setMessageSender(MessageSender pMessageSender) { 
      mMessageSender = pMessageSender; 
  }
  /**
   * Get message sender.
   **/
  public MessageSender getMessageSender() {
      return mMessageSender;
  }
  
  //----------------------------------------
  // property :OrderFulfillmentTools
  //----------------------------------------
  OrderFulfillmentTools mOrderFulfillmentTools;
  public void setOrderFulfillmentTools(OrderFulfillmentTools pOrderFulfillmentTools) { 
      mOrderFulfillmentTools = pOrderFulfillmentTools; 
  }
  /**
   * Get OrderFulfillmentTools
   **/
  public OrderFulfillmentTools getOrderFulfillmentTools() {
      return mOrderFulfillmentTools;
  }
  
  //----------------------------------------
  // property: OrderStates
  //----------------------------------------
  OrderStates mOrderStates;
  public void setOrderStates(OrderStates pOrderStates) { 
      mOrderStates = pOrderStates; 
  }
  /**
   * Get OrderStates.
   **/
  public OrderStates getOrderStates() {
      return mOrderStates;
  }

  //----------------------------------------
  // property: PaymentGroupStates
  //----------------------------------------
  PaymentGroupStates mPaymentGroupStates;
  public void setPaymentGroupStates(PaymentGroupStates pPaymentGroupStates) { 
      mPaymentGroupStates = pPaymentGroupStates; 
  }
  /**
   * Get PaymentGroupStates.
   **/
  public PaymentGroupStates getPaymentGroupStates() {
      return mPaymentGroupStates;
  }

  //----------------------------------------
  // property: ShippingGroupStates
  //----------------------------------------
  ShippingGroupStates mShippingGroupStates;
  public void setShippingGroupStates(ShippingGroupStates pShippingGroupStates) { 
      mShippingGroupStates = pShippingGroupStates; 
  }
  /**
   * Get ShippingGroupStates.
   **/
  public ShippingGroupStates getShippingGroupStates() {
      return mShippingGroupStates;
  }

  /**
   * Get the current ticket id.
   * @return The ticket id as a string.
   **/
  public String getTicketId() {
      // Read from the shared EnvironmentTools instance on every call rather than cached, so each
      // event gets the ticket active at send time.
      return EnvironmentTools.getInstance().getActiveTicketId();
  }

 /**
  * Sends the appropriate scenario event, depending on the PurchaseProcess action
  * @param pOrder The order being changed
  * @param pItem The item being changed
  * @param pQuantity The quantity being changed
  * @param pGiftWithPurchase Show if the item is a gift with purcahse
  * @param pType The scenario event type
  * @param pErrorHandler The pipeline error handler
  */
  
	 protected void runProcessSendScenarioEvent (Order pOrder, CommerceItem pItem, long pQuantity, boolean pGiftWithPurchase, String pType, PipelineErrorHandler pErrorHandler)
	   throws RunProcessException 
	 {

		 // The standard event goes first and without pGiftWithPurchase; the agent event below is
		 // sent only after super returns without throwing.
		 super.runProcessSendScenarioEvent( pOrder,  pItem, pQuantity, pType, pErrorHandler);

		 String profileId = pOrder.getProfileId();
		 String orderId = pOrder.getId();
		 String itemId = pItem.getId();
		 // Read after super runs, so it is the item's current quantity, while pQuantity is
		 // whatever the caller passed in.
		 long  newQuantity = pItem.getQuantity();

		 // Constant-first equals tolerates a null pType. Types other than these three get only the
		 // standard event from super.
		 if ("atg.commerce.order.ItemQuantityChanged".equals(pType)){
			 // Sends both the passed quantity and the item's current quantity.
			 getAgentMessagingTools().sendItemQuantityChangedEvent (profileId, orderId, itemId, pQuantity, newQuantity, getTicketId());
		 } else if ("atg.commerce.order.ItemAddedToOrder".equals(pType)) {
			 // Sends the item's current quantity, not pQuantity.
			 getAgentMessagingTools().sendItemAddedToOrderEvent (profileId, orderId, itemId, newQuantity, getTicketId());

		 } else if ("atg.commerce.order.ItemRemovedFromOrder".equals(pType)) {
			 // Sends the passed quantity, since a removed item's own quantity may no longer
			 // describe the change.
			 getAgentMessagingTools().sendItemRemovedFromOrderEvent (profileId, orderId, itemId, pQuantity, getTicketId());

		 }

	 }


	 /**
	   * updates the states in an order, paymentGroups, shippingGroups when an order
	   * is resubmitted.
	   *
	   * @param pOrder Order object to resubmit.
	   */
	  protected void updateStates(Order pOrder) {

		  if (isLoggingDebug()) {
			  logDebug("Resubmit order in PEND");
		  }
		  OrderStates orderStates = getOrderStates();
		  // States are compared by value with ==. Only orders in pending_merchant_action move to
		  // processing; any other order state is left as it is.
		  if (pOrder.getState() == orderStates.getStateValue("pending_merchant_action")) {
			  // The fresh list collects the state-change records, and nothing here keeps it
			  // afterwards.
			  getOrderFulfillmentTools().setOrderState(pOrder, orderStates.getStateValue("processing"), null, new ArrayList());
		  }
		  if (isLoggingDebug()) {
			  logDebug("Resubmit payment groups in PEND");
		  }
		  Iterator iter;
		  PaymentGroup group;
		  PaymentGroupStates paymentGroupStates = getPaymentGroupStates();
		  List paymentGroups = pOrder.getPaymentGroups();
		  iter = paymentGroups.iterator();
		  while (iter.hasNext()) {
			  // Raw list, so an element that is not a PaymentGroup throws ClassCastException and
			  // stops the reset partway through.
			  group = (PaymentGroup)iter.next();
			  // if settle failed or authorize failed then reset to initial
			  if ((group.getState() == paymentGroupStates.getStateValue("authorize_failed")) || (group.getState() == paymentGroupStates.getStateValue("settle_failed"))) {
				  group.setState(paymentGroupStates.getStateValue("initial"));
			  }
		  }


		  if (isLoggingDebug()) {
			  logDebug("SHIPPING GROUPS");
		  }
		  ShippingGroup group2;
		  ShippingGroupStates shippingGroupStates = getShippingGroupStates();
		  List shippingGroups = pOrder.getShippingGroups();

		  // Reuses the same iterator variable; it is reassigned, so the payment group loop leaves
		  // no state behind.
		  iter = shippingGroups.iterator();
		  while (iter.hasNext()) {
			  group2 = (ShippingGroup)iter.next();

			  // Mirrors the order rule: only shipping groups held in pending_merchant_action
			  // return to initial.
			  if (group2.getState() == shippingGroupStates.getStateValue("pending_merchant_action")) {
				  group2.setState(shippingGroupStates.getStateValue("initial"));
			  }
		  }

	  }


}
