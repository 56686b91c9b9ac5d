package atg.commerce.csr.scenario;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Constants class for the scenario package of csr. Resources are stored in
 * ServerResources.properties in this package.
 */
public class Constants {
	// -------------------------------------
	/** Internal version of the class */
	public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/scenario/Constants.java#3 $$Change: 1174351 $";

	// -------------------------------------
	/** resource bundle name for this package */
	private static final String RESOURCE_BUNDLE_NAME = "atg.commerce.csr.scenario.ServerResources";
	
	/** reference to the resources bundle for this object */
	private static final ResourceBundle sResources = 
			ResourceBundle.getBundle( RESOURCE_BUNDLE_NAME );

	/** returns the resource bundle this class uses */
	public static ResourceBundle getResourceBundle() { return sResources; }
	
	/**
	 * Returns a string from the resource bundle for this class
	 * matching the resource id. Throws an exception if no string is found for
	 * this id.
	 * 
	 **/
	public static String getStringResource( String pResourceId ) 
			throws MissingResourceException 
	{
		// Uses the bundle loaded once when the class initializes, which resolves against the
		// default locale.
		return getStringResource( pResourceId, getResourceBundle() );
	}

	/**
	 * Returns a string from the resource bundle matching the resource id.
	 * Throws an exception if no string is found for this id.
	 * 
	 **/
	public static String getStringResource( String pResourceId, Locale pLocale )
			throws MissingResourceException
	{
		// Loads the bundle for the given locale on every call; the static constants below are not
		// affected and stay in the default locale.
		return getStringResource( pResourceId,
								  ResourceBundle.getBundle( RESOURCE_BUNDLE_NAME, pLocale )
								  );
	}

	/**
	 * Given the ID of a string resource, and the ResourceBundle to get the
	 * resource from, returns the associated string. If the resource string could
	 * not be found, a MissingResourceException is thrown.
	 * 
	 **/
	public static String getStringResource( String pResourceId, ResourceBundle pResourceBundle ) 
			throws MissingResourceException
	{
		try {
			String sResult = pResourceBundle.getString( pResourceId );
			if ( sResult == null ) {
				String sError = "ERROR: Unable to load resource " + pResourceId;
				System.err.println( sError );
				throw new MissingResourceException( sError, Constants.class.getName(), pResourceId );
			} else {
				return sResult;
			}
		} catch ( MissingResourceException e ) {
			// A missing key is logged to standard error and the same exception is rethrown, so
			// callers still see the failure.
			System.err.println( "ERROR: Unable to load resource " + pResourceId + ": " + e.toString() );
			throw e;
		}
	}

	// -------------------------------------
	// The following code defines the name constants
	// used by this package. The names are
	// placed into program variables so that a)
	// they do not need to be embedded directly
	// into the code and b) they can be localized
	// if this is needed.

	public static final String STARTING_CUSTOMER_SERVICE_MESSAGING = getStringResource( "startingCustomerServiceMessaging" );
	/**
	 * Static fields initialize in source order, so these constants must stay below sResources, or
	 * getResourceBundle() returns null here. A missing key throws during class initialization, so
	 * Constants fails to load and every later use of it errors.
	 */
	public static final String DO_START_SERVICE_EXCEPTION = getStringResource( "doStartServiceException" );
	public static final String MESSAGE_HAS_NULL_PROFILE = getStringResource( "messageHasNullProfile" );
	public static final String COULD_NOT_SEND_MESSAGE = getStringResource( "couldNotSendMessage" );

}
