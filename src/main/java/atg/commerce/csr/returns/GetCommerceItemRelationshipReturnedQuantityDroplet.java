package atg.commerce.csr.returns;

import atg.commerce.order.CommerceItemRelationship;
import atg.nucleus.naming.ParameterName;
import atg.repository.RepositoryItem;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.DynamoServlet;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * This servlet takes in a CommerceItemRelationship OR RepositoryItem object
 * as an input parameter. The droplet will take that object and
 * extract the CommerceItemRelationship object's returnedQuantity OR the repository item's returnedQuantity property.
 * The droplet will set the parameter returnedQuantity with item's returnedQuantity.
 * If the CommerceItemRelationship is fractional, its returnedQuantityWithFraction becomes the returnedQuantity.
 * If the repository item's returnedQuantityWithFraction property has a value that
 * is greater than 0, it becomes the returnedQuantity.
 * If the parameter is null, the error oparam is serviced and an exception is thrown.
 *
 * <p>Input Parameters:
 * <br>
 * itemRelationship-The item relationship for which the return quantity is required.
 * <br>
 *
 * <p>Output Parameters:
 * <br>
 * returnedQuantity-Commerce Item Relationship return quantity
 * <br>
 *
 * <p> Open parameters:
 * <br>
 * output-this servlet outputs the Commerce Item relationship return quantity
 * <br>
 * error-rendered if the itemRelationship parameter is null
 * <br>
 *
 */
public class GetCommerceItemRelationshipReturnedQuantityDroplet extends DynamoServlet
{
  //-------------------------------------
  /**
   * Class version string
   */
  public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/returns/GetCommerceItemRelationshipReturnedQuantityDroplet.java#2 $$Change: 1180288 $";

  //-------------------------------------

  public static final String ERROR = "error";

  static final Double ZERO_AS_DOUBLE = new Double(0);

  // Open parameter
  private static final ParameterName OUTPUT = ParameterName.getParameterName("output");

  // Input parameter
  private static final ParameterName PARAM_ITEM_RELATIONSHIP = ParameterName.getParameterName("itemRelationship");

  public static final String INVALID_INPUT_PARAM = "invalidInputParam";

  private static final String PARAM_ITEM_RELATIONSHIP_RETURN_QUANTITY = "returnedQuantity";

  //--------------------
  // property: ReturnedQuantityPropertyName
  //--------------------

  private String mReturnedQuantityPropertyName = "returnedQuantity";

  /**
   * @return The property name used to extract the returned quantity property value from the input repository item.
   */
  public String getReturnedQuantityPropertyName() {
    return mReturnedQuantityPropertyName;
  }

  /**
   * The property name used to extract the returned quantity property value from the input repository item.
   * @param pReturnedQuantityPropertyName
   */
  public void setReturnedQuantityPropertyName(String pReturnedQuantityPropertyName) {
    mReturnedQuantityPropertyName = pReturnedQuantityPropertyName;
  }


  //--------------------
  // property: ReturnedQuantityWithFractionPropertyName
  //--------------------

  private String mReturnedQuantityWithFractionPropertyName = "returnedQuantityWithFraction";


  /**
   * @return The property name used to extract the returned quantity
   * with fraction value from the input repository item.
   */
  public String getReturnedQuantityWithFractionPropertyName() {
    return mReturnedQuantityWithFractionPropertyName;
  }


  /**
   * The property name used to extract the returned quantity
   * with fraction value from the input repository item.
   * @param pReturnedQuantityWithFractionPropertyName
   */
  public void setReturnedQuantityWithFractionPropertyName(
      String pReturnedQuantityWithFractionPropertyName) {
    mReturnedQuantityWithFractionPropertyName = pReturnedQuantityWithFractionPropertyName;
  }



  /**
   * Service the request.
   * @param pRequest
   * @param pResponse
   * @throws ServletException
   * @throws IOException
   */
  public void service(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) throws ServletException, IOException {
    // get the item relationship from the input parameters
    Object item =  pRequest.getObjectParameter(PARAM_ITEM_RELATIONSHIP);

    // The error open parameter is rendered and then a ServletException is thrown, so the output
    // open parameter is never rendered for a null item.
    if (null == item) {
      String msg = "Invalid input parameter [" + PARAM_ITEM_RELATIONSHIP + "]. The parameter cannot be null.";
      if (isLoggingError()) {
        logError(msg);
      }
      pRequest.serviceLocalParameter(ERROR, pRequest, pResponse);
      throw new ServletException(msg);
    }

    // Default value: an item that is neither a commerce item relationship nor a repository item
    // gives a returned quantity of Long 0.
    Object value = new Long(0);

    // check the possibilities when the item could be a commerce item relationship.
    if (item instanceof CommerceItemRelationship) {
      CommerceItemRelationship itemRelationship = (CommerceItemRelationship)item;
      // The integral quantity is used unless the relationship is fractional, in which case the
      // fractional quantity replaces it.
      value = itemRelationship.getReturnedQuantity();

      Double quantityWithFraction = itemRelationship.getReturnedQuantityWithFraction();

      // if the relationship is fractional prefer the fractional quantity
      if (itemRelationship.isFractional()) {
        value = quantityWithFraction;
      }

      if (isLoggingDebug()) {
        logDebug("Commerce Item return Quantity for Item [" + itemRelationship.getId()  + "] is [" + value + "]");
      }
    }

    // This is not an else branch: an object that is both types is processed twice, and the
    // repository item values win.
    if (item instanceof RepositoryItem) {
      
      RepositoryItem itemRelationship = (RepositoryItem) item;
      // start with the default value
      Double quantityWithFraction = 0.0d;

      try {
        // A missing property throws IllegalArgumentException, which is caught. The value set
        // before the failing read is kept, and the fraction stays 0.0.
        value =  (Long) itemRelationship.getPropertyValue(getReturnedQuantityPropertyName());
        quantityWithFraction = (Double) itemRelationship.getPropertyValue(getReturnedQuantityWithFractionPropertyName());

        // A null fractional property counts as 0.0, so the integral quantity is kept.
        quantityWithFraction = (quantityWithFraction != null) ? quantityWithFraction : 0.0d;
      } catch (IllegalArgumentException iae) {
        if (isLoggingDebug()) {
          logDebug("Relationship " + itemRelationship + " does not contain either property " + getReturnedQuantityPropertyName() + " or " + getReturnedQuantityWithFractionPropertyName());
        }
      }

      // if fractional quantity > 0 prefer it over integral quantity
      if (quantityWithFraction > ZERO_AS_DOUBLE) {
        // Any positive fraction wins, e.g. 1.5 replaces an integral 1. At 0.0 the integral Long
        // value is output, so callers get either a Long or a Double.
        value = quantityWithFraction;
      }

      if (isLoggingDebug()){
        logDebug("Commerce Item return Quantity for Item [" + itemRelationship.getRepositoryId() + "] is [" + value + "]");
      }
    }

    // set the output parameter
    pRequest.setParameter(PARAM_ITEM_RELATIONSHIP_RETURN_QUANTITY,value);

    // service the output parameters
    pRequest.serviceLocalParameter(OUTPUT, pRequest, pResponse);

  }
}
