package atg.commerce.csr.order;

import atg.commerce.CommerceException;
import atg.commerce.order.CommerceItem;
import atg.commerce.order.InvalidParameterException;
import atg.commerce.order.Order;
import atg.commerce.order.PaymentGroup;
import atg.commerce.order.ShippingGroup;
import atg.commerce.order.ShippingGroupCommerceItemRelationship;
import atg.commerce.states.OrderStates;
import atg.commerce.states.PaymentGroupStates;
import atg.commerce.states.ShipItemRelationshipStates;
import atg.commerce.states.ShippingGroupStates;
import atg.commerce.states.StateDefinitions;
import atg.core.util.ResourceUtils;
import atg.nucleus.naming.ParameterName;
import atg.service.dynamo.LangLicense;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.DynamoServlet;
import atg.servlet.RequestLocale;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.ServletException;

/**
 * This servlet culls a component id and component type from the request.  It then determines if the
 * component can be modified.  The results of this are returned using either the TRUE oparam or the
 * FALSE oparam.  The component may be one of the four following types:
 * <ul>
 * 		<li>paymentGroup</li>
 * 		<li>shippingGroup</li>
 * 		<li>commerceItem</li>
 * 		<li>order</li>
 * </ul>
 * 
 * @version $Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/OrderComponentIsModifiable.java#3 $$Change: 1174351 $
 * 
 */
public class OrderComponentIsModifiable extends DynamoServlet {
	
	/** Class version string */
	public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/OrderComponentIsModifiable.java#3 $$Change: 1174351 $";
	/**
	 * Bundle name used both to load sResourceBundle and as the resource name for message lookups
	 * in service.
	 */
	static final String MY_RESOURCE_NAME = "atg.commerce.csr.order.UserResources";
	/**
	 * Loaded once per class with the licensed default locale, so messages thrown from this class's
	 * service do not follow the request locale; the subclasses format theirs with getUserLocale
	 * instead.
	 */
	private static ResourceBundle sResourceBundle =
			ResourceBundle.getBundle(MY_RESOURCE_NAME, LangLicense.getLicensedDefault());

	/**
	 * Request parameter names; id and type override the componentId and componentType properties
	 * only when present and not blank.
	 */
	public static final ParameterName ID = ParameterName.getParameterName("id");
	public static final ParameterName TYPE = ParameterName.getParameterName("type");
	public static final ParameterName ORDER = ParameterName.getParameterName("order");
	public static final ParameterName ORDER_ITEM = ParameterName.getParameterName("orderItem");
	public static final ParameterName LOCALE_PARAM = ParameterName.getParameterName("locale");
	/**
	 * Oparams rendered by service: true or false when a decision is reached, error just before a
	 * ServletException is thrown; at most one is rendered per call.
	 */
	public static final ParameterName TRUE = ParameterName.getParameterName("true");
	public static final ParameterName FALSE = ParameterName.getParameterName("false");
	public static final ParameterName ERROR = ParameterName.getParameterName("error");

	/**
	 * Keys in MY_RESOURCE_NAME; MSG_UNKNOWN_TYPE serves both a missing type and an unrecognized
	 * one.
	 */
	protected static final String MSG_NO_ORDER = "noOrderToModify";
	protected static final String MSG_NO_GROUP_ID = "noGroupId";
	protected static final String MSG_UNKNOWN_TYPE = "unknownType";

	/**
	 * Matched with equals, so the type parameter is case-sensitive, unlike state names, which are
	 * compared ignoring case.
	 */
	protected static final String SHIPPING_GROUP_TYPE = "shippingGroup";
	protected static final String PAYMENT_GROUP_TYPE = "paymentGroup";
	protected static final String COMMERCE_ITEM_TYPE = "commerceItem";
	protected static final String ORDER_TYPE = "order";

	// The id of the component to check
	String mComponentId;

	// The type of this component.  Should be "shippingGroup", "paymentGroup", "commerceItem" or "order"
	String mComponentType;
	
