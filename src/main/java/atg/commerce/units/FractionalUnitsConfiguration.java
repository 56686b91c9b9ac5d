package atg.commerce.units;

import atg.core.i18n.LayeredResourceBundle;
import atg.core.util.ResourceUtils;
import atg.nucleus.GenericService;
import atg.service.dynamo.LangLicense;
import atg.servlet.ServletUtil;

import java.util.ResourceBundle;

/**
 * This class hold the configuration parameters for dealing with Fractional
 * units, as needed by the CSR Tools.  It provides the number of decimal places that should 
 * be displayed and allowed entry, the pattern to use for validation and
 * detection, and provides support for resource lookup of messages to display when a 
 * value is detected as invalid.
 * 
 */
public class FractionalUnitsConfiguration extends GenericService {
  /**
   * This version string is never read by the methods below.
   */
  public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/units/FractionalUnitsConfiguration.java#2 $$Change: 1180288 $";
  
  /**
   * Resource name for CSR Fractional Unit messages.
   */
  public static final String CSR_FRACTIONAL_UNIT_RESOURCE_NAME = "atg.commerce.units.Resources";
  /**
   * Resource bundles used for CSR Fractional Unit messages.
   */
  static ResourceBundle sCSRFractionalUnitResources = LayeredResourceBundle.getBundle(CSR_FRACTIONAL_UNIT_RESOURCE_NAME,
                                                                                           LangLicense.getLicensedDefault());


   //-----------------------------------
   /**
    * Property to hold the number of decimal places that will be allowed for display
    * and input for Fractional Units.
    */
   private int mNumberOfDecimalPlaces = 3;

  //-------------------------------------
  /**
   * @return the numberOfDecimalPlaces
   */
  public int getNumberOfDecimalPlaces() {
    return mNumberOfDecimalPlaces;
  }

  //-------------------------------------
  /**
   * @param pNumberOfDecimalPlaces the numberOfDecimalPlaces to set
   */
  public void setNumberOfDecimalPlaces(int pNumberOfDecimalPlaces) {
    // Stored without a range check. It is not linked to validationPattern, so changing one does
    // not change the other.
    mNumberOfDecimalPlaces = pNumberOfDecimalPlaces;
  }


  //-----------------------------------
  /**
   * Property to hold the validation pattern that will be used to validate input
   * values for Fractional Units.
   */
  private String mValidationPattern = "#####.###";

  //-------------------------------------
  /**
   * @return the validationPattern
   */
  public String getValidationPattern() {
    return mValidationPattern;
  }

  //-------------------------------------
  /**
   * @param pValidationPattern the validationPattern to set
   */
  public void setValidationPattern(String pValidationPattern) {
    // Stored as given and never checked against numberOfDecimalPlaces. The default "#####.###" has
    // three digits after the point, which matches the default of 3 decimal places.
    mValidationPattern = pValidationPattern;
  }


  //-----------------------------------
  /**
   * Property to hold the key within the error message properties file to find the 
   * message that should be displayed to the user when the unit of measure is having 
   * a problem.
   */
  private String mInvalidMessageKey = "fractionalUnits.invalidMessage";

  //-------------------------------------
  /**
   * This property holds the value for the message key when the value for a unit of measurement
   * is found to be invalid.
   * 
   * @return the invalidMessageKey
   */
  public String getInvalidMessageKey() {
    return mInvalidMessageKey;
  }

  /**
   * @param pInvalidMessageKey the invalidMessageKey to set
   */
  public void setInvalidMessageKey(String pInvalidMessageKey) {
    mInvalidMessageKey = pInvalidMessageKey;
  }

  
  /**
   * Lookup and return the message associated with the message key for invalid unit of measurement
   * detection.  This will look through the resources looking for a match with the user's locale.
   * @return the translated value for the message associated with the invalidMessageKey property.
   */
  public String getInvalidMessage() {
    // The bundle is looked up again on every call using the current user's locale. The static
    // bundle above uses the licensed default locale instead, so this message follows the
    // requesting user.
    final ResourceBundle localizedResources = LayeredResourceBundle.getBundle(CSR_FRACTIONAL_UNIT_RESOURCE_NAME, 
                                                                              ServletUtil.getUserLocale());
    // The key is read through the getter, so a configured invalidMessageKey replaces the default
    // key.
    return ResourceUtils.getUserMsgResource(getInvalidMessageKey(), CSR_FRACTIONAL_UNIT_RESOURCE_NAME, localizedResources);
  }
  
}
