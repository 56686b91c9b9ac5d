package atg.commerce.order.purchase;

import atg.commerce.CommerceException;
import atg.commerce.order.CommerceItem;
import atg.commerce.order.InStorePickupShippingGroup;
import atg.commerce.order.Order;
import atg.commerce.order.ShippingGroup;
import atg.commerce.order.ShippingGroupManager;
import atg.commerce.order.ShippingGroupPropertyContainer;
import atg.core.i18n.LayeredResourceBundle;
import atg.core.util.ResourceUtils;
import atg.core.util.StringUtils;
import atg.nucleus.naming.ParameterName;
import atg.service.dynamo.LangLicense;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.DynamoServlet;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.ServletException;

/** 
 * The ApplicableShippingGroups component retrieves the common ShippingGroup
 * name that is valid, i.e., one which is not empty, of the CommerceItems and
 * Order, as well as all of the ShippingGroups that are not empty and applicable
 * to the set of CommerceItems or to a specific CommerceItem and the order. 
 * <P>
 * 
 * This is to aid in the display process.
 * 
 * <P>
 * 
 * It should receive parameters order, commerceItem, 
 * cisiContainer, sgMapContainer.
 * 
 * and output parameters: commonShippingGroupName, commonShippingGroupTypes,
 * allShippingGroupTypes, shippingGroups.
 * 
 * <P>
 * 
 * Create instance of this servlet with two optional properties. 
 * If the CommerceItemShippingInfoContainer and the ShippingGroupMapContainer
 * are not passed as parameters, they will be resolved from these paths.
 * <pre>
 * commerceItemShippingInfoContainerPath=/atg/commerce/CommerceItemShippingInfoContainer
 * shippingGroupMapContainerPath=/atg/commerce/ShippingGroupContainer
 * </pre>
 * 
 * OParam output: outputs when done with all services.
 * 
 */
