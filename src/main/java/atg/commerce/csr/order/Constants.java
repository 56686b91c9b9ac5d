package atg.commerce.csr.order;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * This class holds a static set of constant values that apply generally to all
 * CSRA order processing. Each value is loaded once from ServerResources.properties
 * when the attribute is initialized. Thereafter it can be referenced without the
 * overhead of a repeated lookup in the ResourceBundle.
 *
 */
public class Constants
{
  //---------------------------------------------------------------------------
  // CLASS VERSION
  public static final String CLASS_VERSION =
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/order/Constants.java#3 $$Change: 1174351 $";

  //---------------------------------------------------------------------------
  // CONSTANTS
  private static final String RESOURCE_BUNDLE_NAME = "atg.commerce.csr.order.ServerResources";
  /**
   * This must stay above the string constants. Static fields initialize in textual order, and
   * getStringResource reads this bundle, so moving it below would give a null bundle during class
   * initialization. The bundle uses the JVM default locale at class load.
   */
  private static final ResourceBundle sResources = ResourceBundle.getBundle( RESOURCE_BUNDLE_NAME );

  /**
   * Resolved once at class load. A missing key throws MissingResourceException here, which fails
   * class initialization with ExceptionInInitializerError for every user of Constants.
   */
  public static final String MULTI_ADDRESS_LIST_FAILURE = getStringResource("multiAddressListFailure");
  public static final String COULD_NOT_SET_SHIPPING_ADDRESS_TO_DEFAULT = getStringResource("couldNotSetShippingAddressToDefault");
  public static final String COULD_NOT_CHANGE_ADDRESS = getStringResource( "couldNotChangeAddress" );

  //---------------------------------------------------------------------------
  // METHOD getResourceBundle()
  //---------------------------------------------------------------------------

  /**
   * Get the static ResourceBundle for the atg.commerce.csr.order package.
   * @return the default ResourceBundle for the ATG CSR Order package
   */
  public static ResourceBundle getResourceBundle()
  {
    return sResources;
  } // end getResourceBundle()


  //---------------------------------------------------------------------------
  // METHOD getStringResource(String)
  //---------------------------------------------------------------------------

  /**
   * Static method containing the shared logic for accessing any
   * String from the default resource bundle for the atg.commerce.csr.order package.
   *
   *
   * @param pResourceId a String containing the resource ID from the
   * ServerResources property file to get
   *
   * @return the String value from the ServerResources property file for the named resource
   */
  public static String getStringResource(String pResourceId)
  throws MissingResourceException
  {
    // Uses the bundle loaded at class initialization, so its locale stays fixed for the run. Use
    // the Locale overload for other languages.
    return getStringResource( pResourceId, getResourceBundle() );
  } // end getStringResource(String)


  //---------------------------------------------------------------------------
  // METHOD getStringResource(String, Locale)
  //---------------------------------------------------------------------------

  /**
   * Static method containing the shared logic for accessing any
   * String from the resource bundle for the atg.commerce.csr.order package.
   *
   *
   * @param pResourceId a String containing the resource ID from the
   * ServerResources property file to get
   * @param pLocale a Locale to get the resource for (as locale-specific
   * ServerResources_xx.properties)
   *
   * @return the String value from the ServerResources property file for the named resource
   */
  public static String getStringResource(String pResourceId, Locale pLocale)
  throws MissingResourceException
  {
    // ResourceBundle.getBundle caches loaded bundles, so repeated calls with the same locale do
    // not reload the properties file.
    return getStringResource( pResourceId,
        ResourceBundle.getBundle( RESOURCE_BUNDLE_NAME, pLocale ) );
  } // end getStringResource(String, Locale)


  //---------------------------------------------------------------------------
  // METHOD getStringResource(String, ResourceBundle)
  //---------------------------------------------------------------------------

  /**
   * Static method containing the shared logic for accessing any
   * String from the given resource bundle.
   *
   *
   * @param pResourceId a String containing the resource ID from the
   * ServerResources property file to get
   * @param pResourceBundle - the ResourceBundle to get the resource from
   *
   * @return the String value from the ServerResources property file for the named resource
   */
  public static String getStringResource(String pResourceId, ResourceBundle pResourceBundle)
  throws MissingResourceException
  {
    try
    {
      // getString reports an absent key by throwing MissingResourceException. A non-String value
      // fails with ClassCastException, which is not caught here.
      String sResult = pResourceBundle.getString( pResourceId );

      if( sResult == null )
      {
        String sError = "ERROR: Unable to load resource " + pResourceId;
        System.err.println( sError );
        throw new MissingResourceException( sError, "atg.commerce.csr.logging.Constants",
            pResourceId );
      } // end if the String resource came back NULL

      return sResult;

    } // end try to get the resource
    catch( MissingResourceException e )
    {
      // Printed to standard error and then rethrown, so callers still receive the original
      // exception.
      System.err.println( "ERROR: Unable to load resource " + pResourceId +
          ": " + e.toString() );
      throw e;
    } // end catch MissingResourceException

  } // end getStringResource(String, ResourceBundle)

} // end Constants