	// Default user locale
	Locale mDefaultLocale;	
	
	
	//-------------------------------------
	/**
	 * @param pComponentId
	 * The id of the component to check if it can be modified.
	 */
	public void setComponentId(String pComponentId) {
		mComponentId = pComponentId;
	}
	
	/**
	 * @return 
	 * The id of the component to check if it can be modified.
	 */
	public String getComponentId() {
		return mComponentId;
	}

	//-------------------------------------
	/**
	 * @param pComponentType
	 * The type of the component to check if it can be modified.
	 * Acceptable values are paymentGroup, shippingGroup, commerceItem or order
	 */
	public void setComponentType(String pComponentType) {
		mComponentType = pComponentType;
	}
	
	/**
	 * @return
	 * The type of the component to check if it can be modified.
	 * Acceptable values are paymentGroup, shippingGroup, commerceItem or order
	 */
	public String getComponentType() {
		return mComponentType;
	}

	//-------------------------------------
	
	/**
	 * @param pDefaultLocale
	 * The Locale to use in returning messages if no locale is specified or determinable 
	 * from the request.
	 */
	public void setDefaultLocale(Locale pDefaultLocale) {
		mDefaultLocale = pDefaultLocale;
	}
	
	/**
	 * @return  
	 * The Locale to use in returning messages if no locale is specified or determinable 
	 * from the request.The default value is Locale.getDefault().
	 */
	public Locale getDefaultLocale() {
		// Null means unset; Locale.getDefault() is read on every call, so a later change to the
		// JVM default is picked up.
		if(mDefaultLocale != null) {
			return mDefaultLocale;
		}
		return Locale.getDefault();
	}	
	
	//-------------------------------------
	/**
	 * An order is not modifiable if it is in any state contained in this list
	 */
	String[] mNonModifiableOrderStates;
	/**
	 * @param pNonModifiableOrderStates 
	 * A comma-separated list of the state names for all orders that are considered to be
	 * not modifiable.  An order is not modifiable if it is in any of these states.
	 */
	public void setNonModifiableOrderStates(String[] pNonModifiableOrderStates) {
		// Stored as given; a null list, here and in the three sibling properties, turns the
		// matching check off so every component of that kind counts as modifiable.
		mNonModifiableOrderStates = pNonModifiableOrderStates;
	}
	
	/**
	 * @return
	 * A comma-separated list of the state names for all orders that are considered to be
	 * not modifiable.  An order is not modifiable if it is in any of these states.
	 */
	public String[] getNonModifiableOrderStates () {
		return mNonModifiableOrderStates;
	}

	//-------------------------------------
	/**
	 * A payment group is not modifiable if it is in any state contained in this list
	 */
	String[] mNonModifiablePaymentGroupStates;
	/**
	 * @param pNonModifiablePaymentGroupStates 
	 * A comma-separated list of the state names for all payment groups that are considered to be
	 * not modifiable.  A payment group is not modifiable if it is in any of these states.
	 */
	public void setNonModifiablePaymentGroupStates(String[] pNonModifiablePaymentGroupStates) {
		mNonModifiablePaymentGroupStates = pNonModifiablePaymentGroupStates;
	}
	
	/**
	 * @return
	 * A comma-separated list of the state names for all payment groups that are considered to be
	 * not modifiable.  A payment group is not modifiable if it is in any of these states.
	 */
	public String[] getNonModifiablePaymentGroupStates () {
		return mNonModifiablePaymentGroupStates;
	}
	
	//-------------------------------------
	/**
	 * A ship item relationship is not modifiable if it is in any state contained in this list
	 */
	String[] mNonModifiableShipItemRelationshipStates;
	/**
	 * @param pNonModifiableShipItemRelationshipStates 
	 * A comma-separated list of the state names for all ship item relationships that are considered to be
	 * not modifiable.  A ship item relationship is not modifiable if it is in any of these states.
	 */
	public void setNonModifiableShipItemRelationshipStates(String[] pNonModifiableShipItemRelationshipStates) {
		// Drives commerceItemIsModifiable: items are judged by the states of their shipping-group
		// relationships, not by any state of the item itself.
		mNonModifiableShipItemRelationshipStates = pNonModifiableShipItemRelationshipStates;
	}
	