public class ApplicableShippingGroups
  extends DynamoServlet
{

  //-------------------------------------
  // class version string
  public static String CLASS_VERSION = "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/order/purchase/ApplicableShippingGroups.java#5 $$Change: 1181379 $";

  //-------------------------------------
  // Constants

  static final String MY_RESOURCE_NAME = "atg.commerce.order.purchase.PurchaseProcessResources";
 
  /**
   * Loaded once for the class with the licensed default locale, so logged error messages use that
   * locale whatever the request's locale.
   */
  private static ResourceBundle sResourceBundle =
    LayeredResourceBundle.getBundle(MY_RESOURCE_NAME, LangLicense.getLicensedDefault());
  
  public static final ParameterName ORDER = ParameterName.getParameterName("order");
  public static final ParameterName COMMERCE_ITEM = ParameterName.getParameterName("commerceItem");
  public static final ParameterName CISI_CONTAINER = ParameterName.getParameterName("cisiContainer");
  public static final ParameterName SG_MAP_CONTAINER = ParameterName.getParameterName("sgMapContainer");

  public static final ParameterName OUTPUT = ParameterName.getParameterName("output");

  /** String passed to the output open parameter */
  public static final String COMMON_SHIPPING_GROUP_NAME = "commonShippingGroupName";
  public static final String COMMON_SHIPPING_GROUP_TYPES = "commonShippingGroupTypes";
  public static final String SHIPPING_GROUPS = "shippingGroups";
  public static final String ALL_SHIPPING_GROUP_TYPES = "allShippingGroupTypes";

  //-------------------------------------
  // Member Variables
  //-------------------------------------

  //---------------------------------------------
  // property: shippingGroupManager
  //---------------------------------------------
  protected ShippingGroupManager mShippingGroupManager;

  /**
   * @return the shipping group manager for the current project
   */
  public ShippingGroupManager getShippingGroupManager() {
    return mShippingGroupManager;
  }

  /**
   * Set the shipping group manager
   * @param pShippingGroupManager a <code>ShippingGroupManager</code> value
   */
  public void setShippingGroupManager(ShippingGroupManager pShippingGroupManager) {
    mShippingGroupManager = pShippingGroupManager;
  }

  //---------------------------------------------
  // property: commerceItemShippingInfoContainerPath 
  // the path to the CommerceItemShippingInfoContainer
  //---------------------------------------------
  protected String mCommerceItemShippingInfoContainerPath;

  /**
   * @return the path to a CommerceItemShippingInfoContainer
   */
  public String getCommerceItemShippingInfoContainerPath() {
    return mCommerceItemShippingInfoContainerPath;
  }

  /**
   * Set the CommerceItemShippingInfoContainer path
   * @param pCommerceItemShippingInfoContainerPath the path
   */
  public void setCommerceItemShippingInfoContainerPath(String pCommerceItemShippingInfoContainerPath) {
    mCommerceItemShippingInfoContainerPath = pCommerceItemShippingInfoContainerPath;
  }


  //---------------------------------------------
  // property: ShippingGroupMapContainerPath
  // the path to the ShippingGroupMapContainer
  //---------------------------------------------
  protected String mShippingGroupMapContainerPath;

  /**
   * @return the path to a ShippingGroupMapContainer
   */
  public String getShippingGroupMapContainerPath() {
    return mShippingGroupMapContainerPath;
  }

  /**
   * Set the ShippingGroupMapContainer path
   * @param pShippingGroupMapContainerPath the path
   */
  public void setShippingGroupMapContainerPath(String pShippingGroupMapContainerPath) {
    mShippingGroupMapContainerPath = pShippingGroupMapContainerPath;
  }

  //---------------------------------------------
  /**
   * This is the entry point to the Servlet.
   * @param pRequest a <code>DynamoHttpServletRequest</code> value
   * @param pResponse a <code>DynamoHttpServletResponse</code> value
   * @exception ServletException if an error occurs
   * @exception IOException if an error occurs
   */
  public void service(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException
    {

      if (isLoggingDebug()) {
        logDebug ("entering service() ::");
      }

      // Get the order and the commerce items, which is where we
      // will look for the information common to all shipping groups.
      
      Order order = getOrder (pRequest);
      CommerceItem ci = getCommerceItem (pRequest);

      ShippingGroupMapContainer sgMapContainer = getShippingGroupMapContainer (pRequest);
      CommerceItemShippingInfoContainer cisiContainer = getCommerceItemShippingInfoContainer (pRequest);

      // Without a shipping group map nothing can be filtered, so the method returns before output
      // is serviced; the page gets no output at all rather than an empty result.
      if(sgMapContainer == null) {
        if (isLoggingDebug ()) {
          logDebug ("The ShippingGroupContainer component is null.");
        }
        return;
      }

      // A CommerceException from the manager ends the work at that point; parameters already set
      // stay on the request, and the error is only logged.
      try {
        // There needs to be an order, in case there are no commerce items
      
        if(order != null) {
          // Without an item-info container, service returns before rendering output, so an order
          // request gets no parameters and no output, and the commerce item branch is skipped as
          // well.
          if(cisiContainer == null) {
            if (isLoggingDebug ()) {
              logDebug ("The CommerceItemShippingInfoContainer component is null.");
            }
            return;
          }

          // Get the common shipping group types (Intersection of all sg types of each item.)
          Collection<String> commonShippingGroupTypes = getShippingGroupManager().getCommonShippingGroupTypes(order);
          
          // Get all the possible shipping group types 
          Collection<String> possibleShippingGroupTypes = getShippingGroupManager().getShippingGroupTypes(order);
          
          // Only common types are candidates here, so a group usable by some items but not all
          // never becomes the common name, though it can still appear in the shipping group map.
          String commonShippingGroupName = findCommonApplicableShippingGroupName(commonShippingGroupTypes, sgMapContainer, cisiContainer);
  
          // Find all the shipping groups that are applicable to each of the current commerce items.
          Map shippingGroups = findApplicableShippingGroups(possibleShippingGroupTypes, sgMapContainer);
          
          // Set the common shipping group types and the name from the list of commerceItemShippingInfo objects.
          
          pRequest.setParameter(COMMON_SHIPPING_GROUP_TYPES, commonShippingGroupTypes);
          pRequest.setParameter(ALL_SHIPPING_GROUP_TYPES, possibleShippingGroupTypes);          
          pRequest.setParameter(COMMON_SHIPPING_GROUP_NAME, commonShippingGroupName);
          pRequest.setParameter(SHIPPING_GROUPS, shippingGroups);
        }
        
        // There needs to be a commerce item, in case there is no order
        
        if(ci != null) {
          // Find all the shipping groups that are applicable to the current commerce item.
          Collection<String> itemShippingGroupTypes = getShippingGroupManager().getShippingGroupTypes(null, null, ci);
          
          Map itemShippingGroups = findApplicableShippingGroups(itemShippingGroupTypes, sgMapContainer);
  
          // When both an order and a commerce item are passed, these two parameters replace the
          // order-wide values set above, while the common name and common types stay from the
          // order.
          pRequest.setParameter(ALL_SHIPPING_GROUP_TYPES, itemShippingGroupTypes);          
          pRequest.setParameter(SHIPPING_GROUPS, itemShippingGroups);
        }
      }
      catch(CommerceException e) {
        if (isLoggingError()) {
          logError (e);
        }
      }

      // Only logged; output is still rendered, with none of the output parameters set by this
      // call.
      if(order == null && ci == null) {
        if(isLoggingDebug()) {
          logDebug("Both the order and commerce item parameters are null.");
        }
      }
      
      // Output renders whenever the containers were found, even if both inputs were null or a
      // CommerceException cut the work short; in those cases some or all output parameters are not
      // set by this call.
      pRequest.serviceParameter(OUTPUT, pRequest, pResponse);
    }

    //-------------------------------------------
    /**
     * Find all the shipping groups that are in-store pickup shipping groups, or that:
     * <UL>
     * <LI>Are not empty
     * <LI>Are one of the given shipping group types
     * </UL>
     * @param pShippingGroupTypes a valid shipping group class type.  Only addresses 
     * that are for a type listed in this collection will be added to the list.
     * @param pShippingGroupMapContainer a <code>ShippingGroupMapContainer</code> that holds
     * all of the current shipping groups for this Order.
     * @return a <code>Map</code> of shipping group names to shipping groups that are applicable.
     */
    public Map<String, ShippingGroup> findApplicableShippingGroups (Collection<String> pShippingGroupTypes, 
                                                       ShippingGroupMapContainer pShippingGroupMapContainer){
      HashMap<String, ShippingGroup> applicableShippingGroups = new HashMap<String, ShippingGroup>();
      Map sgMap = pShippingGroupMapContainer.getShippingGroupMap();
      // A null or empty map yields an empty map, never null, so the result can go straight onto
      // the request.
      if(sgMap != null && !sgMap.isEmpty()){
        // Names come from getShippingGroupNames rather than the map's keys; a name with no group
        // behind it is dropped by the null check.
        Iterator sgFields = pShippingGroupMapContainer.getShippingGroupNames().iterator();

        while(sgFields.hasNext()){
          final String lsgName = (String) sgFields.next();
          if(!StringUtils.isEmpty(lsgName)){
            ShippingGroup sg = pShippingGroupMapContainer.getShippingGroup(lsgName);          
            if(sg != null) {              
              String sgType = sg.getShippingGroupClassType();
              // The shipping group type must be one of the given types.
              if(!StringUtils.isEmpty(sgType)) {
                // In-store pickup groups skip the emptiness and type checks but still need a
                // non-empty name and class type. Every other group needs at least one non-empty
                // property and a type in the given collection.
                if(sg instanceof InStorePickupShippingGroup || 
                    (isValidShippingGroup(sg) && pShippingGroupTypes.contains(sgType))) {
                  applicableShippingGroups.put(lsgName, sg);
                }
              }
            }
          }            
        }          
      }
      return applicableShippingGroups;
    }
    
    //-------------------------------------------
    /**
     * Return whether the passed shipping group is not null and has at least one non-empty property value.
     * @param pShippingGroup the shipping group to check for non-empty properties
     * @return boolean true, if this shipping group is valid, otherwise false.
     */
    protected boolean isValidShippingGroup (ShippingGroup pShippingGroup)
    {
      if(pShippingGroup == null) {
        if (isLoggingDebug()) {
          logDebug("Shipping Group is NULL.");
        }
        return false;
      }
      try {
        // A group that does not implement ShippingGroupPropertyContainer fails the cast and counts
        // as invalid, as does one whose emptiness check throws; both are logged only at debug
        // level.
        ShippingGroupPropertyContainer sgPropertyContainer = (ShippingGroupPropertyContainer) pShippingGroup;
        return !sgPropertyContainer.arePropertiesEmpty();
      }
      catch (CommerceException e) {
        if (isLoggingDebug()) {
          logDebug("There is some error while checking the emptiness. The shipping group id is::" + pShippingGroup.getId() +e);
        }
        return false;
      }
      catch (ClassCastException e) {
        if (isLoggingDebug()) {
          logDebug("The Shipping Group did not implement the ShippingGroupPropertyContainer interface."
                   + "  The shipping group id is::" + pShippingGroup.getId() +e);
          logDebug("The shipping group id is::" + pShippingGroup.getId());
          logDebug("The shipping group class name is ::" + pShippingGroup.getClass().getName());
        }
        return false;
      }
    }

    //-------------------------------------------
    /**
     * Find the common shipping group name that:
     * <UL>
     * <LI>Is valid, i.e., not empty,
     * <LI>Is one of the pShippingGroupTypes.
     * </UL>
     * If there were no commerce items, or there is more than one shipping group name, this method returns null.
     * @param pShippingGroupTypes an valid shipping group class type.  The only shipping group
     * that will be added to the list is one of this type
     * @param pShippingGroupMapContainer a <code>ShippingGroupMapContainer</code>
     * @param pCommerceItemShippingInfoContainer a <code>CommerceItemShippingInfoContainer</code>
     * @return the common shipping group name for all commerce items, or null
     */
    public String findCommonApplicableShippingGroupName (Collection<String> pShippingGroupTypes, 
                                                 ShippingGroupMapContainer pShippingGroupMapContainer, 
                                                 CommerceItemShippingInfoContainer pCommerceItemShippingInfoContainer){
      String shippingGroupName = null;
      List cisis = pCommerceItemShippingInfoContainer.getAllCommerceItemShippingInfos();
      if ((cisis != null) ) {

        // Every item must name the same group, compared ignoring case, and the first item's
        // spelling is kept. Example: "Home" and "HOME" give "Home"; "Home" and "Work", or any null
        // name, give null at once.
        for (Object entry : cisis) {
          String sgName = ((CommerceItemShippingInfo) entry).getShippingGroupName();
          if (sgName == null) {
            return null;
          } else {
            if (shippingGroupName == null) {
              shippingGroupName = sgName;
            } else if (!shippingGroupName.equalsIgnoreCase(sgName)) {
              return null;
            }
          }
        }

        // we have a name, so now check if it is valid. Valid name:
        //1. should not be empty
        //2. should be of one if the pShippingGroupTypes
        
        ShippingGroup sg = pShippingGroupMapContainer.getShippingGroup(shippingGroupName);
        // The single name must also resolve to a group with at least one non-empty property whose
        // class type is among the common types; otherwise null.
        if(sg != null && isValidShippingGroup(sg) && pShippingGroupTypes.contains(sg.getShippingGroupClassType()))
          return shippingGroupName;
        else
          return null;
      } else {
        return null;
      }
    }
    
    
    //-------------------------------------------
    /* utility methods to get components off the request */

    /**
     * @return the order object passed in by parameter, or null
     */
    protected Order getOrder (DynamoHttpServletRequest pRequest) {      
      Order order = null;
      try {
        // A parameter of the wrong type is logged and treated as absent, so the matching branch of
        // service is skipped.
        order = (Order) pRequest.getObjectParameter(ORDER);
      } catch (ClassCastException e) {
        if (isLoggingError()) {
          logError (ResourceUtils.getMsgResource("typeNotOrder", MY_RESOURCE_NAME,sResourceBundle));
        }
      }
      return order;
    }

    //-------------------------------------------
    protected CommerceItem getCommerceItem (DynamoHttpServletRequest pRequest) {
      CommerceItem ci = null;
      try {
        ci = (CommerceItem) pRequest.getObjectParameter(COMMERCE_ITEM);
      } catch (ClassCastException e) {
        if (isLoggingError()) {
          logError (ResourceUtils.getMsgResource("typeNotCommerceItem", MY_RESOURCE_NAME,sResourceBundle));
        }
      }
      return ci;
    }

    //-------------------------------------------
    /**
     * This method gets the CommerceItemShippingInfoContainer component.
     * It is called with the DynamoHttpServletRequest object, and returns the 
     * CommerceItemShippingInfoContainer, using the path in the
     * commerceItemShippingInfoContainerPath property if it has not been passed as a parameter.
     * @param pRequest a <code>DynamoHttpServletRequest</code> value
     * @return the cisi container in this order
     */
    protected CommerceItemShippingInfoContainer getCommerceItemShippingInfoContainer (DynamoHttpServletRequest pRequest) {
      CommerceItemShippingInfoContainer cisiContainer = null;

      try {
        cisiContainer = (CommerceItemShippingInfoContainer) pRequest.getObjectParameter(CISI_CONTAINER);
      } catch (ClassCastException e) {
        if (isLoggingError()) {
          logError (ResourceUtils.getMsgResource("typeNotCommerceItemShippingInfoContainer",
                                                  MY_RESOURCE_NAME,sResourceBundle));
        }
      }

      try {
        // Falls back to the configured path both when the parameter is missing and when it had the
        // wrong type; the result may still be null, which service checks.
        if (cisiContainer == null) {
          // Let's grab one from the context
          cisiContainer = (CommerceItemShippingInfoContainer) pRequest.resolveName(getCommerceItemShippingInfoContainerPath());
        }
      } catch (ClassCastException e) {
        if (isLoggingError()) {
          logError (ResourceUtils.getMsgResource("typeNotCommerceItemShippingInfoContainer",
                                                  MY_RESOURCE_NAME, sResourceBundle));
        }
      }
      return cisiContainer;
    }

    //-------------------------------------------
    /**
     * This method gets the ShippingGroupMapContainer component. 
     * It is called with the DynamoHttpServletRequest object, and returns the ShippingGroupMapContainer,
     * using the path in the shippingGroupMapContainerPath property if it has not been passed as a parameter.
     * @param pRequest a <code>DynamoHttpServletRequest</code> value
     * @return a <code>ShippingGroupMapContainer</code> value
     */
    protected ShippingGroupMapContainer getShippingGroupMapContainer (DynamoHttpServletRequest pRequest) {      
      ShippingGroupMapContainer sgmContainer = null;

      try {
        sgmContainer = (ShippingGroupMapContainer) pRequest.getObjectParameter(SG_MAP_CONTAINER);
      } catch (ClassCastException e) {
        if (isLoggingError()) {
          logError (ResourceUtils.getMsgResource("typeNotShippingGroupMapContainer",
                                                  MY_RESOURCE_NAME,sResourceBundle));
        }
      }

      try {
        // Same fallback as for the item-info container; a null result makes service return without
        // output.
        if (sgmContainer == null) {
          // Let's grab one from the context
          sgmContainer = (ShippingGroupMapContainer) pRequest.resolveName(getShippingGroupMapContainerPath());
        }
      } catch (ClassCastException e) {
        if (isLoggingError()) {
          logError (ResourceUtils.getMsgResource("typeNotShippingGroupMapContainer",
                                                  MY_RESOURCE_NAME, sResourceBundle));
        }
      }
      return sgmContainer;

    }

  }
