package atg.commerce.csr.order.appeasement;

import atg.core.util.ResourceUtils;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class AppeasementUserMessage {

	/**
	 * Class version string
	 */
	public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/appeasement/AppeasementUserMessage.java#2 $$Change: 1180288 $";


	/** The resource bundle holding the user messages. **/
	public static String RESOURCE_BUNDLE = "atg.commerce.csr.order.appeasement.UserMessages";

	/** The message keys. */
	public static final String MSG_ERROR_STORE_CREDIT_NOT_CREATED = "errorStoreCreditNotCreated"; 
	public static final String MSG_ERROR_STORE_CREDIT_NOT_FOUND = "errorStoreCreditNotFound";
	public static final String MSG_ERROR_REMAINING_REFUND_SC_NOT_FOUND = "errorRemainingRefundSCNotFound";

	public static final String MSG_ERROR_CREATING_APPSMT_ITEM = "errorCreatingAppeasementItem";
	public static final String MSG_ERROR_ADDING_STORE_CREDIT_AMOUNT = "errorAddingStoreCredits";
	public static final String MSG_PIPELINE_ERROR_CREATING_APPEASEMENT = "errorCreatingAppeasement";
	public static final String MSG_PIPELINE_ERROR_INITIALIZING_REFUND_AMTS = "pipelineErrorInitializingRefundAmts";
	public static final String MSG_PIPELINE_ERROR_SUBMIT_APPEASEMENT = "pipelineErrorSubmittingAppeasement";
	public static final String MSG_ERROR_PROCESSING_APPEASEMENT = "errorProcessingAppeasement";
	public static final String MSG_ERROR_NON_MATCHING_AMOUNTS = "nonMatchingAmounts";
	public static final String MSG_UNABLE_TO_LOAD_APPEASEMENTS = "unableToLoadAppeasements";
	public static final String MSG_UNABLE_TO_CREATE_APPSMT_INSTANCE = "unableToCreateAppeasementInstance";
	public static final String MSG_REFUND_EXCEEDS_AVAILABLE_BALANCE = "amountExceedsAvailableBalance";
	public static final String MSG_UNABLE_TO_LOAD_ORDER = "unableToLoadOrder";
	public static final String MSG_UNABLE_TO_LOAD_RETURN_REQUESTS = "unableToLoadReturnRequests";
	public static final String MSG_UNABLE_TO_LOAD_APPEASEMENT_PROPS = "unableToLoadAppeasementProperties";
	public static final String MSG_UNABLE_TO_LOAD_REFUND = "unableToLoadRefund";
	public static final String MSG_INVALID_CREDIT_CARD = "invalidCreditCard";
	public static final String MSG_UNABLE_TO_FIND_ITEM_BALANCE = "unableToFindItemBalance";
	public static final String MSG_UNABLE_TO_FIND_SHIPPING_BALANCE = "unableToFindShippingBalance";
	
	public static final String MSG_NO_APPEASEMENT_REASON = "noAppeasementReason";
	public static final String MSG_APPEASEMENT_AMOUNT_INVALID_FORMAT = "appeasementAmountInvalidFormat";
	public static final String MSG_NO_APPEASEMENT_TYPE_SPECIFIED = "noAppeasementTypeSpecified";
	/**
	 * Holds the same bundle key as MSG_PIPELINE_ERROR_CREATING_APPEASEMENT and
	 * MSG_ERROR_CREATE_APPEASEMENT, so all three always render the same text.
	 */
	public static final String MSG_ERROR_CREATING_APPEASEMENT = "errorCreatingAppeasement";
	public static final String MSG_ERROR_UPDATING_APPEASEMENT = "errorUpdatingAppeasement";
	public static final String MSG_ERROR_APPEASEMENT_MUST_EXIST = "noAppeasementExists";

	public static final String MSG_ERROR_CANNOT_INITIATE_APPEASEMENT = "canNotInitiateTheAppeasementProcess";
	public static final String MSG_ERROR_CREATE_APPEASEMENT = "errorCreatingAppeasement";
	public static final String MSG_ERROR_CHECKING_PENDING_APPEASEMENT = "errorWhileCheckingForPendingAppeasement";
	public static final String MSG_ERROR_NO_SC_RECIPIENT = "errorNoStoreCreditRecipient";
	public static final String MSG_ERROR_SC_OWNER_PROP_NOT_FOUND = "errorNoStoreCreditOwnerPropertyFound";
	public static final String MSG_ERROR_UPDATING_STORE_CREDIT = "errorUpdatingStoreCredit";
	public static final String INVALID_APPEASEMENT_PARAMETER = "invalidAppeasementParameter";
	public static final String INVALID_ORDER_PARAMETER = "invalidOrderParameter";
	public static final String INVALID_PROFILE_PARAMETER = "invalidProfileParameter";
	public static final String MSG_PIPELINE_ERROR_SEND_CONFIRMATION = "confirmationMessageFailed";
	public static final String MSG_ERROR_REFUND_VALUE_CANNOT_BE_NEGATIVE = "errorRefundValueCannotBeNegative";
	public static final String MSG_ERROR_UNABLE_TO_REMOVE_PG_GROUP = "errorUnableToRemovePaymentGroup";
	
	
	
	/**
	 * Format the message for the given key with a single parameter
	 * @param pKey key of the message to format 
	 * @param pParam object to format
	 * @param pLocale needed to format the object
	 * @return formated string
	 */
	public static String format(String pKey, Object pParam, Locale pLocale) {
		
		// The parameter is wrapped so that it fills placeholder {0}. A value whose static type is
		// Object but that holds an array still goes in as that single argument, so its elements
		// are not spread across {0}, {1} and so on.
		Object[] objParm = new Object[] {pParam};  
		return getFormat(pKey, pLocale).format(objParm); 
	}

	/**
	 * Return the message for the given key without parameters
	 * @param pKey key of the message to format 
	 * @param pLocale needed to format the object
	 * @return formated string
	 */
	public static String format(String pKey, Locale pLocale){
		// The bundle text is returned without passing through MessageFormat. Quote doubling and
		// braces stay literal, so a pattern "it''s {0}" comes back unchanged instead of as "it's"
		// with a substituted value.
		return getString(pKey, pLocale);
	}
	
	/**
	 * Format the message for the given key with multiple parameters
	 * @param pKey key of the message to format 
	 * @param pParams objects to format
	 * @param pLocale needed to format the object
	 * @return formated string
	 */
	public static String format(String pKey, Object[] pParams, Locale pLocale) {
		// If there are fewer parameters than placeholders, the unfilled ones appear literally. For
		// example, the pattern "{0} of {1}" with the array {"5"} gives "5 of {1}".
		return getFormat(pKey, pLocale).format(pParams);
	}
	
	/**
	 * Return the message format object for the given key
	 * @param pKey key of the message to format 
	 * @param pLocale needed to format the object
	 * @return message format built from the resource bundle string
	 */
	public static MessageFormat getFormat(String pKey, Locale pLocale) {
		// A new format is built on every call. pLocale only selects the bundle. Numbers and dates
		// inside parameters are formatted with the JVM's default locale, not with pLocale.
		return new MessageFormat(getString(pKey, pLocale));
	}

		
	/**
	 * Gets the resource bundle specified in class for a given locale
	 * @param pLocale currently being used for the application
	 * @return resource bundle
	 */
	public static ResourceBundle getResourceBundle(Locale pLocale) throws MissingResourceException{
		// Declares MissingResourceException, which is thrown when the bundle cannot be loaded for
		// this locale.
		ResourceBundle bundle = ResourceUtils.getBundle(RESOURCE_BUNDLE, pLocale);
		return bundle;

	}
	
	/**
	 * Gets the string for the key from the resource bundle returned by getResourceBundle()
	 * @param pKey key of the message
	 * @param pLocale currently being used for the application
	 * @return message string
	 */
	public static String getString(String pKey, Locale pLocale){

		ResourceBundle bundle = getResourceBundle(pLocale);
		// The bundle is looked up again on every call. ResourceBundle.getString throws
		// MissingResourceException for an unknown key, NullPointerException for a null key, and
		// ClassCastException if the value is not a String.
		return bundle.getString(pKey);
	}
}