	/**
	 * @return
	 * A comma-separated list of the state names for all ship item relationships are considered to be
	 * not modifiable.  A ship item relationship is not modifiable if it is in any of these states.
	 */
	public String[] getNonModifiableShipItemRelationshipStates () {
		return mNonModifiableShipItemRelationshipStates;
	}
	
	//-------------------------------------
	/**
	 * A shipping group is not modifiable if it is in any state contained in this list
	 */
	String[] mNonModifiableShippingGroupStates;
	/**
	 * @param pNonModifiableShippingGroupStates 
	 * A comma-separated list of the state names for all shipping groups that are considered to be
	 * not modifiable.  A shipping group is not modifiable if it is in any of these states.
	 */
	public void setNonModifiableShippingGroupStates(String[] pNonModifiableShippingGroupStates) {
		mNonModifiableShippingGroupStates = pNonModifiableShippingGroupStates;
	}
	
	/**
	 * @return
	 * A comma-separated list of the state names for all shipping groups that are considered to be
	 * not modifiable.  A shipping group is not modifiable if it is in any of these states.
	 */
	public String[] getNonModifiableShippingGroupStates () {
		return mNonModifiableShippingGroupStates;
	}
	

	

	//-------------------------------------
	/**
	 * The order.
	 */
	Order mOrder;
	/**
	 * @param pOrder 
	 * The order.
	 */
	public void setOrder(Order pOrder) {
		mOrder = pOrder;
	}
	
	/**
	 * @return
	 * The order.
	 */
	public Order getOrder () {
		return mOrder;
	}

	//-------------------------------------
	/**
	 * Specifies whether to use the request locale. If true and no user locale
	 * was found in the locale request parameter, then try the request-scoped
	 * ({@link DynamoHttpServletRequest#getRequestLocale()}) one before falling back
	 * to the {@link #getDefaultLocale() default locale}.
	 */
	boolean mUseRequestLocale = true;

	/**
	 * @param pUseRequestLocal
	 *            The useRequestLocal property to set.
	 */
	public void setUseRequestLocale(boolean pUseRequestLocal) {
		mUseRequestLocale = pUseRequestLocal;
	}

	/**
	 * @return The useRequestLocal property.
	 */
	public boolean isUseRequestLocale() {
		return mUseRequestLocale;
	}
	
	/**
	 * An item is modifiable unless at least one of its shipping-group relationships is in a listed
	 * state; a single match returns false. A null item throws InvalidParameterException, even when
	 * the list is null.
	 */
	protected boolean commerceItemIsModifiable(CommerceItem pCommerceItem)
		throws atg.commerce.CommerceException {
		
		if (pCommerceItem == null) {
			throw new InvalidParameterException();
		}
		String[] stateNames = getNonModifiableShipItemRelationshipStates();
		// Checked before reading relationships, so a null list never touches the item's
		// relationships.
		if (stateNames == null) {
			return true;
		}
			
		ShipItemRelationshipStates states = StateDefinitions.SHIPITEMRELATIONSHIPSTATES;
	
		List shipItemRel = pCommerceItem.getShippingGroupRelationships();
		if (shipItemRel == null) {
			// This means that this item doesn't have a ShipItemRelationship
			// So it can go ahead and be modified
			return true; 
		}
		// An empty relationship list skips the loop and also ends in true.
		Iterator relIter = shipItemRel.iterator();
		ShippingGroupCommerceItemRelationship rel;
		while (relIter.hasNext()) {
			rel = (ShippingGroupCommerceItemRelationship) relIter.next();
			// The numeric state is turned into its name and compared ignoring case, so a
			// configured name matches whatever its letter case.
			String stateName = states.getStateString(rel.getState());
			for (int i = 0; i < stateNames.length; i++) {
				if (stateName.equalsIgnoreCase(stateNames[i])) {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Get the resolve user locale for use in resolving localized messages. Searches for
	 * user Locale object in the following order:
	 * <ol>
	 * <li><code>java.util.Locale</code> locale request parameter
	 * <li><code>java.lang.String</code> locale request parameter: {@link RequestLocale#getCachedLocale(String)}
	 * <li>request-scoped ({@link DynamoHttpServletRequest#getRequestLocale()}) one -- if
	 * {@link #isUseRequestLocale()} returns true
	 * <li>{@link #getDefaultLocale()}
	 * </ol>
	 * @param pRequest
	 *            <code>DynamoHttpServletRequest</code> request object
	 * @param pResponse
	 *            <code>DynamoHttpServletResponse</code> response object
	 * @return <code>java.util.Locale</code> found, or the default locale if none was found
	 */
	public Locale getUserLocale(DynamoHttpServletRequest pRequest, 
			DynamoHttpServletResponse pResponse) throws ServletException,
			IOException {
		// search for request-scoped user locale
		Object obj = pRequest.getObjectParameter(LOCALE_PARAM);
		// A Locale parameter wins over a String one; a String is resolved through the
		// RequestLocale cache; a value of any other type is treated as absent.
		if (obj instanceof Locale) {
			return (Locale) obj;
		}
		else if (obj instanceof String) { 
			return RequestLocale.getCachedLocale((String)obj);
		}
		else if (isUseRequestLocale()) {
			RequestLocale requestLocale = pRequest.getRequestLocale();
			if (requestLocale != null) {
				return requestLocale.getLocale(); 
			}
		}
		
		return getDefaultLocale();
	}		

	/**
	 * Null order throws InvalidParameterException; a null list means modifiable; otherwise false
	 * when the order's state name matches any listed name, ignoring case.
	 */
	protected boolean orderIsModifiable(Order pOrder)
		throws atg.commerce.CommerceException {
		
		if (pOrder == null) {
			throw new InvalidParameterException();
		}
		String[] stateNames = getNonModifiableOrderStates();
		if (stateNames == null) {
			return true;
		}
			
		OrderStates states = StateDefinitions.ORDERSTATES;
		String stateName = states.getStateString(pOrder.getState());
	    
		for (int i = 0; i < stateNames.length; i++) {
			if (stateName.equalsIgnoreCase(stateNames[i])) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Same rule as orderIsModifiable, applied to the payment group's own state.
	 */
	protected boolean paymentGroupIsModifiable(PaymentGroup pPaymentGroup)
		throws atg.commerce.CommerceException {
		
		if (pPaymentGroup == null) {
			throw new InvalidParameterException();
		}
		String[] stateNames = getNonModifiablePaymentGroupStates();
		if (stateNames == null) {
			return true;
		}
		
		PaymentGroupStates states = 
				StateDefinitions.PAYMENTGROUPSTATES;
		String stateName = states.getStateString(pPaymentGroup.getState());
		for (int i = 0; i < stateNames.length; i++) {
			if (stateName.equalsIgnoreCase(stateNames[i])) {
				return false;
			}
		}
		return true;
	}
	
	
	/**
	 * Resolves the order, then the id, then the type; any failure renders error and then throws a
	 * ServletException, so the page gets error content and the request still fails.
	 */
	public void service(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
            throws ServletException, IOException {

		// The order parameter takes precedence; the order property is used only when the parameter
		// is absent.
		Object orderObj = pRequest.getObjectParameter(ORDER);
		Order order = null;
		
		if (orderObj != null){
			try {
				// A value that is not an Order renders error and throws with the same message as a
				// missing order.
				order = (Order)orderObj;
			} catch (ClassCastException cce){
				pRequest.serviceLocalParameter(ERROR, pRequest, pResponse);
				String msg = 
					ResourceUtils.getMsgResource(MSG_NO_ORDER, MY_RESOURCE_NAME, sResourceBundle);
				throw new ServletException(msg);
			}
		}
		else {
			order = getOrder();
		}
		
		if (order == null) {
			pRequest.serviceLocalParameter(ERROR, pRequest, pResponse);
			String msg =
			ResourceUtils.getMsgResource(MSG_NO_ORDER, MY_RESOURCE_NAME, sResourceBundle);
			throw new ServletException(msg);
		}

		String componentId = pRequest.getParameter(ID);
		// A blank or whitespace-only id counts as missing and falls back to the componentId
		// property.
		if (componentId == null || componentId.trim().length() == 0) {
			componentId = getComponentId();
		}

		// The property fallback is checked again, since it may itself be null or blank.
		if (componentId == null || componentId.trim().length() == 0) {
			pRequest.serviceLocalParameter(ERROR, pRequest, pResponse);
			String msg = 
				ResourceUtils.getMsgResource(MSG_NO_GROUP_ID, MY_RESOURCE_NAME, sResourceBundle);
			throw new ServletException(msg);
		}


		// Same fallback rule as the id: a blank type parameter defers to the componentType
		// property.
		String componentType = pRequest.getParameter(TYPE);
		if (componentType == null || componentType.trim().length() == 0) {
			componentType = getComponentType();
		}

		if (componentType == null || componentType.trim().length() == 0) {
			pRequest.serviceLocalParameter(ERROR, pRequest, pResponse);
			String msg = 
				ResourceUtils.getMsgResource(MSG_UNKNOWN_TYPE, MY_RESOURCE_NAME, sResourceBundle);
			throw new ServletException(msg);
		} 

		// Every branch below either assigns this or throws, so the false default is never what
		// decides the oparam.
		boolean isModifiable = false;
		
		try {

			if (PAYMENT_GROUP_TYPE.equals(componentType)) {
				// Lookups use the id within this order only; a CommerceException from the lookup
				// or the check becomes a ServletException with no oparam rendered.
				PaymentGroup paymentGroup = order.getPaymentGroup(componentId);       

				isModifiable = 
						paymentGroupIsModifiable(paymentGroup);
			}
			else if (SHIPPING_GROUP_TYPE.equals(componentType)) {
				ShippingGroup shippingGroup = 
					order.getShippingGroup(componentId);

				isModifiable =
						shippingGroupIsModifiable(shippingGroup);
			}

			else if (COMMERCE_ITEM_TYPE.equals(componentType)) {
				CommerceItem commerceItem = 
						order.getCommerceItem(componentId);

				isModifiable = commerceItemIsModifiable(commerceItem);

			} 
			else if (ORDER_TYPE.equals(componentType)) {
				// For the order type the id must still be non-blank to get here, but the check
				// applies to the resolved order and the id is not consulted.
				isModifiable = orderIsModifiable(order);	

			}
			else {
				// ServletException is not a CommerceException, so this one passes the catch below
				// unchanged.
				pRequest.serviceLocalParameter(ERROR, pRequest, pResponse);
				String msg = 
					ResourceUtils.getMsgResource(MSG_UNKNOWN_TYPE, MY_RESOURCE_NAME, sResourceBundle);
				throw new ServletException(msg);
			}
		}
		catch (CommerceException e) {
			throw new ServletException(e);
		}

		if (isModifiable){
			pRequest.serviceLocalParameter(TRUE, pRequest, pResponse);
		} else {
			pRequest.serviceLocalParameter(FALSE, pRequest, pResponse);
		}

	}

	/**
	 * Same rule as orderIsModifiable, applied to the shipping group's own state; null throws
	 * InvalidParameterException.
	 */
	protected boolean shippingGroupIsModifiable(ShippingGroup pShippingGroup)
		throws atg.commerce.CommerceException {
		
		if (pShippingGroup == null) {
			throw new InvalidParameterException();
		}
		String[] stateNames = getNonModifiableShippingGroupStates();
		if (stateNames == null) {
			return true;
		}
		
		ShippingGroupStates states = 
				StateDefinitions.SHIPPINGGROUPSTATES;
		String stateName = states.getStateString(pShippingGroup.getState());
		for (int i = 0; i < stateNames.length; i++) {
			if (stateName.equalsIgnoreCase(stateNames[i])) {
				return false;
			}
		}
		return true;
	}
}
